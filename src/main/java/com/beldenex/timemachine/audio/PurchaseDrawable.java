/*
 * Drawable that fills its bounds with a background colour and draws a bitmap resource centred over
 * it. The constructor posts a BitmapLoader to the main looper to decode the bitmap, and draw
 * paints nothing until that loader has run. mLock guards mBitmap and mSrc between the loader and
 * draw. recycle frees the bitmap and removes the loader if it has not run yet.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class PurchaseDrawable extends Drawable {

    private Rect mSrc = new Rect();
    private Rect mDst = new Rect();

    private final BitmapLoader mBitmapLoader;
    private final Handler mHandler;

    private final Object mLock = new Object();
    private Bitmap mBitmap;

    private int mBackgroundColor;

    public PurchaseDrawable(int backgroundColor, final int bitmapRes, final Context context) {
        mBackgroundColor = backgroundColor;
        mBitmapLoader = new BitmapLoader(bitmapRes, context);
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(mBitmapLoader);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            final Rect bounds = getBounds();
            final int save = canvas.save();
            canvas.clipRect(bounds);

            synchronized (mLock) {
                canvas.drawColor(mBackgroundColor);
                final int centerX = bounds.centerX();
                final int centerY = bounds.centerY();
                final int w = mSrc.width();
                final int h = mSrc.height();

                // The scale takes the larger of the two bounds-to-bitmap ratios and is capped at
                // 1, so the bitmap is never enlarged; it is then halved to give half-extents
                // around the centre. For example, 400x200 bounds and a 100x100 bitmap give max(4,
                // 2) = 4, capped to 1. That yields a centred 100x100 rectangle, clipped to the
                // bounds.
                double scale = Math.max((double) bounds.width() / w, (double) bounds.height() / h);
                scale = Math.min(1.0, scale);
                scale *= 0.5;

                mDst.set(
                        (int) (centerX - w * scale),
                        (int) (centerY - h * scale),
                        (int) (centerX + w * scale),
                        (int) (centerY + h * scale)
                );

                canvas.drawBitmap(mBitmap, mSrc, mDst, null);
            }

            canvas.restoreToCount(save);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        if (mHandler != null && mBitmapLoader != null) {
            mHandler.removeCallbacks(mBitmapLoader);
        }
    }

    private class BitmapLoader implements Runnable {
        private int mResId;
        private Context mContext;

        public BitmapLoader(final int resId, final Context context) {
            mResId = resId;
            mContext = context;
        }

        @Override
        public void run() {
            synchronized (mLock) {
                mBitmap = BitmapFactory.decodeResource(mContext.getResources(), mResId);
                if (mBitmap == null) {
                    // A resource that doesn't decode throws here, on the main-thread handler that
                    // runs the loader.
                    throw new IllegalStateException("invalid resource id");
                }
                // The source rectangle covers the whole decoded bitmap, which draw scales into
                // mDst.
                mSrc.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
    }
}
