/*
 * Drives one media read through listener callbacks. prepare announces STATE_PREPARING and calls
 * the builder, which reports back through the package-private onRenderers or onRenderersError.
 * Those methods store the duration, clamp the seek position, and notify the info, error and state
 * listeners in a fixed order. Nothing is synchronized, so every call is expected on one thread.
 */
package com.beldenex.timemachine.exoplayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Minimal player model for reading a video's length: prepare() has its RendererBuilder read the
 * media, then the listeners see the state go PREPARING, then READY (with the duration known) or
 * an error. All calls and callbacks run on the caller's thread.
 */
public class DemoPlayer {

    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;

    /** Duration while it is unknown. */
    public static final long UNKNOWN_TIME = -1;

    /**
     * Reads the media for the player and hands the result to {@link #onRenderers(long)} or
     * {@link #onRenderersError(Exception)}.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }

    /** Told about each finished read of the media. */
    public interface InfoListener {
        void onLoadCompleted(long durationMs);
    }

    /** Told about a failed read of the media, besides the listeners' onError. */
    public interface InternalErrorListener {
        void onLoadError(Exception e);
    }

    private final RendererBuilder mRendererBuilder;
    /**
     * Copy-on-write lets a listener add listeners or call release during a callback without
     * disturbing the iteration in progress; a listener added twice is called twice.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private InfoListener mInfoListener;
    private InternalErrorListener mInternalErrorListener;
    /**
     * Stays UNKNOWN_TIME until onRenderers runs, and release does not reset it.
     */
    private long mDurationMs = UNKNOWN_TIME;
    private long mPositionMs;
    private boolean mPlayWhenReady;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    public void seekTo(long positionMs) {
        // Only records the position; onRenderers later clamps it to the duration.
        mPositionMs = positionMs;
    }

    public void prepare() {
        setState(STATE_PREPARING);
        // Listeners see PREPARING before the builder runs; with ExtractorRendererBuilder the whole
        // read, and the READY or error callbacks, happen inside this call.
        mRendererBuilder.buildRenderers(this);
    }

    /**
     * @return the duration in ms, or {@link #UNKNOWN_TIME} before the player is ready
     */
    public long getDuration() {
        return mDurationMs;
    }

    public void release() {
        mListeners.clear();
        mInfoListener = null;
        mInternalErrorListener = null;
    }

    void onRenderers(long durationMs) {
        mDurationMs = durationMs;
        // Example: a seek to 90000 ms in a 60000 ms file becomes 60000.
        if (mPositionMs > durationMs) {
            mPositionMs = durationMs;
        }
        if (mInfoListener != null) {
            mInfoListener.onLoadCompleted(durationMs);
        }
        // The info listener hears the duration before listeners see READY, so getDuration already
        // returns it inside onStateChanged.
        setState(STATE_READY);
    }

    void onRenderersError(Exception e) {
        // On failure no state change is sent and the state stays PREPARING; only the two error
        // callbacks fire, internal listener first.
        if (mInternalErrorListener != null) {
            mInternalErrorListener.onLoadError(e);
        }
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }

    private void setState(int state) {
        for (Listener listener : mListeners) {
            listener.onStateChanged(mPlayWhenReady, state);
        }
    }
}
