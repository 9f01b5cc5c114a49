/*
 * Tests RecordSourceActivity by walking the real path to it. VideoActivity's create-audio option
 * starts AudioActivity, whose record option starts RecordSourceActivity, and each intent is taken
 * from the previous screen's started-activity queue. The AudioActivity controller is kept so that
 * a test can later restart it and deliver the recorder's result. setUp makes AppHost supply a
 * constant tone of 8000 as microphone input and registers enough free storage for recording. The
 * tests reach RecordService through its private field and poll its flags with waitFor, because
 * recording does not happen within the click.
 */
package com.beldenex.timemachine.audio.source;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.audio.AudioActivity;
import com.beldenex.timemachine.audio.VideoActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 3: create audio on the video screen, record on the audio screen, and the take opens in the
 * audio editor; back (after asking) or the notification's delete action drop the take.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSourceActivityTest {

    /**
     * Controller of the AudioActivity opened by the latest openRecordScreen; each call replaces
     * it.
     */
    private ActivityController<AudioActivity> mAudio;

    @Before
    public void setUp() {
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        AppHost.microphoneTone((short) 8000);
        // a device with 1 GB free storage (the recorder pauses below 500 MB)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a start option and lets its delayed report run. */
    private static void clickOption(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** From the video screen's create-audio option to the record screen, recording paused. */
    private RecordSourceActivity openRecordScreen() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        clickOption(video, R.id.layout_projection_x_3_button_top);
        Intent audioIntent = shadowOf(video).getNextStartedActivityForResult().intent;
        mAudio = Robolectric.buildActivity(AudioActivity.class, audioIntent).setup();
        clickOption(mAudio.get(), R.id.layout_projection_x_2_button_bottom);
        // peek keeps the record request queued so that recordsTakeAndOpensItInEditor can later
        // take it with getNextStartedActivityForResult and deliver the result.
        Intent recordIntent = shadowOf(mAudio.get()).peekNextStartedActivityForResult().intent;
        mAudio.pause().stop();
        assertEquals(RecordSourceActivity.class.getName(), recordIntent.getComponent().getClassName());

        RecordSourceActivity record = Robolectric.buildActivity(RecordSourceActivity.class, recordIntent).setup().get();
        // Idle so the work the screen posts on start-up runs before the caller inspects the
        // service.
        idle();
        return record;
    }

    @Test
    public void recordsTakeAndOpensItInEditor() throws Exception {
        RecordSourceActivity record = openRecordScreen();
        RecordService service = ReflectionHelpers.getField(record, "recordService");
        assertTrue(service.isRecordStarted() && service.isPaused());

        record.findViewById(R.id.btn_play).performClick();
        assertFalse(service.isPaused());
        TextView time = record.findViewById(R.id.act_record_text_view_rec_time);
        // The elapsed-time text reaches 0:02 only after about two seconds of recording, so waitFor
        // polls it.
        waitFor(() -> "0:02".equals(time.getText().toString()));
        int[] levels = new int[3];
        service.getStaticAmplitudeController().fill(levels);
        // The RMS of a sine with peak 8000 is 8000 / 1.414 ≈ 5657; the first level must be within
        // 100 of that.
        assertEquals(8000 / Math.sqrt(2), levels[0], 100); // the tone's RMS level

        // btn_z ends the take; the screen then finishes with RESULT_OK and the WAV path in its
        // result intent.
        record.findViewById(R.id.btn_z).performClick();
        ShadowActivity shadowRecord = shadowOf(record);
        waitFor(record::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowRecord.getResultCode());
        File take = new File(RecordSourceIntent.getSourceFromIntent(shadowRecord.getResultIntent()).getPath());
        RiffHeaderData header = RiffHeaderData.readFrom(take);
        assertTrue(header.getFormat().isEqualsFormat(WavAudioFormat.wavFormat(44100, 16, 1)));
        // Over 44100 samples means more than one second at 44100 Hz, which fits the two seconds
        // the timer showed.
        assertTrue(header.getSampleCount() > 44100);

        // Restart the editor, deliver the result to its queued record request, then resume, as on
        // a return from the recorder.
        AudioActivity editor = mAudio.restart().get();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowRecord.getResultIntent());
        mAudio.resume();
        waitFor(() -> editor.findViewById(R.id.segments).getVisibility() == View.VISIBLE);
        assertTrue(editor.findViewById(R.id.btn_play).isEnabled());
    }

    /** An amplitude view taken off the screen stops redrawing itself. */
    @Test
    public void detachedAmplitudeViewStopsRedrawing() {
        RecordSourceActivity record = openRecordScreen();
        // Removing the view from its parent detaches it; after one idle the invalidated flag is
        // cleared, and 200 ms of looper time must then pass with no new invalidate.
        View amplitude = record.findViewById(R.id.activity_test_amplitude_static);
        ((ViewGroup) amplitude.getParent()).removeView(amplitude);
        idle();
        shadowOf(amplitude).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shadowOf(amplitude).wasInvalidated());
    }

    @Test
    public void takeIsDroppedByBackOrNotificationDelete() throws Exception {
        RecordSourceActivity record = openRecordScreen();
        RecordService service = ReflectionHelpers.getField(record, "recordService");
        record.findViewById(R.id.btn_play).performClick();
        waitFor(service::isRecorded);

        // With a take recorded, back shows the skip_record_dialog_tag dialog instead of finishing;
        // executePendingTransactions makes that fragment findable at once.
        record.onBackPressed();
        record.getSupportFragmentManager().executePendingTransactions();
        DialogFragment ask = (DialogFragment) record.getSupportFragmentManager().findFragmentByTag("skip_record_dialog_tag");
        assertFalse(record.isFinishing());
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, idling lets the drop complete: the result is CANCELED and the
        // service no longer has a take started.
        idle();
        assertTrue(record.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(record).getResultCode());
        assertFalse(service.isRecordStarted());

        // a second take, dropped from the notification
        record = openRecordScreen();
        record.findViewById(R.id.btn_play).performClick();
        waitFor(service::isRecorded);
        NotificationManager nm = (NotificationManager) record.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read the notification posted under id 14586; its first action carries the delete intent.
        Notification notification = shadowOf(nm).getNotification(14586);
        // the system hands the action's intent to the running service
        Intent delete = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The saved intent is passed to onStartCommand by hand, with flags 0 and start id 2.
        service.onStartCommand(delete, 0, 2);
        idle();
        assertTrue(record.isFinishing());
        assertFalse(service.isRecordStarted());
        // Dropping the take also removes every notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
