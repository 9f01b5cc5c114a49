/*
 * Static shortcuts over FragmentManager: lookups by tag or container id, and adds that either
 * commit normally or allow state loss. The private constructor keeps the class from being
 * instantiated.
 */
package com.arellomobile.android.anlibsupport.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Finds and adds fragments by tag or container id.
 */
final class FragmentHelper {

	private FragmentHelper() {
	}

	static Fragment findFragment(FragmentManager manager, String tag) {
		return manager.findFragmentByTag(tag);
	}

	static Fragment findFragment(FragmentManager manager, int id) {
		return manager.findFragmentById(id);
	}

	static boolean hasFragment(FragmentManager manager, String tag) {
		// Only sees fragments of this manager, not those in child fragment managers.
		return findFragment(manager, tag) != null;
	}

	static boolean hasFragment(FragmentManager manager, int id) {
		return findFragment(manager, id) != null;
	}

	/**
	 * Adds without a view; the commit runs asynchronously.
	 */
	static void addFragment(FragmentManager manager, String tag, Fragment fragment) {
		// commit is asynchronous, so hasFragment right after this call may still return false.
		// commit also throws IllegalStateException once the activity has saved its state.
		manager.beginTransaction().add(fragment, tag).commit();
	}

	/**
	 * commitAllowingStateLoss works after the state has been saved, but the add is lost if that
	 * saved state is later restored.
	 */
	static void addFragmentLoss(FragmentManager manager, String tag, Fragment fragment) {
		manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
	}

	static void addFragment(FragmentManager manager, String tag, Fragment fragment, int containerId) {
		// The fragment's view goes into the view with this container id, which must exist in the
		// activity's layout.
		manager.beginTransaction().add(containerId, fragment, tag).commit();
	}

	static void addFragmentLoss(FragmentManager manager, String tag, Fragment fragment, int containerId) {
		manager.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
	}
}
