/*
 * Exposes a binder that answers whether the device looks rooted. onBind always returns the same
 * RootCheck, so every client shares one cached answer. checkRoot sets that answer, and isRooted
 * returns it, running checkRoot first only while no answer exists yet.
 */
package com.netease.htprotect.a;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

/**
 * Hands out the library's RootCheckStub to the callers that bind it.
 */
public class RootCheckService extends Service {

    /**
     * One instance per service, so all binds read and refresh the same cached result.
     */
    private final RootCheck binder = new RootCheck();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Keeps the result of the last check; isRooted runs the check first when none has run yet.
     */
    static class RootCheck extends RootCheckInterface.RootCheckStub {

        private static final String[] SU_DIRS = {
                "/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/", "/su/bin/"};

        /**
         * Null means no check has run; checkRoot always sets it, so the unboxing in isRooted
         * cannot fail.
         */
        private Boolean rooted;

        @Override
        public synchronized boolean isRooted() {
            if (rooted == null) {
                checkRoot();
            }
            return rooted;
        }

        @Override
        public synchronized void checkRoot() {
            // A null Build.TAGS counts as not signed with test keys.
            boolean found = Build.TAGS != null && Build.TAGS.contains("test-keys");
            for (String dir : SU_DIRS) {
                // Probes every directory without stopping early, for example "/su/bin/" + "su"
                // gives "/su/bin/su"; any hit makes the result true.
                found |= new File(dir + "su").exists();
            }
            rooted = found;
        }
    }
}
