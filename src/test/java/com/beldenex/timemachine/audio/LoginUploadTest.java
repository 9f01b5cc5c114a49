/*
 * Runs LoginActivity and UploadTask against a local PortalServer whose base URL goes into a system
 * property before each test and is cleared after. It checks validation of empty fields, a failed
 * and then a successful login, and an upload whose stored files must match the sent bytes exactly.
 * It also checks an upload without a session that fails with the server's message. upload collects
 * UploadTask's reports in a list, waits for at least two and returns the latest.
 */
package com.beldenex.timemachine.audio;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.beldenex.timemachine.app.api.ServiceGenerator;
import com.beldenex.timemachine.audio.async.ProcessingResult;
import com.beldenex.timemachine.audio.async.ProcessingState;
import com.beldenex.timemachine.audio.async.UploadTask;
import com.beldenex.timemachine.audio.async.UploaderListener;
import com.beldenex.timemachine.data.LoginData;
import com.beldenex.timemachine.data.UploadVideoData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.cyvitec.zeitmaschine.R;
import portal.PortalServer;

/**
 * Job 9: log in through LoginActivity and upload through UploadTask, with the application of the
 * manifest, against the portal stand-in on 127.0.0.1 (reached through the portal URL setting).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PortalServer server;

    @Before
    public void setUp() throws Exception {
        // A new server with one known account and a fresh upload folder for every test.
        server = new PortalServer(Map.of("anna", "geheim"), tmp.newFolder("portal"));
        server.start(0);
        System.setProperty(ServiceGenerator.PORTAL_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // The property is cleared before the server stops, so no later test is pointed at a
        // stopped server.
        System.clearProperty(ServiceGenerator.PORTAL_URL_PROPERTY);
        server.stop();
    }

    private static void enter(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.activity_login_edit_text_login)).setText(login);
        ((EditText) activity.findViewById(R.id.activity_login_edit_text_password)).setText(password);
        activity.findViewById(R.id.activity_login_button_ok).performClick();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Writes exactly the given bytes, which the stored copies are compared against later.
        Files.write(f.toPath(), content);
        return f;
    }

    /** Runs UploadTask as the app does and returns the last result it reported. */
    private static ProcessingResult upload(UploadVideoData data) throws InterruptedException {
        // Filled from the listener. The task reports more than once, so the latest entry is taken
        // as the outcome.
        final List<ProcessingResult> results = new ArrayList<>();
        new UploadTask(RuntimeEnvironment.getApplication(), data, new UploaderListener() {
            @Override
            public void onUploaderResult(ProcessingResult aResult) {
                results.add(aResult);
            }
        }).execute();
        // Returns once at least two reports have arrived.
        waitFor(() -> results.size() >= 2);
        return results.get(results.size() - 1);
    }

    @Test
    public void emptyFieldsAreRefused() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(activity, "", "");

        assertNotNull(((EditText) activity.findViewById(R.id.activity_login_edit_text_login)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.activity_login_edit_text_password)).getError());
        // The OK button stays enabled, since it is disabled only while a request is in flight.
        assertTrue("no request is sent", activity.findViewById(R.id.activity_login_button_ok).isEnabled());
    }

    @Test
    public void loginThenUploadVideoWithImages() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();

        enter(activity, "anna", "falsch");
        // A wrong password disables OK while the request runs and enables it again on failure. The
        // screen stays open.
        assertFalse(activity.findViewById(R.id.activity_login_button_ok).isEnabled());
        waitFor(() -> activity.findViewById(R.id.activity_login_button_ok).isEnabled());
        assertFalse(activity.isFinishing());

        enter(activity, "anna", "geheim");
        // The correct password finishes the screen with RESULT_OK. The login data in the result
        // intent is authenticated.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LoginData loginData = LoginActivity.getExtras(shadowOf(activity).getResultIntent());
        assertTrue(loginData.isAuthenticated());

        // Fixed short contents for the video and the images. The server must store them byte for
        // byte.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        UploadVideoData data = new UploadVideoData(file("clip.mp4", video).getPath(), file("bild.jpg", jpeg).getPath(),
                file("portrait.jpg", jpeg).getPath(), file("teaser.jpg", jpeg).getPath(),
                "Mein Film", "Muster", "Anna", "Projekt", "1990");
        // One extra image brings the upload to five files: the video, three images and this one.
        data.setBildImagePath1(file("b1.jpg", jpeg).getPath());
        data.setVideoDuration(75000);

        ProcessingResult result = upload(data);

        assertEquals(ProcessingState.SUCCESS, result.getState());
        File[] stored = new File(server.getUploadDir(), "1").listFiles();
        assertEquals(5, stored.length);
        for (File f : stored) {
            // Each stored file is compared with the video bytes or the image bytes, chosen by its
            // .mp4 suffix.
            assertArrayEquals(f.getName(), f.getName().endsWith(".mp4") ? video : jpeg, Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void uploadWithoutLoginFailsWithThePortalsMessage() throws Exception {
        // No images and no login: the request reaches the server without a session.
        UploadVideoData data = new UploadVideoData(file("clip.mp4", new byte[]{1, 2, 3}).getPath(), null, null, null,
                "t", "n", "v", "p", "1990");
        data.setVideoDuration(10000);

        ProcessingResult result = upload(data);

        assertEquals(ProcessingState.FAILED, result.getState());
        // The server's message is passed through unchanged as the exception's message.
        assertEquals("Invalid session, please log in again", result.getException().getMessage());
        // Upload folder 1 was never created, so listFiles returns null.
        assertNull(new File(server.getUploadDir(), "1").listFiles());
    }
}
