/*
 * Contract for an audio source: title, launch intent, result extraction, cleanup of the returned
 * Uri, and id.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Intent;
import android.net.Uri;

public interface ISourceIntent {
    int getTitle();
    Intent getIntent();
    Uri getSource(Intent data);
    void releaseSource(Uri uri);

    int getId();
}
