/*
 * Drives the audio editor end to end under Robolectric. Each test starts from a 4 s tone that is
 * picked through the start option and handed back as an activity result. It then edits the track
 * with synthetic touches on the segments view and checks the segment bounds, the play position and
 * the WAV files the drawer writes. The helpers build on each other: touch maps a window offset to
 * pixels, gesture plays down, moves and up while advancing the main looper, bounds reads the
 * segments into a 0..1 array, and saveAs answers the name dialog. The main looper only moves when
 * idle or waitFor runs, so every posted step needs one of them before it is asserted.
 */
package com.beldenex.timemachine.audio;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.source.AudioSourceIntent;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.ui.dialogs.EditVideoNameDialog;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 and 6: the audio editor with a 4 s tone picked through its SD option, edited with
 * touches on its views and saved through the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    /**
     * 4 s at 44100 Hz gives 176400 samples. toneWav gets SAMPLES / 44100 = 4 seconds, and
     * assertKept derives the expected sample counts and file sizes from this value.
     */
    private static final int SAMPLES = 4 * 44100;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AudioActivity mActivity;
    private AbsSegmentsView mSegments;

    @Before
    public void openTrack() throws Exception {
        // Runs first, so that a render left blocked by an earlier test can't hold the waveform
        // thread that this test's track needs.
        freeWaveformThread();
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        File wav = AppHost.toneWav(tmp.newFile("track.wav"), SAMPLES / 44100);
        // the SD start option, answered with Mp3SourceActivity's result
        mActivity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        // The clicked start button is the SD option. Idling for DELAY_MILLIS lets the delayed
        // launch of the picker run before the started intent is read back.
        mActivity.findViewById(R.id.layout_projection_x_2_button_top).performClick();
        idle(StartOptionsFragment.DELAY_MILLIS);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        Intent result = new Intent();
        // putSource is called through reflection with setAccessible, so the result carries the
        // file URI in the form AudioSourceIntent writes it.
        Method put = AudioSourceIntent.class.getDeclaredMethod("putSource", Intent.class, Uri.class);
        put.setAccessible(true);
        put.invoke(null, result, Uri.fromFile(wav));
        // Answers the exact intent that was started, as the system would, which delivers the
        // chosen WAV to the editor.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // An enabled play button marks the track as loaded. The segments view is read only after
        // this, once it has its size.
        waitFor(() -> mActivity.findViewById(R.id.btn_play).isEnabled());
        mSegments = (AbsSegmentsView) mActivity.findViewById(R.id.segments);
    }

    /**
     * The waveform thread lives as long as the process, across tests; a render of an earlier test
     * may still wait for the main-looper message that Robolectric dropped when it reset the looper.
     */
    private static void freeWaveformThread() {
        // Interrupts every thread that has a postBuffer frame anywhere on its stack. Threads
        // without one are left running.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getMethodName().equals("postBuffer"))
                    thread.getKey().interrupt();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the messages that come due. This is how
        // holds, long presses and playback time pass in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch at the track offset (the window shows -0.5..0.5), in the main area or the bottom bar. */
    private void touch(long down, int action, double offset, boolean bottomBar) {
        // Maps an offset in -0.5..0.5 onto the view's width. For example, offset 0.1 on a 1000 px
        // wide view gives (0.1 + 0.5) * 1000 = 600.
        float x = (float) ((offset + 0.5) * mSegments.getWidth());
        // 5 px above the bottom edge lands in the bottom bar, and a third of the height lands in
        // the main area.
        float y = bottomBar ? mSegments.getHeight() - 5 : mSegments.getHeight() / 3f;
        // Every event of one gesture carries the same down time, so the view reads them as a
        // single touch stream.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mSegments.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Holds for holdMs of looper time after the down event. A hold longer than the tap and
     * long-press timeouts becomes a long press. Each move is followed by 10 ms of idle time.
     */
    private void gesture(double offset, boolean bottomBar, long holdMs, double... moves) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, offset, bottomBar);
        idle(holdMs);
        for (double move : moves) {
            // Reassigning offset makes the up event land where the last move ended. With no moves
            // it lands on the down position.
            touch(down, MotionEvent.ACTION_MOVE, offset = move, bottomBar);
            idle(10);
        }
        touch(down, MotionEvent.ACTION_UP, offset, bottomBar);
        // Runs the handlers that the up event posted, such as a tap's selection, before the caller
        // asserts.
        idle(0);
    }

    private double[] bounds() {
        List<ISegment> list = mActivity.getSegmentManager().getSegmentList();
        // Element 0 stays 0 and element i + 1 is segment i's right offset. One segment over the
        // whole track gives {0, 1}, and an empty list gives {0}.
        double[] bounds = new double[list.size() + 1];
        for (int i = 0; i < list.size(); i++)
            bounds[i + 1] = list.get(i).getRightOffset();
        return bounds;
    }

    /** A bottom button, which must be enabled. */
    private void click(int id) {
        View button = mActivity.findViewById(id);
        // Checks the state a user would see before clicking, because performClick is called
        // directly rather than through a touch.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /** Splits at 0.1 by a long press, drags that divider to 0.2 and deletes the first segment. */
    private double cutFirstPart() {
        // The extra 50 ms past both timeouts makes the long press fire while the finger is still
        // down. It splits the track at 0.1.
        gesture(0.1, false, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50);
        assertArrayEquals(new double[]{0, 0.1, 1}, bounds(), 1e-6);
        // the first move passes the touch slop and takes the divider, the second one drags it
        gesture(0.1, true, 10, 0.15, 0.2, 0.3);
        // The divider settles at 0.2 even though the last move reaches 0.3, and the assertion pins
        // that result.
        double cut = bounds()[1];
        assertEquals(0.2, cut, 1e-6);
        // A 30 ms tap at 0.05 selects the first segment, 0..0.2, without triggering a long press.
        gesture(0.05, false, 30);
        click(R.id.btn_delete);
        // Bounds are relative to the kept audio, so the one remaining segment spans 0..1 again.
        assertArrayEquals(new double[]{0, 1}, bounds(), 1e-9);
        // the last segment can't go
        assertFalse(mActivity.findViewById(R.id.btn_delete).isEnabled());
        // The returned cut is the fraction of the original that was removed. Callers use it to
        // predict the play time and the saved sample count.
        return cut;
    }

    @Test
    public void editTrack() throws Exception {
        // the waveform of the whole track is drawn on the scale
        waitFor(() -> blackPixels(mActivity.findViewById(R.id.scale)) > 0);

        double cut = cutFirstPart();
        // Undo restores the divider at exactly the cut offset, and redo repeats the delete.
        click(R.id.btn_undo);
        assertEquals(cut, bounds()[1], 1e-9);
        click(R.id.btn_redo);
        assertArrayEquals(new double[]{0, 1}, bounds(), 1e-9);

        // full play (long press): the deleted first part is skipped
        mActivity.findViewById(R.id.btn_play).performLongClick();
        // With cut 0.2 the kept audio lasts 3.2 s, so after 1.4 s the position should be 1.4 / 3.2
        // ≈ 0.44.
        idle(1400);
        assertTrue(mActivity.mPlaying);
        // 1.4 s into the kept 4 s * (1 - cut)
        assertEquals(1.4 / (4 * (1 - cut)), mSegments.getPlayPosition(), 0.03);
        // Idles for the whole kept length again, which reaches well past the end. Playback must
        // have stopped, with the position pinned at 1.0.
        idle((long) (4000 * (1 - cut)));
        assertFalse(mActivity.mPlaying);
        assertEquals(1.0, mSegments.getPlayPosition(), 1e-9);
    }

    /** Dragging the window bar on the scale by a tenth of its width moves the editor's window. */
    @Test
    public void scaleDragMovesWindow() {
        View scale = mActivity.findViewById(R.id.scale);
        float start = mSegments.getStartOffset();
        // This is the window's centre on the scale: its start plus half its width, 0.5 / zoom, in
        // pixels. For example, start 0.25, zoom 2 and a width of 800 give (0.25 + 0.25) * 800 =
        // 400.
        float x = (start + 0.5f / mSegments.getZoom()) * scale.getWidth();
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The down event lands at the centre, while the move and up events land a tenth of the
            // width to the right. The start should therefore shift by 0.1.
            float to = i == 0 ? x : x + scale.getWidth() / 10f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], to, scale.getHeight() / 2f, 0);
            scale.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(start + 0.1f, mSegments.getStartOffset(), 1e-3);
    }

    /** The drawer item, then the name dialog answered with the name. */
    private void saveAs(int item, String name) {
        mActivity.findViewById(R.id.btn_z).performClick();
        // The menu item is fired by id once the drawer is open, rather than by tapping its row.
        mActivity.getMenu().performIdentifierAction(item, 0);
        idle(0);
        // The dialog is found by its type. If none is shown, dialog stays null and the cast of
        // getDialog below fails the test.
        EditVideoNameDialog dialog = null;
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments())
            if (fragment instanceof EditVideoNameDialog)
                dialog = (EditVideoNameDialog) fragment;
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.edit_text_dialog)).setText(name);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The saved WAV holds exactly the samples of the kept part. */
    private static void assertKept(File wav, double cut) throws Exception {
        // The removed samples are truncated to int. A cut of 0.2 removes 35280 samples and leaves
        // 141120.
        long samples = SAMPLES - (int) (cut * SAMPLES);
        assertEquals(samples, RiffHeaderData.readFrom(wav).getSampleCount());
        // A 44-byte header plus 2 bytes per sample, so 141120 samples give 282284 bytes.
        assertEquals(44 + 2 * samples, wav.length());
    }

    private File publicWav(String name) {
        // The public path the app derives for name as an audio WAV, where the saves are expected.
        return new File(StorageHelper.getFileUri(mActivity, name, MediaType.AUDIO_WAV).getPath());
    }

    @Test
    public void saveAndExport() throws Exception {
        double cut = cutFirstPart();
        View progress = mActivity.findViewById(R.id.act_audio_frame_layout_progress);
        saveAs(R.id.navigation_item_audio_export_to_sd, "take");
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertKept(publicWav("take"), cut);
        // A plain export to SD keeps the editor open, unlike the export and the close variants.
        assertFalse(mActivity.isFinishing());

        // a name in use is refused
        saveAs(R.id.navigation_item_audio_export_to_sd, "take");
        assertEquals(mActivity.getString(R.string.file_with_name_already_exist, "take"), ShadowToast.getTextOfLatestToast());
        // The refused name never shows the progress overlay.
        assertEquals(View.GONE, progress.getVisibility());

        // export: the WAV goes to the video screen
        saveAs(R.id.navigation_item_audio_export, "final");
        waitFor(mActivity::isFinishing);
        // The export hands its result over through the application's transfer data, keyed by
        // VideoActivity, rather than by starting the video screen.
        Intent handed = ((TimeMachineApplication) mActivity.getApplication()).getTransferData().offer(VideoActivity.class);
        File exported = new File(EditorSourceIntent.getSourceFromIntent(handed).getPath());
        assertKept(exported, cut);
        // Both the file handed to the video screen and the public copy hold the kept part.
        assertKept(publicWav("final"), cut);
    }

    @Test
    public void saveAndClose() throws Exception {
        saveAs(R.id.navigation_item_audio_export_to_sd_and_close, "closed");
        waitFor(mActivity::isFinishing);
        // Saving and closing finishes with RESULT_CANCELED. With no edits the whole track is kept,
        // so the cut is 0.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertKept(publicWav("closed"), 0);
    }

    /** A save that can't be written (a folder holds the name) reports the error and frees the screen. */
    @Test
    public void failedSaveHidesProgress() throws Exception {
        // A folder created at the target path makes writing the WAV fail.
        StorageHelper.getOutputMediaFile(MediaType.AUDIO_WAV, mActivity, "busy").mkdirs();
        saveAs(R.id.navigation_item_audio_export_to_sd, "busy");
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, mActivity.findViewById(R.id.act_audio_frame_layout_progress).getVisibility());
    }

    /** A cut inside the track: playing jumps over it, the WAV joins both sides; then a second cut. */
    @Test
    public void cutsInsideTheTrack() throws Exception {
        long press = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50;
        // Two long presses place dividers at 0.1 and 0.3, so split should be {0, 0.1, 0.3, 1}.
        gesture(0.1, false, press);
        gesture(0.3, false, press);
        double[] split = bounds();
        // A tap at 0.2 selects the middle segment, 0.1..0.3, for deletion.
        gesture(0.2, false, 30);
        click(R.id.btn_delete);

        mActivity.findViewById(R.id.btn_play).performLongClick();
        idle(1400);
        // 400 ms before the cut, 1000 ms after it, of 4000 ms * 0.8 kept
        assertEquals(1.4 / (4 * (1 - split[2] + split[1])), mSegments.getPlayPosition(), 0.01);
        // 1.4 s plus 3 s is 4.4 s, past the 3.2 s that is kept, so playback must be over.
        idle(3000);
        assertFalse(mActivity.mPlaying);

        View progress = mActivity.findViewById(R.id.act_audio_frame_layout_progress);
        saveAs(R.id.navigation_item_audio_export_to_sd, "inner");
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Samples before the cut plus samples after it: 17640 + 176400 - 52920 = 141120.
        assertEquals((int) (split[1] * SAMPLES) + SAMPLES - (int) (split[2] * SAMPLES),
                RiffHeaderData.readFrom(publicWav("inner")).getSampleCount());

        // the first part, cut from the edited track, is the start of the original
        gesture(0.05, false, 30);
        click(R.id.btn_delete);
        saveAs(R.id.navigation_item_audio_export_to_sd, "rest");
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Deleting the first segment, original 0..0.1, leaves only the audio from split[2] onward.
        // That matches a single cut of split[2].
        assertKept(publicWav("rest"), split[2]);
    }

    /** Draws the view, as the screen would, and counts the black pixels of its background. */
    private static int blackPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The full draw runs once, then the bitmap is cleared. Only the background drawable, drawn
        // on its own, is counted.
        view.draw(new Canvas(bitmap));
        bitmap.eraseColor(Color.TRANSPARENT);
        view.getBackground().draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == Color.BLACK)
                    n++;
        return n;
    }
}
