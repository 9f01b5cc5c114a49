/*
 * Puts a CropView into a FrameLayout parent, gives it an 800x600 white picture and lays it out at
 * exact sizes. The tests then drive it with single touch events or draw it into a bitmap. cropView
 * does the setup, layout repeats measure and layout, and touch sends one MotionEvent straight to
 * onTouchEvent. The checks cover getCrop after a drag, the frame after a new ratio and relayout,
 * the shade's colour and how the view measures against an exact height.
 */
package com.beldenex.timemachine.ui.fragments;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.cyvitec.zeitmaschine.R;

/**
 * The crop frame over an 800x600 white picture (density 1): its handles start at the middles of a
 * 600x600 frame, left at (100, 300) and right at (700, 300).
 */
@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

	private static CropView cropView(CropView view, int width, int height) {
		new FrameLayout(view.getContext()).addView(view);
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		view.setImage(picture);
		layout(view, width, height);
		return view;
	}

	private static void layout(CropView view, int width, int height) {
		// EXACTLY specs force the given size, so the frame geometry in the class comment holds.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private static void touch(CropView view, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(e);
		// Returns the event to the pool once the view has handled it.
		e.recycle();
	}

	/** The right handle, taken 10 px right of its middle, moves with the finger: 50 px right. */
	private static void dragRightHandle(CropView view) {
		// 710 grabs the handle 10 px right of its middle at 700; keeping that offset, the finger
		// at 760 puts the handle at 750, not 760.
		touch(view, MotionEvent.ACTION_DOWN, 710, 300);
		touch(view, MotionEvent.ACTION_MOVE, 760, 300);
		touch(view, MotionEvent.ACTION_UP, 760, 300);
	}

	@Test
	public void aHandleTakenOffItsMiddleFollowsTheFinger() {
		CropView view = cropView(new CropView(RuntimeEnvironment.getApplication()), 800, 600);
		// UNSPECIFIED frees the frame from the square start; every change of ratio is followed by
		// a layout.
		view.setRatio(CropView.UNSPECIFIED);
		layout(view, 800, 600);
		dragRightHandle(view);
		// Handles at 100 and 750 span 650 of the picture's 800 px, so the width is a fraction of
		// the picture width.
		assertEquals(650 / 800f, view.getCrop().width, 1e-6);
	}

	@Test
	public void aRelayoutAfterADragGivesTheFrameShown() {
		CropView view = cropView(new CropView(RuntimeEnvironment.getApplication()), 800, 600);
		view.setRatio(CropView.UNSPECIFIED);
		layout(view, 800, 600);
		dragRightHandle(view);
		view.setRatio(1f);
		layout(view, 800, 600); // the frame goes back to its start
		// The square frame is 600 of 800 px, so 0.75, and the earlier drag is gone.
		assertEquals(600 / 800f, view.getCrop().width, 1e-6);
	}

	@Test
	public void thePointColourLeavesTheShadeTranslucent() {
		// Sets point_color to opaque blue through an attribute set.
		CropView view = cropView(new CropView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.point_color, "#FF0000FF").build()), 800, 600);
		Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		int shade = screen.getPixel(50, 300); // white under the black shade of 0x99
		// White 255 under black at alpha 0x99 (153/255 = 0.6) keeps 0.4 of 255, so 102 = 0x66;
		// equal red and blue show that the blue point colour did not tint the shade.
		assertEquals(0x66, Color.red(shade), 3);
		assertEquals(0x66, Color.blue(shade), 3);
	}

	@Test
	public void anExactHeightWithNoMinimumWidthScalesThePictureUp() {
		CropView view = new CropView(RuntimeEnvironment.getApplication());
		view.setImage(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// At most 1000 wide and exactly 400 high: the 2:1 picture at 400 high is 800 wide, which
		// fits, so the view measures 800x400 though the bitmap is only 100x50.
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		assertEquals(800, view.getMeasuredWidth());
		assertEquals(400, view.getMeasuredHeight());
	}
}
