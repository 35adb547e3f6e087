/*
 * Checks that initWatchMan logs exactly one error-level line tagged "anti-cheat" that starts with
 * "Register, code = ". Afterwards fetchToken must return a non-empty token that differs between
 * types 1 and 2.
 */
package com.netease.htprotect.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiCheatInitializerTest {

    @Test
    public void initWatchMan_logsTheResultAndFetchTokenGivesATokenPerType() {
        AntiCheatInitializer.initWatchMan(RuntimeEnvironment.getApplication(), "ban-code", true, false);

        // Only lines with the "anti-cheat" tag count, so other logging does not affect the size
        // check.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("anti-cheat");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).msg.startsWith("Register, code = "));

        String first = AntiCheatInitializer.fetchToken(1);
        assertFalse(first.isEmpty());
        // Type 2 must give a different token from type 1.
        assertNotEquals(first, AntiCheatInitializer.fetchToken(2));
    }
}
