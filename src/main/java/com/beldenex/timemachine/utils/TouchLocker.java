/*
 * Holds one shared instance whose flag is volatile, so a read from any thread sees the latest
 * value.
 */
package com.beldenex.timemachine.utils;

/**
 * Process-wide lock on touch input. Nothing in the app locks it, so it stays unlocked.
 */
public class TouchLocker {

	private static final TouchLocker sInstance = new TouchLocker();

	private volatile boolean mLocked;

	private TouchLocker() {
	}

	public static TouchLocker get() {
		return sInstance;
	}

	public boolean isLocked() {
		return mLocked;
	}
}
