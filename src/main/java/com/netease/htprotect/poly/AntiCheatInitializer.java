/*
 * Wraps WatchMan with two calls: one configures and starts it with an asynchronous result
 * callback, and the other fetches a token of a given type on a worker thread while the caller
 * waits. Neither method reports an error to its caller: init results go only to the log, and token
 * failures become an empty string.
 */
package com.netease.htprotect.poly;

import android.content.Context;
import android.util.Log;

import com.netease.mobsec.GetTokenCallback;
import com.netease.mobsec.InitCallback;
import com.netease.mobsec.WatchMan;
import com.netease.mobsec.WatchManConf;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AntiCheatInitializer {

    /**
     * @param context       context passed to WatchMan
     * @param banCode       id passed to WatchMan.init
     * @param collectApk    enables APK collection
     * @param collectSensor enables sensor collection
     */
    public static void initWatchMan(Context context, String banCode, boolean collectApk, boolean collectSensor) {
        WatchManConf conf = new WatchManConf();
        conf.setCollectApk(collectApk);
        conf.setCollectSensor(collectSensor);
        WatchMan.init(context, banCode, conf, new InitCallback() {
            @Override
            public void onResult(int code, String msg) {
                // The result code and message are only logged, at error level; nothing reaches the
                // caller.
                Log.e("anti-cheat", "Register, code = " + code + " msg = " + msg);
            }
        });
    }

    public static String fetchToken(final int type) {
        try {
            FutureTask<String> future = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // A one-element array lets the callback store the token from inside the
                    // anonymous class; call() returns whatever the array holds when getToken
                    // returns, so if the callback has not yet run the result is the initial empty
                    // string.
                    final String[] result = {""};
                    WatchMan.getToken(type, new GetTokenCallback() {
                        @Override
                        public void onResult(int code, String msg, String token) {
                            result[0] = token;
                        }
                    });
                    return result[0];
                }
            });
            new Thread(future).start();
            // Blocks the calling thread until call() finishes; an interruption or an exception
            // thrown by call() is printed, and the method then returns an empty string.
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
