/*
 * Runs a VoiceRecorder on its own thread until it has recorded something, then stops it. It checks
 * the WAV handed to onRecordStop: a 44.1 kHz 16 bit mono PCM header whose sizes match the data
 * written.
 */
package com.beldenex.audioeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    private File mStopped;

    @Test
    public void recordingWritesWavWithPatchedHeader() throws Exception {
        VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(),
                new RecordListener() {
                    @Override
                    public void onRecordStart() {
                    }

                    @Override
                    public void onRecordStop(File file) {
                        mStopped = file;
                    }

                    @Override
                    public void onRecordError(String errorMessage) {
                        fail(errorMessage);
                    }

                    @Override
                    public void setSeconds(long seconds) {
                    }
                });
        recorder.resume();
        Thread thread = new Thread(recorder);
        thread.start();
        // Polls for at most 500 rounds of 10 ms, about 5 s, before stopping whatever has been
        // recorded.
        for (int i = 0; i < 500 && !recorder.isRecorded(); i++) {
            Thread.sleep(10);
        }
        recorder.stopRecord();
        thread.join(5000);
        // Runs anything posted to the main looper, so callbacks delivered there have set mStopped
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(mStopped);
        long dataSize = mStopped.length() - 44;
        assertTrue(dataSize > 0);
        RiffHeaderData header = RiffHeaderData.readFrom(mStopped);
        assertTrue(header.isValidPcmFormat());
        assertTrue(header.getFormat().isEqualsFormat(WavAudioFormat.wavFormat(44100, 16, 1)));
        // 16 bit mono means two bytes per sample after the 44-byte header.
        assertEquals(dataSize / 2, header.getSampleCount());
        try (RandomAccessFile file = new RandomAccessFile(mStopped, "r")) {
            file.seek(4);
            // The RIFF size at offset 4 is little-endian and counts the file minus its first 8
            // bytes, that is the data plus the 36 remaining header bytes.
            assertEquals(dataSize + 36, Integer.reverseBytes(file.readInt()));
        }
    }
}
