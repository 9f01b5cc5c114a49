/*
 * Reads and writes a field whose value is a nested object, an array or a Collection, and calls
 * into Jsoner for the nested values and elements. On read, it takes the element class from the
 * array component type or the single generic argument. It then fills the field from the JSON under
 * mKey, or from mTargetJson itself when the field is inline. On write, it builds the nested JSON
 * and then either puts it under mKey or, when inline, merges its keys into mTargetJson.
 * Reflection, JSON and item errors are logged and the field is skipped.
 */
package com.arellomobile.android.anlibsupport.json;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ObjectProcessor extends JsonProcessor {

	private static final String TAG = "ObjectProcessor";

	@Override
	void read() {
		// Inline means the nested object's keys sit directly in the enclosing JSON, and that
		// cannot hold a list of items, so this combination is refused on both read and write.
		if (mInfo.inline && (isCollection() || isArray())) {
			SysLog.ef(TAG, "Could not read field: inline and array cannot be true both. " + getField());
		} else {
			final Class<?> arrayObjectClass;
			try {
				JSONObject jsonObject;
				if (mInfo.inline) {
					jsonObject = mTargetJson;
				} else if (isCollection()) {
					// The element class comes from the declared generic type: List<Foo> gives Foo,
					// while a raw List, List<T> or List<? extends Foo> has no plain class argument
					// and ends in an IllegalArgumentException that is logged below.
					try {
						Type genericType = mField.getGenericType();
						if (genericType instanceof ParameterizedType) {
							ParameterizedType type = (ParameterizedType) genericType;
							Type[] typeArguments = type.getActualTypeArguments();
							if (typeArguments.length == 1) {
								if (typeArguments[0] instanceof Class<?>) {
									arrayObjectClass = (Class<?>) typeArguments[0];
								} else {
									throw new IllegalArgumentException("Invalid array field");
								}
							} else {
								throw new IllegalArgumentException("Invalid array field");
							}
						} else {
							throw new IllegalArgumentException("Invalid array field");
						}
					} catch (Exception e) {
						throw new IllegalArgumentException("Could not get item class for field: " + getField(), e);
					}
					if (arrayObjectClass == null) {
						throw new IllegalArgumentException("Could not get item class for field: " + getField());
					}
					// An empty array with arrayNullIfEmpty sets the field to null. A missing key
					// or non-array value sets an empty ArrayList when arrayEmptyIfNull is set, and
					// otherwise sets null and logs.
					final JSONArray jsonArray = mTargetJson.optJSONArray(mKey);
					if (jsonArray != null) {
						if (jsonArray.length() == 0 && mInfo.arrayNullIfEmpty) {
							mField.set(mTarget, null);
							return;
						} else if (mInfo.readable) {
							try {
								// readCollection keeps only items whose readJson returns true; a
								// ClassCastException from an item that is not an object is logged,
								// and the field keeps its previous value.
								ArrayList<? extends Jsoner.JReadable> array = Jsoner.readCollection(jsonArray, (Class<? extends Jsoner.JReadable>) arrayObjectClass);
								mField.set(mTarget, array);
								return;
							} catch (ClassCastException e) {
								SysLog.ef(TAG, "Could not read Buildable array field: " + getField(), e);
								return;
							}
						} else {
							mField.set(mTarget, Jsoner.readCollectionOfObject(jsonArray, arrayObjectClass));
							return;
						}
					} else {
						if (mInfo.arrayEmptyIfNull) {
							mField.set(mTarget, Jsoner.readCollectionOfObject(new JSONArray(), arrayObjectClass));
							return;
						} else {
							mField.set(mTarget, null);
							SysLog.ef(TAG, "Could not read Object array in field: " + getField());
							return;
						}
					}
				} else if (isArray()) {
					try {
						// For Foo[] this gives Foo.
						arrayObjectClass = mField.getType().getComponentType();
					} catch (Exception e) {
						throw new IllegalArgumentException("Could not get item class for field: " + getField(), e);
					}
					if (arrayObjectClass == null) {
						throw new IllegalArgumentException("Could not get item class for field: " + getField());
					}
					final JSONArray jsonArray = mTargetJson.optJSONArray(mKey);
					if (jsonArray != null) {
						if (jsonArray.length() == 0 && mInfo.arrayNullIfEmpty) {
							mField.set(mTarget, null);
							return;
						} else if (mInfo.readable) {
							try {
								// readArray turns its own ClassCastException into
								// IllegalArgumentException, which the outer catch logs, and the
								// field is left unset.
								Jsoner.JReadable[] array = Jsoner.readArray(jsonArray, (Class<? extends Jsoner.JReadable>) arrayObjectClass);
								mField.set(mTarget, array);
								return;
							} catch (ClassCastException e) {
								SysLog.ef(TAG, "Could not read Buildable array field: " + getField(), e);
								return;
							}
						} else {
							mField.set(mTarget, Jsoner.readArrayOfObject(jsonArray, arrayObjectClass));
							return;
						}
					} else {
						if (mInfo.arrayEmptyIfNull) {
							mField.set(mTarget, Jsoner.readArrayOfObject(new JSONArray(), arrayObjectClass));
							return;
						} else {
							mField.set(mTarget, null);
							SysLog.ef(TAG, "Could not read Object array in field: " + getField());
							return;
						}
					}
				} else {
					// A missing key or a value that is not an object gives null here, and
					// readJsonInternal then stores null in the field.
					jsonObject = mTargetJson.optJSONObject(mKey);
				}
				readJsonInternal(jsonObject);
			} catch (IllegalArgumentException e) {
				SysLog.ef(TAG, "Could not read field: " + getField(), e);
			} catch (IllegalAccessException e) {
				SysLog.ef(TAG, "Could not read field: " + getField(), e);
			}
		}
	}

	private void readJsonInternal(JSONObject jsonObject) throws IllegalArgumentException, IllegalAccessException {
		// The nested value takes the field's declared type. A readable type is built with its
		// no-argument constructor and stored only if its readJson returns true; any other type
		// goes through Jsoner.readJson.
		Class<?> fieldType = mField.getType();
		if (jsonObject != null) {
			if (mInfo.readable) {
				try {
					Jsoner.JReadable instance;
					try {
						instance = (Jsoner.JReadable) fieldType.newInstance();
					} catch (InstantiationException e) {
						throw new IllegalArgumentException("Could not create Jreadable", e);
					} catch (IllegalAccessException e) {
						throw new IllegalArgumentException("Could not create Jreadable", e);
					}
					if (instance.readJson(jsonObject)) {
						mField.set(mTarget, instance);
					}
				} catch (ClassCastException e) {
					SysLog.ef(TAG, "Could not read Jreadable field: " + getField(), e);
				} catch (JSONException e) {
					SysLog.ef(TAG, "Could not read Jreadable field (readable fail): " + getField(), e);
				}
			} else {
				mField.set(mTarget, Jsoner.readJson(jsonObject, fieldType));
			}
		} else {
			mField.set(mTarget, null);
		}
	}

	@Override
	void write() {
		if (mInfo.inline && (isCollection() || isArray())) {
			SysLog.ef(TAG, "Could not write field: inline and array cannot be true both. " + getField());
		} else {
			try {
				Object fieldData = mField.get(mTarget);
				final String keyName = mKey;
				// A nested write of the same field on this thread moves mTargetJson.
				final JSONObject targetJson = mTargetJson;
				if (fieldData != null) {
					JSONObject result = null;
					// Only a plain nested object is built up front; arrays and collections are
					// converted in their own branches below.
					if (!isCollection() && !isArray()) {
						result = writeJsonInternal(fieldData);
						mTargetJson = targetJson;
						// A null result ends the write with a log. This includes a writeable value
						// whose output was not an object, which writeJsonInternal has already put
						// under mInfo.keyName.
						if (result == null) {
							SysLog.ef(TAG, "Could not write field: " + getField());
							return;
						}
					}
					// Every key of the nested object is copied into the enclosing JSON, replacing
					// keys of the same name: {a:1,b:2} merged into {a:0} gives {a:1,b:2}.
					if (mInfo.inline && result != null) {
						Iterator<String> keys = result.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							mTargetJson.put(key, result.get(key));
						}
					} else if(isCollection()){
						try {
							Collection<?> array = (Collection<?>) fieldData;
							// An empty collection becomes JSON null only when both
							// arrayNullIfEmpty and nullable are set; with arrayNullIfEmpty alone
							// it is still written as [].
							if(array.size() == 0 && mInfo.arrayNullIfEmpty && mInfo.nullable){
								mTargetJson.put(keyName, JSONObject.NULL);
							} else if(mInfo.writeable){
								// writeCollection drops items that fail; a collection that is not
								// a List, such as a Set, throws ClassCastException here, which is
								// logged.
								List<? extends Jsoner.JWriteable> castList = (List<? extends Jsoner.JWriteable>) fieldData;
								mTargetJson.put(keyName, Jsoner.writeCollection(castList));
							} else {
								mTargetJson.put(keyName, Jsoner.writeCollectionOfObject(array));
							}
						} catch (ClassCastException e) {
							SysLog.ef(TAG, "Could not write array for field: " + getField(), e);
						}
					} else if (isArray()){
						try {
							// A primitive array such as int[] is not an Object[], so the cast
							// throws and the field is skipped with a log.
							Object[] array = (Object[]) fieldData;
							if(array.length == 0 && mInfo.arrayNullIfEmpty && mInfo.nullable){
								mTargetJson.put(keyName, JSONObject.NULL);
							} else if(mInfo.writeable){
								mTargetJson.put(keyName, Jsoner.writeArray((Jsoner.JWriteable[]) array));
							} else {
								mTargetJson.put(keyName, Jsoner.writeArrayOfObject(array));
							}
						} catch (ClassCastException e) {
							SysLog.ef(TAG, "Could not write array for field: " + getField(), e);
						}
					} else {
						mTargetJson.put(keyName, result);
					}
				} else if((isCollection() || isArray()) && mInfo.arrayEmptyIfNull){
					mTargetJson.put(keyName, new JSONArray());
				} else if(mInfo.objectEmptyIfNull){
					mTargetJson.put(keyName, new JSONObject());
				} else if(mInfo.nullable){
					mTargetJson.put(keyName, JSONObject.NULL);
				}
			} catch (IllegalArgumentException e) {
				SysLog.ef(TAG, "Could not write field: " + getField(), e);
			} catch (IllegalAccessException e) {
				SysLog.ef(TAG, "Could not write field: " + getField(), e);
			} catch (JSONException e) {
				SysLog.ef(TAG, "Could not write field: " + getField(), e);
			} catch (InvalidItemException e) {
				SysLog.ef(TAG, "Could not write Jsonable field: " + getField(), e);
			}
		}
	}

	private JSONObject writeJsonInternal(Object fieldData) throws JSONException, InvalidItemException {
		// A writeable value converts itself, and only a JSONObject result is returned. If the
		// value is not JWriteable, json is still null in the catch, so nothing is put and null is
		// returned; non-writeable values are mapped reflectively by Jsoner.writeJson.
		JSONObject result = null;
		Object json = null;
		if (mInfo.writeable) {
			try {
				json = ((Jsoner.JWriteable) fieldData).writeJson();
				result = (JSONObject) json;
			} catch (ClassCastException e) {
				// a non-object value is put under the key directly
				if (json != null) {
					mTargetJson.put(mInfo.keyName, json);
					result = null;
				}
			}
		} else {
			result = Jsoner.writeJson(fieldData);
		}
		return result;
	}
}
