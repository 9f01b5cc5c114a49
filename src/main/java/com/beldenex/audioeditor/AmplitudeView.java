/*
 * Draws a scrolling amplitude chart fed by an AmplitudeController. While a controller is set and
 * the view is attached, a main-looper loop redraws the view every 50 ms. Each draw copies the
 * newest samples through fill, newest first, and turns them into two line-segment arrays. Black
 * bars rise from a baseline at two thirds of the height, and shorter gray mirror bars hang below
 * it as a shadow. Layout sizes the buffers at one sample column per SCALE pixels.
 */
package com.beldenex.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

public class AmplitudeView extends View {

    /**
     * SCALE is the pixels per sample column. SHADOW_PART is the share of the height below the
     * baseline, which is also how long the shadow bar is relative to its sample.
     */
    public static final float SCALE = 4f;
    public static final float SHADOW_PART = 1 / 3f;
    /**
     * Works like the controller's handler: on API 22 and up, messages are marked asynchronous so
     * they are not held back by sync barriers.
     */
    private static final Handler HANDLER =
    new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                msg.setAsynchronous(true);
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    };

    private final InvalidateRunnable mInvalidateRunnable = new InvalidateRunnable();
    private Paint mAmplitudePaint;
    private Paint mAmplitudeShadowPaint;

    private AmplitudeController mAmplitudeController;
    private int mDrawSteps;
    private int[] mAmplitudeBuffer;
    private float[] mAmplitudeSeriesLinesBuffer;
    private float[] mAmplitudeShadowSeriesLinesBuffer;

    public AmplitudeView(Context context) {
        super(context);
        init();
    }

    public AmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AmplitudeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mAmplitudePaint = new Paint();
        mAmplitudePaint.setColor(Color.BLACK);
        mAmplitudePaint.setStrokeWidth(2);
        mAmplitudePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mAmplitudeShadowPaint = new Paint();
        mAmplitudeShadowPaint.setColor(Color.LTGRAY);
        mAmplitudeShadowPaint.setStrokeWidth(2);
        mAmplitudeShadowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void initBuffers(int drawStepCount) {
        mDrawSteps = drawStepCount;
        // Each bar is one segment of four floats (x0, y0, x1, y1), and the arrays get one segment
        // more than there are steps. Buffers are reallocated only when the size changes.
        final int newSeriesLinesBufferSize = (mDrawSteps + 1) * 4;
        if (mAmplitudeSeriesLinesBuffer == null
            || mAmplitudeSeriesLinesBuffer.length != newSeriesLinesBufferSize) {
            mAmplitudeSeriesLinesBuffer = new float[newSeriesLinesBufferSize];
            mAmplitudeShadowSeriesLinesBuffer = new float[newSeriesLinesBufferSize];
        }

        if (mAmplitudeBuffer == null || mAmplitudeBuffer.length != mDrawSteps) {
            mAmplitudeBuffer = new int[mDrawSteps];
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a width of 400 px gives 100 steps, a sample buffer of 100 ints and line buffers
        // of 404 floats each.
        initBuffers((int) (((right - left) / SCALE)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        drawLines(canvas, getWidth());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAmplitudeController != null) {
            mInvalidateRunnable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the loop. Attaching restarts it only if a controller is set.
        mInvalidateRunnable.end();
        super.onDetachedFromWindow();
    }

    /**
     * A non-null controller starts the redraw loop, and null stops it; the loop also stops while
     * the view is detached.
     */
    public void setAmplitudeController(AmplitudeController amplitudeController) {
        mAmplitudeController = amplitudeController;
        if (mAmplitudeController != null) {
            mInvalidateRunnable.start();
        } else {
            mInvalidateRunnable.end();
        }
    }

    protected void drawLines(Canvas canvas, int width) {
        // Until the first layout the buffers are null, so nothing is drawn.
        if (mAmplitudeController == null || mAmplitudeSeriesLinesBuffer == null) {
            return;
        }

        mAmplitudeController.fill(mAmplitudeBuffer);

        // Segment 0 has zero length at the origin, in both series.
        mAmplitudeSeriesLinesBuffer[0] = 0;
        mAmplitudeSeriesLinesBuffer[1] = 0;
        mAmplitudeSeriesLinesBuffer[2] = mAmplitudeSeriesLinesBuffer[0];
        mAmplitudeSeriesLinesBuffer[3] = mAmplitudeSeriesLinesBuffer[1];

        mAmplitudeShadowSeriesLinesBuffer[0] = 0;
        mAmplitudeShadowSeriesLinesBuffer[1] = 0;
        mAmplitudeShadowSeriesLinesBuffer[2] = mAmplitudeSeriesLinesBuffer[0];
        mAmplitudeShadowSeriesLinesBuffer[3] = mAmplitudeSeriesLinesBuffer[1];

        // coef maps the controller's maximum to the full height. Example: height 300 and max 1000
        // give 0.3 px per unit and a baseline at 200. A sample of 500 then draws a black bar from
        // y 200 up to 100 and a gray bar from 200 down to 250.
        final float coef = (float) (getHeight() / (double) mAmplitudeController.getMax());
        final int shadowSideY = (int) (getHeight() * (1-SHADOW_PART));

        for (int i = 1; i < mDrawSteps; i++) {
            // x runs leftward from the right edge. Step i sits i columns in, so newer samples
            // appear further right.
            final float x = width - (float) width / mDrawSteps * i;
            mAmplitudeSeriesLinesBuffer[i * 4 + 0] = x;
            mAmplitudeSeriesLinesBuffer[i * 4 + 1] = shadowSideY;
            mAmplitudeSeriesLinesBuffer[i * 4 + 2] = x;
            mAmplitudeSeriesLinesBuffer[i * 4 + 3] = shadowSideY - mAmplitudeBuffer[i] * coef * (1-SHADOW_PART);

            mAmplitudeShadowSeriesLinesBuffer[i * 4 + 0] = x;
            mAmplitudeShadowSeriesLinesBuffer[i * 4 + 1] = shadowSideY + mAmplitudeBuffer[i] * coef * SHADOW_PART;
            mAmplitudeShadowSeriesLinesBuffer[i * 4 + 2] = x;
            mAmplitudeShadowSeriesLinesBuffer[i * 4 + 3] = shadowSideY;
        }

        canvas.drawLines(mAmplitudeSeriesLinesBuffer, mAmplitudePaint);
        canvas.drawLines(mAmplitudeShadowSeriesLinesBuffer, mAmplitudeShadowPaint);
    }

    public int getShadowY() {
        // The same baseline that drawLines uses.
        return (int) (getHeight() * (1-SHADOW_PART));
    }

    public float getRadius() {
        // The distance from the midpoint of one vertical edge to a corner on the opposite edge:
        // sqrt(w² + (h/2)²).
        return  (float) Math.sqrt(getWidth()*getWidth() + ((getHeight()*getHeight())/4.));
    }

    /**
     * Every 50 ms this invalidates and also requests an animation-frame redraw. It keeps
     * rescheduling itself until end is called; start runs a single loop however often it is called.
     */
    private final class InvalidateRunnable implements Runnable {

        @Override
        public void run() {
            invalidate();
            ViewCompat.postInvalidateOnAnimation(AmplitudeView.this);
            HANDLER.postDelayed(this, 50);
        }

        public void start() {
            // Removing any pending post first keeps a single loop, even when start is called
            // repeatedly.
            HANDLER.removeCallbacks(this);
            HANDLER.post(this);
        }

        public void end() {
            HANDLER.removeCallbacks(this);
        }
    }
}
