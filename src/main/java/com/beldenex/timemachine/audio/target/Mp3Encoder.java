/*
 * Encodes an edited recording to MP3 in two stages. run() starts a CommitTask on the thread pool,
 * which writes the audio within mRanges from the source file into a new WAV file. Its callback
 * passes that WAV to encode(), which runs the LAME Encoder into the result file. Success also adds
 * the file to the media gallery, and both success and error are posted to the main looper, where
 * the processing flag is cleared and the listener is called.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.beldenex.timemachine.audio.ISoundEncoder;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import lame.Encoder;

public class Mp3Encoder implements ISoundEncoder {
    private final Context mContext;
    private File mResultFile;
    private File mSrcFile;
    private ISoundEncoder.SoundEncoderListener mSoundEncoderListener;
    private final int mLamePreset = 0;
    private Handler mHandler;
    private AtomicBoolean mProcessing = new AtomicBoolean(false);
    private Ranges mRanges;

    public Mp3Encoder(Context context, File src, File dst, Ranges ranges) {
        mContext = context;
        mResultFile = dst;
        // The context doubles as the listener, so a context that doesn't implement
        // SoundEncoderListener is rejected at construction.
        if (context instanceof ISoundEncoder.SoundEncoderListener) {
            mSoundEncoderListener = (SoundEncoderListener) context;
        } else {
            throw new IllegalArgumentException(context.getClass().getSimpleName() + " must be implemented with EncoderListener");
        }
        mRanges = ranges;

        mHandler = new Handler(Looper.getMainLooper());
        mSrcFile = src;
    }

    @Override
    public void run() {
        // The flag is set before the commit starts and cleared only inside the main-thread
        // callbacks, so isProcessing stays true until the listener has been told the outcome.
        mProcessing.set(true);
        final File file = StorageHelper.getOutputMediaFile(MediaType.AUDIO_WAV, mContext);
        CommitTask commitTask = new CommitTask(new CommitTask.CommitingListener() {
            @Override
            public void onCommited(CommitTask.CommitTaskResult result) {
                encode(file);
            }
        }, mRanges, mSrcFile, file, null);
        commitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public void encode(File fileSrc) {
        // The result file is created up front when missing. An IOException from createNewFile ends
        // encoding with an error callback.
        if (!mResultFile.exists()){
            try {
                if (!mResultFile.createNewFile()){
                    recordError(new FileNotFoundException("unable to create file "+mResultFile.getAbsolutePath()));
                }
            } catch (IOException e) {
                recordError(e);
                return;
            }
        }

        Encoder enc = new Encoder(fileSrc, mResultFile);
        try {
            enc.initialize();

            // mLamePreset is always 0.
            enc.setPreset(mLamePreset);
            enc.encode();

        } catch (IOException e) {
            recordError(e);
            return;
        } finally {
            // cleanup runs whether encoding succeeded or threw, before the error is reported or
            // the gallery is updated.
            enc.cleanup();
        }
        StorageHelper.galleryAddMediaFile(mContext, mResultFile, MediaType.AUDIO);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProcessing.set(false);
                if (mSoundEncoderListener != null) {
                    mSoundEncoderListener.onEncodedSuccess(mResultFile);
                }
            }
        });
    }

    private void recordError(final Exception exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProcessing.set(false);
                if (mSoundEncoderListener != null){
                    mSoundEncoderListener.onEncodedError(exception);
                }
            }
        });
    }

    @Override
    public boolean isProcessing() {
        return mProcessing.get();
    }
}
