/*
 * Decodes a source audio file into a destination file with the LAME Decoder, filling the
 * decodeFile step of AbsAudioDecoder.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.content.Intent;

import com.beldenex.audioeditor.RecordListener;

import java.io.File;
import java.io.IOException;

import lame.Decoder;

public class LameAudioDecoder extends AbsAudioDecoder {

    public LameAudioDecoder(Context context, RecordListener listener, Intent data) {
        super(context,listener,data);
    }

    @Override
    protected void decodeFile(File fileSrc, File fileDst) throws Exception {
        Decoder decoder = new Decoder(fileSrc, fileDst);

        Exception exception = null;

        try {
            decoder.initialize();
            decoder.decode();
        } catch (IOException e) {
            exception = e;
        } finally {
            decoder.cleanup();
        }

        // An IOException from initialize or decode is rethrown only after cleanup has run. Other
        // exceptions pass straight through the finally block.
        if (exception != null){
            throw exception;
        }
    }
}
