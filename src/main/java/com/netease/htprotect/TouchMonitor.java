/*
 * Finds the resumed activity by reading the framework's ActivityThread through reflection, walks
 * every descendant of its window's decor view, and either attaches a touch listener to each one or
 * removes all touch listeners. Installed listeners pass each touch's action, pointer details,
 * screen size and orientation to a TouchEventReporter. They are throttled by one static timestamp
 * shared by every listener and never consume the event. Both public entry points silently do
 * nothing if no running activity is found, and only views present at the time of the call are
 * affected.
 */
package com.netease.htprotect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.htprotect.factory.TouchEventReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TouchMonitor {

    /**
     * Time in milliseconds of the last reported touch, shared by all listeners from every install;
     * since it starts at 0, the first touch is always reported.
     */
    private static long lastEventTime;

    /**
     * Builds a depth-first, pre-order list of all descendants of the given view, not including the
     * view itself; a view that is not a ViewGroup yields an empty list. Each child is added before
     * its own subtree, so a root with children A (holding A1) and B gives A, A1, B.
     */
    private static List<View> collectViews(View view) {

        List<View> ret = new ArrayList<>();
        if (!(view instanceof ViewGroup)) {
            return ret;
        }

        ViewGroup parent = (ViewGroup) view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            ret.add(child);
            ret.addAll(collectViews(child));
        }
        return ret;
    }

    public static void clearTouchListeners() {
        try {
            // getCurrentActivity throws when it finds no running activity; the catch below turns
            // that into a no-op. Setting a null listener removes whatever touch listener each view
            // had, including ones not set by this class.
            Activity activity = getCurrentActivity();
            View decorView = activity.getWindow().getDecorView();
            List<View> views = collectViews(decorView);
            for (View view : views) {
                view.setOnTouchListener(null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each setOnTouchListener call replaces any touch listener the app had on that view; lib and
     * tag are passed unchanged to every report.
     */
    public static void installTouchListeners(final TouchEventReporter reporter, final Context context, final int lib, final int tag) {
        try {
            Activity activity = getCurrentActivity();
            View decorView = activity.getWindow().getDecorView();
            List<View> views = collectViews(decorView);
            for (View view : views) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Orientation and display metrics are read on each touch, so reports
                        // follow rotation.
                        int orientation = context.getResources().getConfiguration().orientation;
                        long ts = System.currentTimeMillis();
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // Report at most one event every 250 ms
                        if (ts - lastEventTime > 250) {
                            // Tool type, coordinates and pointer id all describe the pointer at
                            // the action index.
                            int index = event.getActionIndex();
                            reporter.reportTouch(context, String.valueOf(ts), event.getAction(), orientation, event.getToolType(index),
                                    metrics.widthPixels, metrics.heightPixels, event.getX(index), event.getY(index), event.getPointerId(index), lib, tag);
                            // Only reported events move the window: touches at 1000, 1100 and 1300
                            // ms report the first and third, since 1100 − 1000 = 100 is not above
                            // 250 while 1300 − 1000 = 300 is; a gap of exactly 250 is skipped.
                            lastEventTime = ts;
                        }
                        // 不消费掉触屏事件
                        return false;
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * android.util.ArrayMap needs API 19, which matches the target annotation; if mActivities
     * holds another type the cast fails and that failure is rethrown as a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            // Records are scanned in the map's iteration order and the first whose paused flag is
            // false wins, so with several unpaused activities the result depends on that order.
            Collection<?> activities = ((ArrayMap<?, ?>) activitiesField.get(activityThread)).values();
            for (Object activityRecord : activities) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field paused = activityRecordClass.getDeclaredField("paused");
                paused.setAccessible(true);
                if(!paused.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Reached when the map is empty or every record is paused.
        throw new RuntimeException("Didn't find the running activity");
    }
}
