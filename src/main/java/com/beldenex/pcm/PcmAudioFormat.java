/*
 * Immutable description of linear PCM data. Byte sizes are derived from the bit depth and channel
 * count, and equality is a field-by-field comparison that RiffHeaderData and other users can rely
 * on.
 */
package com.beldenex.pcm;

/**
 * Linear PCM format: sample rate, bits per sample and channel count. Samples are little-endian and
 * signed from 16 bits up, unsigned at 8 bits, as WAV stores them.
 */
public class PcmAudioFormat {

	private final int mSampleRate;
	private final int mSampleSizeInBits;
	private final int mChannels;

	public PcmAudioFormat(int sampleRate, int sampleSizeInBits, int channels) {
		mSampleRate = sampleRate;
		mSampleSizeInBits = sampleSizeInBits;
		mChannels = channels;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getSampleSizeInBits() {
		return mSampleSizeInBits;
	}

	/**
	 * Bytes of one sample of one channel, rounded up: 16 bits give 2, 12 bits give 2.
	 */
	public int getBytePerSample() {
		return (mSampleSizeInBits + 7) / 8;
	}

	public int getChannels() {
		return mChannels;
	}

	/**
	 * Bytes of one frame, i.e. one sample of every channel.
	 */
	public int getBlockAlign() {
		// Example: 16-bit stereo gives 2 * 2 = 4 bytes.
		return getBytePerSample() * mChannels;
	}

	/**
	 * True when rate, sample size and channel count are the same.
	 */
	public boolean isEqualsFormat(PcmAudioFormat other) {
		// Compares these three fields only, so a WavAudioFormat with a different format tag still
		// counts as equal.
		return other != null
				&& mSampleRate == other.mSampleRate
				&& mSampleSizeInBits == other.mSampleSizeInBits
				&& mChannels == other.mChannels;
	}
}
