/*
 * Base for background jobs with one cancellation flag, which is set only through the
 * package-private cancel and which doWork polls through isCancelled.
 */
package com.arellomobile.android.anlibsupport.async;

/**
 * A job that AnLibWorkerService runs on a background thread.
 */
public abstract class AbsWorker<T> {
	/**
	 * Volatile because cancel writes it on the main thread while doWork reads it on the worker's
	 * own thread.
	 */
	private volatile boolean mCancelled;

	/**
	 * Runs on a background thread. A thrown exception makes the job fail.
	 */
	protected abstract T doWork() throws Exception;

	/**
	 * Long jobs should check this and stop early once cancelled.
	 */
	public final boolean isCancelled() {
		return mCancelled;
	}

	final void cancel() {
		mCancelled = true;
	}
}
