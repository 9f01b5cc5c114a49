/*
 * Resolves a video file from a result Intent and reports it through a RecordListener. run posts
 * onRecordStart, looks up the file, then posts onRecordStop with it, or onRecordError when it is
 * missing. All callbacks go through one Handler, so they arrive in that order on the thread that
 * created this object.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.beldenex.audioeditor.RecordListener;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;

public class Copier implements Runnable {
    private final Context mContext;
    private Intent mIntent;
    private Handler mHandler;
    private RecordListener mRecordListener;

    public Copier(Context context, RecordListener recordListener, Intent intent) {
        mContext = context;
        mRecordListener = recordListener;
        // new Handler() binds to the constructing thread's Looper, so the constructor has to run
        // on a thread that has one.
        mHandler = new Handler();
        mIntent = intent;
    }

    @Override
    public void run() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final RecordListener callback = getCallback();
                if (getCallback() != null) {
                    callback.onRecordStart();
                }
            }
        });
        // The lookup runs on whatever thread calls run; only the callbacks are moved to the
        // handler's thread.
        final File file = StorageHelper.getFileFromDataIntent(mIntent, mContext, MediaType.VIDEO);
        if (file == null || !file.exists()) {
            recordError();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final RecordListener callback = getCallback();
                    if (getCallback() != null) {
                        callback.onRecordStop(file);
                    }
                }
            });
        }
    }

    /**
     * The error path posts an empty message; the callback is checked for null when the post runs,
     * not when it is queued.
     */
    private void recordError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final RecordListener callback = getCallback();
                if (callback != null) {
                    callback.onRecordError("");
                }
            }
        });
    }


    private RecordListener getCallback() {
        return mRecordListener;
    }
}
