/*
 * Turns a field into a configured JsonProcessor by looking at its declared type. First the item
 * type is taken from the array component or the single Class type argument of a collection. That
 * item type then picks the processor class, and the array and collection flags tell the processor
 * how to handle containers.
 */
package com.arellomobile.android.anlibsupport.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;

/**
 * Chooses the processor that converts a field.
 */
public enum JsonFieldType {
	/**
	 * By the field's type: simple values (primitives, their wrappers, String, JSONObject,
	 * JSONArray) go to SimpleProcessor, dates to DateProcessor, enums to EnumProcessor and any
	 * other class to ObjectProcessor. An array, or a Collection whose type argument is a class,
	 * is handled by the processor of its item type.
	 */
	AUTO {
		@Override
		JsonProcessor getProcessor(Field field, FieldInfo info) {
			Class<?> type = field.getType();
			boolean array = false;
			boolean collection = false;
			Class<?> itemType = type;
			if (type.isArray()) {
				array = true;
				itemType = type.getComponentType();
			} else if (Collection.class.isAssignableFrom(type)) {
				collection = true;
				// A raw collection or one without a plain class argument falls back to Object,
				// which simpleType maps to UNSPECIFIED.
				itemType = Object.class;
				Type generic = field.getGenericType();
				if (generic instanceof ParameterizedType) {
					Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
					// Example: List<String> gives String, while List<? extends Foo> has a wildcard
					// rather than a Class argument and stays Object.
					if (args.length == 1 && args[0] instanceof Class<?>) {
						itemType = (Class<?>) args[0];
					}
				}
			}

			JsonProcessor processor;
			// Simple types are tested first, so Object and JSONObject items never reach
			// ObjectProcessor.
			SimpleFieldType simpleType = simpleType(itemType);
			if (simpleType != null) {
				processor = new SimpleProcessor();
				processor.mSimpleType = simpleType;
			} else if (Date.class.isAssignableFrom(itemType)) {
				processor = new DateProcessor();
			} else if (itemType.isEnum()) {
				processor = new EnumProcessor(itemType);
			} else {
				processor = new ObjectProcessor();
			}
			// Set on every processor, whichever kind was chosen above.
			processor.mArray = array;
			processor.mCollection = collection;
			return processor;
		}
	};

	abstract JsonProcessor getProcessor(Field field, FieldInfo info);

	/**
	 * The SimpleFieldType reading a value of this class, or null when it is no simple value.
	 */
	private static SimpleFieldType simpleType(Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return SimpleFieldType.INTEGER;
		} else if (type == long.class || type == Long.class) {
			return SimpleFieldType.LONG;
		} else if (type == double.class || type == Double.class) {
			return SimpleFieldType.DOUBLE;
		} else if (type == boolean.class || type == Boolean.class) {
			return SimpleFieldType.BOOLEAN;
		} else if (type == String.class) {
			return SimpleFieldType.STRING;
		} else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Character.class
				|| type == Object.class || type == JSONObject.class || type == JSONArray.class) {
			return SimpleFieldType.UNSPECIFIED;
		}
		return null;
	}
}
