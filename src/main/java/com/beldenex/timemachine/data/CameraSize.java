/*
 * Picks a fixed capture width and height once, in the constructor, from the camcorder profiles the
 * device reports, and exposes them with their width-to-height ratio.
 */
package com.beldenex.timemachine.data;

import android.annotation.SuppressLint;
import android.media.CamcorderProfile;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

public class CameraSize {

    private static final int MAX_WIDTH = 854;
    private static final int MAX_HEIGHT =480;

    private int mWidth;
    private int mHeight;


    @SuppressLint("NewApi")
	public CameraSize(){
        // When no profile below is present, width and height keep their default of 0.
        if(SdkVersionUtils.GE_SDK_11) {
            // A 1080p or 720p profile is still capped at 854x480, a ratio of about 1.78; a 480p
            // profile gives 720x480 and a QVGA profile 320x240.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) || CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                mWidth = MAX_WIDTH;
                mHeight = MAX_HEIGHT;
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                mWidth = 720;
                mHeight = 480;
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
                mWidth = 320;
                mHeight = 240;
            }
        }else if (SdkVersionUtils.L_SDK_11){
            mWidth = 640;
            mHeight = 480;
        }
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    public float getRatio(){
        return ((float)mWidth)/mHeight;
    }
}
