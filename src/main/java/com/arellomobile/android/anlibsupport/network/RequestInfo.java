/*
 * Mutable description of one HTTP request, built by AbsRequest and read by a connector. The url
 * and method are fixed at construction. Parameters, headers and body are filled in by callers
 * through the live maps and setData before the request is performed.
 */
package com.arellomobile.android.anlibsupport.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a connector sends: method, url, query parameters, headers, body and time-out.
 */
public class RequestInfo
{
	/**
	 * Milliseconds allowed for connecting and for each read.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;

	public enum Method
	{
		GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE"), HEAD("HEAD");

		private final String mName;

		private Method(String name)
		{
			mName = name;
		}

		/**
		 * The HTTP method name.
		 */
		public String getName()
		{
			return mName;
		}
	}

	private final String mUrl;
	private final Method mMethod;
	/**
	 * Insertion order is kept, so parameters reach a connector in the order they were added;
	 * putting an existing key again replaces its value but keeps its first position.
	 */
	private final Map<String, String> mParameters = new LinkedHashMap<String, String>();
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	// empty until set: HttpClientConnector sends it as the POST / PUT entity, which may not be null
	private byte[] mData = new byte[0];

	public RequestInfo(String url, Method method)
	{
		mUrl = url;
		mMethod = method;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public Method getMethod()
	{
		return mMethod;
	}

	/**
	 * The live map of query parameters, in insertion order; callers add to it.
	 */
	public Map<String, String> getParameters()
	{
		return mParameters;
	}

	/**
	 * The live map of request headers; one value per name.
	 */
	public Map<String, String> getHeaders()
	{
		return mHeaders;
	}

	/**
	 * Sets the header, replacing an earlier value of the same name.
	 */
	public void addHeader(String name, String value)
	{
		mHeaders.put(name, value);
	}

	public byte[] getData()
	{
		return mData;
	}

	public void setData(byte[] data)
	{
		// Stores the given array itself, so later writes to it change what is sent.
		mData = data;
	}

	public int getTimeout()
	{
		// Always DEFAULT_TIMEOUT; nothing here changes it.
		return DEFAULT_TIMEOUT;
	}

	@Override
	public String toString()
	{
		// The method constant's name followed by the url; AnLibNetworker puts this text into its
		// error messages.
		return mMethod + " " + mUrl;
	}
}
