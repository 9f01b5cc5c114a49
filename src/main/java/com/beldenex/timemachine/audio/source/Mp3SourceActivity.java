/*
 * Lets the user pick an audio file, decodes it on a background thread with FfmpegAudioDecoder, and
 * returns the produced file to the caller. onCreate opens the system chooser, and a successful
 * pick starts the decoder, whose RecordListener callbacks come back to this activity. onRecordStop
 * puts the file Uri into the result through AudioSourceIntent.putSource and finishes; a decoder
 * error shows a toast and finishes, and a cancelled pick finishes with no result. mAudioDecoder
 * and mRecordThread hold the running decode and are cleared by stopRecord.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.audioeditor.RecordListener;
import com.beldenex.timemachine.audio.target.FfmpegAudioDecoder;
import com.beldenex.timemachine.audio.target.IAudioDecoder;

import java.io.File;

public class Mp3SourceActivity extends AnLibActivity implements RecordListener {


    /**
     * Request code matched against the chooser's result in onActivityResult; results with other
     * codes are ignored.
     */
    private static final int REQUEST_CODE_PICK_SOUND_FILE = 37;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audio_mp3);
        pickMp3();
    }

    private void pickMp3() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");

        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_audio_file_title)), REQUEST_CODE_PICK_SOUND_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_SOUND_FILE:
                if (resultCode == RESULT_OK) {
                    startRecord(data);
                } else {
                    // Cancelled pick: finishing without setResult leaves the caller with
                    // RESULT_CANCELED.
                    finish();
                }
                break;
        }
    }

    private Thread mRecordThread;
    private IAudioDecoder mAudioDecoder;

    private void startRecord(Intent data) {
        // Cancels any earlier decode, so one decoder thread runs at a time.
        stopRecord();
        // The activity acts as both context and listener, so decoder progress and results arrive
        // through the RecordListener methods below.
        mAudioDecoder = new FfmpegAudioDecoder(this, this, data);
        mRecordThread = new Thread(mAudioDecoder);
        mRecordThread.start();
    }

    private void onError(GetMp3Error getMp3Error) {
        Toast.makeText(this, getMp3Error.getError(this), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void stopRecord() {
        if (mAudioDecoder != null)
            mAudioDecoder.cancel();

        if (mRecordThread != null)
            mRecordThread.interrupt();

        mRecordThread = null;
        mAudioDecoder = null;
    }

    @Override
    public void onRecordStart() {
        SysLog.d("RecordPopupManager", "onRecordStart");
    }

    @Override
    public void onRecordError(String error) {
        // Every decoder error is reported as a corrupted file, whatever the error string says.
        onError(GetMp3Error.MP_3_FILE_CORRUPTED);
        SysLog.d("RecordPopupManager", "onRecordError");
        stopRecord();
    }

    @Override
    public void onRecordStop(File file) {
        SysLog.d("RecordPopupManager", "onRecordStop");
        // Decoder state is cleared before the result is delivered and the activity finishes.
        stopRecord();
        onRecordComplete(file);
    }

    @Override
    public void setSeconds(long recordTime) {

    }

    protected void onRecordComplete(File file) {
        final Intent data = new Intent();
        AudioSourceIntent.putSource(data, Uri.fromFile(file));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels decoding, and nothing shown restarts it on return.
        stopRecord();
    }

    private enum GetMp3Error {
        MP_3_FILE_CORRUPTED(R.string.select_audio_error_file_corrupted, R.string.try_to_load_another_file_or_use_other_file_manager),
        CANNOT_ENCODE(R.string.select_audio_encoding_error, R.string.select_audio_encoding_error_desc);

        private final int mResId;
        private final int mResDesc;

        GetMp3Error(int resId, int resIdDescription) {
            mResId = resId;
            mResDesc = resIdDescription;
        }

        public String getError(Context context) {
            // Text shown to the user: the title string, a space, then the hint string.
            return context.getString(mResId) + " " + context.getString(mResDesc);
        }
    }

}
