/*
 * Performs one HTTP exchange through AndroidHttpClient and packages status, headers and body into
 * a ResponseInfo. connect() checks connectivity, encodes the request's parameter map as a query
 * string, builds the request object for the method, copies headers, executes, and then records
 * response headers, status and the decoded content stream. The client and response are held in
 * fields so close() can close the body stream and shut the client; the stream stays open after
 * connect returns. On an I/O failure connect closes both itself before rethrowing as
 * TransportException.
 */
package com.arellomobile.android.anlibsupport.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.arellomobile.android.anlibsupport.common.ArrayUtils;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientConnector extends RequestConnector
{
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private ResponseInfo mResponse;
	
	private AndroidHttpClient mHttpClient;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public HttpClientConnector(Context context)
	{
		super(context);
	}
	
	public HttpClientConnector(Context context, NetworkType networkType)
	{
		super(context, networkType);
	}
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public ResponseInfo connect(RequestInfo input) throws NetworkException
	{
		checkConnection();
		
		RequestInfo.Method method = input.getMethod();
		Map<String, String> parameters = input.getParameters();
		byte[] data = input.getData();
		Map<String, String> headers = input.getHeaders();
		String url = input.getUrl();
		int timeout = input.getTimeout();
		
		// With no parameters the list stays empty, so the URI still ends in a bare "?".
		List<BasicNameValuePair> params = Collections.emptyList();
		
		if (!ArrayUtils.isEmpty(parameters))
		{
			params = new ArrayList<BasicNameValuePair>();
			
			for (String key : parameters.keySet())
				params.add(new BasicNameValuePair(key, parameters.get(key)));
		}
		
		try
		{
			mResponse = new ResponseInfo();
			
			// A new client is created on each call and kept in a field so close() can release it.
			mHttpClient = AndroidHttpClient.newInstance("Android");
			
			HttpParams httpParams = mHttpClient.getParams();
			
			// The same timeout, in milliseconds, bounds both connection setup and each socket
			// read.
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			
			HttpUriRequest httpRequest = null;
			// Example: url ".../items" with parameters {q: "a b"} becomes ".../items?q=a+b".
			URI uri = URI.create(url + '?' + URLEncodedUtils.format(params, "UTF-8"));
			
			switch (method)
			{
				case GET:
					httpRequest = new HttpGet(uri);
					break;
				// Only POST and PUT carry the request data as a body; the other methods send none.
				case POST:
					httpRequest = new HttpPost(uri);
					((HttpPost) httpRequest).setEntity(new ByteArrayEntity(data));
					break;
				case PUT:
					httpRequest = new HttpPut(uri);
					((HttpPut) httpRequest).setEntity(new ByteArrayEntity(data));
					break;
				case DELETE:
					httpRequest = new HttpDelete(uri);
					break;
				case HEAD:
					httpRequest = new HttpHead(uri);
					break;
				default:
					// A method outside these five cases fails with an unchecked exception rather
					// than a NetworkException.
					throw new RuntimeException("Unknown method");
			}
			
			// setHeader replaces any header of the same name already on the request.
			for (String key : headers.keySet())
				httpRequest.setHeader(key, headers.get(key));
			
			InputStream inputStream = null;
			
			HttpResponse httpResponse = mHttpClient.execute(httpRequest);
			
			Header[] responseHeaders = httpResponse.getAllHeaders();
			
			for (Header header : responseHeaders)
				mResponse.addHeader(header.getName(), header.getValue());
			
			mResponse.setStatusCode(httpResponse.getStatusLine().getStatusCode());
			mResponse.setStatusMessage(httpResponse.getStatusLine().getReasonPhrase());
			
			HttpEntity httpEntity = httpResponse.getEntity();
			
			// Without an entity, content, length, type and encoding stay unset on the response.
			if (httpEntity != null)
			{
				Header contentEncoding = httpEntity.getContentEncoding();
				
				String contentEncodingValue =
						contentEncoding == null ? null : contentEncoding.getValue();
				
				inputStream = new FlushedInputStream(httpEntity.getContent());
				
				mResponse.setContent(getUngzippedContent(inputStream, contentEncodingValue));
				// This is the entity's length as sent, which can differ from what the decoded
				// stream yields.
				mResponse.setContentLength(httpEntity.getContentLength());
				
				Header contentType = httpEntity.getContentType();
				
				mResponse.setContentType(contentType == null ? null : contentType.getValue());
				mResponse.setContentEncoding(contentEncodingValue);
			}
			
			return mResponse;
		}
		catch (IOException e)
		{
			SysLog.ef("Network", "Could not connect", e);
			// Closing here releases the client and any partial body before the error is rethrown.
			close();
			throw new TransportException(e);
		}
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	@Override
	protected void close()
	{
		// close input stream
		if (mResponse != null)
		{
			InputStream is = mResponse.getContent();
			
			if (is != null)
				try
				{
					is.close();
				}
				catch (IOException e)
				{}
		}
		
		// Errors closing the stream are swallowed above, so this shutdown still runs.
		if (mHttpClient != null)
		{
			mHttpClient.close();
		}
	}
	
}
