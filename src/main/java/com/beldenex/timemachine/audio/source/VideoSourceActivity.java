/*
 * Lets the user pick an MP4 through a system chooser and hands the returned intent to a Copier run
 * on its own thread. Copier reports back through the RecordListener methods: onRecordStop returns
 * the file's URI under VideoSourceIntent's key as the result, and onRecordError shows a message
 * and finishes. startRecord calls stopRecord first, so at most one copy thread is referenced at a
 * time, and onStop interrupts it.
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
import com.beldenex.timemachine.audio.target.Copier;

import java.io.File;

public class VideoSourceActivity extends AnLibActivity implements RecordListener {

    private Copier mCopier;
    private Thread mCopyThread;
    /**
     * Request code matched in onActivityResult to recognise the chooser's answer.
     */
    private static final int REQUEST_CODE_PICK_VIDEO_FILE = 37;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audio_mp3);
        pickVideo();
    }

    private void pickVideo() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("video/mp4");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_video_file_title)), REQUEST_CODE_PICK_VIDEO_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to super; a non-OK pick finishes without setting a result.
        if (requestCode == REQUEST_CODE_PICK_VIDEO_FILE) {
            if (resultCode == RESULT_OK) {
                startRecord(data);
            } else {
                finish();
            }
        }
    }

    private void onError(GetVideoError error) {
        Toast.makeText(this, error.getError(this), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Any previous copy is stopped first; this activity is passed both as context and as the
     * listener.
     */
    private void startRecord(Intent videoIntent) {
        stopRecord();
        mCopier = new Copier(this, this, videoIntent);

        mCopyThread = new Thread(mCopier);
        mCopyThread.start();
    }

    private void stopRecord() {
        // interrupt only requests a stop; the references are dropped either way.
        if (mCopyThread != null) {
            mCopyThread.interrupt();
        }
        mCopyThread = null;
        mCopier = null;
    }

    @Override
    public void onRecordStart() {
        SysLog.d("RecordPopupManager", "onRecordStart");
    }

    @Override
    public void onRecordError(String message) {
        onError(GetVideoError.CANNOT_ENCODE);
        SysLog.d("RecordPopupManager", "onRecordError");
        stopRecord();
    }

    @Override
    public void onRecordStop(File file) {
        SysLog.d("RecordPopupManager", "onRecordStop");
        stopRecord();
        onRecordComplete(file);
    }

    @Override
    public void setSeconds(long seconds) {
        //ignore
    }

    protected void onRecordComplete(File file) {
        final Intent result = new Intent();
        VideoSourceIntent.putSource(result, Uri.fromFile(file));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRecord();
    }

    /**
     * Each constant holds a title and a description string resource.
     */
    private enum GetVideoError {
        MP_3_FILE_CORRUPTED(R.string.select_audio_error_file_corrupted,
                R.string.select_audio_error_file_corrupted_desc),
        CANNOT_ENCODE(R.string.select_audio_encoding_error,
                R.string.select_audio_encoding_error_desc);

        private final int mResId;
        private final int mResDesc;

        GetVideoError(int resId, int resIdDescription) {
            this.mResId = resId;
            this.mResDesc = resIdDescription;
        }

        /**
         * Title and description joined by one space.
         */
        public String getError(Context context) {
            return context.getString(mResId) + " " + context.getString(mResDesc);
        }
    }

}
