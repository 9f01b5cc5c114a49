/*
 * Plain mutable holder that pairs a display-till time with a picture file name and a video file
 * name; the setters store values as given, with no checks.
 */
package com.beldenex.timemachine.encoder;

public class VideoChunk {
    private double displayTill;
    private String pictureFilename;
    private String videoFilename;

    public void setDisplayTill(double value) {
        displayTill = value;
    }
    public double getDisplayTill() {
        return displayTill;
    }


    public void setPictureFilename(String value) {
        pictureFilename = value;
    }
    public String getPictureFilename() {
        return pictureFilename;
    }


    public void setVideoFilename(String value) {
        videoFilename = value;
    }
    public String getVideoFilename() {
        return videoFilename;
    }
}
