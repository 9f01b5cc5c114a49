/*
 * Base for the transports that AnLibNetworker uses. A subclass's connect sends a RequestInfo and
 * fills a ResponseInfo, and close releases what connect opened. Before connecting, a subclass can
 * call checkConnection to fail early when no suitable network is up. It can call
 * getUngzippedContent to decompress a gzip-encoded body before handing it over.
 */
package com.arellomobile.android.anlibsupport.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Sends one RequestInfo and hands back the response; close() releases the response stream and
 * the connection. One instance serves one request at a time.
 */
public abstract class RequestConnector
{
	private final Context mContext;
	private final NetworkType mNetworkType;

	public RequestConnector(Context context)
	{
		// Defaults to NetworkType.ANY, so only the presence of some connection is checked.
		this(context, NetworkType.ANY);
	}

	public RequestConnector(Context context, NetworkType networkType)
	{
		mContext = context;
		mNetworkType = networkType;
	}

	public abstract ResponseInfo connect(RequestInfo request) throws NetworkException;

	protected abstract void close();

	/**
	 * Throws NetworkException unless a network of this connector's NetworkType is connected.
	 */
	protected void checkConnection() throws NetworkException
	{
		ConnectivityManager manager =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			throw new NetworkException("No network connection");
		}
		// The message names the constant; for example, "No WIFI network connection" when only
		// mobile data is up.
		if (!mNetworkType.accepts(info))
		{
			throw new NetworkException("No " + mNetworkType + " network connection");
		}
	}

	/**
	 * Wraps the stream in a GZIPInputStream when the Content-Encoding names gzip.
	 */
	protected static InputStream getUngzippedContent(InputStream inputStream, String contentEncoding)
			throws IOException
	{
		// Matches case-insensitively anywhere in the value, so both "GZIP" and "x-gzip" unwrap;
		// Locale.US keeps the lowercasing independent of the device locale. The GZIPInputStream
		// constructor reads the gzip header at once, which is where the IOException can come from.
		if (contentEncoding != null && contentEncoding.toLowerCase(Locale.US).contains("gzip"))
		{
			return new GZIPInputStream(inputStream);
		}
		return inputStream;
	}
}
