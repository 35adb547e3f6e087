// Stand-in for the outside anti-cheat SDK, which no registry here serves: it keeps the product id
// and settings given to init and hands out tokens digested from them. Both calls answer on the
// calling thread before they return.
package com.netease.mobsec;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WatchMan {

    private static final int CODE_OK = 200;

    private static final int CODE_ERROR = 400;

    private static String productId;

    private static WatchManConf conf;

    public static synchronized void init(Context context, String productId, WatchManConf conf, InitCallback callback) {
        if (productId == null || productId.isEmpty()) {
            callback.onResult(CODE_ERROR, "product id is empty");
            return;
        }
        WatchMan.productId = productId;
        WatchMan.conf = conf;
        callback.onResult(CODE_OK, "init ok");
    }

    public static synchronized void getToken(int type, GetTokenCallback callback) {
        if (productId == null) {
            callback.onResult(CODE_ERROR, "not initialised", "");
            return;
        }
        String seed = productId + "|" + type + "|" + conf.collectApk + "|" + conf.collectSensor + "|" + System.nanoTime();
        try {
            StringBuilder token = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            callback.onResult(CODE_OK, "ok", token.toString());
        } catch (NoSuchAlgorithmException e) {
            callback.onResult(CODE_ERROR, e.getMessage(), "");
        }
    }
}
