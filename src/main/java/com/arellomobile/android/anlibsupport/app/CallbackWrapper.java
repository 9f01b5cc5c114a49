/*
 * Adapts a loader built ahead of time to the LoaderManager callbacks. onCreateLoader hands back
 * the loader given to the constructor. Finished results go to the listener as a complete or fail
 * call keyed by the loader id, and a reset goes to it as a destroy call.
 */
package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.async.ComplexResult;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;

class CallbackWrapper<Result> implements LoaderManager.LoaderCallbacks<ComplexResult<Result>>
{
	private final AbsLoader.LoaderListener mBaseLoaderCallback;
	private AnLibLoader<Result> mLoader;

	public CallbackWrapper(AbsLoader.LoaderListener baseLoaderCallback, AnLibLoader<Result> loader)
	{
		mBaseLoaderCallback = baseLoaderCallback;
		mLoader = loader;
	}

	@Override
	public Loader<ComplexResult<Result>> onCreateLoader(int id, Bundle args)
	{
		Loader<ComplexResult<Result>> loader = (Loader<ComplexResult<Result>>) mLoader;
		// The reference is dropped after the first handoff, so any later onCreateLoader call
		// returns null.
		mLoader = null;
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ComplexResult<Result>> loader, ComplexResult<Result> data)
	{
		if (mBaseLoaderCallback != null)
		{
			// A result with no exception counts as success, even when its data is null.
			if (data.getException() == null)
			{
				mBaseLoaderCallback.onLoaderComplete(loader.getId(), data.getData());
			}
			else
			{
				mBaseLoaderCallback.onLoaderFail(loader.getId(), data.getException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ComplexResult<Result>> loader)
	{
		if (mBaseLoaderCallback != null)
		{
			mBaseLoaderCallback.onLoaderDestroy(loader.getId());
		}
	}
}
