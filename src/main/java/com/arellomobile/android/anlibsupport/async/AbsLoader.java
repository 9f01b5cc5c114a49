/*
 * Ties the support Loader to the library's result type: a subclass loads a ComplexResult<Result>,
 * so data and failure travel together, and all three LoaderListener callbacks are keyed by the
 * loader id.
 */
package com.arellomobile.android.anlibsupport.async;

import android.content.Context;
import android.support.v4.content.Loader;

import com.arellomobile.android.anlibsupport.network.AnLibLoader;

/**
 * The base of the library's loaders, whose result is a ComplexResult; AnLibActivity's loader calls
 * deliver it to a LoaderListener.
 */
public abstract class AbsLoader<Result> extends Loader<ComplexResult<Result>> implements AnLibLoader<Result> {

	/**
	 * Receives the data of a finished loader, or the exception it failed with.
	 */
	public interface LoaderListener {
		void onLoaderComplete(int id, Object result);

		void onLoaderFail(int id, Exception cause);

		void onLoaderDestroy(int id);
	}

	public AbsLoader(Context context) {
		super(context);
	}
}
