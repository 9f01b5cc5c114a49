/*
 * Collects what one video upload needs: file paths for the video and its images, the text fields
 * of the entry, and the video length in milliseconds. Values arrive through one of the
 * constructors, with setters filling the rest, or through the empty constructor and setters alone.
 * It implements Serializable, so every field here is part of its serialized form.
 * getVideoDurationInFloatString turns the stored length into minutes and seconds text.
 */
package com.beldenex.timemachine.data;

import android.text.format.DateUtils;

import java.io.Serializable;

public class UploadVideoData implements Serializable {

    /**
     * 10 * 1000 ms = 10000 ms, an int millisecond value like mVideoDuration.
     */
    public final static int DEFAULT_VIDEO_DURATION = (int) (10 * DateUtils.SECOND_IN_MILLIS);
    public final static long UNKNOWN_DURATION = -1;

    private static final long serialVersionUID = -1354877662295693101L;

    private String mVideoPath;
    private String mBildImagePath;
    private String mBildImagePath1;
    private String mBildImagePath2;
    private String mBildImagePath3;
    private String mTeaserImagePath;
    private String mPortraitImagePath;

    private String mTitle;
    private String mName;
    private String mVorname;
    private String mNameOfProject;
    private String mYear;

    private int mVideoDuration;

    public UploadVideoData(){
    }

    /**
     * Takes every path except the three numbered Bild paths and the duration, which only their
     * setters fill.
     */
    public UploadVideoData(String videoPath, String bildImagePath, String portraitImagePath, String teaserImagePath,
                           String title, String name, String vorname, String nameOfProject, String year) {
        this.mVideoPath = videoPath;
        this.mBildImagePath = bildImagePath;
        this.mPortraitImagePath = portraitImagePath;
        this.mTeaserImagePath = teaserImagePath;
        this.mTitle = title;
        this.mName = name;
        this.mVorname = vorname;
        this.mNameOfProject = nameOfProject;
        this.mYear = year;
    }


    /**
     * Same as the constructor above but without the video path, which stays null until
     * setVideoPath is called.
     */
    public UploadVideoData(String bildImagePath, String portraitImagePath, String teaserImagePath,
                           String title, String name, String vorname, String nameOfProject, String year) {
        this.mBildImagePath = bildImagePath;
        this.mPortraitImagePath = portraitImagePath;
        this.mTeaserImagePath = teaserImagePath;
        this.mTitle = title;
        this.mName = name;
        this.mVorname = vorname;
        this.mNameOfProject = nameOfProject;
        this.mYear = year;
    }


    /**
     * Overwrites all five text fields together, with null wherever null is passed.
     */
    public void setTextFields(String title, String name, String vorname, String nameOfProject, String year){
        this.mTitle = title;
        this.mName = name;
        this.mVorname = vorname;
        this.mNameOfProject = nameOfProject;
        this.mYear = year;
    }


    public void setVideoPath(String path){
        mVideoPath = path;
    }

    public String getVideoPath(){
        return mVideoPath;
    }

    public String getBildImagePath() {
        return mBildImagePath;
    }

    public String getTeaserImagePath() {
        return mTeaserImagePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public String getYear() {
        return mYear;
    }

    public String getVorname() {
        return mVorname;
    }

    public String getNameOfProject() {
        return mNameOfProject;
    }

    public String getPortraitImagePath() {
        return mPortraitImagePath;
    }

    public void setBildImagePath(String bildImagePath) {
        this.mBildImagePath = bildImagePath;
    }

    public void setPortraitImagePath(String portraitImagePath) {
        mPortraitImagePath = portraitImagePath;
    }

    public void setTeaserImagePath(String teaserImagePath) {
        mTeaserImagePath = teaserImagePath;
    }

    public void setBildImagePath1(String bildImagePath1){
        mBildImagePath1 = bildImagePath1;
    }
    public void setBildImagePath2(String bildImagePath2){
        mBildImagePath2 = bildImagePath2;
    }
    public void setBildImagePath3(String bildImagePath3){
        mBildImagePath3 = bildImagePath3;
    }

    public String getBildImagePath1(){
        return  mBildImagePath1;
    }

    public String getBildImagePath2(){
        return mBildImagePath2;
    }

    public String getBildImagePath3(){
        return mBildImagePath3;
    }

    public void setVideoDuration(int videoDuration) {
        mVideoDuration = videoDuration;
    }

    public int getVideoDuration() {
        return mVideoDuration;
    }

    public String getVideoDurationInFloatString() {
        // Whole minutes by long division: 90000 ms / 60000 = 1.
        int mins = (int)(mVideoDuration / DateUtils.MINUTE_IN_MILLIS);
        // Seconds left after the minutes: (90000 - 60000) / 1000 = 30; leftover milliseconds are
        // dropped, so 90999 ms also gives 30.
        int secs = (int)((mVideoDuration - mins*DateUtils.MINUTE_IN_MILLIS) / DateUtils.SECOND_IN_MILLIS);
        StringBuilder sb = new StringBuilder();
        // A negative minute count is written as 0.
        if (mins < 0) {
            sb.append(0);
        } else {
            sb.append(mins);
        }
        // The text is minutes and seconds joined by a dot, not a decimal fraction: 90000 ms gives
        // "1.30", one minute thirty, not 1.3 minutes.
        sb.append(".");
        // Seconds below ten get a leading zero, so 65000 ms gives "1.05" rather than "1.5";
        // minutes are not capped, so an hour gives "60.00".
        if (secs < 10) {
            sb.append(0).append(secs);
        } else {
            sb.append(secs);
        }
        return sb.toString();
    }
}
