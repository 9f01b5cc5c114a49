/*
 * Null-safe emptiness check: a null map counts as empty.
 */
package com.arellomobile.android.anlibsupport.common;

import java.util.Map;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
