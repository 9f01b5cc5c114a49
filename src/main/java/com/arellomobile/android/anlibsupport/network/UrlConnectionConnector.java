/*
 * Sends one HTTP request through HttpURLConnection and turns the reply into a ResponseInfo.
 * connect builds the URL from the request address plus an encoded query string, then sets the
 * method, timeouts, request headers and, for POST and PUT, the body. It then reads the status, the
 * headers and the response stream. The connection and the response are kept in fields so that
 * close() can release both. When an IOException occurs, connect calls close() itself and rethrows
 * the error as TransportException.
 */
package com.arellomobile.android.anlibsupport.network;

import android.content.Context;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connector which use {@link HttpURLConnection} for create connection
 * 
 */
public class UrlConnectionConnector extends RequestConnector
{
	private HttpURLConnection mConnection;
	private ResponseInfo mResponse;

	/**
	 * One arg constructor.
	 * 
	 * @param context
	 *            Current context
	 */
	public UrlConnectionConnector(Context context)
	{
		super(context);
	}

	/**
	 * Two arg constructor.
	 * 
	 * @param context
	 *            Current context
	 * @param networkType
	 *            {@link NetworkType}
	 */
	public UrlConnectionConnector(Context context, NetworkType networkType)
	{
		super(context, networkType);
	}

	/**
	 * Open connection based on request and return response.
	 * 
	 * @param request
	 *            Request
	 * @return Response
	 * @throws NetworkException
	 *             Exception
	 */
	@Override
	public ResponseInfo connect(RequestInfo request) throws NetworkException
	{
		checkConnection();

		try
		{
			RequestInfo.Method method = request.getMethod();
			Map<String, String> parameters = request.getParameters();
			// The query is either "" or starts with "?", so it can be appended straight onto the
			// address.
			String query = makeGetParams(parameters);

			byte[] data = request.getData();
			Map<String, String> headers = request.getHeaders();
			String address = request.getUrl();

			// The same value serves as both the connect timeout and the read timeout.
			final int timeout = request.getTimeout();

			SysLog.df("Network", "Trying open connection " + request);

			// A new response object replaces the previous one on each call, so one connector holds
			// the state of only its latest request.
			mResponse = new ResponseInfo();

			mConnection = null;
			URL u = new URL(address + query);

			mConnection = (HttpURLConnection) u.openConnection();
			mConnection.setRequestMethod(method.getName());
			mConnection.setConnectTimeout(timeout);
			mConnection.setReadTimeout(timeout);

			// The hook runs before the request headers are set, and setRequestProperty replaces
			// existing values, so a request header with the same name wins over one the hook set.
			onPreConnect(mConnection);

			for (String key : headers.keySet())
			{
				mConnection.setRequestProperty(key, headers.get(key));
			}

			// write request's body into the connections outputstream.
			if (data == null)
			{
				data = new byte[0];
			}

			// Only POST and PUT send a body, and for other methods the data is ignored. With no
			// data, Content-Length is "0" and an empty body is written.
			if (method == RequestInfo.Method.POST || method == RequestInfo.Method.PUT)
			{
				mConnection.setDoOutput(true);
				mConnection.setRequestProperty("Content-Length", "" + data.length);
				OutputStream outputStream = mConnection.getOutputStream();
				// Write parameters and body.
				outputStream.write(data);
				outputStream.close();
			}

			mConnection.connect();
			mResponse.setStatusCode(mConnection.getResponseCode());
			mResponse.setStatusMessage(mConnection.getResponseMessage());

			SysLog.ifi("Network", "Response code: " + mResponse.getStatusCode() + " for request "
					+ address);

			SysLog.df("Network", "Opened connection " + request);

			readHeaders(address);

			InputStream responseStream = null;
			// getInputStream throws an IOException for error status codes, so the error stream is
			// read instead. That stream may be null.
			try
			{
				responseStream = mConnection.getInputStream();
			}
			catch (IOException ignored)
			{
				responseStream = mConnection.getErrorStream();
			}
			String contentEncoding = mConnection.getContentEncoding();
			// A null stream is stored as is. Otherwise it is wrapped and passed through
			// getUngzippedContent with the reported Content-Encoding.
			if (responseStream == null)
			{
				mResponse.setContent(responseStream);
			}
			else
			{
				responseStream = getUngzippedContent(new FlushedInputStream(responseStream), contentEncoding);
				mResponse.setContent(responseStream);
			}
			
			mResponse.setContentLength(mConnection.getContentLength());
			mResponse.setContentEncoding(contentEncoding);
			mResponse.setContentType(mConnection.getContentType());
			return mResponse;
		}
		catch (IOException e)
		{
			SysLog.ef("Network", "Could not connect", e);
			close();

			throw new TransportException(e);
		}
	}

	/**
	 * Some actions before connection e.g. set specific ssl sockets factory.
	 * 
	 * @param connection {@link HttpURLConnection}
	 */
	protected void onPreConnect(HttpURLConnection connection)
	{
	}

	/**
	 * Builds the query suffix in the map's key order. For example, {"a"="1 2", "b"="x"} gives
	 * "?a=1+2&b=x", and a null or empty map gives "". A key of length zero appends its value raw,
	 * with no "=" and no encoding.
	 */
	private static String makeGetParams(Map<String, String> parameters)
	{
		String url = "";
		if (parameters != null)
		{
			Set<String> keys = parameters.keySet();
			for (String key : keys)
			{
				if (key.length() == 0)
				{
					url += parameters.get(key) + "&";
					continue;
				}

				try
				{
					url += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.get(key), "UTF-8") + "&";
				}
				catch (UnsupportedEncodingException e)
				{
					url = "";
				}
			}
			// Drops the trailing "&" left by the last entry.
			if (url.length() > 0)
			{
				url = url.substring(0, url.length() - 1);
			}

			if (url.length() == 0)
			{
				url = "";
			}
			else
			{
				url = "?" + url;
			}
		}
		return url;
	}

	/**
	 * Copies headers into the response and logs them. Only the first value of each header name is
	 * kept.
	 */
	private void readHeaders(String url)
	{
		Map<String, List<String>> headerFields = mConnection.getHeaderFields();
		StringBuilder sb = new StringBuilder();
		sb.append("Headers for request " + url + " ");
		Set<String> keys = headerFields.keySet();

		for (String key : keys)
		{
			String value = headerFields.get(key).get(0);

			mResponse.addHeader(key, value);
			sb.append(key + " = " + value + " | ");
		}

		SysLog.df("Network", sb.toString());
	}

	/**
	 * Both fields are null-checked, so this can run after a partly built connection, as connect's
	 * failure path does.
	 */
	@Override
	protected void close()
	{
		if (mResponse != null)
		{
			final InputStream content = mResponse.getContent();
			if (content != null)
			{
				try
				{
					content.close();
				}
				catch (IOException ignored)
				{
				}
				mResponse = null;
			}
		}

		if (mConnection != null)
		{
			mConnection.disconnect();
			mConnection = null;
		}
	}
}
