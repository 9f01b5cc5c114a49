/*
 * Builds one 480 by 320 video from fixed files on external storage using VideoCreator. The video
 * has an audio track, a video chunk displayed until 4.0, and an overlay image placed at timestamp
 * 4.0. Progress reports are logged as they arrive.
 */
package com.beldenex.timemachine.ui.helpers;

import android.util.Log;

import com.beldenex.timemachine.encoder.ProgressListener;
import com.beldenex.timemachine.encoder.VideoChunk;
import com.beldenex.timemachine.encoder.VideoCreator;
import com.beldenex.timemachine.encoder.VideoDescription;

/**
 * Helper class for test with Boroda video
 */
public class BorodaHelper {
    public static void CreateVideo(){
        VideoDescription vd = new VideoDescription();
        vd.setAudioFilename("/mnt/sdcard/Download/demo_audio_share.mp3");
        vd.setOutputFilename("/mnt/sdcard/out.mp4");
        vd.setOverlayFilename("/mnt/sdcard/Download/overlay_left.png");
        vd.setOutputWidth(480);
        vd.setOutputHeight(320);

        // The overlay timestamp equals the display end of the video chunk below, 4.0.
        vd.setOverlayTimestamp(4.0);

        VideoChunk vc0 = new VideoChunk();
        vc0.setDisplayTill(0.5);
        vc0.setPictureFilename("/mnt/sdcard/Download/overlay_left.png");

        VideoChunk vc01 = new VideoChunk();
        vc01.setDisplayTill(1.5);
        vc01.setPictureFilename("/mnt/sdcard/DCIM/Camera/IMG_20131108_101842.jpg");

        VideoChunk vc02 = new VideoChunk();
        vc02.setDisplayTill(2.5);
        vc02.setPictureFilename("/mnt/sdcard/DCIM/Camera/IMG_20131108_101849.jpg");

        VideoChunk vc1 = new VideoChunk();
        vc1.setDisplayTill(4.0);
        vc1.setVideoFilename("/mnt/sdcard/Download/VID_20140109_181816.mp4");


        vd.setVideoChunks(new VideoChunk[] {vc1});

        vd.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(double progress) {
                // Each progress value is written to the info log under the tag Progress.
                Log.i("Progress", "Current progress is "+Double.toString(progress));
            }
        });

        VideoCreator vc = new VideoCreator();
        vc.createVideo(vd);
    }
}
