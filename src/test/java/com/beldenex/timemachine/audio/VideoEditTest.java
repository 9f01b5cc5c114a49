/*
 * Robolectric tests of the video editing screen and its camera screens. Each editor test opens
 * VideoActivity on a 15 s tone WAV handed over through the application's transfer data. It then
 * drives the segment timeline with synthetic touch events and renders the view into a bitmap to
 * check pixels. Attachments come through the GetAttachmentFragment chooser dialogs, results fed
 * back with receiveResult, and the crop dialog. The helpers share mActivity and mView, so
 * openProject must run before any of them, and idle() advances the main looper so posted work has
 * run before each assertion.
 */
package com.beldenex.timemachine.audio;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.attachment.Attachment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.segment.attachment.IAttachment;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.audio.source.VideoSourceActivity;
import com.beldenex.timemachine.ui.activities.TakePhotoActivity;
import com.beldenex.timemachine.ui.activities.TakeVideoActivity;
import com.beldenex.timemachine.ui.fragments.GetAttachmentFragment;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 7: the video project in VideoActivity, with a 15 s track handed over from the audio screen
 * (unpaid: the free part ends at 11 s).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openProject; every helper that touches the screen or the timeline relies on these two
     * being set first.
     */
    private VideoActivity mActivity;
    private VideoSegmentsView mView;

    @Test
    public void splitAttachPhotoAndClipUndo() throws Exception {
        openProject();
        assertEquals(2, segments().size());
        // Offsets are fractions of the whole track, so the 11 s free limit of a 15 s track puts
        // the second segment's left edge at 11/15 ≈ 0.733.
        assertEquals(11 / 15.0, segments().get(1).getLeftOffset(), 1e-9);

        // Holding for 700 ms, past the 500 ms long-press threshold, on the main row at offset 0.3
        // splits the first segment there, giving three segments.
        press(x(0.3), main(), 700); // a long press splits
        assertEquals(3, segments().size());
        assertEquals(0.3, segments().get(0).getRightOffset(), 1e-3);
        long first = segments().get(0).getId();
        long second = segments().get(1).getId();
        // After the split, the left part (0 to 0.3) is the selected segment.
        assertEquals(first, mView.getSelectedSegmentId());
        click(R.id.btn_play); // plays the selected segment to its end
        idle(5000);
        // Playback stops at the selected segment's end: 0.3 of 15 s is 4.5 s, so after 5 s of
        // looper time the position rests at 0.3 rather than running on.
        assertEquals(0.3, mView.getPlayPosition(), 1e-3);

        // a photo from the gallery, through the crop dialog
        click(R.id.btn_photo);
        // Item 1 of the picture chooser is the gallery, as the ACTION_GET_CONTENT check below
        // confirms.
        chooseItem("dialogGetPicture", 1);
        Intent gallery = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery result carries a file Uri to the red PNG; it leads to the crop dialog, which
        // cropOk confirms.
        shadowOf(mActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        cropOk();
        assertEquals(AttachmentType.IMAGE, segment(first).getAttachmentType());

        // a clip through VideoSourceActivity (the copier) into the second segment
        press(x(0.5), main(), 50);
        assertEquals(second, mView.getSelectedSegmentId());
        // The probe points lie a few pixels right of each segment's left edge near the top, where
        // thumbnails are drawn. The clip pixel is sampled before the clip arrives, as the baseline
        // to compare against.
        int photoX = (int) x(0) + 30;
        int clipX = (int) x(0.3) + 26;
        int empty = draw().getPixel(clipX, 14);
        galleryClip(Uri.fromFile(clip()));
        assertEquals(AttachmentType.MOVIE, segment(second).getAttachmentType());

        // the thumbnails are drawn at the segments' top left corners
        waitFor(() -> near(draw().getPixel(photoX, 10), Color.RED) && draw().getPixel(clipX, 14) != empty);

        // Undo reverts only the latest change, so the clip goes while the earlier photo stays.
        click(R.id.btn_undo);
        assertEquals(AttachmentType.EMPTY, segment(second).getAttachmentType());
        assertEquals(AttachmentType.IMAGE, segment(first).getAttachmentType());
        // With the clip gone, its thumbnail spot is drawn as before.
        assertEquals(empty, draw().getPixel(clipX, 14));
    }

    @Test
    public void unpaidPartAfter11sIsBlockedAndTappingItOffersThePurchase() throws Exception {
        openProject();
        double limit = 11 / 15.0;
        long selected = mView.getSelectedSegmentId();
        // Dragging 200 px to the left on the main row pans the view, so that both the 11 s limit
        // and the track's end fall inside the view's width.
        drag(300, 100, main()); // pan the window towards the end
        assertTrue(x(limit) > 0 && x(1) < mView.getWidth());

        // covered by the purchase drawable's dark grey
        assertTrue(near(draw().getPixel((int) x(limit) + 4, 4), Color.rgb(0x5b, 0x5b, 0x5b)));

        // the free limit can't be dragged into the blocked part
        drag(x(limit), x(0.95), mView.getHeight() - 10);
        assertEquals(limit, segments().get(1).getLeftOffset(), 1e-9);

        // a tap on it selects nothing there and offers the purchase
        press(x(0.9), main(), 50);
        // The tap on the blocked part leaves the earlier selection unchanged.
        assertEquals(selected, mView.getSelectedSegmentId());
        // The purchase offer is looked up in the activity's own fragment manager, unlike the
        // chooser dialogs, which are child fragments.
        DialogFragment offer = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialogBuyFullVersion");
        assertTrue(offer.getDialog().isShowing());
    }

    /** A camera that focuses at once and takes a blue JPEG. */
    @Implements(Camera.class)
    public static class ShootingCamera extends ShadowCamera {
        /**
         * Robolectric injects the Camera being shadowed, so the callbacks receive the same
         * instance the activity holds.
         */
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once, so the capture goes ahead without waiting for focus.
            callback.onAutoFocus(true, mCamera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with a 640x480 all-blue image at quality 90; the
            // shutter and raw callbacks are never invoked.
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), mCamera);
        }
    }

    @Test
    @Config(shadows = ShootingCamera.class)
    public void cameraPhotoComesBackThroughTheCrop() throws Exception {
        openProject();
        // the camera is offered only with enough free space
        ShadowStatFs.registerStats(StorageHelper.getOutputMediaStorageFile(mActivity, MediaType.ROOT), 1 << 20, 1 << 20, 1 << 20);
        long segment = mView.getSelectedSegmentId();

        click(R.id.btn_photo);
        // Item 0 of the picture chooser is the camera.
        chooseItem("dialogGetPicture", 0);
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The intent the editor started is run as a real TakePhotoActivity. With ShootingCamera,
        // the shutter click focuses and shoots at once, so the activity has finished before the
        // next line.
        TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class, camera).setup().get();
        photo.findViewById(R.id.coImageButton).performClick();
        assertTrue(photo.isFinishing());
        // Passes the photo screen's result code and intent back to the editor, as the system
        // would.
        shadowOf(mActivity).receiveResult(camera, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        cropOk();

        assertEquals(AttachmentType.IMAGE, segment(segment).getAttachmentType());
        Bitmap cropped;
        // The attachment's Uri is a file path to the cropped image; the check uses near() because
        // JPEG is lossy.
        try (FileInputStream in = new FileInputStream(segment(segment).getAttachment().getUri().getPath())) {
            cropped = BitmapFactory.decodeStream(in);
        }
        assertTrue(near(cropped.getPixel(10, 10), Color.BLUE));
    }

    @Test
    public void photoCameraTurnsThePictureWithTheDevice() {
        AppHost.backCamera();
        TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        // Both fields are private and read by reflection, so renaming mOListener, mPreview or
        // mCamera breaks this test.
        OrientationEventListener sensor = ReflectionHelpers.getField(photo, "mOListener");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(photo, "mPreview"), "mCamera");
        // For these three readings the expected rotation is (orientation + 90) mod 360: 0 → 90,
        // 180 → 270, 90 → 180.
        sensor.onOrientationChanged(0); // upright
        assertEquals(90, camera.getParameters().getInt("rotation"));
        sensor.onOrientationChanged(180); // upside down
        assertEquals(270, camera.getParameters().getInt("rotation"));
        sensor.onOrientationChanged(90); // left side up
        assertEquals(180, camera.getParameters().getInt("rotation"));
    }

    @Test
    public void deleteTakesTheAttachmentOffAndUndoPutsItBack() throws Exception {
        openProject();
        long segment = mView.getSelectedSegmentId();
        View delete = mActivity.findViewById(R.id.btn_delete);
        // Delete stays disabled while the selected segment has no attachment.
        assertFalse(delete.isEnabled());
        Uri picture = Uri.fromFile(png());
        // The attachment is handed to the activity directly, skipping the chooser and crop steps.
        mActivity.onAttachmentReady(segment, new Attachment(picture, picture, AttachmentType.IMAGE));
        assertTrue(delete.isEnabled());

        delete.performClick();
        assertEquals(AttachmentType.EMPTY, segment(segment).getAttachmentType());
        assertFalse(delete.isEnabled());

        click(R.id.btn_undo);
        assertEquals(picture, segment(segment).getAttachment().getUri());
        assertTrue(delete.isEnabled());
    }

    /** A gallery that hands out sFile as sType, and can't open anything while sFile is null. */
    public static class Gallery extends ContentProvider {
        /**
         * These fields are static so the instance Robolectric creates and the test share them;
         * each test sets both before registering the provider.
         */
        static File sFile;
        static String sType;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A null file makes every open fail, with the requested Uri as the exception's
            // message.
            if (sFile == null)
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every Uri reports sType as its MIME type, whatever its path.
         */
        @Override public String getType(Uri uri) { return sType; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void unreadableGalleryClipEndsThePickerWithItsError() throws Exception {
        openProject();
        long segment = mView.getSelectedSegmentId();
        // The clip is announced as video/mp4 but can't be opened, which drives the error path.
        Gallery.sFile = null;
        Gallery.sType = "video/mp4";
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        galleryClip(Uri.parse("content://gallery/clip.mp4"));
        // The toast text is the error title and its description joined by one space.
        assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.select_audio_encoding_error) + " "
                + mActivity.getString(R.string.select_audio_encoding_error_desc)));
        // The failed import leaves the segment without an attachment.
        assertEquals(AttachmentType.EMPTY, segment(segment).getAttachmentType());
    }

    @Test
    public void galleryPictureLeavesAClipOfTheSameIdAlone() throws Exception {
        openProject();
        long segment = mView.getSelectedSegmentId();
        // Places a 1000 ms clip named 5.mp4 in the video storage folder; 5 is also the last path
        // segment of the image Uri picked below, so both share one media id.
        File clip = AppHost.clip(new File(StorageHelper.getOutputMediaStorageFile(mActivity, MediaType.VIDEO), "5.mp4"), 1000);
        long length = clip.length(); // a gallery clip copied before, under its media id
        Gallery.sFile = png(); // handed out as image/jpeg under its media id
        Gallery.sType = "image/jpeg";
        Robolectric.setupContentProvider(Gallery.class, "gallery");

        click(R.id.btn_photo);
        chooseItem("dialogGetPicture", 1);
        Intent gallery = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/5")));
        cropOk();
        assertEquals(AttachmentType.IMAGE, segment(segment).getAttachmentType());
        // An unchanged file length shows that importing the picture didn't overwrite the clip
        // stored under the same id.
        assertEquals(length, clip.length());
    }

    /** The camera records while the segment's sound plays, stops by itself and hands the clip and its thumbnail back. */
    @Test
    @Config(shadows = AppHost.Camcorder.class)
    public void cameraClipIsRecordedForTheSegmentsLength() throws Exception {
        openProject();
        ShadowStatFs.registerStats(StorageHelper.getOutputMediaStorageFile(mActivity, MediaType.ROOT), 1 << 20, 1 << 20, 1 << 20);
        long segment = mView.getSelectedSegmentId();
        int clipX = (int) x(0) + 26;
        int empty = draw().getPixel(clipX, 14);

        click(R.id.btn_video);
        chooseItem("dialogGetVideo", 0);
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        TakeVideoActivity video = Robolectric.buildActivity(TakeVideoActivity.class, camera).setup().get();
        // The private runnable is only set once the segment's sound is ready, so the record click
        // must wait for it.
        waitFor(() -> ReflectionHelpers.getField(video, "mOnPlayProgressRunnable") != null); // the segment's sound is ready
        video.findViewById(R.id.butt_record_video).performClick();
        // The segment runs from 0 to 11/15 of 15 s, which is 11 s. The recording ends one second
        // later, so 12 s of looper time is enough for the activity to finish.
        AppHost.runFor(12000); // it stops a second after the segment's 11 s
        assertTrue(video.isFinishing());
        shadowOf(mActivity).receiveResult(camera, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        idle(0);

        IAttachment clip = segment(segment).getAttachment();
        assertEquals(AttachmentType.MOVIE, clip.getType());
        // The recorded clip must last 12000 ms, within ±200 ms.
        assertEquals(12000, AppHost.durationMs(clip.getUri().getPath()), 200);
        waitFor(() -> draw().getPixel(clipX, 14) != empty);
    }

    /** A recorder that can't be prepared, as when another app holds the camcorder. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        /**
         * Counts prepare calls, so the test can tell whether the second press tried again.
         */
        static int sTries;

        @Implementation
        protected void prepare() {
            sTries++;
            // Every prepare fails the way a camcorder held by another app would.
            throw new IllegalStateException("busy");
        }
    }

    @Test
    @Config(shadows = BusyRecorder.class)
    public void videoCameraThatCantRecordCanBeLeftOrTriedAgain() {
        AppHost.backCamera();
        ActivityController<TakeVideoActivity> video = Robolectric.buildActivity(TakeVideoActivity.class).setup();
        View record = video.get().findViewById(R.id.butt_record_video);
        record.performClick();
        // Pausing and resuming between the presses checks that the screen stays usable after the
        // failure and its lifecycle: two tries mean the second press was not ignored.
        video.pause().resume();
        record.performClick();
        assertEquals(2, BusyRecorder.sTries);
    }

    @Test
    public void videoCameraIsFreeWhileItsScreenIsAway() {
        AppHost.backCamera();
        ActivityController<TakeVideoActivity> video = Robolectric.buildActivity(TakeVideoActivity.class).setup();
        // The camera is read before the pause. After resume the field must hold a camera that is
        // not released, so the screen acquires it again.
        Camera camera = ReflectionHelpers.getField(video.get(), "mCamera");
        video.pause();
        assertTrue(shadowOf(camera).isReleased());
        video.resume();
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(video.get(), "mCamera")).isReleased());
    }

    @Test
    public void videoCameraRecordsWhenTheSegmentsSoundCantBeOpened() throws Exception {
        AppHost.backCamera();
        // the device's player throws on a call it can't take in its state
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        File sound = tmp.newFile("unreadable.wav");
        // Setting this file as the player's data source throws an IOException, so the sound can't
        // be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(sound.getAbsolutePath()), new IOException("unreadable"));
        Intent intent = new Intent().putExtra(TakeVideoActivity.SOUND_FILE, Uri.fromFile(sound));
        TakeVideoActivity video = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
        // A log entry under the TakeVideoActivity tag shows the sound's error has been handled
        // before recording is tried.
        waitFor(() -> !ShadowLog.getLogsForTag("TakeVideoActivity").isEmpty()); // the sound's error

        video.findViewById(R.id.butt_record_video).performClick();
        // Recording starts even without the sound.
        assertTrue(ReflectionHelpers.<Boolean>getField(video, "mIsVideoRecording"));
    }

    /** VideoActivity opened with a 15 s WAV (44.1 kHz, 16 bit, mono) handed over from the audio screen. */
    private void openProject() throws Exception {
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        AppHost.backCamera();
        File wav = AppHost.toneWav(tmp.newFile("track.wav"), 15);
        Intent data = new Intent();
        EditorSourceIntent.putSource(data, Uri.fromFile(wav));
        ((TimeMachineApplication) RuntimeEnvironment.getApplication()).getTransferData().put(VideoActivity.class, data);
        mActivity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        mView = mActivity.getVideoSegmentsView();
        // The play button is enabled only once the track has loaded, so later steps can rely on
        // the two segments being there.
        waitFor(() -> mActivity.findViewById(R.id.btn_play).isEnabled());
        draw(); // the first frame
    }

    private File png() throws Exception {
        // A 320x240 solid red PNG, which is lossless, so its colour survives exactly. newFile
        // throws if photo.png already exists, so this helper can run only once per test.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    /** A 2 s 160x120 clip that the device's media retriever knows. */
    private File clip() throws Exception {
        // A 2000 ms clip at the temporary folder's root, built by AppHost.clip.
        return AppHost.clip(new File(tmp.getRoot(), "clip.mp4"), 2000);
    }

    /** Video → gallery: VideoSourceActivity copies the picked clip and its result goes back to the video screen. */
    private void galleryClip(Uri clip) throws InterruptedException {
        // Item 1 of the video chooser starts VideoSourceActivity, which launches its own picker;
        // that picker's result carries the clip Uri.
        click(R.id.btn_video);
        chooseItem("dialogGetVideo", 1);
        Intent source = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        VideoSourceActivity picker = Robolectric.buildActivity(VideoSourceActivity.class, source).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(clip));
        // The picker finishes only after its copy is done, which happens later, so the test polls
        // instead of asserting at once.
        waitFor(picker::isFinishing);
        shadowOf(mActivity).receiveResult(source, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due by then; with 0 it runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle(0);
    }

    private void chooseItem(String tag, int item) {
        GetAttachmentFragment attachments = (GetAttachmentFragment) mActivity.findFragment("fragmentGetPicture");
        DialogFragment chooser = (DialogFragment) attachments.getChildFragmentManager().findFragmentByTag(tag);
        // Clicks a list item of the chooser through its shadow, as a finger on that row would.
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(item);
        idle(0);
    }

    private void cropOk() {
        // The first idle lets the crop dialog be added after the result arrives; without it the
        // lookup by tag finds nothing.
        idle(0);
        GetAttachmentFragment attachments = (GetAttachmentFragment) mActivity.findFragment("fragmentGetPicture");
        DialogFragment crop = (DialogFragment) attachments.getChildFragmentManager().findFragmentByTag("dialogCropPicture");
        ((AlertDialog) crop.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void touch(int action, long down, float x, float y) {
        // Each event of a gesture reuses the same down time with the current event time. Recycling
        // returns the event to Android's pool once the view has handled it.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger held for the given time: a tap, or a long press from 500 ms on. */
    private void press(float x, float y, long ms) {
        // The looper clock advances by ms between down and up, which decides between a tap and a
        // long press (from 500 ms).
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        idle(ms);
        touch(MotionEvent.ACTION_UP, down, x, y);
        idle(0);
    }

    private void drag(float x1, float x2, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x1, y);
        // Ten moves, 20 ms apart, each a tenth of the way; from 300 to 100 the finger steps 20 px
        // at a time over 200 ms.
        for (int i = 1; i <= 10; i++) {
            idle(20);
            touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * i / 10, y);
        }
        touch(MotionEvent.ACTION_UP, down, x2, y);
        idle(0);
    }

    private float main() {
        // One third of the view's height, the y used for taps, splits and pans, as opposed to the
        // bottom strip used for the boundary drag.
        return mView.getHeight() / 3f;
    }

    /** Screen x of a timeline offset, as the view draws it. */
    private float x(double offset) {
        // With start offset 0.2, zoom 2 and width 1000 px, offset 0.3 maps to (0.3 − 0.2) × 2 ×
        // 1000 = 200 px.
        return (float) ((offset - mView.getStartOffset()) * mView.getZoom() * mView.getWidth());
    }

    private List<ISegment> segments() {
        return mActivity.getSegmentManager().getSegmentList();
    }

    private IMediaSegment segment(long id) {
        return (IMediaSegment) mActivity.getSegmentManager().getSegment(id);
    }

    private static boolean near(int color, int expected) {
        // Each of red, green and blue must be within 39 of the expected value; alpha is ignored.
        // This tolerates JPEG loss and scaling.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    private Bitmap draw() {
        // A new bitmap of the view's size each call; the view draws its current state
        // synchronously, so thumbnails that haven't arrived yet are absent.
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
