/*
 * Builds a VideoDescription from pictures and a WAV written to a temporary folder, runs
 * VideoCreator.createVideo, and checks the resulting MP4 with ffprobe. picture writes a
 * single-colour 320x240 bitmap as JPEG or PNG, wav gives 3 s of silence, and chunk makes a
 * VideoChunk that refers to a picture by absolute path and shows it until a given time. The first
 * test checks the output size, both streams, the cut at maxTime and progress running from 0 to 1.
 * The second checks that a missing picture surfaces as a FileAccessException that names that file.
 */
package com.beldenex.timemachine.encoder;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beldenex.timemachine.AppHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCreatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File picture(String name, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 affects only JPEG; PNG ignores it. If compress returns false, the test
            // fails.
            assertTrue(bitmap.compress(format, 90, out));
        }
        return file;
    }

    /** Three seconds of 44.1 kHz 16-bit mono silence. */
    private File wav() throws Exception {
        // A new short array is all zeros, so this is 132300 samples of silence.
        return AppHost.wav(tmp.newFile("track.wav"), new short[3 * 44100]);
    }

    private static VideoChunk chunk(double till, File picture) {
        VideoChunk chunk = new VideoChunk();
        chunk.setDisplayTill(till);
        chunk.setPictureFilename(picture.getAbsolutePath());
        return chunk;
    }

    /**
     * Runs ffprobe for the given entries and returns its key=value lines joined by newlines;
     * noprint_wrappers drops the section markers, so the keys of one stream sit on adjacent lines,
     * as the contains check below requires.
     */
    private static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1", file.getAbsolutePath()).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        // Waits only after the output has been read to its end, so ffprobe can't stall on a full
        // pipe.
        assertEquals(0, process.waitFor());
        return out.toString();
    }

    @Test
    public void makesMp4FromTwoPicturesAndWav() throws Exception {
        File red = picture("red.jpg", Color.RED, Bitmap.CompressFormat.JPEG);
        File blue = picture("blue.png", Color.BLUE, Bitmap.CompressFormat.PNG);
        // Half-transparent white (alpha 128), so the overlay needs the alpha channel that PNG
        // keeps.
        File overlay = picture("overlay.png", Color.argb(128, 255, 255, 255), Bitmap.CompressFormat.PNG);
        File out = new File(tmp.getRoot(), "out.mp4");

        VideoDescription description = new VideoDescription();
        description.setAudioFilename(wav().getAbsolutePath());
        description.setOutputFilename(out.getAbsolutePath());
        description.setOutputWidth(160);
        description.setOutputHeight(120);
        // The last chunk runs to 2.5 and the audio lasts 3, so only maxTime 2.0 can explain the 2
        // s duration asserted below.
        description.setVideoChunks(new VideoChunk[] {chunk(1.0, red), chunk(2.5, blue)});
        description.setOverlayFilename(overlay.getAbsolutePath());
        description.setOverlayTimestamp(1.5);
        description.setMaxTime(2.0);
        final List<Double> progress = new ArrayList<>();
        description.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(double value) {
                progress.add(value);
            }
        });

        new VideoCreator().createVideo(description);

        String streams = probe(out, "stream=codec_type,width,height");
        // Expects one video stream at the 160x120 output size, though the pictures are 320x240;
        // the message argument puts the whole ffprobe output into a failure.
        assertTrue(streams, streams.contains("codec_type=video\nwidth=160\nheight=120"));
        assertTrue(streams, streams.contains("codec_type=audio"));
        String duration = probe(out, "format=duration");
        // The output is a single duration=... line, and trim removes its trailing newline before
        // the prefix is cut off.
        assertEquals(2.0, Double.parseDouble(duration.trim().substring("duration=".length())), 0.1);
        assertEquals(0.0, progress.get(0), 0.0);
        // Progress must begin at exactly 0 and end at exactly 1; the values between are not
        // checked.
        assertEquals(1.0, progress.get(progress.size() - 1), 0.0);
    }

    @Test
    public void missingPictureThrowsFileAccessException() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.jpg");
        VideoDescription description = new VideoDescription();
        description.setAudioFilename(wav().getAbsolutePath());
        description.setOutputFilename(new File(tmp.getRoot(), "out.mp4").getAbsolutePath());
        description.setOutputWidth(160);
        description.setOutputHeight(120);
        // Only the picture is missing and the audio file exists, so the exception can only come
        // from the picture.
        description.setVideoChunks(new VideoChunk[] {chunk(1.0, missing)});
        try {
            new VideoCreator().createVideo(description);
            // fail() throws an AssertionError, which the catch below does not take, so returning
            // normally fails the test.
            fail();
        } catch (FileAccessException e) {
            // The exception must carry the same absolute path the chunk was given.
            assertEquals(missing.getAbsolutePath(), e.getFilename());
        }
    }
}
