/*
 * Adds the format tag that RiffHeaderData writes to and reads from the "fmt " chunk;
 * isValidPcmFormat accepts only WAVE_FORMAT_PCM.
 */
package com.beldenex.pcm;

/**
 * A PCM format together with the WAV format tag of its "fmt " chunk (1 = integer PCM).
 */
public class WavAudioFormat extends PcmAudioFormat {

	public static final int WAVE_FORMAT_PCM = 1;

	private final int mFormatTag;

	public WavAudioFormat(int formatTag, int sampleRate, int sampleSizeInBits, int channels) {
		super(sampleRate, sampleSizeInBits, channels);
		// The tag is stored as given, so files with other tags still parse and are only told apart
		// later.
		mFormatTag = formatTag;
	}

	/**
	 * Integer PCM WAV format, e.g. wavFormat(44100, 16, 1) for CD-rate mono.
	 */
	public static WavAudioFormat wavFormat(int sampleRate, int sampleSizeInBits, int channels) {
		return new WavAudioFormat(WAVE_FORMAT_PCM, sampleRate, sampleSizeInBits, channels);
	}

	public int getFormatTag() {
		return mFormatTag;
	}
}
