/*
 * Only READ_WRITE exists, so every field that uses a Direction is both read and written.
 */
package com.arellomobile.android.anlibsupport.json;

/**
 * Which ways a field is converted: Jsoner reads fields that canRead and writes those that canWrite.
 */
public enum Direction {
	READ_WRITE(true, true);

	private final boolean mRead;
	private final boolean mWrite;

	private Direction(boolean read, boolean write) {
		mRead = read;
		mWrite = write;
	}

	public boolean canRead() {
		return mRead;
	}

	public boolean canWrite() {
		return mWrite;
	}
}
