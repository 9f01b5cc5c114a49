/*
 * Draws a horizontal scale: a bar at each non-virtual divider, a highlight over the selected
 * segment and a thin window bar along the bottom, each placed from offsets given as fractions of
 * the view width. The segment manager supplies the dividers, onSegmentSelected() the selection and
 * onWindowChanged() the window's start and zoom. Touches go to the gesture detector; a drag that
 * begins inside the window moves it, passes the proposed start to the listener and keeps the value
 * the listener returns.
 */
package com.beldenex.timemachine.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.arellomobile.android.anlibsupport.common.DimenUtils;
import com.beldenex.timemachine.audio.segment.IDivider;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;

public class ScaleView extends View implements ISegmentManager.OnSegmentChangeListener, GestureDetector.OnGestureListener {
  private static final float DIVIDER_WIDTH = 1.5f;
  private static final float WINDOW_HEIGHT = 1.5f;
  private ColorDrawable mSelectedSegmentDrawable;

  /**
   * invalidate() only schedules a redraw, so the selection set after it still reaches the next
   * onDraw(); a null segment collapses the highlight to zero width.
   */
  public void onSegmentSelected(ISegment segment) {
    invalidate();
    if (segment == null) {
      mSelectionStart = 0;
      mSelectionEnd = 0;
    } else {
      mSelectionStart = (float) segment.getLeftOffset();
      mSelectionEnd = (float) segment.getRightOffset();
    }
  }

  public void setSelectedSegmentDrawable(ColorDrawable drawable) {
    mSelectedSegmentDrawable = drawable;
  }

  /**
   * Receives a proposed start offset and returns the one the view should keep.
   */
  public interface OnStartOffsetChangeListener {
    float onStartOffsetChanged(float offset, boolean manual);
  }

  private Drawable mDividerDrawable;
  private Drawable mWindowDrawable;
  private int mDividerWidth;
  private int mWindowHeight;
  /**
   * mStartOffset, mSelectionStart and mSelectionEnd are fractions of the view width, scaled by
   * getWidth() when drawing.
   */
  private float mStartOffset;
  private float mZoom;
  /**
   * True once a gesture begins inside the window; cleared only by onGestureEnd().
   */
  private boolean mScrollingWindow;
  private float mSelectionStart;
  private float mSelectionEnd;

  private GestureDetector mGestureDetector;
  private OnStartOffsetChangeListener mStartOffsetChangeListener;
  private ISegmentManager mSegmentManager;

  public void setDividerDrawable(Drawable drawable) {
    mDividerDrawable = drawable;
  }

  public Drawable getDividerDrawable() {
    return mDividerDrawable;
  }

  public void setWindowDrawable(Drawable drawable) {
    mWindowDrawable = drawable;
  }

  public Drawable getWindowDrawable() {
    return mWindowDrawable;
  }

  public ScaleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ScaleView(Context context) {
    super(context);
    init();
  }

  private void init() {
    Context context = getContext();
    mGestureDetector = new GestureDetector(context, this);
    mGestureDetector.setIsLongpressEnabled(false);

    // Truncated to whole pixels: 1.5 dp at density 1 becomes 1 px.
    mDividerWidth = (int)DimenUtils.dpToPx(DIVIDER_WIDTH, context);
    mWindowHeight = (int)DimenUtils.dpToPx(WINDOW_HEIGHT, context);
  }

  public void setSegmentManager(ISegmentManager manager) {
    mSegmentManager = manager;
  }

  /**
   * The window spans from startOffset to startOffset + 1 / zoom of the width.
   */
  public void onWindowChanged(float startOffset, float zoom, boolean external) {
    mStartOffset = startOffset;
    mZoom = zoom;
    ViewCompat.postInvalidateOnAnimation(this);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled view returns false and consumes no touches.
    if (!isEnabled()) {
      return false;
    }
    return mGestureDetector.onTouchEvent(event);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // In the layout editor this method draws nothing.
    if (isInEditMode()) {
      return;
    }
    super.onDraw(canvas);

    // The segment manager and all three drawables must be set before drawing; none is
    // null-checked. The walk goes divider, right segment, that segment's right divider, until a
    // divider has no right segment.
    IDivider divider = mSegmentManager.getLeftDivider();
    while (divider != null) {
      // Virtual dividers are walked through but not drawn; each real one is an mDividerWidth-wide
      // bar at offset * width.
      if (!divider.isVirtual()) {
        int left = (int)(divider.getOffset() * getWidth());
        mDividerDrawable.setBounds(left, 0, left + mDividerWidth, getHeight());
        mDividerDrawable.draw(canvas);
      }
      ISegment segment = divider.getRightSegment();
      if (segment == null) {
        divider = null;
      } else {
        divider = segment.getRightDivider();
      }
    }
    int left = (int)(mStartOffset * getWidth());
    // Example: offset 0.25, zoom 2, width 400 gives a window from 100 to 300 px.
    int right = (int)((mStartOffset + 1.0 / mZoom) * getWidth());
    int bottom = getHeight();

    int selLeft = (int)(mSelectionStart * getWidth());
    int selRight = (int)(mSelectionEnd * getWidth());

    // The highlight is drawn after the dividers and the window last, so the window bar sits on
    // top.
    mSelectedSegmentDrawable.setBounds(selLeft, 0, selRight, bottom);
    mSelectedSegmentDrawable.draw(canvas);

    mWindowDrawable.setBounds(left, bottom - mWindowHeight, right, bottom);
    mWindowDrawable.draw(canvas);
  }

  public void setOnStartOffsetChangeListener(OnStartOffsetChangeListener listener) {
    mStartOffsetChangeListener = listener;
  }

  public OnStartOffsetChangeListener getOnStartOffsetChangeListener() {
    return mStartOffsetChangeListener;
  }

  @Override
  public void onSegmentChanges(ISegmentManager.IDelta delta) {
    ViewCompat.postInvalidateOnAnimation(this);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    float point = e.getX() / getWidth();
    // The point must lie strictly inside the window's span; elsewhere mScrollingWindow keeps its
    // value.
    if (point > mStartOffset && point < (mStartOffset + (1.0 / mZoom))) {
      mScrollingWindow = true;
    }
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
    //stub
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    boolean moving = false;
    if (mScrollingWindow) {
      // The listener is called without a null check, so it must be set before a drag. The pixel
      // distance becomes a fraction of width: 40 px on a 400 px view shifts the start by 0.1.
      moving = true;
      // The window moves with the finger; the editor clamps the offset and hands it back.
      mStartOffset = mStartOffsetChangeListener.onStartOffsetChanged(
          mStartOffset - (distanceX / getWidth()), false);
      ViewCompat.postInvalidateOnAnimation(this);
    }
    return moving;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    //stub
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onGestureEnd() {
    // The next gesture must start inside the window again to drag it.
    mScrollingWindow = false;
  }

  private float moveFromCenter(float value) {
    return value + 0.5f;
  }

  private float moveToCenter(float value) {
    return value - 0.5f;
  }
}
