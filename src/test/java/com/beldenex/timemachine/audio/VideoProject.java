/*
 * Before each export test, launches VideoActivity from a launcher intent and taps the create-audio
 * button. It answers the started AudioActivity with a 13 s tone WAV, waits for the two segments,
 * and attaches a red JPEG to the first segment so the project becomes ready to export. Subclasses
 * then use the protected activity, the drawer and dialog helpers, and probe, which reads the
 * encoded file's properties with ffprobe.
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
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.attachment.Attachment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.ui.dialogs.EditVideoNameDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import ch.cyvitec.zeitmaschine.R;

/**
 * The video screen, unpaid, with a 13 s project handed over by the audio editor (free part 11 s,
 * the rest blocked) and a red picture on its free segment; a back camera with a QVGA camcorder
 * profile gives the encoder's frame size. Shared by the export tests (jobs 8 and 9).
 */
public abstract class VideoProject {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so subclasses can drive the activity's lifecycle after setup.
     */
    protected ActivityController<VideoActivity> controller;
    protected VideoActivity activity;

    @Before
    public void openProject() throws Exception {
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        // Registers camera 0 as back-facing. Its QVGA profile gives 320x240 frames at 25 fps with
        // a video bit rate of 1,000,000, and mono audio at 44100 Hz and 96000 bit/s.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(
                10, 1, 2, 2, 1000000, 25, 320, 240, 3, 96000, 44100, 1));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(VideoActivity.class, launch).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.layout_projection_x_3_button_top).performClick(); // create audio
        // One second of looper time lets the editor's start go through before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioActivity.class.getName(), editor.getComponent().getClassName());
        Intent result = new Intent();
        EditorSourceIntent.putSource(result, Uri.fromFile(AppHost.toneWav(new File(tmp.getRoot(), "Reise.wav"), 13)));
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, result);
        // The project loads after the result arrives, so the test polls until the free and blocked
        // segments exist.
        waitFor(() -> activity.getSegmentManager().getSegmentList().size() == 2);

        ISegment free = activity.getSegmentManager().getSegmentList().get(0);
        assertFalse(((IMediaSegment) free).isBlocked());
        // Export isn't possible before the free segment has an attachment; adding the picture
        // makes it possible.
        assertFalse(activity.getSegmentManager().isReadyToExport());
        Uri picture = Uri.fromFile(picture("bild.jpg", Color.RED));
        activity.onAttachmentReady(free.getId(), new Attachment(picture, picture, AttachmentType.IMAGE));
        assertTrue(activity.getSegmentManager().isReadyToExport());
    }

    protected File picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Unlike newFile, new File overwrites a file of the same name, so subclasses may call this
        // repeatedly with one name.
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    protected void drawerItem(int itemId) {
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(Gravity.RIGHT, false);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
        // performIdentifierAction returns false when no item handles the id, so the assertion
        // catches a missing menu entry.
        assertTrue(navigation.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drawer "encode" the given number of times, then OK on each name dialog with the name it
     * offers, one right after the other.
     */
    protected void encodeWithOfferedName(int times) {
        // All encode clicks come first and all name dialogs are confirmed afterwards, in
        // fragment-list order, so the encodes are requested back to back.
        for (int i = 0; i < times; i++)
            drawerItem(R.id.navigation_item_video_encode_video);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof EditVideoNameDialog)
                ((AlertDialog) ((EditVideoNameDialog) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** ffprobe's values of the entries, one a line. */
    protected static String probe(File file, String entries) throws Exception {
        // "-v error" keeps all but errors off the output, and the default writer with
        // noprint_wrappers and nokey prints bare values, one per line.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null)
                out.append(line).append('\n');
        }
        // The exit code is checked only after stdout has been read to its end, and must be 0.
        assertEquals(0, process.waitFor());
        return out.toString();
    }
}
