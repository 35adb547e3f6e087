/*
 * Callback that receives each sampled touch. Having a single method lets a lambda implement it, as
 * the tests do.
 */
package com.netease.htprotect.factory;

import android.content.Context;

/**
 * Receives the touch samples that TouchMonitor takes. The caller of
 * TouchMonitor.installTouchListeners hands it in.
 */
public interface TouchEventReporter {

    void reportTouch(Context context, String ts, int action, int orientation, int toolType, int width, int height,
                     float x, float y, int pointerId, int lib, int tag);
}
