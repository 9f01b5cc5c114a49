/*
 * Immutable description of an audio file as TargetFactory builds it: sample rate, bytes per
 * sample, duration in milliseconds, the file and its PCM format. toString leaves out the format.
 */
package com.beldenex.timemachine.audio.target;

import com.beldenex.pcm.PcmAudioFormat;

import java.io.File;

class Target {
	
	public final int sampleRate;
	public final int sampleSize;
	public final int duration;
	public final File file;
	public final PcmAudioFormat format;

	public Target(int sampleRate, int sampleSize, int duration, File file, PcmAudioFormat format) {
		super();
		this.sampleRate = sampleRate;
		this.sampleSize = sampleSize;
		this.duration = duration;
		this.file = file;
		this.format = format;
	}

	@Override
	public String toString() {
		return "Target [sampleRate=" + sampleRate + ", sampleSize=" + sampleSize + ", duration=" + duration + ", file="
				+ file + "]";
	}
}
