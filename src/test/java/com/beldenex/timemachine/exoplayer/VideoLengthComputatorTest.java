/*
 * Makes a 3.2 s red H.264 clip with ffmpeg and checks that VideoLengthComputator.getLength gives
 * its length in milliseconds, to within 50. A second test runs it on a file that doesn't exist and
 * checks that no thread whose class name ends in $PlayerThread is still alive after a wait of up
 * to 2 s.
 */
package com.beldenex.timemachine.exoplayer;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoLengthComputatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsLengthOfMp4() throws Exception {
        File mp4 = new File(tmp.getRoot(), "clip.mp4");
        // lavfi's colour source needs no input file, and libx264 must be built into the ffmpeg on
        // the PATH.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "color=c=red:s=64x48:d=3.2", "-c:v", "libx264", mp4.getAbsolutePath())
                .inheritIO().start();
        assertEquals(0, process.waitFor());

        int length = new VideoLengthComputator(mp4.getAbsolutePath(), RuntimeEnvironment.getApplication()).getLength();

        assertEquals(3200, length, 50);
    }

    @Test
    public void leavesNoPlayerThreadRunning() throws Exception {
        // The returned length is ignored; only the threads left behind matter.
        new VideoLengthComputator(new File(tmp.getRoot(), "missing.mp4").getAbsolutePath(), RuntimeEnvironment.getApplication()).getLength();

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches by the end of the class name, so a nested PlayerThread class in any outer
            // class counts.
            if (thread.getClass().getName().endsWith("$PlayerThread")) {
                thread.join(2000);
                // join gives up after 2 s even if the thread is still running, and isAlive then
                // tells whether it ended.
                assertFalse(thread.isAlive());
            }
        }
    }
}
