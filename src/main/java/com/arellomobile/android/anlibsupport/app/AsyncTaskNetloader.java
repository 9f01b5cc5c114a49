/*
 * Adds no behaviour of its own. It only passes the context to AsyncTaskLoader, which gives net
 * loaders a common base type.
 */
package com.arellomobile.android.anlibsupport.app;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * The support AsyncTaskLoader that AbsNetLoader builds on: loadInBackground runs on a worker
 * thread, the result is delivered on the main thread.
 */
public abstract class AsyncTaskNetloader<D> extends AsyncTaskLoader<D> {

	public AsyncTaskNetloader(Context context) {
		super(context);
	}
}
