/*
 * Inflates a layout resource with the context's LayoutInflater and returns the root view
 * unattached.
 */
package com.arellomobile.android.anlibsupport.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class InflateUtils {

	private InflateUtils() {
	}

	/**
	 * Inflates the layout without a parent, so its root layout params are not applied.
	 */
	public static View inflate(Context context, int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
}
