/*
 * Tests TouchMonitor's static entry points on a Robolectric activity. An installed reporter sees
 * touches without consuming them, at most one per 250 ms. Clearing the listeners stops all
 * reports, and getCurrentActivity tracks the resumed activity. The reports list belongs to each
 * test object, but TouchMonitor's state is static, so install sleeps past the sampling window
 * first.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchMonitorTest {

    private final List<String> reports = new ArrayList<>();

    /**
     * setup runs create, start and resume, so the activity is already current when the view is
     * attached.
     */
    private View startActivityWithView(ActivityController<Activity> controller) {
        Activity activity = controller.setup().get();
        FrameLayout layout = new FrameLayout(activity);
        View view = new View(activity);
        layout.addView(view);
        activity.setContentView(layout);
        return view;
    }

    /**
     * Returns whether dispatch consumed the event; the finally block recycles it even if dispatch
     * throws.
     */
    private boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        try {
            return view.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    private void install(View view) throws InterruptedException {
        TouchMonitor.installTouchListeners((context, ts, action, orientation, toolType, width, height, x, y, pointerId, lib, tag) ->
                reports.add(action + " " + x + " " + y + " " + lib + " " + tag), view.getContext(), 7, 9);
        // The 250 ms window is one static: leave it behind whatever an earlier test touched.
        Thread.sleep(300);
    }

    @Test
    public void installTouchListeners_reportsOneTouchPer250msWithoutConsumingIt() throws Exception {
        View view = startActivityWithView(Robolectric.buildActivity(Activity.class));
        install(view);

        // False shows the listener watches touches without consuming them.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 10f, 20f));
        assertFalse(touch(view, MotionEvent.ACTION_UP, 11f, 21f));

        // The UP comes within 250 ms of the DOWN, so it is dropped and only one entry remains.
        assertEquals(List.of(MotionEvent.ACTION_DOWN + " 10.0 20.0 7 9"), reports);
    }

    @Test
    public void clearTouchListeners_stopsReports() throws Exception {
        View view = startActivityWithView(Robolectric.buildActivity(Activity.class));
        install(view);

        TouchMonitor.clearTouchListeners();
        touch(view, MotionEvent.ACTION_DOWN, 10f, 20f);

        assertEquals(List.of(), reports);
    }

    @Test
    public void getCurrentActivity_returnsTheResumedActivityAndThrowsWhenNoneRuns() {
        // Before any activity is built, there is no current activity and the call throws.
        assertThrows(RuntimeException.class, TouchMonitor::getCurrentActivity);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        startActivityWithView(controller);
        assertSame(controller.get(), TouchMonitor.getCurrentActivity());

        controller.pause().stop().destroy();
        // Once the activity is destroyed, the call throws again.
        assertThrows(RuntimeException.class, TouchMonitor::getCurrentActivity);
    }
}
