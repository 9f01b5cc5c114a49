/*
 * readClass builds each class's description once by reflection and shares it afterwards. Every
 * field it keeps is made accessible up front. Its field list is unmodifiable, so callers on
 * different threads can read the same holder.
 */
package com.arellomobile.android.anlibsupport.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes, once per class, the fields Jsoner maps: the class's own declared fields with
 * {@link JsonField}, or all its non-static, non-transient fields when {@link JsonObject#implicit()}
 * is set. Superclass fields are not included; Jsoner walks up when {@link JsonObject#inherit()}
 * is set.
 */
public class JsonCache {

	public static class FieldHolder {
		public final Field field;
		public final FieldInfo info;

		FieldHolder(Field field, FieldInfo info) {
			this.field = field;
			this.info = info;
		}
	}

	public static class ClassHolder {
		public final List<FieldHolder> fields;
		/**
		 * null when the class has no {@link JsonObject}.
		 */
		public final ObjectInfo info;

		ClassHolder(List<FieldHolder> fields, ObjectInfo info) {
			this.fields = fields;
			this.info = info;
		}
	}

	/**
	 * Concurrent, so readClass can be called from several threads without a lock.
	 */
	private final ConcurrentHashMap<Class<?>, ClassHolder> mClasses = new ConcurrentHashMap<Class<?>, ClassHolder>();

	public ClassHolder readClass(Class<?> clazz) {
		ClassHolder holder = mClasses.get(clazz);
		if (holder == null) {
			holder = buildHolder(clazz);
			// Two threads may both build a holder; the first one stored wins and the other is
			// discarded, so every caller ends up with the same instance.
			ClassHolder old = mClasses.putIfAbsent(clazz, holder);
			if (old != null) {
				holder = old;
			}
		}
		return holder;
	}

	private static ClassHolder buildHolder(Class<?> clazz) {
		JsonObject object = clazz.getAnnotation(JsonObject.class);
		ObjectInfo objectInfo = object == null ? null : ObjectInfo.construct(object);
		boolean implicit = objectInfo != null && objectInfo.implicit;

		List<FieldHolder> fields = new ArrayList<FieldHolder>();
		for (Field field : clazz.getDeclaredFields()) {
			JsonField anno = field.getAnnotation(JsonField.class);
			FieldInfo info;
			if (anno != null) {
				// An explicit annotation takes precedence, so a static or transient field is still
				// mapped when it carries JsonField.
				info = FieldInfo.constract(anno, field);
			} else if (implicit && !field.isSynthetic()
					&& (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
				info = FieldInfo.constract(field);
			} else {
				continue;
			}
			// Made accessible once here, so processors can read and set private fields without
			// doing it on each call.
			field.setAccessible(true);
			fields.add(new FieldHolder(field, info));
		}
		return new ClassHolder(Collections.unmodifiableList(fields), objectInfo);
	}
}
