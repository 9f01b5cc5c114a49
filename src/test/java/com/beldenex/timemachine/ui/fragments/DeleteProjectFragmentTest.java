/*
 * Hosts DeleteProjectFragment in a minimal AnLibActivity that records the action handed to
 * onDeleteProject. The test starts a deletion, recreates the activity and presses yes on the
 * restored confirm dialog. The dialog lives in the fragment's child fragment manager under the tag
 * dialogDeleteProject, and confirmDialog finds it there. The action passed before recreation must
 * be the one delivered after it.
 */
package com.beldenex.timemachine.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.beldenex.timemachine.audio.OnDeleteProjectAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ch.cyvitec.zeitmaschine.R;

/**
 * The confirm dialog reaches DeleteProjectFragment by its tag, and the action it holds survives
 * recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteProjectFragmentTest {

	/**
	 * Public and static, because the framework creates activities by reflection, on first start
	 * and again on recreate.
	 */
	public static class HostActivity extends AnLibActivity implements DeleteProjectFragment.DeleteProjectListener {
		/**
		 * Null until onDeleteProject is called.
		 */
		OnDeleteProjectAction deleted;

		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			// The theme has to be set before super.onCreate, since a theme applies only to views
			// made after it is set.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onDeleteProject(OnDeleteProjectAction projectAction) {
			deleted = projectAction;
		}
	}

	private static AlertDialog confirmDialog(HostActivity activity) {
		// Called again on the recreated activity; the dialog is looked up in the child fragment
		// manager of the fragment it returns.
		DeleteProjectFragment fragment = DeleteProjectFragment.add(activity);
		AnLibDialogFragment dialog = (AnLibDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialogDeleteProject");
		return (AlertDialog) dialog.getDialog();
	}

	@Test
	public void yesAfterRecreationDeliversTheSavedAction() {
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		OnDeleteProjectAction action = OnDeleteProjectAction.EXIT;
		DeleteProjectFragment.add(controller.get()).deleteProject(action);
		shadowOf(Looper.getMainLooper()).idle();

		// recreate destroys the activity and builds a new instance from saved state, which is why
		// controller.get() is read again below.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		HostActivity activity = controller.get();

		// The dialog and DeleteProjectFragment are both restored; yes reaches the fragment by its tag.
		confirmDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(action, activity.deleted);
	}
}
