/*
 * A decoding job run as a Runnable that can be stopped through cancel.
 */
package com.beldenex.timemachine.audio.target;

public interface IAudioDecoder extends Runnable
{
    void cancel();
}
