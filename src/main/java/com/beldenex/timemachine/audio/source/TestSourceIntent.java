/*
 * Source entry that launches TestSourceActivity and reads its URI back under "testUri";
 * releaseSource leaves the file alone. putSource is package-private, so only classes in this
 * package, such as TestSourceActivity, write that result.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.cyvitec.zeitmaschine.R;

class TestSourceIntent extends AbsSourceIntent {
    private static final String KEY_URI = "testUri";

    public TestSourceIntent(final Context context, final int id) {
        super(context, R.string.cancel, id);
    }

    @Override
    public Intent getIntent() {
        return new Intent(getContext(), TestSourceActivity.class);
    }

    @Override
    public Uri getSource(final Intent data) {
        return data.getParcelableExtra(KEY_URI);
    }

    @Override
    public void releaseSource(final Uri source) {
    }

    static void putSource(final Intent data, final Uri source) {
        data.putExtra(KEY_URI, source);
    }
}
