/*
 * Test-side helpers that stand in for the Android host and its devices around the timemachine app
 * under Robolectric. waitFor and runFor move the main looper and its clock. runStartedServices
 * turns queued startService intents into created services with registered binders. The remaining
 * methods install providers, cameras and media metadata before the app needs them. clip and
 * durationMs run ffmpeg and ffprobe as external processes found on the PATH, and clip registers
 * what it produced with ShadowMediaMetadataRetriever, keyed by the file's path.
 */
package com.beldenex.timemachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, which records startService and bindService without running a
 * service: creates each service that the app started and hands its binder to the bind calls. The
 * devices are Robolectric's: the microphone reads a tone paced in real time, and the media
 * player's duration is computed from the file it is given (ffprobe).
 */
public final class AppHost {

    private AppHost() {
    }

    /** Waits, up to a minute, for work on other threads, running the main looper and its clock meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Each round also moves the looper's own clock by the 10
        // ms slept, so delayed messages come due as they would on a device.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A final idle runs whatever the finished work posted. The check is repeated so that work
        // ending right at the deadline still passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper for the given time as a device's runs: its clock goes on in steps of 100 ms
     * even while a message keeps posting itself again at once (idleFor would never get past it).
     */
    public static void runFor(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Time advances in whole 100 ms steps, so a request of 250 ms runs three steps and moves
        // the clock 300 ms. The cap of 100 tasks per step keeps a self-reposting message from
        // holding a step forever.
        for (long t = 0; t < ms; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            for (int i = 0; i < 100 && !main.isIdle(); i++)
                main.runOneTask();
        }
    }

    /** Creates the services the application started so far and registers their binders. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // startId counts from 1 across all services created in one call and is passed to each
        // onStartCommand with flags 0.
        int startId = 0;
        // getNextStartedService removes each intent as it returns it, so a later call creates only
        // services started since.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
                // one binder per service: a bind call's intent names the service's component
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                        intent.getComponent(), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs what the services' onCreate and onStartCommand posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The microphone gives a 440 Hz tone of the given peak, at the pace a real one would. */
    public static void microphoneTone(final short peak) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lives in each record's source, so the tone's phase continues
            // across reads instead of restarting with every buffer.
            private long mSample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, mSample++)
                    data[offset + i] = (short) (peak * Math.sin(2 * Math.PI * 440 * mSample / 44100.0));
                // real time for the recording thread, and the same on Robolectric's clock
                long ms = size * 1000L / 44100;
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see it.
                    Thread.currentThread().interrupt();
                }
                SystemClock.sleep(ms);
                return size;
            }
        });
    }

    /**
     * Robolectric's media provider follows scoped storage (no _data column, no delete of nothing);
     * the app targets the legacy store, which takes StorageHelper's rows.
     */
    public static void legacyMediaStore() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Every insert answers row 1 under the given uri, whatever the values. query
                // returns no cursor, and delete and update change nothing.
                return Uri.withAppendedPath(uri, "1");
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** The device has a back camera that records 720p (its camcorder profile), as phones do. */
    public static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, with a 720p profile of 1280x720 registered for the same id.
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_720P, 2, 2, 3000000, 30, 1280, 720, 3, 96000, 44100, 1));
    }

    /**
     * The back camera's recorder leaves a clip of the recorded length at its output path when it stops,
     * as a real one does (Robolectric's writes nothing): {@code @Config(shadows = AppHost.Camcorder.class)}.
     */
    @Implements(MediaRecorder.class)
    public static class Camcorder extends ShadowMediaRecorder {
        /**
         * Start time on Robolectric's uptime clock, so the clip's length is the time the test let
         * pass between start and stop; runFor(3000) in between gives a clip of about 3 s.
         */
        private long mStarted;

        @Implementation
        protected void start() {
            super.start();
            mStarted = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            super.stop();
            try {
                // Failures of ffmpeg or ffprobe surface from stop as an IllegalStateException.
                clip(new File(getOutputPath()), SystemClock.uptimeMillis() - mStarted);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A 160x120 MP4 of the given length (ffmpeg); the device's media retriever knows its length, size and middle frame. */
    public static File clip(File file, long ms) throws IOException, InterruptedException {
        File frame = new File(file.getPath() + ".png");
        // The length goes to ffmpeg in seconds, so 2500 ms becomes 2.5; the test pattern source
        // makes 10 frames a second.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", String.valueOf(ms / 1000.0),
                "-pix_fmt", "yuv420p", file.getPath());
        // The frame is taken at half the length, ms/2000 s, which is 1.25 s for 2500 ms.
        ffmpeg("-ss", String.valueOf(ms / 2000.0), "-i", file.getPath(), "-frames:v", "1", frame.getPath());
        // The registered duration is what ffprobe measures on the written file, which may differ
        // slightly from ms; it is -1 if the file can't be read.
        int length = durationMs(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        try (FileInputStream in = new FileInputStream(frame)) {
            // Frame times are in microseconds, so a measured 2500 ms puts the frame at 1250000.
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), length * 1000L / 2, BitmapFactory.decodeStream(in));
        }
        frame.delete();
        return file;
    }

    private static void ffmpeg(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 4];
        // -v error limits ffmpeg's output to errors, and -y lets it overwrite an existing output.
        // inheritIO shows those errors in the test's output.
        System.arraycopy(new String[] {"ffmpeg", "-v", "error", "-y"}, 0, command, 0, 4);
        System.arraycopy(args, 0, command, 4, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IOException("ffmpeg failed");
    }

    /** Writes a 440 Hz tone of the given length as a WAV in the app's reference format. */
    public static File toneWav(File file, int seconds) throws IOException {
        // One second is 44100 samples, so 2 s gives 88200 samples, or 176400 bytes of PCM.
        short[] samples = new short[seconds * 44100];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        return wav(file, samples);
    }

    /** Writes the samples as a WAV in the app's reference format (44.1 kHz, 16 bit, mono). */
    public static File wav(File file, short... samples) throws IOException {
        // Two bytes per sample, little-endian as WAV requires; the header's data size is this
        // buffer's capacity.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples)
            pcm.putShort(sample);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new RiffHeaderData(WavAudioFormat.wavFormat(44100, 16, 1), pcm.capacity()).asByteArray());
            out.write(pcm.array());
        }
        return file;
    }

    /** Media players learn each file's duration from the file itself. */
    public static void mediaDurationsFromFiles() {
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(durationMs(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    /** The duration of a media file in ms, as ffprobe reads it; -1 when it can't. */
    public static int durationMs(String path) {
        if (path.startsWith("file://"))
            path = path.substring("file://".length());
        if (!new File(path).isFile())
            return -1;
        try {
            // csv=p=0 prints the bare duration in seconds, such as 2.500000, which becomes 2500
            // ms. Errors are merged into the same stream, so an error line fails to parse and the
            // catch gives -1.
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            process.waitFor();
            return (int) Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }
}
