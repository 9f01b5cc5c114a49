/*
 * Stand-in for org.ffmpeg.android.FfmpegController (of an Android FFmpeg wrapper library that no
 * registry serves): the members the app calls, running the ffmpeg and ffprobe programs of the
 * machine (Debian's ffmpeg package) found on the PATH.
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ffmpeg / ffprobe synchronously, in the temp directory given.
 */
public class FfmpegController {

    private final File mTempDir;

    public FfmpegController(Context context, File tempDir) {
        mTempDir = tempDir;
    }

    /**
     * Reads the clip's duration with ffprobe.
     *
     * @return the clip, its duration filled in
     * @throws IOException when ffprobe can't read the file as media
     */
    public Clip getInfo(Clip in) throws IOException, InterruptedException {
        final List<String> lines = new ArrayList<>();
        int exit = run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", in.path), new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
                lines.add(shellLine);
            }

            @Override
            public void processComplete(int exitValue) {
            }
        });
        if (exit != 0) {
            throw new IOException("ffprobe failed (" + exit + ") on " + in.path + ": " + lines);
        }
        for (String line : lines) {
            try {
                in.duration = Double.parseDouble(line.trim());
            } catch (NumberFormatException e) {
                // "N/A" for streams without a duration
            }
        }
        return in;
    }

    /**
     * Converts the clip's audio into a 16-bit PCM WAV file with the plain 44-byte header (no
     * metadata chunks). Output lines go to the callback's shellOut, then the exit code to its
     * processComplete.
     */
    public void convertToWaveAudio(Clip in, String out, int sampleRate, int channels,
                                   ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-v", "error", "-i", in.path, "-vn",
                "-map_metadata", "-1", "-fflags", "+bitexact", "-flags:a", "+bitexact",
                "-acodec", "pcm_s16le", "-ar", String.valueOf(sampleRate),
                "-ac", String.valueOf(channels), "-f", "wav", out), sc);
    }

    private int run(List<String> command, ShellUtils.ShellCallback sc)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (mTempDir != null && mTempDir.isDirectory()) {
            builder.directory(mTempDir);
        }
        Process process = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sc.shellOut(line);
            }
        } finally {
            reader.close();
        }
        int exit = process.waitFor();
        sc.processComplete(exit);
        return exit;
    }
}
