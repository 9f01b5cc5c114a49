/*
 * Carries one worker event's data. Outside reflection, values come only from the package-private
 * constructor, and getData reads through the result, so a null result means null data.
 */
package com.arellomobile.android.anlibsupport.async;

/**
 * What a ServiceEvent of a worker carries: the worker id, its state and, once finished, its
 * result. Callers outside the service fill these fields by reflection (names mId and the State and
 * ComplexResult types), so keep exactly these three fields.
 */
public class WorkerInfo<T> {
	public enum State {
		STARTED, COMPLETED, FAILED, CANCELLED
	}

	private String mId;
	private State mState;
	private ComplexResult<T> mResult;

	/**
	 * Leaves every field null until it is filled in reflectively.
	 */
	public WorkerInfo() {
	}

	WorkerInfo(String id, State state, ComplexResult<T> result) {
		mId = id;
		mState = state;
		mResult = result;
	}

	public String getId() {
		return mId;
	}

	public State getState() {
		return mState;
	}

	/**
	 * The worker's data, null before it completes or when it failed.
	 */
	public T getData() {
		return mResult == null ? null : mResult.getData();
	}
}
