/*
 * Generates a two-second sine MP3 (22050 Hz, two channels) with the ffmpeg command line in a
 * temporary folder and runs a decoder on it through run(). It then drains the main looper so
 * anything queued there reaches mListener before the checks. assertReferenceWav holds the shared
 * checks: no error, a result in the format built by wavFormat(44100, 16, 1), a bare 44-byte header
 * and a duration near 2 s. The listener fields start null in every test, because JUnit makes a new
 * instance for each test method.
 */
package com.beldenex.timemachine.audio.target;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.beldenex.audioeditor.RecordListener;
import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Import of an MP3 (22.05 kHz stereo, 2 s) into the editor's reference WAV format.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by onRecordStop; it stays null when a decoder only reports an error.
     */
    private File mResult;
    private String mError;

    private final RecordListener mListener = new RecordListener() {
        @Override
        public void onRecordStart() {
        }

        @Override
        public void onRecordStop(File file) {
            mResult = file;
        }

        @Override
        public void onRecordError(String errorMessage) {
            mError = errorMessage;
        }

        @Override
        public void setSeconds(long seconds) {
        }
    };

    private File mp3() throws Exception {
        File file = new File(tmp.getRoot(), "song.mp3");
        // lavfi's sine source needs no input file, and -y overwrites any existing output; the .mp3
        // extension makes ffmpeg choose its MP3 encoder.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=2:sample_rate=22050", "-ac", "2",
                file.getAbsolutePath()).inheritIO().start();
        // A non-zero exit fails the test here; with no ffmpeg on the PATH, start() throws instead.
        assertEquals(0, process.waitFor());
        return file;
    }

    private void assertReferenceWav() throws Exception {
        // Runs the work queued on the main looper, so the listener has been called before its
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mError);
        assertNotNull(mResult);
        RiffHeaderData header = RiffHeaderData.readFrom(mResult);
        assertTrue(header.getFormat().isEqualsFormat(WavAudioFormat.wavFormat(44100, 16, 1)));
        // Allows the header plus two bytes per sample and nothing else: 88200 samples (2 s at
        // 44100 Hz) give 44 + 176400 = 176444 bytes.
        assertEquals(44 + header.getSampleCount() * 2, mResult.length());
        // Duration is in milliseconds and may differ from 2000 by up to 100.
        assertEquals(2000, TargetFactory.createTarget(mResult).duration, 100);
    }

    @Test
    public void ffmpegDecoderImportsMp3() throws Exception {
        Intent data = new Intent();
        data.setData(Uri.fromFile(mp3()));
        new FfmpegAudioDecoder(RuntimeEnvironment.getApplication(), mListener, data).run();
        assertReferenceWav();
    }

    @Test
    public void lameDecoderImportsMp3() throws Exception {
        Intent data = new Intent();
        data.setData(Uri.fromFile(mp3()));
        new LameAudioDecoder(RuntimeEnvironment.getApplication(), mListener, data).run();
        assertReferenceWav();
    }

    @Test
    public void audioDecoderImportsMp3ByPath() throws Exception {
        // This constructor takes a path string instead of an Intent with a data URI.
        new AudioDecoder(RuntimeEnvironment.getApplication(), mListener, mp3().getPath()).run();
        assertReferenceWav();
    }

    @Test
    public void audioDecoderReportsOnlyTheErrorForTextFile() throws Exception {
        // A text file with an .mp3 name, so the extension alone can't reveal that it holds no
        // audio.
        File notes = tmp.newFile("notes.mp3");
        java.nio.file.Files.write(notes.toPath(), "no audio here".getBytes());
        new AudioDecoder(RuntimeEnvironment.getApplication(), mListener, notes.getPath()).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mError);
        // Only the error may come: onRecordStop must not also be called.
        assertNull(mResult);
    }

    @Test
    public void wavInReferenceFormatWithListChunkIsCopied() throws Exception {
        // ffmpeg's own WAV carries a LIST chunk before the data
        File wav = new File(tmp.getRoot(), "take.wav");
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=1.5:sample_rate=44100", "-ac", "1",
                "-c:a", "pcm_s16le", wav.getAbsolutePath()).inheritIO().start();
        assertEquals(0, process.waitFor());
        Intent data = new Intent();
        data.setData(Uri.fromFile(wav));

        new FfmpegAudioDecoder(RuntimeEnvironment.getApplication(), mListener, data).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(mResult);
        assertEquals(wav.length(), mResult.length());
        // 66150 samples is 1.5 s at 44100 Hz, so 44 + 132300 = 132344 bytes is the size with a
        // bare header; a larger source proves it has an extra chunk, and the equal length above
        // proves the copy kept it.
        assertTrue(wav.length() > 44 + 66150 * 2); // longer header than the plain 44 bytes
        // Compared exactly: 66150 samples at 44100 Hz must come back as 1500 ms.
        assertEquals(1500, TargetFactory.createTarget(mResult).duration);
    }
}
