/*
 * Runs Mp3Encoder and WavEncoder on a four-second tone WAV from AppHost.toneWav, keeping its
 * middle half, and checks the result with ffprobe or from its RIFF header. Host is both the
 * Context handed to the encoders and their listener, and its two fields show which outcome was
 * reported. run() may return while the encoder is still working, so runToEnd polls isProcessing
 * and drains the main looper between polls. AppHost.legacyMediaStore is called before every
 * encoder is made.
 */
package com.beldenex.timemachine.audio.target;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.audio.ISoundEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Mp3EncoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One object serves as the encoders' Context and as their listener, so the outcome is recorded
     * where the test can read it.
     */
    private static class Host extends ContextWrapper implements ISoundEncoder.SoundEncoderListener {
        /**
         * Stays null unless onEncodedSuccess is called.
         */
        File encoded;
        Exception error;

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onEncodedSuccess(File file) {
            encoded = file;
        }

        @Override
        public void onEncodedError(Exception e) {
            error = e;
        }
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, so about 5 s plus idle time; if the encoder is
     * still processing then, it returns anyway and the asserts that follow fail.
     */
    private static void runToEnd(ISoundEncoder encoder) throws InterruptedException {
        encoder.run();
        for (int i = 0; i < 500 && encoder.isProcessing(); i++) {
            // Runs callbacks queued on the main looper, so Host can receive them before the next
            // poll.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void encodesKeptRangeToMp3() throws Exception {
        File wav = AppHost.toneWav(tmp.newFile("track.wav"), 4);
        File mp3 = new File(tmp.getRoot(), "track.mp3");
        Host host = new Host();
        AppHost.legacyMediaStore();

        // Keeping 0.25..0.75 of 4 s leaves the 2 s checked below.
        runToEnd(new Mp3Encoder(host, wav, mp3, Ranges.of(0.25, 0.75)));

        assertNull(host.error);
        assertEquals(mp3, host.encoded);
        // With nokey and noprint_wrappers, ffprobe prints bare values, the stream's codec name
        // before the format's duration, and the two reads below depend on that order.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name:format=duration", "-of", "default=noprint_wrappers=1:nokey=1",
                mp3.getAbsolutePath()).start();
        String codec;
        double duration;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
            codec = reader.readLine();
            duration = Double.parseDouble(reader.readLine());
        }
        // waitFor comes after the output has been read to its end, so ffprobe can't stall on a
        // full pipe.
        assertEquals(0, probe.waitFor());
        assertEquals("mp3", codec);
        assertEquals(2.0, duration, 0.1);
    }

    @Test
    public void sourceThatIsNoAudioGivesOnlyTheError() throws Exception {
        File notes = tmp.newFile("notes.txt");
        java.nio.file.Files.write(notes.toPath(), "no audio here".getBytes());
        Host host = new Host();
        AppHost.legacyMediaStore();

        // Ranges.of(0, 1) keeps everything, so the error can only come from the unreadable source.
        runToEnd(new Mp3Encoder(host, notes, new File(tmp.getRoot(), "notes.mp3"), Ranges.of(0, 1)));

        assertNotNull(host.error);
        // The error must come alone, with no output file reported.
        assertNull(host.encoded);
    }

    @Test
    public void wavEncoderWritesKeptRange() throws Exception {
        File wav = AppHost.toneWav(tmp.newFile("track.wav"), 4);
        File result = new File(tmp.getRoot(), "kept.wav");
        Host host = new Host();
        AppHost.legacyMediaStore();

        runToEnd(new WavEncoder(host, wav, result, Ranges.of(0.25, 0.75)));

        assertNull(host.error);
        assertEquals(result, host.encoded);
        RiffHeaderData header = RiffHeaderData.readFrom(result);
        assertTrue(header.getFormat().isEqualsFormat(WavAudioFormat.wavFormat(44100, 16, 1)));
        // 2 s kept at 44100 Hz is 88200 samples, and the tolerance of 2 allows one sample of
        // rounding at each of the two cut points.
        assertEquals(2 * 44100, header.getSampleCount(), 2);
    }
}
