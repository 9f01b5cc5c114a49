/*
 * Listens to all three DemoPlayer callback interfaces and writes each event to android.util.Log,
 * tagged with the milliseconds since startSession.
 */
package com.beldenex.timemachine.exoplayer;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs a DemoPlayer's states, loads and errors with the time since startSession().
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    /**
     * Stays 0 until startSession, so earlier entries show the time since boot.
     */
    private long mSessionStartTimeMs;

    public void startSession() {
        mSessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is logged as the number of the DemoPlayer STATE_ constant.
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onError(Exception e) {
        // Uses android.util.Log directly, so unlike SysLog's plain calls these lines do not depend
        // on the System properties.
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onLoadCompleted(long durationMs) {
        Log.d(TAG, "loadEnd [" + getSessionTimeString() + ", duration " + durationMs + " ms]");
    }

    @Override
    public void onLoadError(Exception e) {
        Log.e(TAG, "loadError [" + getSessionTimeString() + "]", e);
    }

    private String getSessionTimeString() {
        return String.valueOf(SystemClock.elapsedRealtime() - mSessionStartTimeMs);
    }
}
