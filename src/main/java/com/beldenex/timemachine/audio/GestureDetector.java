/*
 * Wraps the platform gesture detector and passes it every touch event, then signals the end of
 * each gesture to the same listener. One listener object therefore handles both the standard
 * gesture callbacks and onGestureEnd.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Android's gesture detector that also tells its listener when a gesture ends: onGestureEnd runs
 * after the last finger goes up or the gesture is cancelled.
 */
public class GestureDetector {

	/**
	 * Android's six gesture callbacks plus {@link #onGestureEnd()}.
	 */
	public interface OnGestureListener extends android.view.GestureDetector.OnGestureListener {
		/**
		 * Called once per gesture, after the other callbacks of its up or cancel event.
		 */
		void onGestureEnd();
	}

	private final android.view.GestureDetector mDetector;
	private final OnGestureListener mListener;

	public GestureDetector(Context context, OnGestureListener listener) {
		// The same listener receives the platform callbacks, so it sees every gesture step
		// followed by its end.
		mDetector = new android.view.GestureDetector(context, listener);
		mListener = listener;
	}

	public void setIsLongpressEnabled(boolean isLongpressEnabled) {
		mDetector.setIsLongpressEnabled(isLongpressEnabled);
	}

	/**
	 * @return true when a callback consumed the event
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// The platform detector runs first, so its callbacks for an up event, such as
		// onSingleTapUp or onFling, come before onGestureEnd.
		boolean handled = mDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Only the last finger's ACTION_UP counts, not ACTION_POINTER_UP; onGestureEnd runs
		// whether or not the event was consumed.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mListener.onGestureEnd();
		}
		return handled;
	}
}
