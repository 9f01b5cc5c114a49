/*
 * Custom view that draws a centred row of page dots, with the dot for the current page enlarged
 * and a short animation between sizes. setCount sets the number of dots and remeasures.
 * setCurrent, also fed by onPageScrolled, records the previous index and starts a 200 ms animator.
 * onDraw reads the animator's value mTrans to grow the new dot and shrink the old one. Sizes and
 * colours start as dp and resource defaults that styled attributes can override. onMeasure stores
 * the row width in mFullWidth, which onDraw reuses to place the dots, so drawing relies on a prior
 * measure pass.
 */
package com.beldenex.timemachine.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

public class PagerDotStrip extends View implements ViewPager.OnPageChangeListener {
    private static final String TAG = "PagerDotStrip";
    private static final int DEFAULT_GAP = 5;
    private static final int DEFAULT_SEL_RAD = 10;
    private static final int DEFAULT_UNSEL_RAD = 7;
    private final Paint mSelectedPaint = new Paint();
    /**
     * Paints the unselected dots, and the previous dot while it shrinks.
     */
    private final Paint mUnselPaint;
    private int mGap;
    private int mSelRad;
    private int mUnselRad;
    private int mCount;
    private int mCurrent;
    private int mFullWidth;
    /**
     * -1 means no dot is shrinking; the animation's end listener sets it back to -1.
     */
    private int mPrevious = -1;
    /**
     * Animation progress from 0 to 1; 1 means the dots are at rest.
     */
    private float mTrans = 1.0f;
    private ObjectAnimator mAnimator;

    public PagerDotStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSelectedPaint.setAntiAlias(true);
        // Both paint colours set here are replaced below by the attribute colours or their
        // resource defaults.
        mSelectedPaint.setColor(getResources().getColor(R.color.projection_ripple_pre_lollipop_gray));

        mUnselPaint = new Paint();
        mUnselPaint.setAntiAlias(true);
        mUnselPaint.setColor(getResources().getColor(R.color.accent));

        // Default sizes in dp are converted to pixels and then serve as fallbacks when the
        // attributes are absent.
        mGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_GAP, getResources().getDisplayMetrics());
        mSelRad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SEL_RAD, getResources().getDisplayMetrics());
        mUnselRad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_UNSEL_RAD, getResources().getDisplayMetrics());

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PagerDotStrip, defStyleAttr, 0);

        mGap = arr.getDimensionPixelSize(R.styleable.PagerDotStrip_dotGap, mGap);
        mSelRad = arr.getDimensionPixelSize(R.styleable.PagerDotStrip_dotRadiusSelected, mSelRad);
        mUnselRad = arr.getDimensionPixelSize(R.styleable.PagerDotStrip_dotRadiusUnselected, mUnselRad);
        int selectedColor = arr.getColor(R.styleable.PagerDotStrip_dotSelectedColor, getResources().getColor(R.color.projection_text_selected));
        int unselectedColor = arr.getColor(R.styleable.PagerDotStrip_dotUnselectedColor, getResources().getColor(R.color.accent));

        mSelectedPaint.setColor(selectedColor);
        mUnselPaint.setColor(unselectedColor);

        // The TypedArray is released once all values are read and must not be used afterwards.
        arr.recycle();
    }

    public void setSelectedColor(int color) {
        mSelectedPaint.setColor(color);
    }

    public void setUnselectedColor(int color) {
        mUnselPaint.setColor(color);
    }

    public PagerDotStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerDotStrip(Context context) {
        this(context, null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager's position is the leftmost visible page. A drag back moves the dot at once,
        // while a drag forward moves it only when the next page becomes leftmost.
        setCurrent(position);
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void setCurrent(int idx) {
        // Repeated calls with the same index do nothing, so per-frame scroll callbacks don't
        // restart the animation.
        if (mCurrent != idx) {
            // Cancelling ends the running animation, whose end clears mPrevious, so it goes first.
            cancelTrans();
            mPrevious = mCurrent;
            mCurrent = idx;
            startTrans();
            invalidate();
        }
    }

    public void setCount(int count) {
        if (mCount != count) {
            mCount = count;
            // A new count changes the row width, so this needs a new measure, not just a redraw.
            requestLayout();
        }
    }

    private void cancelTrans() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    private void setTrans(float f) {
        mTrans = f;
        invalidate();
    }

    private void startTrans() {
        // Animates the "trans" property from 0 to 1. The end listener resets mTrans to 1, clears
        // mPrevious and drops the animator reference; it also runs after cancel, because
        // cancelling ends the animation.
        mAnimator = ObjectAnimator.ofFloat(this, "trans", 0.0f, 1.0f);
        mAnimator.setDuration(200);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTrans = 1.0f;
                mPrevious = -1;
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int dot = mCount;
        final int gap = Math.max(mCount - 1, 0);

        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);

        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        // Every dot is counted at the selected radius, so the row keeps its width as dots change
        // size. With 4 dots, a radius of 10 px and a gap of 5 px, the width is 2*10*4 + 5*3 = 95
        // px.
        mFullWidth = mSelRad * dot * 2 + mGap * gap;

        switch (wMode) {
            // UNSPECIFIED takes the content size, AT_MOST caps it at the offered size, and EXACTLY
            // takes the offered size as is. Height follows the same rule using one selected
            // diameter.
            case MeasureSpec.UNSPECIFIED:
                width += mFullWidth;
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(width + mFullWidth, wSize);
                break;
            case MeasureSpec.EXACTLY:
                width = wSize;
                break;
        }

        switch (hMode) {
            case MeasureSpec.UNSPECIFIED:
                height += mSelRad * 2;
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(height + mSelRad * 2, hSize);
                break;
            case MeasureSpec.EXACTLY:
                height = hSize;
                break;
        }
        setMeasuredDimension(width, height);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        final int pal = getPaddingLeft();
        final int par = getPaddingRight();
        final int pat = getPaddingTop();
        final int pab = getPaddingBottom();

        canvas.save();
        // Clipping to the padded area keeps the dots inside it when the view is smaller than the
        // row.
        canvas.clipRect(pal, pat, w - par, h - pab);
        canvas.translate(pal, pat);

        final int diff = mSelRad - mUnselRad;
        // As mTrans goes from 0 to 1, the current dot grows from the unselected to the selected
        // radius and the previous dot shrinks the other way. With radii 10 and 7 and mTrans at
        // 0.5, both dots are 8.5.
        float diffScaled = diff * mTrans;
        float diffScaledInv = diff * (1.0f - mTrans);
        float radiusCurr = mSelRad - diffScaledInv;
        float radiusPrev = mSelRad - diffScaled;

        // The origin moves to the centre inside the padding, so the dots are laid out starting
        // half the row width to its left.
        int x = -mFullWidth / 2 + mSelRad;
        canvas.translate((w - pal - par) / 2, (h - pat - pab) / 2);

        for (int i = 0; i < mCount; ++i) {
            if (i == mCurrent) {
                canvas.drawCircle(x, 0, radiusCurr, mSelectedPaint);
            } else if (mPrevious != -1 && i == mPrevious) {
                canvas.drawCircle(x, 0, radiusPrev, mUnselPaint);
            } else {
                canvas.drawCircle(x, 0, mUnselRad, mUnselPaint);
            }
            // Each step is one selected diameter plus a gap. For the 95 px row, x starts at -95/2
            // + 10 = -37 and the centres fall at -37, -12, 13 and 38.
            x += mGap + 2 * mSelRad;
        }

        canvas.restore();
    }
}
