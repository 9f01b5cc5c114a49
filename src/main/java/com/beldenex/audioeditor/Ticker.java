/*
 * Runs a repeating timer on a Handler bound to the constructing thread's looper. start records the
 * uptime and schedules the first run one period later. Each run passes the callback the
 * milliseconds since the previous run or since start, then reschedules only if continueTick
 * returns true. The default period is 1000 ms.
 */
package com.beldenex.audioeditor;

import android.os.Handler;
import android.os.SystemClock;

public final class Ticker implements Runnable {

    public static interface TickCallback {
        void tick(long timeFromStart);
        boolean continueTick();
    }

    private long mStart;
    private final long mPeriod;
    private final TickCallback mTick;
    private final Handler mHandler;

    public Ticker(final TickCallback tick) {
        this(tick, 1000);
    }

    public Ticker(final TickCallback tick, final long period) {
        this.mTick = tick;
        this.mPeriod = period;
        // The no-argument Handler needs a Looper on the constructing thread.
        this.mHandler = new Handler();
    }

    public void start() {
        mStart = SystemClock.uptimeMillis();
        mHandler.postDelayed(this, mPeriod);
    }

    public void stop() {
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        final long uptimeMillis = SystemClock.uptimeMillis();
        final long diff = uptimeMillis - mStart;
        // Resetting the start on every run makes the callback's value the interval since the last
        // tick, not the total elapsed time.
        mStart = uptimeMillis;
        mTick.tick(diff);
        if (mTick.continueTick()) {
            mHandler.postDelayed(this, mPeriod);
        }
    }
}
