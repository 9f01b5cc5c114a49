/*
 * Runs one request end to end. It makes a fresh connector, sends the request's RequestInfo,
 * rejects any non-2xx status, lets the request parse the body, and always closes the connector
 * afterwards.
 */
package com.arellomobile.android.anlibsupport.network;

import android.content.Context;

/**
 * Runs requests: one connector per request, a status outside 2xx gives ServerApiException,
 * otherwise the request reads the body.
 */
public class AnLibNetworker
{
	private final Context mContext;

	public AnLibNetworker(Context context)
	{
		// Keeps the application context rather than the one passed in, so a long-lived networker
		// does not hold an activity.
		mContext = context.getApplicationContext();
	}

	public <T> T performRequest(AbsRequest<T> request) throws NetworkException
	{
		RequestInfo info = request.getRequestInfo();
		RequestConnector connector = createConnector(mContext);
		try
		{
			ResponseInfo response = connector.connect(info);
			int status = response.getStatusCode();
			// Any status outside 200–299, for example 304 or 404, becomes a ServerApiException
			// before the body is read; 204 still reaches processResponse.
			if (status < 200 || status >= 300)
			{
				throw new ServerApiException("HTTP " + status + " " + response.getStatusMessage() + " for " + info);
			}
			return request.processResponse(response.getContent());
		}
		finally
		{
			// Runs on success and on every exception, including ones from processResponse, so the
			// stream and the connection are released only after parsing has finished.
			connector.close();
		}
	}

	/**
	 * The connector for the next request; HttpURLConnection based unless overridden.
	 */
	protected RequestConnector createConnector(Context context)
	{
		return new UrlConnectionConnector(context);
	}
}
