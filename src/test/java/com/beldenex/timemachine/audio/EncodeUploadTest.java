/*
 * Runs the drawer's encode and upload flow on the video screen against a local PortalServer. The
 * video screen starts the login screen and then the upload form for results, and each is driven as
 * its own activity. Then the single upload dialog and the files the server stored are checked.
 * startedForResult follows the lifecycle of a screen on top: the video screen pauses and stops,
 * then restarts, gets the result and resumes. The portal URL property is cleared and the server
 * stopped in finally, so later tests never see a stopped server. activity, controller, tmp,
 * drawerItem, dialog, picture and probe come from VideoProject.
 */
package com.beldenex.timemachine.audio;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.beldenex.timemachine.app.api.ServiceGenerator;
import com.beldenex.timemachine.ui.activities.UploadVideoFormActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ch.cyvitec.zeitmaschine.R;
import portal.PortalServer;

/**
 * Job 9: drawer "encode and upload" on the unpaid 13 s project: LoginActivity against the portal
 * stand-in, UploadVideoFormActivity with six gallery images, then encode and UploadTask.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodeUploadTest extends VideoProject {

    /**
     * Unlike Consumer, use may throw checked exceptions, so the screen lambdas can call helpers
     * that throw.
     */
    interface ScreenUser<T> {
        void use(T screen) throws Exception;
    }

    /**
     * Runs the screen the video screen started for a result, with the video screen stopped behind
     * it, and hands its result back as the system does.
     */
    private <T extends Activity> void startedForResult(Class<T> type, ScreenUser<T> user) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails at once if the next screen started for a result is not the expected class.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The video screen is paused and stopped while the other screen is up, as the system does
        // when an activity covers it.
        controller.pause().stop();
        // Built from the very intent the video screen started, so its extras arrive unchanged.
        ActivityController<T> screen = Robolectric.buildActivity(type, started.intent).setup();
        user.use(screen.get());
        waitFor(screen.get()::isFinishing);
        // The result is delivered between restart and resume, the order in which Android calls
        // onActivityResult before onResume.
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        controller.resume();
        // Runs whatever the result handler posted before the next screen is looked for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void encodeAndUploadSendsTheVideoAndSixImagesToThePortal() throws Exception {
        // The server is created with one known account and a folder for uploads. After start(0),
        // its base URL is what the app is pointed to.
        PortalServer portal = new PortalServer(Map.of("anna", "geheim"), tmp.newFolder("portal"));
        portal.start(0);
        System.setProperty(ServiceGenerator.PORTAL_URL_PROPERTY, portal.getBaseUrl());
        try {
            drawerItem(R.id.navigation_item_video_encode_and_upload_video);
            startedForResult(LoginActivity.class, login -> {
                // These credentials match the account the server was created with.
                type(login, R.id.activity_login_edit_text_login, "anna");
                type(login, R.id.activity_login_edit_text_password, "geheim");
                login.findViewById(R.id.activity_login_button_ok).performClick();
            });
            startedForResult(UploadVideoFormActivity.class, form -> {
                int[] images = {R.id.image_bild, R.id.image_portrait, R.id.image_teaser, R.id.image_bild_1, R.id.image_bild_2, R.id.image_bild_3};
                for (int i = 0; i < images.length; i++) {
                    form.findViewById(images[i]).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // gallery
                    shadowOf(Looper.getMainLooper()).idle();
                    // Each gallery pick is answered with a generated picture whose red channel is
                    // 40 * i, so the six files differ: 0, 40, ..., 200.
                    ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
                    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
                    shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(picture("bild" + i + ".jpg", Color.rgb(40 * i, 0, 0)))));
                }
                type(form, R.id.edit_text_title, "Reise");
                type(form, R.id.edit_text_name, "Muster");
                type(form, R.id.edit_text_vorname, "Anna");
                type(form, R.id.edit_text_nameproj, "Projekt");
                type(form, R.id.edit_text_year, "1899");
                // The same form refuses a year of 1899 by disabling OK, then accepts 1990.
                assertFalse("a year before 1900 is refused", form.findViewById(R.id.button_ok).isEnabled());
                type(form, R.id.edit_text_year, "1990");
                form.findViewById(R.id.button_ok).performClick();
            });

            waitFor(() -> dialog(VideoActivity.UPLOADING_DIALOG) != null);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one fragment carries the upload tag, so the success dialog was not added
            // twice.
            assertEquals("one success dialog", 1, activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> VideoActivity.UPLOADING_DIALOG.equals(f.getTag())).count());
            File[] stored = new File(portal.getUploadDir(), "1").listFiles();
            // Upload folder 1 holds seven files, the video plus the six images. The array is
            // printed if the count is wrong.
            assertEquals(Arrays.toString(stored), 7, stored.length);
            File mp4 = Arrays.stream(stored).filter(f -> f.getName().endsWith("video.mp4")).findFirst().get();
            // The uploaded video lasts about 11 s, the length of the unpaid encode, not the whole
            // project.
            assertEquals(11.0, Double.parseDouble(probe(mp4, "format=duration").trim()), 0.2);
        } finally {
            System.clearProperty(ServiceGenerator.PORTAL_URL_PROPERTY);
            portal.stop();
        }
    }
}
