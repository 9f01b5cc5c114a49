/*
 * Opens each developer screen under Robolectric, clicks its buttons and waits for the values,
 * results, toasts or log lines that show the button's code has run. For TestApiActivity it starts
 * a local PortalServer holding the screen's fixed credentials and points ServiceGenerator at it
 * through a system property. tearDown clears that property and the log mode and stops the server,
 * so later tests see none of them.
 */
package com.beldenex.timemachine.audio.source;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import com.beldenex.timemachine.app.api.ServiceGenerator;
import com.beldenex.timemachine.audio.InfoActivity;
import com.beldenex.timemachine.audio.TestActivity;
import com.beldenex.timemachine.ui.activities.TestApiActivity;
import com.beldenex.timemachine.ui.activities.TestFfmpegActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ch.cyvitec.zeitmaschine.R;
import portal.PortalServer;

/**
 * Job 12: the developer screens open and run their buttons to the end of their code. Their fixed
 * device paths (/storage/emulated/0/..., /sdcard/...) are not on this machine, so the buttons that
 * read them end in their error handling.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PortalServer mPortal;

    /** Records the decoder's error, which the screen itself ignores. */
    public static class FfmpegScreen extends TestFfmpegActivity {
        /**
         * Written by the decoder's error report and read by the test thread as it polls in
         * waitFor; volatile makes the write visible to that loop.
         */
        volatile String error;

        @Override
        public void onRecordError(String message) {
            error = message;
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(ServiceGenerator.PORTAL_URL_PROPERTY);
        System.clearProperty("sysLog.Mode");
        if (mPortal != null)
            mPortal.stop();
    }

    @Test
    public void developerScreensRunTheirButtons() throws Exception {
        // TestActivity: the start options it hosts, and their info button
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The top text of the hosted start options' second button shows the buy_pro string.
        assertEquals(test.getString(R.string.buy_pro),
                ((TextView) test.findViewById(R.id.layout_projection_x_2_button_top_text)).getText().toString());
        test.findViewById(R.id.layout_projection_common_button_info).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());

        // TestSourceActivity answers its source intent with the fixed file at once
        TestSourceIntent source = new TestSourceIntent(RuntimeEnvironment.getApplication(), 0);
        Activity picker = Robolectric.buildActivity(TestSourceActivity.class, source.getIntent()).setup().get();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.parse("file:///sdcard/papa_out.wav"), source.getSource(shadowOf(picker).getResultIntent()));

        // TestFfmpegActivity: the decoder it starts has no source and reports the error
        FfmpegScreen ffmpeg = Robolectric.buildActivity(FfmpegScreen.class).setup().get();
        // The click starts the decoder; the test then waits until FfmpegScreen has recorded an
        // error.
        ffmpeg.findViewById(R.id.activity_test_button_click).performClick();
        waitFor(() -> ffmpeg.error != null);

        // TestApiActivity logs in with its fixed user, then uploads its fixed (absent) files
        mPortal = new PortalServer(Map.of("YOUR_USERNAME", "YOUR_PASSWORD"), tmp.newFolder("portal"));
        mPortal.start(0);
        System.setProperty(ServiceGenerator.PORTAL_URL_PROPERTY, mPortal.getBaseUrl());
        System.setProperty("sysLog.Mode", "sysLog.Debug");
        TestApiActivity api = Robolectric.buildActivity(TestApiActivity.class).setup().get();
        api.findViewById(R.id.activity_test_api_button_login).performClick();
        waitFor(() -> "Success Login".equals(ShadowToast.getTextOfLatestToast()));

        // Because the upload runs on its own thread, the test waits only for the "run() called
        // with" line under the TestApiActivity tag.
        api.findViewById(R.id.activity_test_api_button_upload_video).performClick(); // uploads on its own thread
        waitFor(() -> ShadowLog.getLogsForTag("TestApiActivity").stream()
                .anyMatch(log -> log.msg.startsWith("run() called with ")));
    }
}
