/*
 * Carries the inputs for one encode in one object: a sound Uri, the audio segments, a video Uri
 * and a duration, all set once by the constructor.
 */
package com.beldenex.timemachine.data;

import android.net.Uri;

import com.beldenex.timemachine.audio.segment.ISegment;

import java.util.List;

public class EncodeBundle {

    private List<ISegment> mSegments;
    private Uri mSoundUri;
    private Uri mVideoUri;
    private final int mDuration;

    public EncodeBundle(Uri soundUri, List<ISegment> segments, Uri videoUri, int duration){
        mSoundUri = soundUri;
        // The list is kept by reference, so later changes by the caller show through getSegments.
        mSegments = segments;
        mVideoUri = videoUri;
        mDuration = duration;
    }

    public List<ISegment> getSegments() {
        return mSegments;
    }

    public Uri getSoundUri() {
        return mSoundUri;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    public int getDuration() {
        return mDuration;
    }
}
