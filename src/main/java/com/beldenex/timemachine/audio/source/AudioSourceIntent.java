/*
 * Source choice that launches Mp3SourceActivity to pick and decode an audio file; that activity
 * returns the resulting file Uri under KEY_URI through putSource, and getSource reads it back from
 * the result intent.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.cyvitec.zeitmaschine.R;

public class AudioSourceIntent extends AbsSourceIntent {

    private static final String KEY_URI = "audioUri";

    public AudioSourceIntent(Context context, int id) {
        super(context, R.string.source_audio,  id);
    }

    @Override
    public Intent getIntent() {
        return new Intent(getContext(), Mp3SourceActivity.class);
    }

    @Override
    public Uri getSource(Intent data) {
        return data.getParcelableExtra(KEY_URI);
    }

    @Override
    public void releaseSource(Uri uri) {

    }

    /**
     * Package-private, so only classes in this package can write the result extra.
     */
    static void putSource(Intent intent, Uri uri){
        intent.putExtra(KEY_URI, uri);
    }
}
