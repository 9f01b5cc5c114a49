/*
 * Computes API-level flags once at class load; GE_HONEYCOMB is an alias for GE_SDK_11, and
 * L_SDK_11 is its negation.
 */
package com.arellomobile.android.anlibsupport.common;

import android.os.Build;

public final class SdkVersionUtils {
	public static final boolean GE_SDK_11 = geVersion(Build.VERSION_CODES.HONEYCOMB);
	public static final boolean GE_HONEYCOMB = GE_SDK_11;
	public static final boolean L_SDK_11 = !GE_SDK_11;

	private SdkVersionUtils() {
	}

	/**
	 * True when the running API level is at least the given one.
	 */
	public static boolean geVersion(int sdkInt) {
		return Build.VERSION.SDK_INT >= sdkInt;
	}
}
