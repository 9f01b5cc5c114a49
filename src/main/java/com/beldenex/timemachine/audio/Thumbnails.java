/*
 * Holds two shared handlers: one on the main looper, and one on a dedicated background
 * HandlerThread that runs thumbnail loading. The main handler marks its messages asynchronous, so
 * sync barriers in the main queue do not hold them back.
 */
package com.beldenex.timemachine.audio;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

public class Thumbnails {
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                // setAsynchronous is only called on versions the SdkVersionUtils check accepts.
                msg.setAsynchronous(true);
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    };

    private static final HandlerThread THUMBNAILS_THREAD = new HandlerThread("Amplitude thread");
    protected static final Handler THUMBNAILS_HANDLER;

    static {
        // The thread must be started before getLooper, which blocks until the looper exists.
        THUMBNAILS_THREAD.start();
        THUMBNAILS_HANDLER = new Handler(THUMBNAILS_THREAD.getLooper());
    }
}
