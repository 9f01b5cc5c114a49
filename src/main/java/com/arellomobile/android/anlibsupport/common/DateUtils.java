/*
 * Thin wrapper that asks the framework whether the context's user prefers 24-hour time.
 */
package com.arellomobile.android.anlibsupport.common;

import android.content.Context;
import android.text.format.DateFormat;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * True when the user's setting asks for the 24-hour clock.
	 */
	public static boolean is24(Context context) {
		return DateFormat.is24HourFormat(context);
	}
}
