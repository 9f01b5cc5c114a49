/*
 * Source choice that launches AudioActivity to create new audio and reads the result Uri from the
 * "editorUri" extra; putSource is public so code outside this package can write it.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.audio.AudioActivity;

import java.io.File;

public class EditorSourceIntent extends AbsSourceIntent {

    private static final String KEY_URI = "editorUri";

    public EditorSourceIntent(Context context, int id) {
        super(context, R.string.start_new_project_create_new_audio,  id);
    }

    @Override
    public Intent getIntent() {
        return new Intent(getContext(), AudioActivity.class);
    }

    @Override
    public Uri getSource(Intent data) {
        return data.getParcelableExtra(KEY_URI);
    }

    @Override
    public void releaseSource(Uri uri) {
        // Treats the Uri's string form as a file path and deletes that file; the boolean result of
        // delete is ignored.
        new File(uri.toString()).delete();
    }

    public static void putSource(Intent intent, Uri uri){
        intent.putExtra(KEY_URI, uri);
    }

    /**
     * Null-tolerant form of getSource: a null result intent yields null.
     */
    public static Uri getSourceFromIntent(Intent data){
        return data == null ? null : (Uri) data.getParcelableExtra(KEY_URI);
    }
}
