/*
 * Renders the amplitude waveform once into an offscreen bitmap sized to the drawable's bounds,
 * then copies that bitmap to the canvas on each draw. A change of bounds or ranges drops any
 * render still waiting, then posts a fresh one 200 ms later on the amplitude handler. Each render
 * fills the bitmap and then posts invalidateSelf on the main handler. fullRedraw does nothing,
 * because the picture is rebuilt only on those changes.
 */
package com.beldenex.timemachine.audio.target;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicBoolean;

class StaticAmplitudeDrawable extends AmplitudeDrawable {

	/**
	 * Passed as the cancel flag to updateBitmap and never set to true here.
	 */
	private static final AtomicBoolean NULL_CANCEL_SIGNAL = new AtomicBoolean(false);

	private AmplitudeCalc mAmplitudeCalc;
	private Ranges mRanges;
	private Bitmap mBitmap;

	StaticAmplitudeDrawable(Amplitude amplitude, IDeletedRanges deletedRanges) {
		super(amplitude, deletedRanges);
	}

	@Override
	public void fullRedraw() {
		// ignored
	}

	@SuppressLint("NewApi")
	@Override
	protected void onBoundsChange(Rect bounds) {
		int width = bounds.width();
		int height = bounds.height();
		// The old bitmap is recycled under its own lock, and draw holds that same lock while
		// copying it, so the two cannot overlap on one bitmap.
		if(mBitmap != null) {
			synchronized(mBitmap) { 
				mBitmap.recycle();
			}
		}
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// removeCallbacks drops a render that has not started yet, so quick successive changes end
		// in a single render 200 ms after the last one.
		Amplitude.AMPLITUDE_HANDLER.removeCallbacks(mAmplitudeCalc);
		mAmplitudeCalc = new AmplitudeCalc();
		Amplitude.AMPLITUDE_HANDLER.postDelayed(mAmplitudeCalc, 200);
	}
	
	@Override
	protected void onRangesChange(float startRange, float stopRange) {
		mRanges = getDeletedRanges().getRanges(startRange, stopRange);
		// Before the first onBoundsChange there is no bitmap to render into, so only the ranges
		// are stored; the first bounds change then schedules the render.
		if(mBitmap != null) {
			Amplitude.AMPLITUDE_HANDLER.removeCallbacks(mAmplitudeCalc);
			mAmplitudeCalc = new AmplitudeCalc();
			Amplitude.AMPLITUDE_HANDLER.postDelayed(mAmplitudeCalc, 200);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(mBitmap == null) { return; }
		Rect bounds = getBounds();
		int saved = canvas.save();
		canvas.clipRect(bounds);
		synchronized(mBitmap) {
			canvas.drawBitmap(mBitmap, bounds.left, bounds.top, null);
		}
		canvas.restoreToCount(saved);
	}
	
	/**
	 * Copies the ranges, amplitude and bitmap when constructed, so a render uses the values that
	 * were current when it was scheduled, even if the drawable's fields are replaced later.
	 */
	private class AmplitudeCalc implements Runnable {
		
		private final Ranges mRanges;
		private final Amplitude mAmplitude;
		private final Bitmap mBitmap;

		public AmplitudeCalc() {
			mRanges = StaticAmplitudeDrawable.this.mRanges;
			mAmplitude = getAmplitude();
			mBitmap = StaticAmplitudeDrawable.this.mBitmap;
		}

		@Override
		public void run() {
			// Ranges are reset before each render, and the scratch pixel buffer holds one int per
			// pixel; for example, a 100x50 bitmap needs 5000 ints.
			mRanges.reset();
			mAmplitude.updateBitmap(mRanges, mBitmap, new int[mBitmap.getWidth() * mBitmap.getHeight()], getBgColor(), getAmplitudeColor(), getAmplShadowColor(), NULL_CANCEL_SIGNAL);
			// The render runs on the amplitude handler, so the invalidation is posted to
			// Amplitude.HANDLER instead of being called directly.
			Amplitude.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					invalidateSelf();					
				}
			});
		}
		
		
	}
}
