/*
 * Stand-in for org.ffmpeg.android.ShellUtils (of an Android FFmpeg wrapper library that no
 * registry serves): the members the app uses, written from its callers.
 */
package org.ffmpeg.android;

public class ShellUtils {

    /**
     * Receives the output of a command run by FfmpegController, line by line, then its exit code.
     */
    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
