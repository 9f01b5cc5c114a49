/*
 * Source entry that launches VideoSourceActivity and reads the resulting file URI under
 * "videoUri". Unlike RecordSourceIntent, releaseSource leaves the file in place.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.cyvitec.zeitmaschine.R;

public class VideoSourceIntent extends AbsSourceIntent {
    private static final String KEY_URI = "videoUri";

    public VideoSourceIntent(final Context context, final int id) {
        super(context, R.string.source_video, id);
    }

    @Override
    public Intent getIntent() {
        return new Intent(getContext(), VideoSourceActivity.class);
    }

    @Override
    public Uri getSource(final Intent data) {
        return data.getParcelableExtra(KEY_URI);
    }

    @Override
    public void releaseSource(final Uri source) {
    }

    /**
     * Package-private writer used by VideoSourceActivity to store the result URI under this
     * class's key.
     */
    static void putSource(final Intent data, final Uri source) {
        data.putExtra(KEY_URI, source);
    }
}
