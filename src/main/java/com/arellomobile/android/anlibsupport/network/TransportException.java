/*
 * Subtype of NetworkException that only wraps a cause, so its message is the cause's toString.
 */
package com.arellomobile.android.anlibsupport.network;

/**
 * An I/O failure while connecting, sending or receiving.
 */
public class TransportException extends NetworkException
{
	private static final long serialVersionUID = 1L;

	public TransportException(Throwable cause)
	{
		super(cause);
	}
}
