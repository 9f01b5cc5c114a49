/*
 * Plays a MediaPlayer through a sequence of Ranges, moving from one to the next with delayed
 * messages on a main-looper Handler. A ticker reports position changes, extrapolating between
 * MediaPlayer position updates. Range values are scaled by the target duration in milliseconds.
 * invalidate() releases the MediaPlayer and makes each checked call throw, while pending messages
 * check mValid and stop on their own.
 */
package com.beldenex.timemachine.audio.target;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

import java.io.IOException;

class Player implements IPlayer {

    private static final String TAG = "Player";
    private static final Handler HANDLER;

    static {
        // When geVersion(LOLLIPOP_MR1) holds, messages are marked asynchronous so that sync
        // barriers on the main looper don't hold back range switches and position ticks.
        HANDLER = new Handler(Looper.getMainLooper()){
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP_MR1)){
                    msg.setAsynchronous(true);
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
    }

    private MediaPlayer mPlayer;
    private final TargetManager mTargetManager;
    private boolean mValid;
    /**
     * The pending switch to the next range, kept so that play and pause can cancel it.
     */
    private Runnable mNextRange;
    private OnPlayListener mPlayListener;
    private OnPlayPositionChangeListener mPlayPositionChangeListener;
    private final PlayPosNotifyer mPlayPosNotifyer = new PlayPosNotifyer();

    public Player(TargetManager tm, MediaPlayer player) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        mTargetManager = tm;
        mValid = true;
        mPlayer = player;
        mPlayer.setLooping(false);
    }

    /**
     * Only the first call stops and releases the MediaPlayer. Afterwards getDuration returns 0.
     */
    void invalidate() {
        if (mValid) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mPlayListener = null;
            mPlayPositionChangeListener = null;
            mValid = false;
        }
    }

    void checkValid() {
        if (!mValid) {
            throw new IllegalStateException("Player is not in valid state");
        }
    }

    @Override
    public double getPosition() {
        checkValid();
        return (double) mPlayer.getCurrentPosition() / mPlayer.getDuration();
    }

    @Override
    public void setPosition(double position) {
        checkValid();
        // position is a fraction of the target duration, clamped to the player's own duration.
        // With a 60000 ms target and 0.5, this seeks to 30000.
        final int msec = Math.min((int) (mTargetManager.getTarget().duration * position), mPlayer.getDuration());
        mPlayer.seekTo(msec);
    }

    @Override
    public void play(final Ranges ranges) {
        checkValid();

        // Cancelling the old switch first stops the ranges of a previous play call from taking
        // over after this one starts.
        if (mNextRange != null) {
            HANDLER.removeCallbacks(mNextRange);
            mNextRange = null;
        }

        playInternal(ranges, 0, true);
        if (mPlayListener != null) {
            mPlayListener.onPlaying(true);
        }

        mPlayPosNotifyer.start();
    }

    private void playInternal(final Ranges ranges, final int seekOnEnd, final boolean startPlaying) {
        if (mValid) {
            Ranges.Range curr = ranges.next();
            // When no range is left, playback pauses and seeks to the end of the last range
            // played, or to 0 if the ranges given to play were already exhausted. Listeners are
            // then told of the stop and of that position.
            if (curr == null) {
                pause();
                mPlayer.seekTo(seekOnEnd);

                mPlayPosNotifyer.end();
                if (mPlayListener != null) {
                    mPlayListener.onPlaying(false);
                }
                if (mPlayPositionChangeListener != null) {
                    mPlayPositionChangeListener.onPlayPositionChanged(this, ((double) seekOnEnd / mPlayer.getDuration()));
                }

            } else {
                final double start = curr.getStartTotal(mTargetManager.getTarget().duration);
                final double end = curr.getEndTotal(mTargetManager.getTarget().duration);

                boolean alreadySeek = false;
                // When the player sits within 100 ms of its end, the seek to the range start
                // happens before start(); otherwise start() comes first and the seek follows.
                if (Math.abs(mPlayer.getCurrentPosition() - mPlayer.getDuration()) < 100) {
                    alreadySeek = true;
                    mPlayer.seekTo((int) start);
                }

                if (startPlaying) {
                    mPlayer.start();
                }

                if (!alreadySeek) {
                    mPlayer.seekTo((int) start);
                }
                mNextRange = new Runnable() {
                    @Override
                    public void run() {
                        mNextRange = null;
                        playInternal(ranges, (int) end, false);
                    }
                };
                // The switch fires 10 ms before the range end. For a 60000 ms target and range
                // [0.25, 0.5] it is posted after 14990 ms. The next call gets 30000 as its resting
                // position if no range follows, and startPlaying false keeps the player running.
                HANDLER.postDelayed(mNextRange, (long) (end - start) - 10);
            }
        }
    }

    @Override
    public void pause() {
        checkValid();
        if (mPlayListener != null) {
            mPlayListener.onPlaying(false);
        }
        HANDLER.removeCallbacks(mNextRange);
        mPlayer.pause();
    }

    @Override
    public void setOnPlayPositionChangeListener(OnPlayPositionChangeListener listener) {
        mPlayPositionChangeListener = listener;
    }

    @Override
    public OnPlayPositionChangeListener getOnPlayPositionChangeListener(){
        return mPlayPositionChangeListener;
    }

    @Override
    public OnPlayListener getOnPlayListener() {
        return mPlayListener;
    }

    @Override
    public void setOnPlayListener(OnPlayListener listener) {
        mPlayListener = listener;
    }

    @Override
    public int getDuration() {
        return (!mValid) ? 0 : mPlayer.getDuration();
    }

    /**
     * Ticks every DELAY ms while playing. It keeps an anchor pair of player position and clock
     * time, and reports the anchor plus the elapsed clock time as a fraction of the duration.
     */
    private final class PlayPosNotifyer implements Runnable {

        private static final long DELAY = 8;
        private long mPrevPos;
        private long mPrevGlobal;

        public void start() {
            mPrevPos = 0;
            HANDLER.postDelayed(this, DELAY);
        }

        public void end() {
            HANDLER.removeCallbacks(this);
            mPrevPos = 0;

        }

        @Override
        public void run() {
            if (mValid && mPlayer.isPlaying()) {
                // The anchor is reset on the first tick, or when the player reports a position
                // more than DELAY ms ahead of the extrapolation. For example, with anchor 1000 at
                // clock 5000, a tick at 5016 extrapolates 1016, and a reported 1030 resets the
                // anchor to 1030.
                if (mPrevPos == 0 || ((mPlayer.getCurrentPosition() - (mPrevPos + SystemClock.elapsedRealtime() - mPrevGlobal)) > DELAY)) {
                    mPrevPos = mPlayer.getCurrentPosition();
                    mPrevGlobal = SystemClock.elapsedRealtime();
                }
                if (mPlayPositionChangeListener != null) {
                    // A report is sent only once the player has moved past the anchor position.
                    if (mPlayer.getCurrentPosition() > mPrevPos) {
                        double pos = (double) (mPrevPos + SystemClock.elapsedRealtime() - mPrevGlobal) / mPlayer.getDuration();
                        mPlayPositionChangeListener.onPlayPositionChanged(Player.this, pos);
                    }
                }
                // Rescheduling happens only while the player is playing and valid, so the ticker
                // stops by itself on pause or invalidate.
                HANDLER.postDelayed(this, DELAY);
            }
        }
    }
}
