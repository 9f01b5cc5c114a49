/*
 * Shows no UI: on every resume it returns a fixed file URI under TestSourceIntent's key with
 * RESULT_OK and finishes.
 */
package com.beldenex.timemachine.audio.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class TestSourceActivity extends Activity {

    @SuppressLint("SdCardPath")
    @Override
    protected void onResume() {
        super.onResume();

        final Intent result = new Intent();
        TestSourceIntent.putSource(result, Uri.parse("file:///sdcard/papa_out.wav"));
        setResult(RESULT_OK, result);
        finish();
    }
}
