/*
 * Renders a scrollable, zoomable amplitude strip as a ring of twelve pre-rendered tiles: ten span
 * the view width and two are kept offscreen. onRangesChange turns each new start/end window into
 * one of two actions. Either it shifts the tiles by some pixels and re-decodes the ones that
 * rotated in, or it schedules a delayed re-decode of every tile. Decode jobs run as Runnables on
 * Amplitude.AMPLITUDE_HANDLER and ask for a repaint through Amplitude.HANDLER. draw paints the
 * tiles from mFirstBitmap onward, then timestamp labels and a time line. onBoundsChange must run
 * first, because mBoundsSet gates onRangesChange and the tiles are only created there.
 */
package com.beldenex.timemachine.audio.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicBoolean;

class DynamicAmplitudeDrawable extends AmplitudeDrawable {
    private final Rect mTextRect = new Rect();
    /**
     * Tile slots indexed modulo BITMAP_NUM; volatile because onBoundsChange swaps in a whole new
     * array that decode jobs read.
     */
    private volatile BitmapInfo[] mBitmaps = new BitmapInfo[BITMAP_NUM];
    /**
     * Per-slot deleted-range view for the span each tile shows; it must be set before an
     * AmplitudeCalc is built for that slot, since the job captures the entry at construction.
     */
    private final Ranges[] mRanges = new Ranges[BITMAP_NUM];
    private final AmplitudeCalc[] mAmplitudeCalcs = new AmplitudeCalc[BITMAP_NUM];
    /**
     * Slot of the leftmost drawn tile; the tile k places from the left lives in slot (mFirstBitmap
     * + k) % 12.
     */
    private int mFirstBitmap = 0;
    /**
     * Pixel offset of the leftmost tile from bounds.left, brought back between mFirstXBase and 0
     * by the slot rotation in onRangesChange.
     */
    private float mFirstX = 0;
    private float mFirstXBase;
    private boolean mBoundsSet;
    private FullAmplitudeCalc mFullAmplCalc;
    private Paint mTimeStampPaint = new Paint();
    private Paint mTimeStampShadowPaint = new Paint();
    /**
     * Set when every tile must be re-decoded; only a FullAmplitudeCalc that finishes uncancelled
     * clears it, and while it is set draw stretches the stale tiles.
     */
    private volatile boolean mFullRedraw;
    /**
     * Zoom factor accumulated since the last full decode; draw applies it about mScalePivot, which
     * is kept in range units.
     */
    private float mScale;
    private float mScalePivot;

    /**
     * Twelve slots: ten visible tiles plus one spare tile on each side.
     */
    private static final int BITMAP_NUM = 12, BITMAP_VISIBLE = 10, BITMAP_OFFSCREEN = 2;

    DynamicAmplitudeDrawable(Amplitude ampl, IDeletedRanges delRanges) {
        super(ampl, delRanges);
        // Before bounds are set this only raises mFullRedraw, since onRangesChange returns early.
        fullRedraw();
    }

    @Override
    public void fullRedraw() {
        mFullRedraw = true;
        // Passing the current start and end gives zero shift and zero range change, so the raised
        // flag alone leads to a new full decode of all tiles.
        onRangesChange(getStart(), getEnd());
    }

    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);

        mTimeStampPaint.setTextSize(textSize);
        mTimeStampPaint.setShadowLayer(12, 0, 0, getAmplitudeColor());
        mTimeStampPaint.setStrokeWidth(STROKE_WIDTH);
        mTimeStampPaint.setColor(getMajorColor());

        mTimeStampShadowPaint.setTextSize(textSize);
        mTimeStampShadowPaint.setStrokeWidth(12);
        mTimeStampShadowPaint.setColor(getAmplitudeColor());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The tile width rounds down, e.g. a 1005px view gives 100px tiles; draw uses the same
        // division.
        int bmpWidth = (int) ((float) bounds.width() / BITMAP_VISIBLE);
        mBitmaps = new BitmapInfo[BITMAP_NUM];
        for (int i = 0; i < BITMAP_NUM; i++) {
            Bitmap bmp = Bitmap.createBitmap(bmpWidth, bounds.height(),
                    Bitmap.Config.ARGB_8888);
            mBitmaps[i] = new BitmapInfo(bmp);
            // Any queued job for this slot is dropped and replaced by one bound to the new tile;
            // if the slot has no ranges yet, that job does nothing and the full redraw below fills
            // the tile.
            Amplitude.AMPLITUDE_HANDLER.removeCallbacks(mAmplitudeCalcs[i]);
            mAmplitudeCalcs[i] = new AmplitudeCalc(i);
            Amplitude.AMPLITUDE_HANDLER.post(mAmplitudeCalcs[i]);
        }

        // Integer arithmetic: with 100px tiles this gives -100, so one tile sits left of the view
        // and one right of it.
        mFirstX = -bmpWidth * BITMAP_OFFSCREEN / 2;
        mFirstXBase = mFirstX;
        mBoundsSet = true;
        fullRedraw();
    }

    @Override
    protected void onRangesChange(float newStart, float newEnd) {
        if (!mBoundsSet)
            return;
        float boundsWidth = (float) getBounds().width();
        float oldStart = getStart(), oldEnd = getEnd();
        float newRange = newEnd - newStart;
        float oldRange = oldEnd - oldStart;
        float deltaX = (oldStart - newStart) * (boundsWidth / newRange);
        float rangeDiff = Math.abs(newRange - oldRange);
        // Example: a 1000px view showing range 0.1 gives tiles of 0.01; moving start from 0.5 to
        // 0.51 gives deltaX -100px and bitmapsScrolled 1.
        int bitmapsScrolled = (int) Math.ceil(Math.abs((oldStart - newStart)
                / (boundsWidth / BITMAP_VISIBLE * (newRange / boundsWidth))));

        // A zoom, or a jump of more than five tiles, is handled by re-decoding every tile;
        // otherwise the tiles only move by deltaX pixels.
        if (rangeDiff > 0.001 || bitmapsScrolled > 5) {
            mFullRedraw = true;
        } else {
            mFirstX += deltaX;
        }

        /*
         * scale pivot p satisfies: newStart - p == dScale * (oldStart - p);
         * it is averaged with the previous pivot
         */
        mScale *= oldRange / newRange;
        // The line above multiplies mScale by old over new range, so zooming from range 0.4 to 0.2
        // doubles it. Changes under 1% skip the pivot, since 1 - dScale would be near zero.
        // Example: start moving from 0.2 to 0.3 with range going from 0.4 to 0.2 gives dScale 0.5
        // and pivot (0.3 - 0.1) / 0.5 = 0.4, which is mid-view in both windows.
        double dScale = newRange / oldRange;
        if (Math.abs(1 - dScale) > 0.01) {
            double newPivot = (newStart - oldStart * dScale) / (1 - dScale);
            mScalePivot += newPivot;
            mScalePivot /= 2;
        }

        float bmpRealWidth = boundsWidth / BITMAP_VISIBLE;
        int newFirstBitmap = -1;
        boolean rightShift = false;

        // check if the first rendered bitmap is out of canvas
        if (mFirstX < mFirstXBase) {
            // In the example mFirstX drops from -100 to -200, below the base, so the leftmost tile
            // has left the view. mFirstX moves back one tile width and the first slot advances by
            // one. newFirstBitmap keeps the old first slot plus 12 for the loop below.
            rightShift = true;
            newFirstBitmap = mFirstBitmap + BITMAP_NUM;
            mFirstX += bitmapsScrolled * bmpRealWidth;
            mFirstBitmap = (mFirstBitmap + bitmapsScrolled) % BITMAP_NUM;
        } else if (mFirstX > 0) {
            // An mFirstX above 0 leaves a gap at the left edge, so the first slot steps back by
            // the scrolled count and newFirstBitmap keeps the old first slot.
            rightShift = false;
            mFirstX -= bitmapsScrolled * bmpRealWidth;
            newFirstBitmap = mFirstBitmap;
			/*
			 * mFirstBitmap - bitmapsScrolled may be less 0, i.e. -1 if
			 * bitmapsScrolled == 1, so we take -bitmapsScrolled
			 */
            mFirstBitmap = (mFirstBitmap + BITMAP_NUM - bitmapsScrolled)
                    % BITMAP_NUM;
        }

        // Each tile spans a tenth of the visible range; deltaFirstX turns the pixel offset into
        // range units, e.g. -100px on a 1000px view of range 0.1 gives -0.01.
        float deltaRange = newRange / BITMAP_VISIBLE;
        float deltaFirstX = mFirstX * newRange / boundsWidth;

        if (mFullRedraw) {
            // The pending full decode is cancelled and removed from the queue, so only the newest
            // window gets decoded.
            if (mFullAmplCalc != null)
                mFullAmplCalc.cancel();
            Amplitude.AMPLITUDE_HANDLER.removeCallbacks(mFullAmplCalc);
            mFullAmplCalc = new FullAmplitudeCalc(mFirstBitmap, newStart,
                    deltaRange, deltaFirstX);

			/*
			 * Delay before decoding, so that excessive decode operations
			 * can be canceled by the following range changes
			 */
            Amplitude.AMPLITUDE_HANDLER.postDelayed(mFullAmplCalc, 50);

        } else if (newFirstBitmap != -1) {
            // newFirstBitmap may be equal to or above BITMAP_NUM, wrap it
            // into the array range
            newFirstBitmap = newFirstBitmap % BITMAP_NUM;
            int oldFirstBitmap = mFirstBitmap;

            // Slots between the new and the old first slot came in at the left and get positions 0
            // upward. Example: old first 5 and new first 4 redraw slot 4 as position 0. If the
            // step wrapped (old first 0, new first 11), adding 12 makes the loop visit slot 11 as
            // position 0.
            if (!rightShift) {
                if (mFirstBitmap > newFirstBitmap)
                    newFirstBitmap += BITMAP_NUM;
                // decode in reverse order
                for (int i = newFirstBitmap - 1; i >= oldFirstBitmap; i--) {
                    int bmpIdx = i - mFirstBitmap;
                    updateBitmap(newStart, i % BITMAP_NUM, deltaRange,
                            deltaFirstX, bmpIdx);
                }
            } else {
                if (newFirstBitmap > mFirstBitmap)
                    oldFirstBitmap += BITMAP_NUM;
                // Slots that left the view on the left are reused at the right end. In the
                // example, old first 0 and new first 1 make slot 0 position 0 - 1 + 12 = 11, the
                // rightmost tile.
                for (int i = newFirstBitmap; i < oldFirstBitmap; i++) {
                    int bmpIdx = i - mFirstBitmap + BITMAP_NUM;
                    updateBitmap(newStart, i % BITMAP_NUM, deltaRange,
                            deltaFirstX, bmpIdx);
                }
            }
        }
    }

    /**
     * Recomputes the range of one slot at tile position bmpIdx and marks it invalid, so draw
     * paints background there until its new job finishes. Both ends are clamped at 0. Example:
     * newStart 0.5, deltaRange 0.01, deltaFirstX -0.01 and bmpIdx 11 give 0.6 to 0.61.
     */
    private void updateBitmap(float newStart, int newBmpIdx, float deltaRange,
                              float deltaFirstX, int bmpIdx) {
        float from = Math.max(0, newStart + bmpIdx * deltaRange + deltaFirstX);
        float to = Math.max(0, newStart + (bmpIdx + 1) * deltaRange
                + deltaFirstX);
        // This entry must be set before the new AmplitudeCalc is constructed, since the job
        // captures it.
        mRanges[newBmpIdx] = getDeletedRanges().getRanges(from, to);
        mBitmaps[newBmpIdx].invalid = true;
        AmplitudeCalc calc;

        if ((calc = mAmplitudeCalcs[newBmpIdx]) != null) {
            // A cancelled job that is already running leaves the invalid flag to its replacement.
            calc.cancel();
        }

        Amplitude.AMPLITUDE_HANDLER.removeCallbacks(calc);
        mAmplitudeCalcs[newBmpIdx] = new AmplitudeCalc(newBmpIdx);

        Amplitude.AMPLITUDE_HANDLER.post(mAmplitudeCalcs[newBmpIdx]);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int top = bounds.top;
        int saveCount = canvas.save();
		/*
		 * we scale whole canvas to achieve approximate visual result of
		 * scrolling/scaling before the gesture end
		 */
        int boundsWidth = bounds.width();
        // While a full decode is pending, the old tiles are stretched by mScale about the pivot's
        // current pixel position. Example: pivot 0.4 in window 0.3 to 0.5 on 1000px maps to x 500.
        if (mFullRedraw) {
            float start = getStart(), end = getEnd();
            float range = end - start;
            float canvasRatio = (float) boundsWidth / range;
            float newMarkerLoc = canvasRatio * (mScalePivot - start);
            canvas.scale(mScale, 1, newMarkerLoc, 0);
        } else {
            // With no full decode pending, the accumulated zoom is reset, so the next gesture
            // starts from scale 1 and a fresh pivot.
            mScalePivot = 0;
            mScale = 1;
        }

        int bmpWidth = boundsWidth / BITMAP_VISIBLE;
		/*
		 * View is always same, so we can use the same recycled bitmaps to draw
		 * the amplitude chart.
		 */
        for (int ii = mFirstBitmap; ii < mFirstBitmap + BITMAP_NUM; ii++) {
            BitmapInfo info = mBitmaps[ii % BITMAP_NUM];
            Bitmap bmp = info.bitmap;
            float leftBmp = bounds.left + mFirstX + (ii - mFirstBitmap)
                    * bmpWidth;
            int restoreCount = canvas.save();
            canvas.clipRect(leftBmp, top, leftBmp + bmpWidth, top
                    + bounds.height());

            if (info.invalid) {
                canvas.drawColor(getBgColor());
            } else {
                synchronized (bmp) {
                    canvas.drawBitmap(bmp, leftBmp, top, null);
                }
            }
            canvas.restoreToCount(restoreCount);
        }
        canvas.restoreToCount(saveCount);

        // draw timestamps
        saveCount = canvas.save();
        float leftBmp = bounds.left + mFirstX;
        // Labels may reach 1.2 view widths past the left edge of the leftmost tile.
        canvas.clipRect(leftBmp, top, leftBmp + boundsWidth * 1.2f, top
                + bounds.height());
        // Don't draw timestamps OOB. OOB == out of bound
        double trackDuration = getAmplitude().getSize(getDeletedRanges());
        // Start and end are fractions of the track; multiplying by its size after deleted ranges
        // gives the positions used for the labels.
        long startMillis = (long) (getStart() * trackDuration);
        long endMillis = (long) (getEnd() * trackDuration);
        TimeStamps timeStamps = TimeStamps.of(startMillis, endMillis);
        // Labels and ticks stand on a line at two thirds of the height.
        int visibleHeight = (int) (bounds.height() * 4f / 6f);
        // When idle, only the current level is drawn at full alpha; while touched, the next,
        // previous and current levels are drawn, each with its own alpha.
        if (!isTouched()) {
            drawLevel(canvas, mTimeStampPaint, timeStamps.getCurrent(),
                    startMillis, endMillis, boundsWidth, visibleHeight, true);
        } else {
            TimeStamps.Level next = timeStamps.getNext();
            TimeStamps.Level prev = timeStamps.getPrev();
            TimeStamps.Level current = timeStamps.getCurrent();
            drawLevel(canvas, mTimeStampPaint, next, startMillis, endMillis,
                    boundsWidth, visibleHeight, false);
            drawLevel(canvas, mTimeStampPaint, prev, startMillis, endMillis,
                    boundsWidth, visibleHeight, false);
            drawLevel(canvas, mTimeStampPaint, current, startMillis,
                    endMillis, boundsWidth, visibleHeight, false);
        }
        canvas.restoreToCount(saveCount);
        drawTimeLine(canvas, bounds, visibleHeight);
    }

    /**
     * The line is raised by half the stroke, so its lower edge rests on visibleHeight.
     */
    public void drawTimeLine(Canvas canvas, Rect bounds, int visibleHeight) {
        mTimeStampPaint.setAlpha(0xFF);
        canvas.drawLine(bounds.left, visibleHeight - STROKE_WIDTH / 2,
                bounds.right, visibleHeight - STROKE_WIDTH / 2, mTimeStampPaint);
    }

    /**
     * Each timestamp gets an x proportional to its offset in the window, e.g. 2500 in 0 to 10000
     * on 1000px gives x 250. The shadow text and then the main text are drawn 1.5 text heights
     * above the line, only when the label ends inside the width. A tick is always drawn.
     * fontBlackMode forces alpha 255.
     */
    private void drawLevel(Canvas canvas, Paint paint,
                           TimeStamps.Level level, long startMillis, long endMillis,
                           long width, float height, boolean fontBlackMode) {
        if (level == null || level.getTimeStamps() == null
                || level.getTimeStamps().length == 0)
            return;
        final float TEXT_SHIFT_FROM_LINE = 1.5f;
        paint.setAlpha(fontBlackMode ? 255 : level.getAlpha());
        mTimeStampShadowPaint.setAlpha(fontBlackMode ? 255 : level.getAlpha());
        double timeStampsRatio = width / (double) (endMillis - startMillis);
        for (long millis : level.getTimeStamps()) {
            String text = getTimeStampText(millis / 1000);

            mTimeStampPaint.getTextBounds(text, 0, text.length(), mTextRect);
            // This second measurement overwrites the first, so the layout uses the shadow paint's
            // bounds.
            mTimeStampShadowPaint.getTextBounds(text, 0, text.length(), mTextRect);
            float x = (float) ((millis - startMillis) * timeStampsRatio);

            if (mTextRect.width() + x < width) {
                canvas.drawText(text, x, height - mTextRect.height()
                        * TEXT_SHIFT_FROM_LINE, mTimeStampShadowPaint);
                canvas.drawText(text, x, height - mTextRect.height()
                        * TEXT_SHIFT_FROM_LINE, paint);
            }

            canvas.drawLine(x, height, x, height - mTextRect.height(),
                    mTimeStampPaint);
        }
    }

    /**
     * Turns whole seconds into MM:SS, e.g. 125 gives 02:05; minutes are not wrapped into hours, so
     * 6000 gives 100:00.
     */
    public String getTimeStampText(long seconds) {
        long minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /** Decoder for individual bitmaps; */
    private class AmplitudeCalc implements Runnable {
        private final Ranges mRanges;
        private final Amplitude mAmplitude;
        private final BitmapInfo mBitmap;
        private final AtomicBoolean mCancelSignal = new AtomicBoolean(false);

        public AmplitudeCalc(int slot) {
            // The slot's ranges and tile are captured here, so later replacement of mRanges or
            // mBitmaps entries does not change a queued job.
            mRanges = DynamicAmplitudeDrawable.this.mRanges[slot];
            mAmplitude = DynamicAmplitudeDrawable.this.getAmplitude();
            mBitmap = mBitmaps[slot];
        }

        @Override
        public void run() {
            // A slot whose ranges were never set, as right after onBoundsChange, is skipped; the
            // full decode fills it.
            if (mRanges == null || mBitmap == null)
                return;
            mRanges.reset();
            mAmplitude.updateBitmap(mRanges, mBitmap.bitmap, mBitmap.buffer,
                    getBgColor(), getAmplitudeColor(), getAmplShadowColor(),
                    mCancelSignal);
            // A cancelled decode leaves its tile invalid for the decode that replaced it.
            if (!mCancelSignal.get()) {
                mBitmap.invalid = false;
            }
            // The repaint is requested through Amplitude.HANDLER, not from the handler running
            // this job.
            Amplitude.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            });
        }

        public void cancel() {
            mCancelSignal.set(true);
        }
    }

    /** Decoder for bitmap buffer; updates every bitmap in a row */
    private class FullAmplitudeCalc implements Runnable {
        private final Amplitude mAmplitude;
        private final float newStart;
        private final float deltaRange;
        private final float deltaFirstX;
        private final int firstBitmap;
        private final AtomicBoolean mCancelSignal = new AtomicBoolean(false);

        public FullAmplitudeCalc(int firstBitmap, float newStart,
                                 float deltaRange, float deltaFirstX) {
            this.firstBitmap = firstBitmap;
            this.newStart = newStart;
            this.deltaRange = deltaRange;
            this.deltaFirstX = deltaFirstX;
            mAmplitude = getAmplitude();
        }

        @Override
        public void run() {
            // Fresh tiles are about to replace the stretched ones, so the draw-time zoom goes back
            // to 1.
            mScale = 1.0f;
            // Walks all twelve slots from the given first slot and stops between tiles once
            // cancelled. Each tile's range uses the same formula as updateBitmap, and each
            // finished tile triggers a repaint.
            for (int ii = firstBitmap; ii < firstBitmap + BITMAP_NUM
                    && !mCancelSignal.get(); ii++) {
                int slot = ii % BITMAP_NUM;

                if (mBitmaps[slot] != null) {
                    int bmpIdx = ii - firstBitmap;
                    float from = Math.max(0, newStart + bmpIdx * deltaRange
                            + deltaFirstX);
                    float to = Math.max(0, newStart + (bmpIdx + 1) * deltaRange
                            + deltaFirstX);
                    mRanges[slot] = getDeletedRanges().getRanges(
                            from, to);
                    BitmapInfo bmpInfo = mBitmaps[slot];
                    mAmplitude.updateBitmap(mRanges[slot],
                            bmpInfo.bitmap, bmpInfo.buffer, getBgColor(),
                            getAmplitudeColor(), getAmplShadowColor(),
                            mCancelSignal);
                    mBitmaps[slot].invalid = false;
                    Amplitude.HANDLER.post(new Runnable() {

                        @Override
                        public void run() {
                            invalidateSelf();
                        }

                    });
                }
            }
            // A cancelled run leaves the flag to the run that replaced it.
            if (!mCancelSignal.get()) {
                mFullRedraw = false;
            }
        }

        public void cancel() {
            mCancelSignal.set(true);
        }
    }

    /**
     * A tile bitmap with an int pixel buffer of matching size, e.g. 100x300 gives 30000 entries;
     * invalid is volatile because decode jobs clear it and draw reads it.
     */
    private static class BitmapInfo {
        public volatile boolean invalid = false;
        public final Bitmap bitmap;
        // pixel buffer sized to the bitmap
        public final int[] buffer;

        public BitmapInfo(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.buffer = new int[bitmap.getWidth() * bitmap.getHeight()];
        }
    }

    public static final float STROKE_WIDTH = 3f;
}
