/*
 * Immutable outcome passed to the listeners: a state plus either the uri and duration of a success
 * or the exception of a failure. The static factories build each state.
 */
package com.beldenex.timemachine.audio.async;

import android.net.Uri;

public class ProcessingResult{
	
	private final Uri mUri;
	private final Exception mException;
	private final ProcessingState mState;

	public ProcessingResult(Uri uri, long duration, Exception exception, ProcessingState state) {
		mUri = uri;
		mDuration = duration;
		mException = exception;
		mState = state;
	}
	
	private long mDuration;

	public Uri getUri() {
		return mUri;
	}
	
	public Exception getException() {
		return mException;
	}

	public ProcessingState getState() {
		return mState;
	}

	public long getDuration() {
		return mDuration;
	}

	/**
	 * A cancellation is reported as FAILED with a "Canceled" exception, so only the exception
	 * tells it apart from an error.
	 */
	public static ProcessingResult BREAK() {
		return new ProcessingResult(null, 0, new RuntimeException("Canceled"), ProcessingState.FAILED);
	}


	public static  ProcessingResult ERROR(Exception e) {
		return new ProcessingResult(null, 0, e, ProcessingState.FAILED);
	}	

	public static ProcessingResult SUCCESS(Uri uri, long duration) {
		return new ProcessingResult(uri, duration, null, ProcessingState.SUCCESS);
	}

	public static ProcessingResult PROCESSING() {
		return new ProcessingResult(null, 0, null, ProcessingState.PROCESSING);
	}
}
