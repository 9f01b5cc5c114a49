package com.beldenex.timemachine.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.attachment.Attachment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.ui.dialogs.EditVideoNameDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import ch.cyvitec.zeitmaschine.R;

/**
 * Jobs 8 and 9 from the video screen's drawer, unpaid: a 13 s project whose free part carries a
 * picture is encoded (cut to 11 s with the logo) and, for 9, uploaded to the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoActivity activity;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A back camera with a QVGA camcorder profile: the encoder's frame size. */
    static void qvgaCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(
                10, 1, 2, 2, 1000000, 25, 320, 240, 3, 96000, 44100, 1));
    }

    File picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    /** 13 s of a 440 Hz tone, 44.1 kHz 16-bit mono. */
    private File wav() throws Exception {
        File file = new File(tmp.getRoot(), "Reise.wav");
        int samples = 13 * 44100;
        try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(file)))) {
            out.write(new RiffHeaderData(WavAudioFormat.wavFormat(44100, 16, 1), samples * 2).asByteArray());
            for (int i = 0; i < samples; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
                out.writeByte(s & 0xff);
                out.writeByte((s >> 8) & 0xff);
            }
        }
        return file;
    }

    /** The app with a 13 s project from the audio editor and a picture on its free segment. */
    @Before
    public void openProject() throws Exception {
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        qvgaCamera();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(VideoActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.layout_projection_x_3_button_top).performClick(); // create audio
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioActivity.class.getName(), editor.getComponent().getClassName());
        Intent result = new Intent();
        EditorSourceIntent.putSource(result, Uri.fromFile(wav()));
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, result);
        waitFor(() -> activity.getSegmentManager().getSegmentList().size() == 2);

        ISegment free = activity.getSegmentManager().getSegmentList().get(0);
        assertFalse(((IMediaSegment) free).isBlocked());
        assertFalse(activity.getSegmentManager().isReadyToExport());
        Uri picture = Uri.fromFile(picture("bild.jpg", Color.RED));
        activity.onAttachmentReady(free.getId(), new Attachment(picture, picture, AttachmentType.IMAGE));
        assertTrue(activity.getSegmentManager().isReadyToExport());
    }

    void drawerItem(int itemId) {
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(Gravity.RIGHT, false);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
        assertTrue(navigation.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((VideoActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null)
                out.append(line).append('\n');
        }
        assertEquals(0, process.waitFor());
        return out.toString();
    }

    /** The green of the frame's bottom-right pixel at the given second, where the logo sits. */
    static int greenInCorner(File mp4, double second) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", mp4.getAbsolutePath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:iw-8:ih-8", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return rgb[1] & 0xff;
    }

    @Test
    public void encodeFromDrawerMakesTheCutMp4AndOffersToOpenIt() throws Exception {
        drawerItem(R.id.navigation_item_video_encode_video);
        EditVideoNameDialog nameDialog = fragment(activity, EditVideoNameDialog.class);
        ((AlertDialog) nameDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(VideoActivity.ENCODING_DIALOG) != null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoActivity.ENCODING_DIALOG);
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File mp4 = new File(view.getData().getPath());
        assertEquals("Reise.mp4", mp4.getName());
        assertEquals("video\naudio\n", probe(mp4, "stream=codec_type"));
        assertEquals(11.0, Double.parseDouble(probe(mp4, "format=duration").trim()), 0.2);
        assertTrue("red picture alone", greenInCorner(mp4, 4) < 40);
        assertTrue("the orange logo over it from 8 s", greenInCorner(mp4, 9.5) > 70);
    }
}
