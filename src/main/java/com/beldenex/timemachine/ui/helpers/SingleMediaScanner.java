/*
 * Asks the system media scanner to index a single file and then releases the connection. start
 * builds an instance and connects. When the connection is ready, the file is submitted with a MIME
 * pattern chosen from its media type, and the connection is closed once the scan completes.
 */
package com.beldenex.timemachine.ui.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mMediaScannerConnection;
    private File mFile;
    private MediaType mMediaType;

    private SingleMediaScanner(Context context, File file, MediaType mediaType){
        this.mFile = file;
        this.mMediaType = mediaType;
        // The connection holds this object as its callback client, so the instance stays in use
        // after start returns.
        this.mMediaScannerConnection = new MediaScannerConnection(context, this);
    }

    @Override
    public void onMediaScannerConnected() {
        // Types other than AUDIO and VIDEO are scanned with the wildcard type, which lets the
        // scanner decide from the file itself.
        switch (mMediaType){
            case AUDIO: mMediaScannerConnection.scanFile(mFile.getAbsolutePath(), "audio/*");
                break;
            case VIDEO: mMediaScannerConnection.scanFile(mFile.getAbsolutePath(), "video/*");
                break;
            default: mMediaScannerConnection.scanFile(mFile.getAbsolutePath(), "*/*");
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnecting here ends the connection started by start, one scan per connection.
        mMediaScannerConnection.disconnect();
    }

    private void connect(){
        mMediaScannerConnection.connect();
    }

    public static void start(Context context, File file, MediaType mediaType) {
        SingleMediaScanner singleMediaScanner = new SingleMediaScanner(context, file, mediaType);
        singleMediaScanner.connect();
    }
}
