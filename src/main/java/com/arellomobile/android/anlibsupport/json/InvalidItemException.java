/*
 * Checked exception with a fixed serialVersionUID so that its serialized form stays compatible.
 */
package com.arellomobile.android.anlibsupport.json;

/**
 * Thrown by {@link Jsoner.JWriteable#writeJson()} when an item cannot be written; array writers
 * skip such items.
 */
public class InvalidItemException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidItemException() {
		super();
	}

	public InvalidItemException(String message) {
		super(message);
	}
}
