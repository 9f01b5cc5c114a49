/*
 * Static helpers that attach short rotation animations to views, clear them, and read the default
 * display's size in pixels. Each rotation turns the view a full circle around its own centre in
 * 200 ms at an accelerating speed. Every animation method does nothing when given a null view.
 */
package com.beldenex.timemachine.ui.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Helper class for work with animation
 */
public class AnimationHelper {
	public static void RotationNegativeAnimation(View rotation, long startOffset){
		if (rotation != null) {
			// Turns from 0 to 360 degrees after startOffset milliseconds. The pivot values of 0.5
			// relative to self put the centre of rotation in the middle of the view.
			Animation a = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			a.setStartOffset(startOffset);
			a.setDuration(200);
			a.setInterpolator(new AccelerateInterpolator());
			rotation.setAnimation(a);
		}
	}
	
	public static void RotationPositiveAnimation(View rotation, long startOffset){
		if (rotation != null) {
			// Same as the method above, but it runs from 360 down to 0 degrees, so it turns the
			// other way.
			Animation a = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			a.setStartOffset(startOffset);
			a.setDuration(200);
			a.setInterpolator(new AccelerateInterpolator());
			rotation.setAnimation(a);
		}
	}
	
	public static void InfinityRotationPositiveAnimation(View rotation){
		if (rotation != null) {
			Animation a = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			a.setStartOffset(0);
			a.setDuration(200);
			a.setInterpolator(new AccelerateInterpolator());
			// Repeats without end until StopAnimation clears it.
			a.setRepeatCount(Animation.INFINITE);
			rotation.setAnimation(a);
		}
	}
	
	public static void StopAnimation(View rotation){
		if (rotation != null) {
			rotation.clearAnimation();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getWidth(Activity context) {
        Point size = new Point();
        WindowManager w = context.getWindowManager();

        // Newer devices fill a Point from getSize, while older ones use the deprecated getWidth
        // and getHeight, whose warnings the annotations suppress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.getDefaultDisplay().getSize(size);
            return size.x;
        } else {
            Display d = w.getDefaultDisplay();
            return d.getWidth();
        }
	}

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	public static int getHeight(Activity context) {
        Point size = new Point();
        WindowManager w = context.getWindowManager();

 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.getDefaultDisplay().getSize(size);
            return size.y;
        } else {
            Display d = w.getDefaultDisplay();
            return d.getHeight();
        }
	}
}
