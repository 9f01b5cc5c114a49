/*
 * Each constant converts in both directions, and fromJson rejects what cannot be resolved with
 * IllegalArgumentException.
 */
package com.arellomobile.android.anlibsupport.json;

/**
 * How an enum value is stored in JSON.
 */
public enum EnumResolveWay {
	/**
	 * The constant's ordinal.
	 */
	NUMBER {
		@Override
		Object toJson(Enum<?> value) {
			return value.ordinal();
		}

		@Override
		Enum<?> fromJson(Class<?> enumClass, Object json) {
			if (!(json instanceof Number)) {
				throw new IllegalArgumentException("Not an enum number: " + json);
			}
			Object[] constants = enumClass.getEnumConstants();
			// intValue truncates, so 2.7 selects index 2, the third constant; -1, or any index
			// equal to or beyond the constant count, is rejected.
			int index = ((Number) json).intValue();
			if (index < 0 || index >= constants.length) {
				throw new IllegalArgumentException("No " + enumClass.getSimpleName() + " for number " + index);
			}
			return (Enum<?>) constants[index];
		}
	};

	abstract Object toJson(Enum<?> value);

	abstract Enum<?> fromJson(Class<?> enumClass, Object json);
}
