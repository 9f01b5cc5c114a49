/*
 * Reads the duration of the bundle's video file on a background thread. It prepares a MediaPlayer
 * asynchronously and waits for the prepared or error callback. The listener gets PROCESSING first,
 * then SUCCESS with the uri and duration, an ERROR, or BREAK on cancel. The player is released in
 * the finally block on every path that created it.
 */
package com.beldenex.timemachine.audio.async;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.arellomobile.android.anlibsupport.async.AsyncTask;
import com.beldenex.timemachine.data.EncodeBundle;
import com.beldenex.timemachine.encoder.FileAccessException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class MeseaureTask extends AsyncTask<Void, Integer, ProcessingResult>{


	private final EncoderListener mListener;

	/**
	 * Capacity one: the prepared callback hands the duration, or the error callback PREPARE_FAILED,
	 * to the background thread, which waits in take().
	 */
	private ArrayBlockingQueue<Long> mDurationWrapper = new ArrayBlockingQueue<>(1);
	/**
	 * MediaPlayer.getDuration returns an int, so this long minimum can never be a real duration.
	 */
	private static final long PREPARE_FAILED = Long.MIN_VALUE;

	private EncodeBundle mEncodeBundle;
	private final Context mContext;

	public MeseaureTask(Context aContext, EncodeBundle encodeBundle, EncoderListener listener){
		mEncodeBundle = encodeBundle;
		mListener = listener;
		mContext = aContext;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mListener.onEncoderResult(ProcessingResult.BREAK());
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mListener.onEncoderResult(ProcessingResult.PROCESSING());
	}
	
	@Override
	protected ProcessingResult doInBackground(Void... arg0) {
		long duration = 0;
		MediaPlayer mediaPlayer = null;
		try {

			checkFile(mEncodeBundle.getVideoUri().getPath());

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(mEncodeBundle.getVideoUri().getPath());
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// offer never blocks; if the single slot is already filled, a later value is
					// dropped.
					mDurationWrapper.offer((long) mp.getDuration());
				}
			});
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mDurationWrapper.offer(PREPARE_FAILED);
					// Returning true marks the error as handled, so the player does not go on to
					// its completion callback.
					return true;
				}
			});

			mediaPlayer.prepareAsync();

			// blocks until the player reports its duration or an error
			duration = mDurationWrapper.take();
			if (duration == PREPARE_FAILED) {
				return ProcessingResult.ERROR(new Exception("Can not prepare player"));
			}

		} catch (OutOfMemoryError e){
			return ProcessingResult.ERROR(new Exception("Not enough space"));
		} catch (FileAccessException | FileNotFoundException e) {
			return ProcessingResult.ERROR(e);
		} catch (InterruptedException | IOException e) {
			// An IOException from setDataSource and an interrupt while waiting in take() are both
			// reported with this one message.
			return ProcessingResult.ERROR(new Exception("Can not waite until player is prepared"));
		} finally {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
		// The duration is the player's value in milliseconds, and the uri is the same file that
		// was measured.
		return ProcessingResult.SUCCESS(mEncodeBundle.getVideoUri(), duration);
	}

	private boolean checkFile(String path) throws FileNotFoundException {
		File file = new File(path);
		if(!file.exists()){
			throw new FileNotFoundException("enable to find file: " + path);
		}
		return true;
	}


	@Override
	protected void onPostExecute(ProcessingResult result){
		mListener.onEncoderResult(result);
	}
}
