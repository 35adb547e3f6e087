/*
 * Drives each part of the library end to end under Robolectric and prints what it returns instead
 * of asserting. It installs touch listeners on a live activity and sends touches before and after
 * clearing them. It binds the root-check service through a shadowed bindService and queries it as
 * a client would. It writes a throwaway APK holding a native library entry for NativeLibLoader to
 * extract and load. Last, it initialises the anti-cheat SDK and asks for two tokens. The steps
 * share nothing but the Robolectric application.
 */
package com.netease.htprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.netease.htprotect.a.RootCheckInterface;
import com.netease.htprotect.a.RootCheckService;
import com.netease.htprotect.b.NativeLibLoader;
import com.netease.htprotect.poly.AntiCheatInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Calls each job of the library as an app would, with Robolectric as its host, and prints what
 * came back. Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Touch sampling on an activity holding a couple of views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        View view = new View(activity);
        layout.addView(new Button(activity));
        layout.addView(view);
        activity.setContentView(layout);
        // The last two arguments come back unchanged as lib and tag in every report, here 1 and 2.
        TouchMonitor.installTouchListeners((context, ts, action, orientation, toolType, width, height, x, y, pointerId, lib, tag) ->
                System.out.println("touch: ts=" + ts + " action=" + action + " orientation=" + orientation + " toolType=" + toolType
                        + " screen=" + width + "x" + height + " x=" + x + " y=" + y + " pointer=" + pointerId + " lib=" + lib + " tag=" + tag),
                app, 1, 2);
        touch(view, MotionEvent.ACTION_DOWN, 5f, 5f);
        // Waiting past the 250 ms sampling window lets the UP be reported as well as the DOWN.
        Thread.sleep(300);
        touch(view, MotionEvent.ACTION_UP, 6f, 6f);
        TouchMonitor.clearTouchListeners();
        // After clearing, this DOWN should print only its own "sent touch" line and no report.
        Thread.sleep(300);
        touch(view, MotionEvent.ACTION_DOWN, 7f, 7f);

        // The setup activity is resumed, so this returns it; with no running activity this call
        // throws.
        System.out.println("current activity: " + TouchMonitor.getCurrentActivity());

        // Root check through the binder that bindService hands out.
        Intent intent = new Intent(app, RootCheckService.class);
        // Robolectric does not start services for bindService, so the service is built by hand and
        // its binder is registered with the shadow, which then hands it to the connection.
        IBinder serviceBinder = Robolectric.buildService(RootCheckService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RootCheckService.class), serviceBinder);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // On a binder in the same process, asInterface returns the stub itself rather than
                // a proxy.
                RootCheckInterface rootCheck = RootCheckInterface.RootCheckStub.asInterface(binder);
                try {
                    rootCheck.checkRoot();
                    System.out.println("root check: isRooted=" + rootCheck.isRooted());
                } catch (RemoteException e) {
                    System.out.println("root check failed: " + e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; without idling it, nothing prints.
        shadowOf(Looper.getMainLooper()).idle();

        // A native library copied out of the APK.
        File apk = File.createTempFile("example", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The loader looks for lib/<first supported ABI>/lib<name>.so, so "example" maps to
            // this entry.
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libexample.so"));
            // The entry holds a native library from the running JDK, so loading it can succeed on
            // the host.
            zip.write(Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libverify.so")));
        }
        // Points the loader at the temporary APK instead of the real app's.
        app.getApplicationInfo().sourceDir = apk.getPath();
        NativeLibLoader.loadLibrary(app, "example");
        System.out.println("native library loaded from: " + new File(app.getDir("lib", Context.MODE_PRIVATE), "libexample.so"));

        // The anti-cheat SDK.
        ShadowLog.stream = System.out;
        AntiCheatInitializer.initWatchMan(app, "example-ban-code", true, true);
        // Tokens differ between types, as AntiCheatInitializerTest checks.
        System.out.println("token for type 1: " + AntiCheatInitializer.fetchToken(1));
        System.out.println("token for type 2: " + AntiCheatInitializer.fetchToken(2));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with metaState 0; the event is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        System.out.println("sent touch action=" + action + ", consumed=" + view.dispatchTouchEvent(event));
        event.recycle();
    }
}
