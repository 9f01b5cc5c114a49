/*
 * Writes the given ranges of a source audio file to a new output media file through a CommitTask,
 * then copies that file to the result file. The commit's callback calls encode, which creates the
 * result file if it is missing, copies into it, adds it to the media gallery and posts success or
 * error to the main thread. The Context must implement SoundEncoderListener, because both reports
 * go to it. isProcessing is true from run until either report has been delivered.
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


@Deprecated
public class WavEncoder implements ISoundEncoder {
	
	private final Context mContext;
	
	private File mResultFile;
	private SoundEncoderListener mSoundEncoderListener;
	private Handler mHandler;
	private AtomicBoolean mProcessing = new AtomicBoolean(false);
	private Ranges mRanges;
	private File mSrcFile;

	public WavEncoder(Context context, File src, File fileResult, Ranges ranges) {
		mContext = context;
		mResultFile = fileResult;
		// The constructor fails at once with IllegalArgumentException when the Context cannot
		// receive the results.
		if(!(context instanceof SoundEncoderListener)) {
			throw new IllegalArgumentException(
					context.getClass().getSimpleName() + " must be implemented with EncoderListener");
		}
		mSoundEncoderListener = (SoundEncoderListener) context;
		mRanges = ranges;
		mHandler = new Handler(Looper.getMainLooper());
		mSrcFile = src;
	}
	
	@Override
	public void run() {
		mProcessing.set(true);
		// A fresh output file from StorageHelper is the commit's destination; null asks for no
		// extra copy.
		final File file = StorageHelper.getOutputMediaFile(MediaType.AUDIO_WAV, mContext);
		CommitTask commit = new CommitTask(new CommitTask.CommitingListener() {					
			
			@Override
			public void onCommited(CommitTask.CommitTaskResult result) {
				WavEncoder.this.encode(file);
			}
		}, mRanges, mSrcFile , file, null);
		commit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}

	@Override
	public void encode(File tmpFile) {
		if(!mResultFile.exists()) {
			try {
				if(!mResultFile.createNewFile()) {
					recordError(new FileNotFoundException("unable to create file " + mResultFile.getAbsolutePath()));
				}
			} catch (IOException e) {
				recordError(e);
				return;
			}
		}
		try {
			StorageHelper.copy(tmpFile, mResultFile);
		} catch (IOException e) {
			// A copy failure is reported as a new IOException that names both paths.
			recordError(new IOException("unable to copy file from " + tmpFile.getAbsolutePath() + " to " + mResultFile.getAbsolutePath()));
			return;
		}
		StorageHelper.galleryAddMediaFile(mContext, mResultFile, MediaType.AUDIO);
		// Posting to the main looper means the flag reset and the listener callback run on the UI
		// thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mProcessing.set(false);
				if(mSoundEncoderListener != null) {
					mSoundEncoderListener.onEncodedSuccess(mResultFile);
				}
			}
		});
	}
	
	/**
	 * Clears the processing flag and passes the exception to the listener, both on the main
	 * thread.
	 */
	private void recordError(final Exception exception) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mProcessing.set(false);
				if(mSoundEncoderListener != null) {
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
