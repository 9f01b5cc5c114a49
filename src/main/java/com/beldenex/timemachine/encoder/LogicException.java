package com.beldenex.timemachine.encoder;

/**
 * Unchecked, so throwing it needs no throws clause at call sites.
 */
public class LogicException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new {@code LogicException} that includes the current stack trace.
	 *
	 * @param detailMessage a message describing the error.
	 */
	public LogicException(String detailMessage) {
		super(detailMessage);
	}
}
