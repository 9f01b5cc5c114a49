/*
 * Converts one enum field, array or collection between a Java object and a JSONObject, using the
 * field, target, key and flags inherited from JsonProcessor. Reads honour arrayEmptyIfNull and
 * arrayNullIfEmpty for missing or empty arrays. Writes honour those flags together with nullable,
 * so a null value may be omitted, written as an empty array or written as JSON null. Every
 * reflective or JSON failure is logged and swallowed, leaving that field unchanged and letting the
 * other fields carry on.
 */
package com.arellomobile.android.anlibsupport.json;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps an enum field, or an array or collection of one enum type, as {@link FieldInfo#enumResolveWay}
 * stores each value.
 */
class EnumProcessor extends JsonProcessor {

	private static final String TAG = "EnumProcessor";

	private final Class<?> mEnumClass;

	EnumProcessor(Class<?> enumClass) {
		mEnumClass = enumClass;
	}

	@Override
	void read() {
		try {
			if (isCollection() || isArray()) {
				// optJSONArray gives null both when the key is missing and when its value is not
				// an array.
				JSONArray jsonArray = mTargetJson.optJSONArray(mKey);
				if (jsonArray == null) {
					if (mInfo.arrayEmptyIfNull) {
						// Example: a missing key for a Color[] field becomes a new Color[0] when
						// arrayEmptyIfNull is set, and null otherwise.
						mField.set(mTarget, isArray() ? Array.newInstance(mEnumClass, 0) : new ArrayList<Object>());
					} else {
						mField.set(mTarget, null);
					}
				} else if (jsonArray.length() == 0 && mInfo.arrayNullIfEmpty) {
					mField.set(mTarget, null);
				} else {
					ArrayList<Object> list = new ArrayList<Object>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						// Null items are kept as null. If one item cannot be resolved, the
						// exception skips the set below, so the field keeps its old value.
						list.add(jsonArray.isNull(i) ? null : mInfo.enumResolveWay.fromJson(mEnumClass, jsonArray.opt(i)));
					}
					if (isArray()) {
						// Builds a typed array of the enum class; a plain Object[] would make the
						// reflective set fail for a field such as Color[].
						mField.set(mTarget, list.toArray((Object[]) Array.newInstance(mEnumClass, list.size())));
					} else {
						mField.set(mTarget, list);
					}
				}
			} else if (mTargetJson.isNull(mKey)) {
				mField.set(mTarget, null);
			} else {
				// A value that cannot be resolved throws IllegalArgumentException, which is logged
				// and leaves the field as it was.
				mField.set(mTarget, mInfo.enumResolveWay.fromJson(mEnumClass, mTargetJson.opt(mKey)));
			}
		} catch (IllegalArgumentException e) {
			SysLog.ef(TAG, "Could not read field: " + getField(), e);
		} catch (IllegalAccessException e) {
			SysLog.ef(TAG, "Could not read field: " + getField(), e);
		}
	}

	@Override
	void write() {
		try {
			Object value = mField.get(mTarget);
			// When neither flag applies, a null value writes no key at all.
			if (value == null) {
				if ((isCollection() || isArray()) && mInfo.arrayEmptyIfNull) {
					mTargetJson.put(mKey, new JSONArray());
				} else if (mInfo.nullable) {
					mTargetJson.put(mKey, JSONObject.NULL);
				}
			} else if (isCollection() || isArray()) {
				// The cast is valid because enum arrays are reference arrays.
				Collection<?> items = isArray() ? Arrays.asList((Object[]) value) : (Collection<?>) value;
				// An empty collection becomes JSON null only when both flags are set; otherwise it
				// is written as [].
				if (items.isEmpty() && mInfo.arrayNullIfEmpty && mInfo.nullable) {
					mTargetJson.put(mKey, JSONObject.NULL);
				} else {
					JSONArray jsonArray = new JSONArray();
					for (Object item : items) {
						jsonArray.put(item == null ? JSONObject.NULL : mInfo.enumResolveWay.toJson((Enum<?>) item));
					}
					mTargetJson.put(mKey, jsonArray);
				}
			} else {
				mTargetJson.put(mKey, mInfo.enumResolveWay.toJson((Enum<?>) value));
			}
		} catch (IllegalArgumentException e) {
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		} catch (IllegalAccessException e) {
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		} catch (ClassCastException e) {
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		} catch (JSONException e) {
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		}
	}
}
