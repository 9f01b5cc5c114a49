/*
 * Mutable pair of a value and an exception. AnLibWorkerService fills it on the pool thread and
 * treats a null exception as success.
 */
package com.arellomobile.android.anlibsupport.async;

/**
 * The data of a piece of work, or the exception it ended with.
 */
public class ComplexResult<T> {
	private T mData;
	private Exception mException;

	public ComplexResult(T data) {
		mData = data;
	}

	public T getData() {
		return mData;
	}

	public void setData(T data) {
		mData = data;
	}

	public Exception getException() {
		return mException;
	}

	public void setException(Exception exception) {
		mException = exception;
	}
}
