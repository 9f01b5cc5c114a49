/*
 * init makes one instance per activity and collects its @Service classes once. The applyOn methods
 * must then be called from the matching activity callbacks. The static helpers take a stop class,
 * so only fields declared below a library base class are scanned. Fields are found by reflection
 * on every call rather than cached. Each value is written with Field.set, so a value of the wrong
 * type surfaces as IllegalStateException.
 */
package com.arellomobile.android.anlibsupport.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectDialogView;
import com.arellomobile.android.anlibsupport.inject.InjectExtra;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the inject annotations to an AnLibActivity along its life cycle: extras and saved state
 * on create, views after each content change, saved state on save, @Service binding from start to
 * stop. The static helpers do the same for fragments and dialogs. Fields of superclasses and
 * private fields are included.
 */
class Injector {
	/**
	 * Saved-state keys join this prefix, the declaring class name and the field name. Fields with
	 * the same name in a class and its subclass therefore get separate keys.
	 */
	private static final String SAVED_STATE_PREFIX = "com.arellomobile.android.anlibsupport.InjectSavedState.";

	private final AnLibActivity mActivity;
	private final List<Class<? extends AnLibService>> mServices;

	private Injector(AnLibActivity activity) {
		mActivity = activity;
		mServices = new ArrayList<Class<? extends AnLibService>>();
		// The walk starts at the concrete class and stops before AnLibActivity, so a subclass's
		// @Service is listed before its parent's. A service class is listed once even if several
		// classes name it.
		for (Class<?> cls = activity.getClass(); cls != null && cls != AnLibActivity.class; cls = cls.getSuperclass()) {
			final Service service = cls.getAnnotation(Service.class);
			if (service != null && !mServices.contains(service.value())) {
				mServices.add(service.value());
			}
		}
	}

	static Injector init(AnLibActivity activity) {
		return new Injector(activity);
	}

	void applyOnActivityCreate(Bundle savedInstanceState) {
		// Only keys present in the extras are injected, so a field keeps its initial value when
		// its extra is absent. A present key holding null sets the field to null.
		final Bundle extras = mActivity.getIntent() == null ? null : mActivity.getIntent().getExtras();
		if (extras != null) {
			for (Field field : fields(mActivity, AnLibActivity.class, InjectExtra.class)) {
				final String key = field.getAnnotation(InjectExtra.class).value();
				if (extras.containsKey(key)) {
					set(field, mActivity, extras.get(key));
				}
			}
		}
		// Saved state is applied after extras, so a field annotated for both ends with the
		// restored value.
		restoreState(mActivity, AnLibActivity.class, savedInstanceState);
	}

	void applyOnActivityContentChange() {
		// Run after each content change. An id missing from the new layout sets the field to null,
		// replacing a view from an earlier layout.
		for (Field field : fields(mActivity, AnLibActivity.class, InjectView.class)) {
			set(field, mActivity, mActivity.findViewById(field.getAnnotation(InjectView.class).value()));
		}
	}

	void applyOnActivityStart() {
		// Services are bound in onStart and unbound in onStop, so they stay bound only while the
		// activity is started.
		for (Class<? extends AnLibService> service : mServices) {
			mActivity.bindService(service);
		}
	}

	void applyOnActivitySaveInstanceState(Bundle outState) {
		saveState(mActivity, AnLibActivity.class, outState);
	}

	void applyOnActivityStop() {
		for (Class<? extends AnLibService> service : mServices) {
			mActivity.unbindService(service);
		}
	}

	void applyOnActivityDestroy() {
		// Bindings end in onStop; nothing is held past it.
	}

	//==================================
	// helpers for activities, fragments and dialogs
	//==================================

	static void injectArguments(Object target, Class<?> stop, Bundle arguments) {
		// Null arguments leave every field untouched.
		if (arguments == null) {
			return;
		}
		for (Field field : fields(target, stop, InjectArgument.class)) {
			final String key = field.getAnnotation(InjectArgument.class).value();
			if (arguments.containsKey(key)) {
				set(field, target, arguments.get(key));
			}
		}
	}

	static void injectViews(Object target, Class<?> stop, View root) {
		if (root == null) {
			return;
		}
		for (Field field : fields(target, stop, InjectView.class)) {
			set(field, target, root.findViewById(field.getAnnotation(InjectView.class).value()));
		}
	}

	static void injectDialogViews(Object target, Class<?> stop, View root) {
		if (root == null) {
			return;
		}
		for (Field field : fields(target, stop, InjectDialogView.class)) {
			set(field, target, root.findViewById(field.getAnnotation(InjectDialogView.class).value()));
		}
	}

	/**
	 * Puts each non-null @InjectSavedState field into the bundle. Throws IllegalArgumentException
	 * for a value that is neither Parcelable nor Serializable.
	 */
	static void saveState(Object target, Class<?> stop, Bundle outState) {
		for (Field field : fields(target, stop, InjectSavedState.class)) {
			final Object value = get(field, target);
			final String key = stateKey(field);
			// A null field removes its key, so no older value under that key is restored later.
			if (value == null) {
				outState.remove(key);
			} else if (value instanceof Parcelable) {
				outState.putParcelable(key, (Parcelable) value);
			} else if (value instanceof Serializable) {
				outState.putSerializable(key, (Serializable) value);
			} else {
				throw new IllegalArgumentException("Field " + field.getName() + " of " + field.getDeclaringClass().getName()
						+ " can not be saved: its value is neither Parcelable nor Serializable");
			}
		}
	}

	static void restoreState(Object target, Class<?> stop, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		for (Field field : fields(target, stop, InjectSavedState.class)) {
			final String key = stateKey(field);
			// Absent keys leave the field with whatever value it already had.
			if (savedInstanceState.containsKey(key)) {
				set(field, target, savedInstanceState.get(key));
			}
		}
	}

	private static String stateKey(Field field) {
		// For example, a field mPage declared in com.example.MyFragment gets the prefix followed
		// by com.example.MyFragment.mPage.
		return SAVED_STATE_PREFIX + field.getDeclaringClass().getName() + "." + field.getName();
	}

	/**
	 * The annotated fields of the target's class and its superclasses below stop.
	 */
	private static List<Field> fields(Object target, Class<?> stop, Class<? extends Annotation> annotation) {
		final List<Field> result = new ArrayList<Field>();
		// The walk stops at the stop class, Activity or Object, so fields of the library base
		// class and of the framework are never scanned. A target whose class is the stop class
		// yields no fields.
		for (Class<?> cls = target.getClass(); cls != null && cls != stop && cls != Activity.class && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (field.isAnnotationPresent(annotation)) {
					// setAccessible lets private fields be read and written too.
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}

	private static void set(Field field, Object target, Object value) {
		try {
			// A value of the wrong type throws IllegalArgumentException, which is rethrown with
			// the field's name. Examples are an Integer extra for a String field, or null for an
			// int field.
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Could not inject " + field.getName() + " of " + field.getDeclaringClass().getName(), e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("Could not inject " + field.getName() + " of " + field.getDeclaringClass().getName(), e);
		}
	}

	private static Object get(Field field, Object target) {
		try {
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Could not read " + field.getName() + " of " + field.getDeclaringClass().getName(), e);
		}
	}
}
