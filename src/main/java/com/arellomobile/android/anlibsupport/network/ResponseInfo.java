/*
 * Mutable holder that a connector fills through setters after connecting. AnLibNetworker reads the
 * status and message to decide success, then passes getContent to the request. The stream stays
 * owned by the connector and is closed by its close().
 */
package com.arellomobile.android.anlibsupport.network;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * What a connector received: status, headers and the open body stream, which the connector's
 * close() closes.
 */
public class ResponseInfo
{
	/**
	 * Stays 0 until a connector sets it; AnLibNetworker treats 0 like any other status outside
	 * 2xx.
	 */
	private int mStatusCode;
	private String mStatusMessage;
	// HashMap: HttpURLConnection lists the status line under a null name
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private InputStream mContent;
	private long mContentLength;
	private String mContentType;
	private String mContentEncoding;

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public void setStatusCode(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public String getStatusMessage()
	{
		return mStatusMessage;
	}

	public void setStatusMessage(String statusMessage)
	{
		mStatusMessage = statusMessage;
	}

	public void addHeader(String name, String value)
	{
		// When a header name repeats, only the last value is kept.
		mHeaders.put(name, value);
	}

	public InputStream getContent()
	{
		return mContent;
	}

	public void setContent(InputStream content)
	{
		// Stored as given, so any gzip unwrapping has to happen before this is set.
		mContent = content;
	}

	public void setContentLength(long contentLength)
	{
		mContentLength = contentLength;
	}

	public void setContentType(String contentType)
	{
		mContentType = contentType;
	}

	public void setContentEncoding(String contentEncoding)
	{
		mContentEncoding = contentEncoding;
	}
}
