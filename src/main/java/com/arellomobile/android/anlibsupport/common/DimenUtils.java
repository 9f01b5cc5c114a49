/*
 * Converts density-independent and scaled pixels to raw pixels through the display metrics; for
 * example, 16 dp at density 2.0 gives 32.0, unrounded.
 */
package com.arellomobile.android.anlibsupport.common;

import android.content.Context;
import android.util.TypedValue;

public final class DimenUtils {

	private DimenUtils() {
	}

	public static float dpToPx(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static float spToPx(float sp, Context context) {
		// Unlike dp, sp also follows the user's font scale.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}
}
