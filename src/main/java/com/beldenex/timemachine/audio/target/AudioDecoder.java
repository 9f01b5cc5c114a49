/*
 * Turns the audio file at a given path into a WAV file in app storage, and reports to a
 * RecordListener on the thread that built it. run() posts onRecordStart and then either copies the
 * source, when its header already matches the 44100 Hz, 16-bit mono HEADER format, or decodes it
 * with the lame Decoder. I/O failures become onRecordError, and onRecordStop with the output file
 * is posted only if cancel() was not called.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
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

import lame.Decoder;


public class AudioDecoder implements IAudioDecoder {

	public final static int SAMPLE_RATE = 44100;
	public final static int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	public final static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	public static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
			AudioDecoder.SAMPLE_RATE, AudioDecoder.CHANNELS,
			AudioDecoder.FORMAT);

	private RecordListener mRecordListener;
	private String mPath;
	private Handler mHandler;
	private final Context mContext;
	private boolean mCancelRecord;

	private static final RiffHeaderData HEADER;

	static {
		int channels;
		switch (CHANNELS) {
		case AudioFormat.CHANNEL_IN_MONO:
			channels = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
			channels = 2;
			break;
		default:
			channels = 8;
			break;
		}

		int bits;
		switch (FORMAT) {
		case AudioFormat.ENCODING_PCM_8BIT:
			bits = 8;
			break;
		case AudioFormat.ENCODING_PCM_16BIT:
			bits = 16;
			break;
		default:
			bits = 16;
			break;
		}

		HEADER = new RiffHeaderData(
				WavAudioFormat.wavFormat(SAMPLE_RATE, bits, channels), 0);
	}

	public AudioDecoder(Context context, RecordListener recordListener,
			String path) {
		mContext = context;
		mRecordListener = recordListener;
		// Bound to the constructing thread's Looper; that thread must have one, and it receives
		// every callback.
		mHandler = new Handler();
		mPath = path;
	}

	@Override
	public void run() {
		// The output file comes from StorageHelper without a name taken from the source.
		final File file = StorageHelper
				.getOutputMediaFile(MediaType.AUDIO_WAV, mContext);

		File fileSrc = new File(mPath);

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
		if (!isWav(fileSrc)) {
			// cleanup runs in finally even when initialize or decode fails. Only IOException is
			// reported; any other exception leaves run() without a callback.
			Decoder lameDecoder = new Decoder(fileSrc, file);
			try {
				lameDecoder.initialize();
				lameDecoder.decode();
			} catch (IOException e) {
				recordError();
				return;
			} finally {
				lameDecoder.cleanup();
			}
		} else {
			try {
				StorageHelper.copy(fileSrc, file);
			} catch (IOException e) {
				recordError();
				return;
			}
		}

		// cancel() is checked only here, after decoding has finished, so it suppresses
		// onRecordStop rather than stopping the work.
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
	 * Any read error counts as not WAV, which sends the file to the decoder.
	 */
	public boolean isWav(File fileSrc) {
		RiffHeaderData headerData;
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(new FileInputStream(fileSrc)))) {
			headerData = RiffHeaderData.readFrom(in, -fileSrc.length());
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

}
