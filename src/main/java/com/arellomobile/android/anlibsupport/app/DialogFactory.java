/*
 * Every variant fills a new argument bundle with the AnLibDialogFragment keys and passes it to
 * create. create makes the fragment by reflection and attaches the bundle. The static methods take
 * string resource ids and accept any AnLibDialogFragment subclass. The instance methods build the
 * base class from resource ids or plain strings. AnLibDialogFragment.readString later turns each
 * entry back into text.
 */
package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;

/**
 * Builds AnLibDialogFragments whose arguments describe an AlertDialog. A text given as resource
 * id 0 or null is left out. The arguments are never null, so callers may add their own.
 */
public class DialogFactory {

	public static <T extends AnLibDialogFragment> T createDialog(Class<T> cls, int title, int message, int positive, int negative) {
		final Bundle args = new Bundle();
		// All four keys are always written, and readString skips those holding 0. For example,
		// createDialog(cls, titleId, 0, okId, 0) gives a titled dialog with only a positive button
		// and no message.
		args.putInt(AnLibDialogFragment.ARG_TITLE, title);
		args.putInt(AnLibDialogFragment.ARG_MESSAGE, message);
		args.putInt(AnLibDialogFragment.ARG_POSITIVE, positive);
		args.putInt(AnLibDialogFragment.ARG_NEGATIVE, negative);
		return create(cls, args);
	}

	/**
	 * A list dialog of the string-array resource; a picked item is reported as action -5 with its
	 * index.
	 */
	public static <T extends AnLibDialogFragment> T createListDialog(Class<T> cls, int title, int itemsArray) {
		final Bundle args = new Bundle();
		args.putInt(AnLibDialogFragment.ARG_TITLE, title);
		// The title may be 0 for an untitled list. The item array is read with a default of 0, so
		// 0 here also means no list.
		args.putInt(AnLibDialogFragment.ARG_ITEMS, itemsArray);
		return create(cls, args);
	}

	public AnLibDialogFragment createDialog(String title, String message, String positive, String negative) {
		final Bundle args = new Bundle();
		// putString with null stores a null value, which readString treats as absent.
		// createDialog(title, message, positive) therefore gets no negative button.
		args.putString(AnLibDialogFragment.ARG_TITLE, title);
		args.putString(AnLibDialogFragment.ARG_MESSAGE, message);
		args.putString(AnLibDialogFragment.ARG_POSITIVE, positive);
		args.putString(AnLibDialogFragment.ARG_NEGATIVE, negative);
		return create(AnLibDialogFragment.class, args);
	}

	public AnLibDialogFragment createDialog(String title, String message, String positive) {
		return createDialog(title, message, positive, null);
	}

	public AnLibDialogFragment createDialog(int title, int message, int positive, int negative) {
		return createDialog(AnLibDialogFragment.class, title, message, positive, negative);
	}

	private static <T extends AnLibDialogFragment> T create(Class<T> cls, Bundle args) {
		final T dialog;
		try {
			// newInstance needs a public no-argument constructor, the same one the fragment
			// manager uses on recreation. Without it, the failure is rethrown as
			// IllegalArgumentException naming the class.
			dialog = cls.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Could not create dialog " + cls.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Could not create dialog " + cls.getName(), e);
		}
		dialog.setArguments(args);
		return dialog;
	}
}
