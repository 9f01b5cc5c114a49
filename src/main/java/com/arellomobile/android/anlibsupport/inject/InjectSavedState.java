package com.arellomobile.android.anlibsupport.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is saved in onSaveInstanceState and restored on create. Its value must be Parcelable,
 * Serializable or a primitive; null is not saved.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectSavedState {
}
