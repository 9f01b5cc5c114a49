/*
 * Turns a layout id hook into a fragment view. The framework's onCreateView asks the subclass's
 * onCreateView(Bundle) for a layout, inflates it without attaching it, and injects its views.
 * onCreate and onSaveInstanceState handle argument and state injection. All of these steps use
 * AnLibFragment as the stop class, so only fields declared in subclasses are scanned.
 */
package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment base: @InjectArgument fields are set in onCreate, before the layout hook; the layout
 * that onCreateView(Bundle) names is inflated and its @InjectView fields set before onViewCreated;
 * @InjectSavedState fields are saved and restored.
 */
public class AnLibFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are injected before saved state, so a field with both annotations ends with
		// the restored value.
		Injector.injectArguments(this, AnLibFragment.class, getArguments());
		Injector.restoreState(this, AnLibFragment.class, savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	/**
	 * The layout id of the fragment's view, or 0 for a fragment without a view.
	 */
	protected int onCreateView(Bundle savedInstanceState) {
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int layout = onCreateView(savedInstanceState);
		if (layout == 0) {
			// Returning null gives a fragment without UI, which Fragment allows.
			return null;
		}
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(layout, container, false);
		Injector.injectViews(this, AnLibFragment.class, view);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Injector.saveState(this, AnLibFragment.class, outState);
	}

	/**
	 * The hosting activity, or null when the fragment is detached or hosted by another activity.
	 */
	public AnLibActivity getAnLibActivity() {
		return getActivity() instanceof AnLibActivity ? (AnLibActivity) getActivity() : null;
	}

	/**
	 * Null when the fragment is detached or the application does not extend AnLibApplication.
	 */
	public DialogFactory getDialogFactory() {
		if (getActivity() == null || !(getActivity().getApplication() instanceof AnLibApplication)) {
			return null;
		}
		return ((AnLibApplication) getActivity().getApplication()).getDialogFactory();
	}
}
