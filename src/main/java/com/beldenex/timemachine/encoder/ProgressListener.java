package com.beldenex.timemachine.encoder;

/**
 * Receives progress updates; no range for the value is enforced here.
 */
public interface ProgressListener {
    /**
     * @param progress the progression
     */
    void onProgress(double progress);
}
