/*
 * Sets up a fragment that reports what happens to its dialog. onCreate injects @InjectArgument and
 * @InjectSavedState fields, and onCreateDialog builds the dialog through onDialogCreate and then
 * hands it to the onDialogCreated hook. Button clicks, list clicks and cancels all go through
 * dispatchDialogEvent. That method lets configureDialogEvent fill the event, then looks up the
 * listener at that moment. The target tag lives in the arguments bundle rather than in a field, so
 * it travels with the fragment when the framework recreates it from its arguments.
 */
package com.arellomobile.android.anlibsupport.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.util.List;

/**
 * Dialog fragment that reports what happens to it as DialogEvents: buttons with their
 * DialogInterface codes, -4 when cancelled, -5 for a list item (data: the Integer index). The
 * events go to the fragment whose tag was set with setEventTargetFragment, otherwise to the
 * hosting activity, when they implement OnDialogEventListener. The default dialog is an AlertDialog
 * built from the title, message, button and list arguments that DialogFactory puts in.
 */
public class AnLibDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String TAG = "AnLibDialogFragment";

	/**
	 * These keys are package-visible so DialogFactory can fill them. Each value may be a string
	 * resource id or text, and readString tells the two apart.
	 */
	static final String ARG_TITLE = "com.arellomobile.android.anlibsupport.AnLibDialogFragment.TITLE";
	static final String ARG_MESSAGE = "com.arellomobile.android.anlibsupport.AnLibDialogFragment.MESSAGE";
	static final String ARG_POSITIVE = "com.arellomobile.android.anlibsupport.AnLibDialogFragment.POSITIVE";
	static final String ARG_NEGATIVE = "com.arellomobile.android.anlibsupport.AnLibDialogFragment.NEGATIVE";
	static final String ARG_ITEMS = "com.arellomobile.android.anlibsupport.AnLibDialogFragment.ITEMS";
	/**
	 * Stored in the arguments, which are kept when the fragment is recreated, so the chosen event
	 * target survives recreation.
	 */
	private static final String ARG_TARGET_FRAGMENT = "com.arellomobile.android.anlibsupport.AnLibDialogFragment.TARGET_FRAGMENT";

	/**
	 * Both values lie below the DialogInterface button codes -1 to -3, so they never clash with a
	 * button action.
	 */
	public static final int ACTION_CANCEL = -4;
	public static final int ACTION_LIST_ITEM = -5;

	public interface OnDialogEventListener {
		void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Injection runs before super.onCreate, with this class as the stop class. Only fields
		// declared in subclasses are scanned, and they are set by the time an overriding onCreate
		// returns from super.
		Injector.injectArguments(this, AnLibDialogFragment.class, getArguments());
		Injector.restoreState(this, AnLibDialogFragment.class, savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Injector.saveState(this, AnLibDialogFragment.class, outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// onDialogCreated gets the finished dialog before the framework shows it.
		final Dialog dialog = onDialogCreate(savedInstanceState);
		onDialogCreated(dialog);
		return dialog;
	}

	/**
	 * Builds the dialog; by default an AlertDialog from the arguments and the view of
	 * onCreateDialogView.
	 */
	protected Dialog onDialogCreate(Bundle savedInstanceState) {
		// Missing arguments act as an empty bundle, which gives an AlertDialog with no title,
		// text, buttons or list.
		final Bundle args = getArguments() == null ? new Bundle() : getArguments();
		final Context context = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final CharSequence title = readString(context, args, ARG_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}
		final CharSequence message = readString(context, args, ARG_MESSAGE);
		if (message != null) {
			builder.setMessage(message);
		}
		final CharSequence positive = readString(context, args, ARG_POSITIVE);
		if (positive != null) {
			builder.setPositiveButton(positive, this);
		}
		final CharSequence negative = readString(context, args, ARG_NEGATIVE);
		if (negative != null) {
			builder.setNegativeButton(negative, this);
		}
		// A string-array resource id, where 0 means no list. A click on an item reaches onClick
		// with the item's index.
		final int items = args.getInt(ARG_ITEMS, 0);
		if (items != 0) {
			builder.setItems(items, this);
		}

		// @InjectDialogView fields are set before onDialogViewCreated, so that hook can already
		// use them.
		final View view = onCreateDialogView(savedInstanceState, getActivity().getLayoutInflater());
		if (view != null) {
			Injector.injectDialogViews(this, AnLibDialogFragment.class, view);
			onDialogViewCreated(view, savedInstanceState);
			builder.setView(view);
		}
		return builder.create();
	}

	/**
	 * The custom view of the default dialog, or null for none.
	 */
	protected View onCreateDialogView(Bundle savedInstanceState, LayoutInflater inflater) {
		return null;
	}

	/**
	 * Called with the custom view once its @InjectDialogView fields are set.
	 */
	protected void onDialogViewCreated(View dialogView, Bundle savedInstanceState) {
	}

	protected void onDialogCreated(Dialog dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// List clicks arrive with an index of 0 or more, and buttons arrive with negative codes.
		// For example, the third item gives action -5 with data 2, and the positive button gives
		// action -1 with null data.
		if (which >= 0) {
			dispatchDialogEvent(ACTION_LIST_ITEM, which);
		} else {
			dispatchDialogEvent(which, null);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel, such as Back or a touch outside the dialog, is reported as ACTION_CANCEL with
		// null data.
		dispatchDialogEvent(ACTION_CANCEL, null);
	}

	/**
	 * Lets a subclass fill in the event's data before it is sent.
	 */
	protected void configureDialogEvent(DialogEvent event) {
	}

	public void dispatchDialogEvent(int action, Object data) {
		// Each dispatch makes a new event. configureDialogEvent may replace its data before the
		// target sees it.
		final DialogEvent event = new DialogEvent(action, data);
		configureDialogEvent(event);
		// The target is resolved at dispatch time, so a recreated activity or fragment receives
		// the event. When no listener is found, the event is only logged.
		final OnDialogEventListener target = getEventTarget();
		if (target != null) {
			target.onDialogEvent(this, event);
		} else {
			SysLog.wf(TAG, "No OnDialogEventListener for the event " + action + " of dialog " + getTag());
		}
	}

	/**
	 * Events go to the hosting activity (the default).
	 */
	public void setEventTargetActivity() {
		// Removing the key is enough, because getEventTarget falls back to the activity when the
		// key is absent.
		if (getArguments() != null) {
			getArguments().remove(ARG_TARGET_FRAGMENT);
		}
	}

	/**
	 * Events go to the fragment with this tag, looked up when the event happens.
	 */
	public void setEventTargetFragment(String tag) {
		Bundle args = getArguments();
		// Arguments are created when missing. setArguments is only allowed while the fragment is
		// not yet active, so call this before showing the dialog.
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		args.putString(ARG_TARGET_FRAGMENT, tag);
	}

	public void showAllowingStateLoss(FragmentManager manager, String tag) {
		// Unlike show, this commits even after the activity has saved its state. The dialog may
		// then be lost if that saved state is restored.
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	public AnLibActivity getAnLibActivity() {
		return getActivity() instanceof AnLibActivity ? (AnLibActivity) getActivity() : null;
	}

	private OnDialogEventListener getEventTarget() {
		final Bundle args = getArguments();
		// Once a target tag is set, the activity is never used as a fallback: a missing fragment,
		// or one that does not listen, yields null.
		if (args != null && args.containsKey(ARG_TARGET_FRAGMENT)) {
			final Fragment fragment = findTargetFragment(args.getString(ARG_TARGET_FRAGMENT));
			return fragment instanceof OnDialogEventListener ? (OnDialogEventListener) fragment : null;
		}
		final FragmentActivity activity = getActivity();
		return activity instanceof OnDialogEventListener ? (OnDialogEventListener) activity : null;
	}

	/**
	 * The parent fragments first, then every fragment manager of the activity.
	 */
	private Fragment findTargetFragment(String tag) {
		// Ancestors are checked first, from the nearest parent outward. A null tag matches none of
		// them.
		for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
			if (tag != null && tag.equals(parent.getTag())) {
				return parent;
			}
		}
		// A detached fragment has no activity and yields null, so dispatch then only logs.
		return getActivity() == null ? null : findFragment(getActivity().getSupportFragmentManager(), tag);
	}

	private static Fragment findFragment(FragmentManager manager, String tag) {
		// The search is depth-first. It tries this manager's own tag lookup, then each added
		// child's manager in list order, and the first match wins. A fragment in an outer manager
		// is therefore preferred over a deeper one with the same tag.
		final Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment != null) {
			return fragment;
		}
		final List<Fragment> fragments = manager.getFragments();
		for (Fragment child : fragments) {
			if (child != null && child.isAdded()) {
				final Fragment found = findFragment(child.getChildFragmentManager(), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A string argument given as a resource id (0 = absent) or as text.
	 */
	private static CharSequence readString(Context context, Bundle args, String key) {
		// Integer values are resource ids, and 0 means absent because DialogFactory stores 0 for
		// unused texts. For example, a title of 0 gives null and no setTitle call. Text, including
		// empty text, is used as it is, and any other type gives null.
		final Object value = args.get(key);
		if (value instanceof Integer && (Integer) value != 0) {
			return context.getString((Integer) value);
		} else if (value instanceof CharSequence) {
			return (CharSequence) value;
		}
		return null;
	}
}
