/*
 * Keeps an ordered list of completed action names for one enum class and fires the listener on
 * each real change. checkActions tests a whole set of actions at once. saveState and restoreState
 * carry the list through a Bundle under a key unique to the enum class. Names are stored rather
 * than constants, so the list can be put into a Bundle directly.
 */
package com.arellomobile.android.anlibsupport.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Tracks which actions of an enum are complete. Each change is reported to the listener with the
 * action's name; completing a complete action or clearing a clear one is no change.
 */
public class Stater {
	/**
	 * Joined with the enum class name, so two Staters for different enums can share one Bundle
	 * without clashing.
	 */
	private static final String KEY_PREFIX = "com.arellomobile.android.anlibsupport.common.Stater.";

	public interface OnStateChangeListener {
		void onStateChanged(Stater stater, String id);
	}

	private final Class<? extends Enum> mActionsClass;
	/**
	 * Duplicates are kept out by the contains check in actionComplete; the order is the order of
	 * completion.
	 */
	private final ArrayList<String> mComplete = new ArrayList<String>();
	private OnStateChangeListener mListener;

	public Stater(Class<? extends Enum> actionsClass) {
		mActionsClass = actionsClass;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mListener = listener;
	}

	public void actionComplete(Enum action) {
		if (!mComplete.contains(action.name())) {
			mComplete.add(action.name());
			notifyChanged(action.name());
		}
	}

	public void actionUncomplete(Enum action) {
		// remove returns true only when the name was present, so clearing an action that is not
		// complete stays silent.
		if (mComplete.remove(action.name())) {
			notifyChanged(action.name());
		}
	}

	/**
	 * True when every action of the set is complete.
	 */
	public boolean checkActions(EnumSet<?> actions) {
		// An empty set has no missing action, so the result is true.
		for (Enum<?> action : actions) {
			if (!mComplete.contains(action.name())) {
				return false;
			}
		}
		return true;
	}

	public void saveState(Bundle outState) {
		// Saves a copy, so later changes do not alter the saved Bundle.
		outState.putStringArrayList(KEY_PREFIX + mActionsClass.getName(), new ArrayList<String>(mComplete));
	}

	/**
	 * Replaces the complete actions with the saved ones, if the bundle holds them. No change is
	 * reported.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		ArrayList<String> saved = savedInstanceState.getStringArrayList(KEY_PREFIX + mActionsClass.getName());
		// A Bundle without this key leaves the current state untouched instead of clearing it.
		if (saved != null) {
			mComplete.clear();
			mComplete.addAll(saved);
		}
	}

	private void notifyChanged(String id) {
		if (mListener != null) {
			mListener.onStateChanged(this, id);
		}
	}
}
