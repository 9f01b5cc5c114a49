/*
 * Presses back on a fully set-up UploadVideoFormActivity and answers the AlertDialog it opens: the
 * negative button must close the dialog and keep the activity, while the positive button must
 * finish it. The main looper is drained after every step, so the dialog and finish work queued
 * there has run before each check.
 */
package com.beldenex.timemachine.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Back on the upload form asks first (ExitDialog); cancel stays, OK leaves. */
@RunWith(RobolectricTestRunner.class)
public class UploadVideoFormBackTest {

    @Test
    public void backAsksBeforeLeaving() {
        UploadVideoFormActivity activity = Robolectric.buildActivity(UploadVideoFormActivity.class).setup().get();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog gives the dialog shown most recently, and the cast expects the activity
        // to use an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // After a cancel, a second back press must open the dialog again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
