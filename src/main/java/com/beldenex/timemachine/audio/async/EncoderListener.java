/*
 * Callback through which EncodeTask and MeseaureTask deliver their results.
 */
package com.beldenex.timemachine.audio.async;

public interface EncoderListener {

	void onEncoderResult(ProcessingResult aResult);
}
