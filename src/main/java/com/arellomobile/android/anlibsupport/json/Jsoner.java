/*
 * Converts between Java objects and org.json values in two ways: types implementing JWriteable or
 * JReadable convert themselves, and other objects are mapped field by field through reflection.
 * For the reflective path, writeJson and readJson walk from the runtime class up through
 * superclasses for as long as each class's info allows inheritance. They take each class's field
 * list from the static sClassCache and hand every field whose direction permits it to a
 * JsonProcessor. Processors come from a static cache and are guarded by their own lock, and a
 * thread that cannot take the lock uses a processor from its own thread-local cache instead. The
 * array and collection helpers loop over elements and call the single-object methods for each one.
 */
package com.arellomobile.android.anlibsupport.json;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jsoner {
	private static final String TAG = "Jsoner";

	/**
	 * Static caches used by every call on every thread: one holds per-class field lists and the
	 * other per-field processors, and a processor is used only while its lock is held.
	 */
	private static final JsonCache sClassCache = new JsonCache();
	private static final JsonProcCache sProcCache = new JsonProcCache();
	/**
	 * Per-thread fallback processors, used when the shared one is busy; since each thread gets its
	 * own cache, these are called without taking a lock.
	 */
	private static final ThreadLocal<JsonProcCache> sLocalCache = new ThreadLocal<JsonProcCache>() {
		protected JsonProcCache initialValue() {
			return new JsonProcCache();
		}
	};

	/**
	 * writeJWritable requires the returned value to be a JSONObject, while writeCollection and
	 * writeArray put whatever value comes back.
	 */
	public static interface JWriteable {
		public Object writeJson() throws InvalidItemException, JSONException;
	}

	/**
	 * The boolean tells readCollection and readArray whether to keep the filled instance;
	 * readJReadable and readJsonInternal-style single reads of readJReadable ignore it.
	 */
	public static interface JReadable {
		public boolean readJson(JSONObject json) throws JSONException;
	}

	/**
	 * main methods
	 */

	public static <T extends JWriteable> JSONObject writeJWritable(T data) {
		if (data == null) {
			throw new IllegalArgumentException("Data cannot be null");
		}
		// Casting a null return value succeeds, so a writeJson that returns null makes this method
		// return null; any other non-object result or a write failure becomes
		// IllegalStateException.
		try {
			return (JSONObject) data.writeJson();
		} catch (ClassCastException e) {
			// result of writeJson is not a JSONObject
			throw new IllegalStateException("Could not write JWritable object", e);
		} catch (InvalidItemException e) {
			throw new IllegalStateException("Could not write JWritable object", e);
		} catch (JSONException e) {
			throw new IllegalStateException("Could not write JWritable object", e);
		}
	}

	/*
	 * map
	 */
	public static <T> JSONObject writeJson(T data) {
		// A null argument is rejected because there is no runtime class to inspect.
		if (data == null) {
			throw new IllegalArgumentException("Data cannot be null");
		}
		final JSONObject obj = new JSONObject();
		Class<?> clazz = data.getClass();
		// Example: if C extends B extends A, C's info has inherit true and B's does not, then C's
		// fields and then B's are written and A is never visited; a null holder.info stops the
		// walk after the current class.
		do {
			JsonCache.ClassHolder holder = sClassCache.readClass(clazz);
			List<JsonCache.FieldHolder> fields = holder.fields;
			for (JsonCache.FieldHolder fieldHolder : fields) {
				if (fieldHolder.info.direction.canWrite()) {
					JsonProcessor processor = sProcCache.getProc(fieldHolder);
					// The shared processor keeps per-call state in its fields, so it is used only
					// while its lock is held; if tryLock fails, the write uses this thread's own
					// processor for the same field, so two threads do not share that state.
					if (processor.mLock.tryLock()) {
						try {
							writeProc(data, obj, holder, fieldHolder, processor);
						} finally {
							processor.mLock.unlock();
						}
					} else {
						JsonProcCache cache = sLocalCache.get();
						JsonProcessor proc = cache.getProc(fieldHolder);
						writeProc(data, obj, holder, fieldHolder, proc);
					}
				}
			}
			if (holder.info != null && holder.info.inherit) {
				clazz = clazz.getSuperclass();
			} else {
				clazz = null;
			}
		} while (clazz != null);
		return obj;
	}

	/**
	 * The processor takes its inputs from fields rather than arguments, and one processor serves
	 * the same field across many calls, so all five values must be set on every call before
	 * writeJson runs.
	 */
	private static <T> void writeProc(T data, final JSONObject obj, JsonCache.ClassHolder holder, JsonCache.FieldHolder fieldHolder, JsonProcessor processor) {
		processor.mInfo = fieldHolder.info;
		processor.mField = fieldHolder.field;
		processor.mObjectInfo = holder.info;
		processor.mJson = obj;
		processor.mTarget = data;

		processor.writeJson();
	}

	public static <T extends JReadable> T readJReadable(JSONObject obj, Class<T> clazz) {
		if (obj == null) {
			throw new IllegalArgumentException("JSONObject cannot be null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Class cannot be null");
		}
		T result;
		// The class needs a reachable no-argument constructor, and failures become
		// IllegalArgumentException. The boolean from readJson is ignored, so the instance is
		// returned even when readJson reports false.
		try {
			result = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		}
		try {
			result.readJson(obj);
		} catch (JSONException e) {
			throw new IllegalStateException("Could not read Jreadable object", e);
		}
		return result;
	}

	public static <T> T readJson(JSONObject obj, Class<T> clazz) {
		if (obj == null) {
			throw new IllegalArgumentException("JSONObject cannot be null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Class cannot be null");
		}
		T result;
		Class<?> klass = clazz;
		try {
			result = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		}
		// One instance is created up front, and each class in the chain then fills its own fields
		// on it, using the same inherit rule and lock fallback as writeJson.
		do {
			JsonCache.ClassHolder holder = sClassCache.readClass(klass);
			List<JsonCache.FieldHolder> fields = holder.fields;
			for (JsonCache.FieldHolder fieldHolder : fields) {
				if (fieldHolder.info.direction.canRead()) {
					JsonProcessor processor = sProcCache.getProc(fieldHolder);
					if (processor.mLock.tryLock()) {
						try {
							readProc(obj, result, holder, fieldHolder, processor);
						} finally {
							processor.mLock.unlock();
						}
					} else {
						JsonProcCache cache = sLocalCache.get();
						JsonProcessor proc = cache.getProc(fieldHolder);
						readProc(obj, result, holder, fieldHolder, proc);
					}
				}
			}
			if (holder.info != null && holder.info.inherit) {
				klass = klass.getSuperclass();
			} else {
				klass = null;
			}
		} while (klass != null);
		return result;
	}

	/**
	 * Same setup as writeProc, with the JSON as the input and the new instance as the target that
	 * the processor fills.
	 */
	private static <T> void readProc(JSONObject obj, T result, JsonCache.ClassHolder holder, JsonCache.FieldHolder fieldHolder, JsonProcessor processor) {
		processor.mInfo = fieldHolder.info;
		processor.mField = fieldHolder.field;
		processor.mObjectInfo = holder.info;

		processor.mJson = obj;
		processor.mTarget = result;

		processor.readJson();
	}

	/** <T> operations **/

	public static <T> JSONArray writeCollectionOfObject(Collection<T> list) {
		if (list == null) {
			throw new IllegalArgumentException("ArrayList cannot be null");
		}
		// Each element is mapped reflectively with writeJson, so a null element throws
		// IllegalArgumentException and stops the whole array.
		JSONArray array = new JSONArray();
		for (T t : list) {
			array.put(writeJson(t));
		}
		return array;
	}

	public static <T> JSONArray writeArrayOfObject(T[] list) {
		if (list == null) {
			throw new IllegalArgumentException("ArrayList cannot be null");
		}
		JSONArray array = new JSONArray();
		for (T t : list) {
			array.put(writeJson(t));
		}
		return array;
	}

	public static <T> JSONArray writeSimpleCollection(Collection<T> list) {
		if (list == null) {
			throw new IllegalArgumentException("ArrayList cannot be null");
		}
		// Elements are put as they are, with no reflective mapping.
		JSONArray array = new JSONArray();
		for (T t : list) {
			array.put(t);
		}
		return array;
	}

	public static <T> JSONArray writeSimpleArray(T[] list) {
		if (list == null) {
			throw new IllegalArgumentException("ArrayList cannot be null");
		}
		JSONArray array = new JSONArray();
		// Same as writeSimpleCollection, for an object array.
		for (T t : list) {
			array.put(t);
		}
		return array;
	}

	/** JWriteable / JReadable operations **/

	@SuppressWarnings("unchecked")
	public static JSONArray writeCollection(List<? extends JWriteable> list) {
		if (list == null) {
			throw new IllegalArgumentException("List cannot be null");
		}
		final JSONArray array = new JSONArray();
		// An element whose writeJson throws InvalidItemException or JSONException is logged and
		// left out, so the array can be shorter than the list: three items with the second failing
		// give a two-element array.
		for (JWriteable jsonable : list) {
			try {
				array.put(jsonable.writeJson());
			} catch (InvalidItemException e) {
				SysLog.vf(TAG, "Skiping object while building json array");
			} catch (JSONException e) {
				SysLog.vf(TAG, "Skiping object while building json array (writable fail)");
			}
		}
		return array;
	}

	public static <T extends JWriteable> JSONArray writeArray(T[] list) {
		if (list == null) {
			throw new IllegalArgumentException("Array cannot be null");
		}
		final JSONArray array = new JSONArray();
		// Skips items the same way as writeCollection, and also logs and skips a
		// ClassCastException raised inside an element's writeJson.
		for (JWriteable jsonable : list) {
			try {
				array.put(jsonable.writeJson());
			} catch (ClassCastException e) {
				SysLog.vf(TAG, "Skiping object while building json array", e);
			} catch (InvalidItemException e) {
				SysLog.vf(TAG, "Skiping object while building json array", e);
			} catch (JSONException e) {
				SysLog.vf(TAG, "Skiping object while building json array (writable fail)", e);
			}
		}
		return array;
	}

	public static <T> ArrayList<T> readCollectionOfObject(JSONArray array, Class<T> clazz) {
		if (array == null) {
			throw new IllegalArgumentException("JSONArray cannot be null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Class cannot be null");
		}
		// Items that are not JSON objects are logged and left out, so later items move down: for
		// [{...}, 5, {...}] the result is a list of two.
		final ArrayList<T> list = new ArrayList<T>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.optJSONObject(i);
			if (jsonObject != null) {
				list.add(readJson(jsonObject, clazz));
			} else {
				SysLog.ef(TAG, "Could not read array item: index = " + i);
			}
		}
		return list;
	}

	public static <T> T[] readArrayOfObject(JSONArray array, Class<T> clazz) {
		if (array == null) {
			throw new IllegalArgumentException("JSONArray cannot be null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Class cannot be null");
		}
		// Unlike the list version, the array keeps the JSON length, and a slot whose item is not
		// an object stays null.
		final T[] list = (T[]) Array.newInstance(clazz, array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.optJSONObject(i);
			if (jsonObject != null) {
				Array.set(list, i, readJson(jsonObject, clazz));
			} else {
				SysLog.ef(TAG, "Could not read array item: index = " + i);
			}
		}
		return list;
	}

	public static <T> ArrayList<T> readSimpleCollection(JSONArray array, Class<T> clazz) {
		if (array == null) {
			throw new IllegalArgumentException("JSONArray cannot be null");
		}
		// clazz.cast does no conversion, so an item must already be an instance of clazz: an
		// Integer item is logged and skipped when clazz is Long.
		final ArrayList<T> list = new ArrayList<T>(array.length());
		for (int i = 0; i < array.length(); i++) {
			try {
				Object opt = array.opt(i);
				list.add(clazz.cast(opt));
			} catch (ClassCastException e) {
				SysLog.ef(TAG, "Could not read array item: index = " + i, e);
			}
		}
		return list;
	}

	public static <T> T[] readSimpleArray(JSONArray array, Class<T> clazz) {
		if (array == null) {
			throw new IllegalArgumentException("JSONArray cannot be null");
		}
		// Uses the same cast rule as readSimpleCollection, but a rejected item leaves its slot
		// null, so the length always matches the JSON array.
		final T[] list = (T[]) Array.newInstance(clazz, array.length());
		for (int i = 0; i < array.length(); i++) {
			try {
				Object opt = array.opt(i);
				Array.set(list, i, clazz.cast(opt));
			} catch (ClassCastException e) {
				SysLog.ef(TAG, "Could not read array item: index = " + i, e);
			}
		}
		return list;
	}

	public static <T extends JReadable> ArrayList<T> readCollection(JSONArray array, Class<T> clazz) {
		if (array == null) {
			throw new IllegalArgumentException("JSONArray cannot be null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Class cannot be null");
		}
		final ArrayList<T> list;
		try {
			list = new ArrayList<T>(array.length());
			for (int i = 0; i < array.length(); i++) {
				// A new instance is made for every index and added only when its readJson returns
				// true, and a JSONException drops just that item. An item that is not a JSONObject
				// fails the cast with a ClassCastException that this method does not catch.
				T instance = clazz.newInstance();
				JSONObject obj = (JSONObject) array.opt(i);
				if (obj != null) {
					try {
						if (instance.readJson(obj)) {
							list.add(instance);
						}
					} catch (JSONException e) {
						SysLog.ef(TAG, "Could not read array item (readable fail): index = " + i);
					}
				} else {
					SysLog.ef(TAG, "Could not read array item: index = " + i);
				}
			}
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		}
		return list;
	}

	/**
	 * @see Jsoner#readCollection
	 * 
	 * @param <T>
	 * @param array
	 * @param clazz
	 * @return
	 */
	public static <T extends JReadable> T[] readArray(JSONArray array, Class<T> clazz) {
		if (array == null) {
			throw new IllegalArgumentException("JSONArray cannot be null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Class cannot be null");
		}
		final T[] list;
		try {
			list = (T[]) Array.newInstance(clazz, array.length());
			for (int i = 0; i < array.length(); i++) {
				// A false from readJson or a JSONException leaves that slot null. An item that is
				// not a JSONObject throws ClassCastException, which is caught below along with
				// instantiation failures and ends the whole read with IllegalArgumentException.
				T instance = clazz.newInstance();
				JSONObject obj = (JSONObject) array.opt(i);
				if (obj != null) {
					try {
						if (instance.readJson(obj)) {
							Array.set(list, i, instance);
						}
					} catch (JSONException e) {
						SysLog.ef(TAG, "Could not read array item (readable fail): index = " + i);
					}
				} else {
					SysLog.ef(TAG, "Could not read array item: index = " + i);
				}
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Could not instantiate target object", e);
		}
		return list;
	}
}
