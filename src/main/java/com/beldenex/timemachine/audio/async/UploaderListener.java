/*
 * Callback through which UploadTask reports progress start, its outcome or a cancellation.
 */
package com.beldenex.timemachine.audio.async;

public interface UploaderListener {

	void onUploaderResult(ProcessingResult aResult);
}
