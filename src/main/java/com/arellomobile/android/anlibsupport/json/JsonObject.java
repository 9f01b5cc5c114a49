/*
 * Runtime class annotation whose three settings all have defaults, so a bare @JsonObject means
 * keys at the root, the class's own fields only, and annotated fields only.
 */
package com.arellomobile.android.anlibsupport.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class-level JSON settings, read by JsonCache into an ObjectInfo.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
		// Allowed only on types, never on fields or methods.
		ElementType.TYPE
})
public @interface JsonObject {

	/**
	 * Also map the fields of the superclass (Jsoner walks up while this is set).
	 */
	boolean inherit() default false;

	/**
	 * Dotted path of the object that holds this class's keys, e.g. "data.user"; empty for the root.
	 */
	String value() default "";

	/**
	 * Map every non-static, non-transient field, not only those with {@link JsonField}.
	 */
	boolean implicit() default false;
}
