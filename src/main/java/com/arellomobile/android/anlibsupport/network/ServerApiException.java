/*
 * Subtype of NetworkException; AnLibNetworker throws it with the status, status message and
 * request for any non-2xx answer.
 */
package com.arellomobile.android.anlibsupport.network;

/**
 * The server answered, but with an error status or with a body the request cannot read.
 */
public class ServerApiException extends NetworkException
{
	private static final long serialVersionUID = 1L;

	public ServerApiException(String message)
	{
		super(message);
	}

	public ServerApiException(Throwable cause)
	{
		super(cause);
	}
}
