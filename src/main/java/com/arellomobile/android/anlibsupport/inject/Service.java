/*
 * Type-level runtime annotation naming a service class. The bounded Class type rejects anything
 * that is not an AnLibService at compile time.
 */
package com.arellomobile.android.anlibsupport.inject;

import com.arellomobile.android.anlibsupport.app.AnLibService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an AnLibActivity class: the service is bound while the activity is started (bound in
 * onStart, unbound in onStop).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
	Class<? extends AnLibService> value();
}
