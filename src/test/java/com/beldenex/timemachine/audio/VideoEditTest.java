package com.beldenex.timemachine.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.audio.source.VideoSourceActivity;
import com.beldenex.timemachine.ui.fragments.GetAttachmentFragment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 7: the video project in VideoActivity, with a 15 s track handed over from the audio screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoActivity mActivity;
    private VideoSegmentsView mView;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A 44.1 kHz 16-bit mono WAV of a 440 Hz tone. */
    private File wav(int seconds) throws Exception {
        File file = tmp.newFile("track.wav");
        int samples = 44100 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(new RiffHeaderData(WavAudioFormat.wavFormat(44100, 16, 1), samples * 2L).asByteArray());
            for (int i = 0; i < samples; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
                out.writeByte(s & 0xff);
                out.writeByte((s >> 8) & 0xff);
            }
        }
        return file;
    }

    /** VideoActivity opened with the track the audio screen hands over. */
    void openProject(int seconds) throws Exception {
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        AppHost.backCamera();
        Intent data = new Intent();
        EditorSourceIntent.putSource(data, Uri.fromFile(wav(seconds)));
        ((TimeMachineApplication) RuntimeEnvironment.getApplication()).getTransferData().put(VideoActivity.class, data);
        mActivity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        mView = mActivity.getVideoSegmentsView();
        waitFor(() -> mActivity.findViewById(R.id.btn_play).isEnabled());
        draw(); // the first frame
    }

    private void touch(int action, long down, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mView.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, down, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void longPress(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(MotionEvent.ACTION_UP, down, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drag(float x1, float x2, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x1, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * i / 10, y);
        }
        touch(MotionEvent.ACTION_UP, down, x2, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen x of a timeline offset, as the view draws it. */
    float x(double offset) {
        return (float) ((offset - mView.getStartOffset()) * mView.getZoom() * mView.getWidth());
    }

    List<ISegment> segments() {
        return mActivity.getSegmentManager().getSegmentList();
    }

    /** The chooser's item, then the returned dialog. */
    static void chooseItem(Fragment host, String tag, int item) {
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File png() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    /** A 2 s 160x120 clip; the device's media retriever reads its size, length and middle frame. */
    private File clip() throws Exception {
        File file = new File(tmp.getRoot(), "clip.mp4");
        File frame = new File(tmp.getRoot(), "frame.png");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2",
                "-pix_fmt", "yuv420p", file.getPath());
        run("ffmpeg", "-v", "error", "-y", "-ss", "1", "-i", file.getPath(), "-frames:v", "1", frame.getPath());
        int ms = AppHost.durationMs(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), ms * 1000L / 2, decode(frame));
        return file;
    }

    static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    GetAttachmentFragment attachments() {
        return (GetAttachmentFragment) mActivity.findFragment("fragmentGetPicture");
    }

    IMediaSegment segment(long id) {
        return (IMediaSegment) mActivity.getSegmentManager().getSegment(id);
    }

    @Test
    public void splitAttachPhotoAndClipUndo() throws Exception {
        openProject(15);
        float main = mView.getHeight() / 3f;
        // unpaid: the part after 11 s is its own blocked segment
        assertEquals(2, segments().size());
        assertEquals(11 / 15.0, segments().get(1).getLeftOffset(), 1e-9);

        // split the free part by a long press at 0.3
        longPress(x(0.3), main);
        assertEquals(3, segments().size());
        assertEquals(0.3, segments().get(0).getRightOffset(), 1e-3);
        long first = segments().get(0).getId();
        long second = segments().get(1).getId();
        assertEquals(first, mView.getSelectedSegmentId());

        // a photo from the gallery, through the crop dialog
        mActivity.findViewById(R.id.btn_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseItem(attachments(), "dialogGetPicture", 1);
        Intent gallery = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(mActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment crop = (DialogFragment) attachments().getChildFragmentManager().findFragmentByTag("dialogCropPicture");
        ((AlertDialog) crop.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AttachmentType.IMAGE, segment(first).getAttachmentType());
        Bitmap cropped = decode(new File(segment(first).getAttachment().getUri().getPath()));
        assertNotNull(cropped);

        // a clip through VideoSourceActivity (the copier) into the second segment
        tap(x(0.5), main);
        assertEquals(second, mView.getSelectedSegmentId());
        int photoX = (int) x(0) + 30;
        int clipX = (int) x(0.3) + 26;
        int empty = draw().getPixel(clipX, 14);
        mActivity.findViewById(R.id.btn_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseItem(attachments(), "dialogGetVideo", 1);
        Intent source = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        VideoSourceActivity picker = Robolectric.buildActivity(VideoSourceActivity.class, source).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip())));
        waitFor(picker::isFinishing);
        shadowOf(mActivity).receiveResult(source, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AttachmentType.MOVIE, segment(second).getAttachmentType());

        // the thumbnails are drawn at the segments' top left corners
        waitFor(() -> red(draw().getPixel(photoX, 10)) && draw().getPixel(clipX, 14) != empty);

        // undo takes the clip off again
        mActivity.findViewById(R.id.btn_undo).performClick();
        assertEquals(AttachmentType.EMPTY, segment(second).getAttachmentType());
        assertEquals(AttachmentType.IMAGE, segment(first).getAttachmentType());
        assertEquals(empty, draw().getPixel(clipX, 14));
    }

    Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean red(int color) {
        return Color.red(color) > 200 && Color.green(color) < 80 && Color.blue(color) < 80;
    }

    @Test
    public void unpaidPartAfter11sIsBlockedAndTappingItOffersThePurchase() throws Exception {
        openProject(15);
        double limit = 11 / 15.0;
        float main = mView.getHeight() / 3f;
        long selected = mView.getSelectedSegmentId();
        drag(300, 100, main); // pan the window towards the end
        assertTrue(x(limit) > 0 && x(1) < mView.getWidth());

        // covered by the purchase drawable
        int cover = draw().getPixel((int) x(limit) + 4, 4);
        assertTrue(Integer.toHexString(cover), Color.red(cover) < 0x70 && Color.green(cover) < 0x70 && Color.blue(cover) < 0x70);

        // the free limit can't be dragged into the blocked part
        drag(x(limit), x(0.95), mView.getHeight() - 10);
        assertEquals(limit, segments().get(1).getLeftOffset(), 1e-9);

        // a tap on it offers the purchase and selects nothing there
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("dialogBuyFullVersion"));
        tap(x(0.9), main);
        assertEquals(selected, mView.getSelectedSegmentId());
        DialogFragment offer = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialogBuyFullVersion");
        assertTrue(offer.getDialog().isShowing());
    }
}
