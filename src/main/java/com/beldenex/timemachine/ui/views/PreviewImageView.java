/*
 * Draws an ImageView's content and, unless it is marked as a photo preview, overlays black strips
 * along the top and bottom of the drawable's bounds. Each strip carries a row of small white
 * squares. The dp sizes from init are replaced on every qualifying draw by sizes derived from the
 * bounds height, so the strips scale with the image.
 */
package com.beldenex.timemachine.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.arellomobile.android.anlibsupport.common.DimenUtils;

public class PreviewImageView extends ImageView {

    private Paint mBlackPaint, mWhitePaint;
    /**
     * Sizes of the strips, squares and gaps; the dp values from init hold only until onDraw
     * recomputes them.
     */
    private int mPaddingBetween, mLineHeigh, mSquareHeight, mSquareWidth, mPaddingTop;
    private boolean mPhotoPreview;

    public PreviewImageView(Context context) {
        super(context);
        init();
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.BLACK);
        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.WHITE);
        mPaddingBetween = (int) DimenUtils.dpToPx(5, getContext());
        mLineHeigh = (int) DimenUtils.dpToPx(10, getContext());
        mPaddingTop = (int) DimenUtils.dpToPx(2, getContext());
        mSquareHeight = mLineHeigh - mPaddingTop * 2;
        mSquareWidth = (int) DimenUtils.dpToPx(8, getContext());
    }

    /**
     * True turns the strips off. The flag is read on the next draw, which this method does not
     * request.
     */
    public void setPhotoPreview(boolean preview) {
        mPhotoPreview = preview;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Requires a drawable with a positive intrinsic size.
        if (!mPhotoPreview && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            Rect bounds = getDrawable().getBounds();
            // For bounds 500 pixels high, the strip is 50, the inner padding 15, the square 20x20
            // and the gap 24, so squares repeat every 44 pixels.
            mLineHeigh = (int) (bounds.height() * 0.1f);
            mPaddingTop = (int) (mLineHeigh * 0.3f);
            mSquareHeight = mLineHeigh - mPaddingTop * 2;
            mSquareWidth = mSquareHeight;
            mPaddingBetween = (int) (mSquareHeight * 1.2f);

            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + mLineHeigh, mBlackPaint);
            // The bottom strip follows the drawable bounds, as the top strip does.
            canvas.drawRect(bounds.left, bounds.bottom - mLineHeigh, bounds.right, bounds.bottom, mBlackPaint);

            // Both strips of squares start at the same random offset
            int startLeft = (int) (bounds.left + Math.random() * mPaddingBetween);
            int left = startLeft;
            int top = bounds.top + mPaddingTop;
            // Squares are drawn while their left edge is inside the bounds, so the last one can
            // extend past the right edge.
            while (left < bounds.right) {
                canvas.drawRect(left, top, left + mSquareWidth, top + mSquareHeight, mWhitePaint);
                left += mSquareWidth + mPaddingBetween;
            }

            left = startLeft;
            // The lower row sits inside the bottom strip with the same padding as the top row.
            top = bounds.bottom - mLineHeigh + mPaddingTop;
            while (left < bounds.right) {
                canvas.drawRect(left, top, left + mSquareWidth, top + mSquareHeight, mWhitePaint);
                left += mSquareWidth + mPaddingBetween;
            }
        }
    }
}
