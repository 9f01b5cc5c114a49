/*
 * Source entry for recording: it launches RecordSourceActivity and reads the recorded file's URI
 * back under "recordUri", which putSource writes. releaseSource deletes the file at the URI's
 * path, skipping a URI without a path and ignoring whether the delete worked.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.cyvitec.zeitmaschine.R;

import java.io.File;

public class RecordSourceIntent extends AbsSourceIntent {


    private static final String KEY_URI = "recordUri";

    public RecordSourceIntent(final Context context, final int id) {
        super(context, R.string.source_record, id);
    }

    @Override
    public Intent getIntent() {
        return new Intent(getContext(), RecordSourceActivity.class);
    }

    @Override
    public Uri getSource(final Intent data) {
        return data.getParcelableExtra(KEY_URI);
    }
    @Override
    public void releaseSource(final Uri source) {
        final String path = source.getPath();
        if (path != null) {
            final File file = new File(path);
            file.delete();
        }
    }

    static void putSource(final Intent intent, final Uri source) {
        intent.putExtra(KEY_URI, source);
    }

    /**
     * Null-safe variant of getSource for a missing result intent.
     */
    public static Uri getSourceFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getParcelableExtra(KEY_URI);
    }
}
