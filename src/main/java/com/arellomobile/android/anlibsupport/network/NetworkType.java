/*
 * Each constant overrides accepts to test a NetworkInfo. RequestConnector.checkConnection calls it
 * only after confirming that a network is connected, and ANY accepts every type.
 */
package com.arellomobile.android.anlibsupport.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of active network a connector may use.
 */
public enum NetworkType
{
	ANY
	{
		@Override
		boolean accepts(NetworkInfo info)
		{
			return true;
		}
	},
	WIFI
	{
		@Override
		boolean accepts(NetworkInfo info)
		{
			return info.getType() == ConnectivityManager.TYPE_WIFI;
		}
	},
	MOBILE
	{
		@Override
		boolean accepts(NetworkInfo info)
		{
			return info.getType() == ConnectivityManager.TYPE_MOBILE;
		}
	};

	/**
	 * Whether this connected network may be used.
	 */
	abstract boolean accepts(NetworkInfo info);
}
