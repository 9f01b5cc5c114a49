/*
 * Mutable settings object handed to VideoCreator.createVideo, holding the input audio, the video
 * chunks, the output file and size, an overlay file with its timestamp, a time limit and a
 * progress listener. Setters store values unchanged and getters return them, so the chunk array is
 * shared by reference and later changes to it show through.
 */
package com.beldenex.timemachine.encoder;

public class VideoDescription {
    private String audioFilename;
    private String outputFilename;
    private VideoChunk[] videoChunks;
    /**
     * Width and height stay 0 until set, and no value is rejected here, including zero or negative
     * ones.
     */
    private int outputWidth = 0;
    private int outputHeight = 0;
    /**
     * Stays null if never set.
     */
    private ProgressListener progressListener;
    private String overlayFilename;
    /**
     * The double fields default to 0.0 when never set.
     */
    private double overlayTimestamp;
    private double maxTime;


    public void setAudioFilename(String value) {
        audioFilename = value;
    }
    public String getAudioFilename() {
        return audioFilename;
    }

    public void setOutputFilename(String value) {
        outputFilename = value;
    }
    public String getOutputFilename() {
        return outputFilename;
    }

    public void setVideoChunks(VideoChunk[] value) {
        videoChunks = value;
    }
    public VideoChunk[] getVideoChunks() {
        return videoChunks;
    }

    public void setProgressListener(ProgressListener value) {
        progressListener = value;
    }
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setOutputWidth(int value) {
        outputWidth = value;
    }
    public int getOutputWidth() {
        return outputWidth;
    }

    public void setOutputHeight(int value) {
        outputHeight = value;
    }
    public int getOutputHeight() {
        return outputHeight;
    }

    public void setOverlayFilename(String value) {
        overlayFilename = value;
    }
    public String getOverlayFilename() {
        return overlayFilename;
    }

    public void setOverlayTimestamp(double value) {
        overlayTimestamp = value;
    }
    public double getOverlayTimestamp() {
        return overlayTimestamp;
    }

    public void setMaxTime(double value) { maxTime = value; }
    public double getMaxTime() {
        return maxTime;
    }

}
