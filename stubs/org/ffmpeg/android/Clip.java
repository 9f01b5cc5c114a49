/*
 * Stand-in for org.ffmpeg.android.Clip (of an Android FFmpeg wrapper library that no registry
 * serves): the members the app uses, written from its callers.
 */
package org.ffmpeg.android;

/**
 * A media file given to FfmpegController.
 */
public class Clip {

    /** Path of the media file. */
    public String path;

    /** Duration in seconds, filled by FfmpegController.getInfo; -1 while unknown. */
    public double duration = -1;
}
