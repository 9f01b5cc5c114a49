/*
 * Base Drawable for waveform views. It holds the colours, text size, touch flag and visible start
 * and end that subclasses draw with, plus the Amplitude renderer and deleted ranges it was created
 * with. Subclasses supply fullRedraw and react to range changes; alpha and colour filters are
 * ignored, and the drawable always reports itself opaque.
 */
package com.beldenex.timemachine.audio.target;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class AmplitudeDrawable extends Drawable {

	private final IDeletedRanges mDeletedRanges;
	private final Amplitude mAmplitude;
	private int mBgColor;
	private int mAmplColor;
	private int mAmplShadowColor;
	private float mStart;
	private float mEnd;
	private int mMajorColor;
	protected float mTextSize;
	private boolean mTouched = false;

	/**
	 * Package-private, so subclasses must live in this package.
	 */
	AmplitudeDrawable(Amplitude amplitude, IDeletedRanges deletedRanges) {
		mAmplitude = amplitude;
		mDeletedRanges = deletedRanges;
	}

	protected boolean isTouched() {
		return mTouched;
	}

	public void setTouched(boolean isTouched) {
		this.mTouched = isTouched;
	}

	public int getMajorColor() {
		return mMajorColor;
	}

	public void setMajorColor(int majorColor) {
		this.mMajorColor = majorColor;
	}

	Amplitude getAmplitude() {
		return mAmplitude;
	}

	public void setBgColor(int bgColor) {
		mBgColor = bgColor;
	}

	public int getBgColor() {
		return mBgColor;
	}

	public void setAmplitudeColor(int amplitudeColor) {
		mAmplColor = amplitudeColor;
	}

	public void setAmplitudeShadowColor(int amplitudeShadowColor) {
		mAmplShadowColor = amplitudeShadowColor;
	}

	public int getAmplitudeColor() {
		return mAmplColor;
	}

	public int getAmplShadowColor() {
		return mAmplShadowColor;
	}

	public abstract void fullRedraw();

	public void setRanges(float start, float end) {
		// onRangesChange runs before the new values are stored, so getStart and getEnd still
		// return the old range while it runs.
		onRangesChange(start, end);
		mStart = start;
		mEnd = end;
	}

	IDeletedRanges getDeletedRanges() {
		return mDeletedRanges;
	}

	public float getStart() {
		return mStart;
	}

	public float getEnd() {
		return mEnd;
	}

	protected abstract void onRangesChange(float start, float end);

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	public void setTextSize(float textSize) {
		mTextSize = textSize;
	}
}
