/*
 * Couples a fixed RequestInfo, built once from url and method, with the parsing of the response
 * body. AnLibNetworker reads the info, connects, and calls processResponse only for a 2xx status.
 */
package com.arellomobile.android.anlibsupport.network;

import java.io.InputStream;

/**
 * A request to run with {@link AnLibNetworker#performRequest(AbsRequest)}: its RequestInfo says
 * what to send, processResponse turns the response body into the result.
 */
public abstract class AbsRequest<Result>
{
	private final RequestInfo mRequestInfo;

	public AbsRequest(String url, RequestInfo.Method method)
	{
		mRequestInfo = new RequestInfo(url, method);
	}

	/**
	 * Returns the same mutable instance each time, so callers add parameters, headers or data
	 * through it before the request runs.
	 */
	public RequestInfo getRequestInfo()
	{
		return mRequestInfo;
	}

	/**
	 * Reads the body of a successful response; the stream is closed by the connector afterwards.
	 */
	protected abstract Result processResponse(InputStream inputStream) throws NetworkException;
}
