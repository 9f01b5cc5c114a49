/*
 * States a ProcessingResult can carry; no ProcessingResult factory produces NONE.
 */
package com.beldenex.timemachine.audio.async;

public enum ProcessingState {
	NONE, PROCESSING, SUCCESS, FAILED
}
