/*
 * Runnable encoder contract: encode a file, report whether busy, and signal success or error
 * through a listener.
 */
package com.beldenex.timemachine.audio;

import java.io.File;

public interface ISoundEncoder extends Runnable {
    void run();

    void encode(File file);

    boolean isProcessing();

    interface SoundEncoderListener {
        public void onEncodedSuccess(File file);

        public void onEncodedError(Exception error);
    }
}
