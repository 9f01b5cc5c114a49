/*
 * Renders a logo watermark into an off-screen bitmap of a fixed size and saves it as a PNG. The
 * view holds one ImageView whose image comes from PaymentFactory. onMeasure sizes the logo by
 * purchase state and stores its bottom-right position in the custom LayoutParams, and onLayout
 * applies that position. getOverlayImg runs the measure and layout pass itself before drawing, so
 * the view does not need a parent.
 */
package com.beldenex.timemachine.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.ui.helpers.OverlayHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("ViewConstructor")
public class OverlayView extends ViewGroup {
	/**
	 * Fixed output size; onMeasure uses these values instead of the parent's measure specs.
	 */
	private int mWidth, mHeight;

	// We can draw this view only with that sizes on canvas
	public OverlayView(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;

		ImageView logo = new ImageView(getContext());
		logo.setImageResource(PaymentFactory.getLogoResId(getContext()));

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(logo, lp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Relies on the logo added in the constructor being child 0.
		ImageView logo = (ImageView) getChildAt(0);
		Drawable logoDrawable = logo.getDrawable();

		int initialHeight = logoDrawable.getIntrinsicHeight();
		int initialWidth = logoDrawable.getIntrinsicWidth();

		// Logo height is a share of the overlay height, and the width keeps the drawable's aspect
		// ratio. For mHeight 1000, not purchased, and a 200x100 drawable, the height is 450 and
		// the width 900.
		double ratio = PaymentFactory.isPurchased(getContext()) ? 0.25 : 0.45;
		int height = (int) (mHeight * ratio);
		int width = (int) (initialWidth * ((float) height / initialHeight));

		logo.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// The placement is stored here for onLayout, so measuring must come before layout. With
		// mWidth 1200, the example logo gets l = 300 and t = 550.
		LayoutParams lp = (LayoutParams) logo.getLayoutParams();
		lp.t = mHeight - logo.getMeasuredHeight();
		lp.l = mWidth - logo.getMeasuredWidth();
		lp.width = logo.getMeasuredWidth();
		lp.height = logo.getMeasuredHeight();

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Children are placed only from their LayoutParams, relative to this view; the l, t,
			// r, b arguments are unused.
			child.layout(lp.l, lp.t, lp.l + lp.width, lp.t + lp.height);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		if (p instanceof LayoutParams) {
			return new LayoutParams(p);
		} else if (p instanceof MarginLayoutParams) {
			return new LayoutParams(p);
		} else {
			return new LayoutParams(p);
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Ensures children carry this class's LayoutParams, which onMeasure and onLayout cast to.
		return p instanceof LayoutParams && super.checkLayoutParams(p);
	}

	public static class LayoutParams extends MarginLayoutParams {
		/**
		 * Child offsets inside this view, filled in by onMeasure.
		 */
		int l, t;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/**
	 * Writes the rendered overlay as a PNG into the work image file. An IOException is only
	 * logged, and the same File is returned either way.
	 */
	public File getOverlayFilePath() {
		File overlay = OverlayHelper.getWorkImage(getContext());
		Bitmap image = getOverlayImg();

		OutputStream outStream = null;
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(overlay));
			image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();

		} catch (IOException ex) {
			SysLog.e("OverlayView", ex.getMessage(), ex);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ex) {
					SysLog.e("OverlayView", ex.getMessage(), ex);
				}
			}
		}
		return overlay;
	}

	public Bitmap getOverlayImg() {
		// onMeasure ignores its specs, so any values size the view to mWidth by mHeight.
		measure(9, 9);
		layout(0, 0, mWidth, mHeight);

		// ARGB_8888 keeps an alpha channel for the areas the view does not paint.
		Bitmap b = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		draw(c);
		return b;
	}
}
