/*
 * Converts an audio file chosen through an Intent into a WAV file in app storage, and reports to a
 * RecordListener on the thread that built the decoder. run() first resolves the source and output
 * files and then posts onRecordStart. If the source's RIFF header already matches the 44100 Hz,
 * 16-bit mono format in HEADER, it is copied unchanged; otherwise both files go to the subclass's
 * decodeFile. Failures are posted as onRecordError, and onRecordStop with the output file follows
 * only when cancel() was not called.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import com.beldenex.audioeditor.RecordListener;
import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;


public abstract class AbsAudioDecoder implements IAudioDecoder {

	public final static int SAMPLE_RATE = 44100;
	public final static int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	public final static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	public static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
			AbsAudioDecoder.SAMPLE_RATE, AbsAudioDecoder.CHANNELS,
			AbsAudioDecoder.FORMAT);

	private RecordListener mRecordListener;
	private Handler mHandler;
	private Intent mData;
	protected final Context mContext;
	private boolean mCancelRecord;
	protected static final int CHANNELS_COUNT;
	protected static final int FORMAT_BIT;

	static {
		switch (CHANNELS) {
		case AudioFormat.CHANNEL_IN_MONO:
			CHANNELS_COUNT = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
			CHANNELS_COUNT = 2;
			break;
		default:
			CHANNELS_COUNT = 8;
			break;
		}

		switch (FORMAT) {
		case AudioFormat.ENCODING_PCM_8BIT:
			FORMAT_BIT = 8;
			break;
		case AudioFormat.ENCODING_PCM_16BIT:
			FORMAT_BIT = 16;
			break;
		default:
			FORMAT_BIT = 16;
			break;
		}
	}

	private static final RiffHeaderData HEADER = new RiffHeaderData(
			WavAudioFormat.wavFormat(SAMPLE_RATE, FORMAT_BIT, CHANNELS_COUNT),
			0);

	public AbsAudioDecoder(Context context, RecordListener recordListener,
			Intent data) {
		// Only the application context is kept. The Handler is bound to the Looper of the calling
		// thread, so the constructor must run on a thread that has one, and every listener
		// callback lands there.
		mContext = context.getApplicationContext();
		mRecordListener = recordListener;
		mData = data;
		mHandler = new Handler();
	}

	@Override
	public void run() {

		final File fileSrc = StorageHelper.getFileFromDataIntent(mData, mContext, MediaType.AUDIO);
		String name = StorageHelper.getName(fileSrc);

		final File file = StorageHelper.getOutputMediaFile(MediaType.AUDIO_WAV, name, true, mContext);

		if (fileSrc == null || !fileSrc.exists() || file == null) {
			recordError();
			return;
		}

		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					recordError();
				}
			} catch (IOException e) {
				recordError();
				return;
			}
		}

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				RecordListener callback = getCallback();
				if (getCallback() != null) {
					callback.onRecordStart();
				}
			}
		});

		// A source already in the target WAV format is copied byte for byte. Anything else goes to
		// decodeFile, including a file whose header cannot be read.
		if (!isWav(fileSrc)) {
			try {
				decodeFile(fileSrc, file);
			} catch (Exception e) {
				recordError();
				return;
			}
		} else {
			try {
				StorageHelper.copy(fileSrc, file);
			} catch (IOException e) {
				recordError();
				return;
			}
		}

		// The flag is private, so decodeFile cannot observe it; cancelling only keeps onRecordStop
		// from being posted after the work has finished.
		if (!mCancelRecord) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					RecordListener callback = getCallback();
					if (getCallback() != null) {
						callback.onRecordStop(file);
					}
				}
			});
		}

	}

	/**
	 * Returns false on any read error, and true only when the header is valid PCM and its format
	 * equals HEADER's.
	 */
	public boolean isWav(File fileSrc) {
		RiffHeaderData headerData;
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(new FileInputStream(fileSrc)))) {
			headerData = RiffHeaderData.readFrom(in, fileSrc.length());
		} catch (IOException e) {
			return false;
		}
		return headerData.isValidPcmFormat()
				&& HEADER.getFormat().isEqualsFormat(headerData.getFormat());
	}

	private void recordError() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				RecordListener callback = getCallback();
				if (callback != null) {
					callback.onRecordError("");
				}
			}
		});
	}

	@Override
	public void cancel() {
		mCancelRecord = true;
	}

	private RecordListener getCallback() {
		return mRecordListener;
	}

	/**
	 * Writes the decoded audio of fileSrc into file, which exists by the time this is called; any
	 * exception it throws is reported through onRecordError.
	 */
	protected abstract void decodeFile(File fileSrc, File file) throws Exception;

}
