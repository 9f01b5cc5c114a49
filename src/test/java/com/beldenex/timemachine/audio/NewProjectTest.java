/*
 * Opens a project through BuyProTest.openProject and then picks the drawer's new-project item
 * twice in Robolectric, answering the confirmation dialog first with No and then with Yes. After
 * each answer it checks the screen state. The final back press only finishes the activity because
 * the Yes answer has already closed the project, so the three steps must run in this order.
 */
package com.beldenex.timemachine.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 11: drawer "new project" asks before dropping the open project; with none open, back
 * leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NewProjectTest {

    /**
     * Gives each test a fresh directory for the track file and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the right drawer without animation and fires the menu item. The confirmation dialog is
     * then found in the child fragment manager of the fragment tagged "fragmentDeleteProject", not
     * in the activity's own manager.
     */
    private static void newProjectAndAnswer(VideoActivity activity, int button) {
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(Gravity.RIGHT, false);
        ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_video_new_project_delete, 0);
        // Runs the pending fragment transaction so the dialog exists; without this idle the lookup
        // by tag would find nothing and the cast below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.findFragment("fragmentDeleteProject")
                .getChildFragmentManager().findFragmentByTag("dialogDeleteProject");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Lets the work posted by the button click run, so the caller's assertions see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newProjectAsksThenResetsAndBackLeaves() throws Exception {
        VideoActivity activity = BuyProTest.openProject(tmp.newFile("track.wav"), 5);
        View options = activity.findViewById(R.id.act_video_frame_layout_start_options);
        // The start options are hidden while a project is open, which makes their later return to
        // VISIBLE meaningful.
        assertEquals(View.GONE, options.getVisibility());

        // no: the project stays open
        newProjectAndAnswer(activity, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(activity.mUri);
        assertTrue(activity.findViewById(R.id.btn_play).isEnabled());

        // yes: the project is reset to the start options with the drawer locked
        newProjectAndAnswer(activity, AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.mUri);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.segments).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        // With no project open, the right drawer is locked closed, so it can't be pulled open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer)).getDrawerLockMode(Gravity.RIGHT));

        // back with no project open takes EXIT and closes the screen
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
