/*
 * Test screen with a single button that starts an FfmpegAudioDecoder on a new thread, using the
 * activity as both its context and its RecordListener. Every listener callback is empty, so
 * anything the decoder reports is dropped.
 */
package com.beldenex.timemachine.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.audioeditor.RecordListener;
import com.beldenex.timemachine.audio.target.FfmpegAudioDecoder;

import java.io.File;

public class TestFfmpegActivity extends Activity implements View.OnClickListener, RecordListener {

    private static final String TAG = "TestFfmpegActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        findViewById(R.id.activity_test_button_click).setOnClickListener(this);
    }

    private void runEncoder() {

        File outpuFile = new File("/storage/emulated/0/Music/test.mp3");

         // The third constructor argument is null. The decoder runs as a Runnable on its own
         // thread, so the click handler returns at once.
         FfmpegAudioDecoder ffmpegAudioDecoder = new FfmpegAudioDecoder(this, this, null);

        Thread thread = new Thread(ffmpegAudioDecoder);
        thread.start();
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onRecordError(String message) {
    }

    @Override
    public void onRecordStop(File file) {
    }

    @Override
    public void setSeconds(long seconds) {

    }

    @Override
    public void onClick(View v) {
        runEncoder();
    }
}
