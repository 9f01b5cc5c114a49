/*
 * Checked exception thrown by AnLibNetworker and the connectors; ServerApiException and
 * TransportException extend it, so catching it covers both.
 */
package com.arellomobile.android.anlibsupport.network;

/**
 * Base of the failures of a request: no connection, transport errors and server answers that
 * cannot be used.
 */
public class NetworkException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NetworkException(String message)
	{
		super(message);
	}

	public NetworkException(Throwable cause)
	{
		super(cause);
	}
}
