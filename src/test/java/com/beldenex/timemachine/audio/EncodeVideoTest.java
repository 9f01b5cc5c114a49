/*
 * Encodes the unpaid project from the drawer and inspects the MP4 with external tools: stream
 * types, duration and the colour of the corner where the logo sits. On success it checks the 100 %
 * notification and that the done dialog's positive button opens the file with ACTION_VIEW. The
 * failure test deletes the project's picture so the encode fails, then restores it. It checks that
 * a new encode completes while an overlapping request gets the busy toast. encodeWithOfferedName,
 * dialog, picture, probe and tmp come from VideoProject.
 */
package com.beldenex.timemachine.audio;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 8: drawer "encode" on the unpaid 13 s project: name dialog, TimeMachineService, EncodeTask
 * with OverlayView's logo, VideoCreator; the done notification and dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodeVideoTest extends VideoProject {

    /** The green of the frame's bottom-right pixel at the given second, where the logo sits. */
    private static int greenInCorner(File mp4, double second) throws Exception {
        // Seeks to second and decodes one frame. It converts it to rgb24 and crops a 1x1 pixel 8
        // px in from the right and bottom edges. Raw output then holds exactly three bytes: red,
        // green, blue.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", mp4.getAbsolutePath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:iw-8:ih-8", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // All output is read before waitFor, so the pipe can't fill and stall the process. A
        // non-zero exit fails the test.
        byte[] rgb = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        // Byte 1 is the green channel, masked to 0..255 because Java bytes are signed.
        return rgb[1] & 0xff;
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void encodeMakesTheCutMp4WithTheLogoAndOffersToOpenIt() throws Exception {
        encodeWithOfferedName(1);

        waitFor(() -> dialog(VideoActivity.ENCODING_DIALOG) != null);
        // The first notification must show progress 100 once the encode is done.
        Notification done = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));

        // Clears earlier starts, so the next started activity is the one opened by the dialog's
        // button.
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog doneDialog = (AlertDialog) ((DialogFragment) dialog(VideoActivity.ENCODING_DIALOG)).getDialog();
        doneDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File mp4 = new File(view.getData().getPath());
        // The file is named after the project, with an optional number in parentheses, such as
        // Reise(2).mp4.
        assertTrue("named after the project: " + mp4, mp4.getName().matches("Reise(\\(\\d+\\))?\\.mp4"));
        assertEquals("video\naudio\n", probe(mp4, "stream=codec_type"));
        assertEquals("free length", 11.0, Double.parseDouble(probe(mp4, "format=duration").trim()), 0.2);
        // At 4 s the picture is pure red, so green stays low. From 8 s the logo covers the corner
        // and raises green above 70.
        assertTrue("red picture alone", greenInCorner(mp4, 4) < 40);
        assertTrue("the orange logo over it from 8 s", greenInCorner(mp4, 9.5) > 70);
    }

    @Test
    public void failedEncodeShowsNoDialogAndFreesTheServiceWhichRunsOneEncodeAtATime() throws Exception {
        // assertTrue confirms that the picture existed. Its loss makes the encode fail.
        assertTrue(new File(tmp.getRoot(), "bild.jpg").delete());
        encodeWithOfferedName(1);
        // After the failure the notification is gone and no done dialog appears.
        waitFor(() -> shadowOf(notifications()).size() == 0);
        assertNull(dialog(VideoActivity.ENCODING_DIALOG));

        picture("bild.jpg", Color.RED);
        encodeWithOfferedName(2);
        // The busy toast shows that a second request was refused while an encode was still
        // running.
        assertEquals(activity.getString(R.string.convert_video_converting_service_is_busy_message), ShadowToast.getTextOfLatestToast());
        // The encode that was accepted still completes. The failed one did not leave the service
        // blocked.
        waitFor(() -> dialog(VideoActivity.ENCODING_DIALOG) != null);
    }
}
