/*
 * A base loader that keeps its latest result in a single field. It gives subclasses helpers to run
 * network requests through the loader's networker and to notify content observers of a change.
 */
package com.arellomobile.android.anlibsupport.app;

import android.content.Context;
import android.net.Uri;

import com.arellomobile.android.anlibsupport.network.AbsRequest;
import com.arellomobile.android.anlibsupport.network.NetworkException;

public abstract class NetworkLoader<Result> extends AbsNetLoader<Result>
{
	private Result mData;

	public NetworkLoader(Context context)
	{
		super(context, null);
	}

	@Override
	protected boolean hasData()
	{
		return mData != null;
	}

	@Override
	protected Result setData(Result data)
	{
		// Swaps in the new result and returns the previous one.
		Result oldData = mData;
		mData = data;
		return oldData;
	}

	@Override
	protected Result getData()
	{
		return mData;
	}

	/**
	 * Does nothing, so replaced results are simply dropped.
	 */
	@Override
	protected void releaseData(Result data)
	{

	}

	protected <T> T performRequest(AbsRequest<T> request) throws NetworkException
	{
		return getNetworker().performRequest(request);
	}

	/**
	 * Notifies registered content observers that data at the given uri has changed
	 */
	public void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
