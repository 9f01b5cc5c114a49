/*
 * Builds a Target from a file's RIFF header and derives the duration in milliseconds from the
 * sample count and rate.
 */
package com.beldenex.timemachine.audio.target;

import com.beldenex.pcm.RiffHeaderData;

import java.io.File;
import java.io.IOException;

class TargetFactory {

	public static Target createTarget(File file) throws IOException {
		RiffHeaderData header = RiffHeaderData.readFrom(file);
		int sampleSize = header.getFormat().getBytePerSample();
		int sampleRate = header.getFormat().getSampleRate();
		long sampleCount = header.getSampleCount();
		// For example, 88200 samples at 44100 Hz gives 2.0 s, which is 2000 ms; any fraction of a
		// millisecond is cut off by the int cast.
		int duration = (int) (((double) sampleCount / sampleRate) * 1000);
		return new Target(sampleRate, sampleSize, duration, file, header.getFormat());
	}

}
