/*
 * Calling start cancels any slide in progress and restarts from the given point. The runnable then
 * reposts itself every 16 ms until the elapsed time reaches the duration.
 */
package com.bravivio.androidsdk.floatballwidget.runner;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Slides a carrier from a start point by a distance over a duration on the main thread, one step
 * a frame with a decelerating curve, then reports done.
 */
public class ScrollRunner implements Runnable {

    /**
     * About sixty steps a second.
     */
    private static final int FRAME_MILLIS = 16;

    private final ICarrier mCarrier;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mStartX, mStartY, mDx, mDy, mDuration;
    private int mLastX, mLastY;
    private long mStartTime;

    public ScrollRunner(ICarrier carrier) {
        mCarrier = carrier;
    }

    public void start(int startX, int startY, int dx, int dy, int duration) {
        // Drops a pending step, so a restarted slide never runs two chains at once.
        mHandler.removeCallbacks(this);
        mStartX = mLastX = startX;
        mStartY = mLastY = startY;
        mDx = dx;
        mDy = dy;
        mDuration = duration;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.post(this);
    }

    @Override
    public void run() {
        // t is elapsed time as a fraction of the duration, capped at 1; a zero or negative
        // duration finishes in a single step.
        float t = mDuration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration);
        // Ease-out: f = 1 - (1 - t)^2. Worked example: at t = 0.5, f = 0.75, so a 200 px slide
        // stands at 150 px halfway through.
        float f = 1f - (1f - t) * (1f - t);
        int curX = mStartX + Math.round(mDx * f);
        int curY = mStartY + Math.round(mDy * f);
        // The carrier gets the previous and the new point, so it can move by the difference.
        mCarrier.onMove(mLastX, mLastY, curX, curY);
        mLastX = curX;
        mLastY = curY;
        if (t < 1f) {
            mHandler.postDelayed(this, FRAME_MILLIS);
        } else {
            // The final onMove has f = 1, landing exactly on start plus distance before onDone.
            mCarrier.onDone();
        }
    }
}
