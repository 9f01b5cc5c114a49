/*
 * Converts an input audio file into a WAV file at the inherited SAMPLE_RATE and CHANNELS_COUNT by
 * running FFmpeg, serving as the decodeFile step of AbsAudioDecoder.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.content.Intent;

import com.beldenex.audioeditor.RecordListener;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.io.IOException;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class FfmpegAudioDecoder extends AbsAudioDecoder
{
    public FfmpegAudioDecoder(Context context, RecordListener recordinglistener, Intent originData)
    {
        super(context, recordinglistener, originData);
    }

    @Override
    protected void decodeFile(File fileSrc, File fileDst) throws Exception
    {
        // The one-element array lets the anonymous callback hand back an exception, since it can
        // only capture effectively final locals; it is checked after convertToWaveAudio returns.
        final Exception[] exception = new Exception[1];
        Clip srcClip = new Clip();
        srcClip.path = fileSrc.getCanonicalPath();
        // An existing destination is deleted first; if deletion fails, the method throws.
        if(fileDst.exists()&&!fileDst.delete()){
            throw new IOException("file already exist");
        }
        File fileTmp = StorageHelper.getOutputMediaStorageFileTemp(mContext);
        // The controller works with a temp file from StorageHelper, and getInfo fills the clip's
        // details before conversion.
        FfmpegController ffmpegc = new FfmpegController(mContext,fileTmp);
        srcClip = ffmpegc.getInfo(srcClip);
        ffmpegc.convertToWaveAudio(srcClip, fileDst.getCanonicalPath(), SAMPLE_RATE, CHANNELS_COUNT,
				new ShellUtils.ShellCallback(){
					@Override
					public void shellOut(String shellLine) {}

					@Override
					public void processComplete(int exitValue){
						// Only a non-zero exit is recorded; shell output is ignored.
						if(exitValue != 0){
							System.err.println("convertToWav> EXIT="+exitValue);
							exception[0] = new IOException("non-zero exit: " + exitValue);
						}
					}
				});

		if(exception[0] != null){
			throw exception[0];
		}
    }
}
