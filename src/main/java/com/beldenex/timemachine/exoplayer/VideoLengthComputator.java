/*
 * Finds a video file's duration by preparing a DemoPlayer on a short-lived background thread with
 * its own Looper, while the caller waits up to four seconds. getLength starts PlayerThread, which
 * posts preparePlayer to its Looper. A listener puts the duration into a one-slot queue once the
 * player is ready, or puts the default on error. getLength falls back to
 * UploadVideoData.DEFAULT_VIDEO_DURATION on timeout or interruption, then quits the Looper so the
 * thread can release the player.
 */
package com.beldenex.timemachine.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.beldenex.timemachine.data.UploadVideoData;
import com.google.android.exoplayer.util.Util;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoLengthComputator {
    private Context mContext;
    private Uri mUri;
    /**
     * Carries the result from the player thread to getLength; with capacity 1, an offer made while
     * a value is still waiting is dropped.
     */
    final ArrayBlockingQueue<Integer> mDurationWrapper = new ArrayBlockingQueue<>(1);

    /**
     * @param path    Path of the video file.
     */
    public VideoLengthComputator(String path, Context context) {
        this.mUri = Uri.fromFile(new File(path));
        this.mContext = context;
    }

    /**
     * Blocks the calling thread for up to 4 seconds and returns the player's duration cast to int,
     * or the default on timeout, interruption or player error.
     */
    public int getLength() {
        Integer duration;
        PlayerThread playerThread = new PlayerThread();

        try {
            playerThread.start();
            duration = mDurationWrapper.poll(4, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            duration = UploadVideoData.DEFAULT_VIDEO_DURATION;
        }

        // poll returns null when the 4 seconds pass with nothing offered.
        if (duration == null) {
            duration = UploadVideoData.DEFAULT_VIDEO_DURATION;
        }

        // Quitting the Looper lets run() go on to release(); if run() has not stored mLooper yet,
        // mQuit makes it return before looping.
        playerThread.quit();
        playerThread.interrupt();

        return duration;
    }

    //Separate Thread with its own Looper in which the ExoPlayer is prepared, so that the length can be retrieved
    private class PlayerThread extends Thread {
        private DemoPlayer mPlayer;
        private EventLogger mEventLogger;
        private Looper mLooper;
        private boolean mQuit;

        @Override
        public void run() {
            // Player callbacks need a Looper on this thread; Looper.loop() then blocks here to
            // dispatch them until quit() ends it, and the player is released on this thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Shares the lock with quit(): if quit came first, the thread exits early, otherwise
            // mLooper is published so quit can stop it.
            synchronized (this) {
                if (mQuit) {
                    return;
                }
                mLooper = Looper.myLooper();
            }
            // Preparation runs on this thread once loop() starts; an exception leaves the queue
            // empty, so getLength waits out its timeout and uses the default.
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        preparePlayer();
                    } catch (Exception e) {
                    }
                }
            });
            Looper.loop();
            release();
        }

        /**
         * Builds the player and its listener only when none exists yet; prepare() is called every
         * time.
         */
        private void preparePlayer() throws Exception {
            if (mPlayer == null) {
                mPlayer = new DemoPlayer(getRendererBuilder());
                mPlayer.seekTo(0);
                mEventLogger = new EventLogger() {
                    @Override
                    public void onStateChanged(boolean playWhenReady, int playbackState) {
                        super.onStateChanged(playWhenReady, playbackState);
                        // player is ready, duration is known
                        if (playbackState == DemoPlayer.STATE_READY) {
                            // Later ready states may offer again, but a full queue keeps the first
                            // unread value.
                            long duration = mPlayer.getDuration();
                            mDurationWrapper.offer((int) duration);
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        mDurationWrapper.offer(UploadVideoData.DEFAULT_VIDEO_DURATION);
                    }
                };

                mEventLogger.startSession();
                mPlayer.addListener(mEventLogger);
                mPlayer.setInfoListener(mEventLogger);
                mPlayer.setInternalErrorListener(mEventLogger);
            }

            mPlayer.prepare();
        }

        private DemoPlayer.RendererBuilder getRendererBuilder() {
            String userAgent = Util.getUserAgent(VideoLengthComputator.this.mContext, "ExoPlayerDemo");
            return new ExtractorRendererBuilder(VideoLengthComputator.this.mContext, userAgent, mUri);
        }


        public synchronized void quit() {
            mQuit = true;
            if (mLooper != null) {
                mLooper.quit();
            }
        }

        /**
         * Runs on the player thread after Looper.loop() returns, and ends the logger session only
         * when a player was built.
         */
        public void release() {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
                mEventLogger.endSession();
                mEventLogger = null;
            }
        }
    }


}
