/*
 * Draws a round record button. While idle it shows a microphone icon. While animating it shows an
 * elapsed-time label and a translucent pulse ring whose thickness follows the recorder's
 * amplitude. onMeasure makes the view square, at most 100 dp, and derives the microphone, minimum
 * and maximum radii. onLayout then caps the maximum radius at a quarter of the width of the
 * ancestor with id view_root. During animation, each onDraw computes a target radius, moves the
 * current radius part of the way toward it and requests another frame, so the pulse keeps moving
 * for as long as mAnimation is true. Edit mode draws a static preview with the ring at full width.
 */
package com.beldenex.audioeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.common.DimenUtils;

public class DialectRecordView extends View {

    /**
     * Largest ratio of the pulse radius to mMinRadius. It also sets the starting mMaxRadius.
     */
    private static final float MAX_KOEF = 2;

    private static final int MIC_CONTUR = 1;
    /**
     * Easing divisors: each frame closes half the gap when growing and a fifth when shrinking, so
     * the pulse rises quickly and decays slowly.
     */
    private static final int DELAY_UP_KOEF = 2;
    private static final int DELAY_DOWN_KOEF = 5;
    private static final int MIN_APLITUDE_DIVIDER = 1000;

    private boolean mAnimation;

    private float mCurrentRadius;
    private float mTargetRadius;
    private int mMicRadius;
    private int mMinRadius;
    private float mKoef;

    private int mPadding;
    private int mContur;

    private Paint mPulsePaint;
    private Paint mMicConturPaint;
    private Paint mPressedConturPaint;
    private Paint mBackgroundPaint;
    private int mMaxRadius;
    private Drawable mMicImage;
    private VoiceRecorder mRecorder;
    private double mAplitudeDivider = MIN_APLITUDE_DIVIDER;
    private long mLastUpTime = -1;
    private TextPaint mTextPaint;
    private float mTextSize;
    private long mSeconds = 0;
    private boolean mPressed;

    public DialectRecordView(Context context) {
        super(context);
        init();
    }

    public DialectRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialectRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        this.mKoef = MAX_KOEF;

        mPadding = (int) DimenUtils.dpToPx(4f, getContext());
        mContur = (int) DimenUtils.dpToPx(MIC_CONTUR, getContext());

        mPulsePaint = new Paint();
        final int dialectColor = getResources().getColor(R.color.red);
        // Keeps the RGB of the red resource and sets alpha to 0x44, which gives a translucent
        // ring.
        mPulsePaint.setColor(dialectColor & 0xFFFFFF | 0x44000000);
        mPulsePaint.setAntiAlias(true);
        mPulsePaint.setStyle(Paint.Style.STROKE);

        mMicConturPaint = new Paint();
        mMicConturPaint.setColor(Color.LTGRAY);
        mMicConturPaint.setStyle(Paint.Style.STROKE);
        mMicConturPaint.setStrokeWidth(DimenUtils.dpToPx(2f, getContext()));
        mMicConturPaint.setAntiAlias(true);

        mPressedConturPaint = new Paint();
        mPressedConturPaint.setColor(0xFFAAAAAA);
        mPressedConturPaint.setStyle(Paint.Style.STROKE);
        mPressedConturPaint.setStrokeWidth(DimenUtils.dpToPx(4f, getContext()));
        mPressedConturPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(dialectColor);

        if (!isInEditMode()) {
            mMicImage = getResources().getDrawable(R.drawable.icon_rec);
        }

        mTextPaint = new TextPaint();
        mTextSize = DimenUtils.spToPx(30f, getContext());
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widht = 0;
        int height = 0;
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);

        // In UNSPECIFIED mode the dimension stays 0.
        if (hMode == MeasureSpec.EXACTLY || hMode == MeasureSpec.AT_MOST) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        if (wMode == MeasureSpec.EXACTLY || wMode == MeasureSpec.AT_MOST) {
            widht = MeasureSpec.getSize(widthMeasureSpec);
        }

        // The smaller side wins, which keeps the view square. Example: 300 by 200 becomes 200 by
        // 200, then the size is capped at 100 dp.
        if (widht > height) {
            widht = height;
        } else {
            height = widht;
        }

        int max = (int) DimenUtils.dpToPx(100f, getContext());
        if (widht > max) {
            widht = height = max;
        }

        setMeasuredDimension(widht, height);

        // Example: a 200 px square with no top padding and a 4 dp padding of 8 px gives mMicRadius
        // 100, mMinRadius 108 and mMaxRadius 216, before onLayout caps it.
        int center = this.getMeasuredHeight() / 2;
        mMicRadius = center - getPaddingTop();
        mMinRadius = mMicRadius + mPadding;
        mMaxRadius = (int) (mMinRadius * mKoef);

        // The icon is inset three paddings inside the microphone circle.
        final int imageR = mMicRadius - mPadding * 3;
        if (!isInEditMode()) {
            mMicImage.setBounds(center - imageR, center - imageR, center + imageR, center + imageR);
        }
    }

    public void setAnimation(boolean animation) {
        this.mAnimation = animation;
        if (mAnimation) {
            // Each new animation starts the pulse from the minimum radius.
            mCurrentRadius = mMinRadius;
        }
        invalidate();
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The pressed flag is set on DOWN and cleared on UP or CANCEL. It only changes which
        // contour paint is used, and the event still goes to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressed = true;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            mPressed = false;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int center = this.getHeight() / 2;

        canvas.drawCircle(center, center, mMicRadius, mBackgroundPaint);

        if (isInEditMode()) {
            // Preview only: the ring spans from the microphone edge plus the contour out to
            // mMaxRadius.
            final int width = mMaxRadius - mMicRadius - mContur;
            mPulsePaint.setStrokeWidth(width);
            canvas.drawCircle(center, center, mMicRadius + width / 2, mPulsePaint);
            canvas.drawCircle(center, center, mMicRadius, mMicConturPaint);
            if (!isInEditMode()) {
                mMicImage.draw(canvas);
            }
        }

        if (mAnimation || isInEditMode()) {
            final String text = getTimeString(mSeconds);
            final float textWidth = mTextPaint.measureText(text);

            // Shifting the baseline down by a third of the text size roughly centers the digits
            // vertically.
            canvas.drawText(text, center - textWidth / 2, center + mTextPaint.getTextSize() / 3, mTextPaint);
        }

        if (!mAnimation && !isInEditMode()) {
            mMicImage.draw(canvas);
        }

        if (!isInEditMode()) {
            if (mAnimation) {
                calculateRadius();

                if (mCurrentRadius > mTargetRadius) {
                    // Example: with current 150 and target 100, the radius becomes 140. With
                    // current 100 and target 150, it becomes 125.
                    mCurrentRadius -= (mCurrentRadius - mTargetRadius) / DELAY_DOWN_KOEF;
                } else if (mCurrentRadius < mTargetRadius) {
                    mCurrentRadius += (-mCurrentRadius + mTargetRadius) / DELAY_UP_KOEF;
                }

                // The stroke is centered on its path, so drawing at the middle radius makes the
                // band run from the contour out to mCurrentRadius.
                final float width = mCurrentRadius - mMicRadius - mContur;
                mPulsePaint.setStrokeWidth(width);
                canvas.drawCircle(center, center, mMicRadius + width / 2, mPulsePaint);
                // Requesting the next frame from inside onDraw keeps the animation loop running
                // while mAnimation stays true.
                ViewCompat.postInvalidateOnAnimation(DialectRecordView.this);
            }

            if (mPressed) {
                // The contour circle is inset by half the normal contour stroke width, in both
                // states.
                canvas.drawCircle(center, center, mMicRadius - mMicConturPaint.getStrokeWidth()/2, mPressedConturPaint);
            } else {
                canvas.drawCircle(center, center, mMicRadius - mMicConturPaint.getStrokeWidth()/2, mMicConturPaint);
            }
        }
    }

    private String getTimeString(long time) {
        // Example: 75 gives "1:15" and 3600 gives "60:00". Minutes are not wrapped into hours.
        final long minuts = time / 60;
        final long seconds = time % 60;

        return String.format("%d:%02d", minuts, seconds);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed && !isInEditMode()) {
            View parent = (View) getParent();
            // The view must sit under an ancestor with id view_root, because this walk has no
            // other stop.
            while (parent.getId() != R.id.view_root) {
                parent = (View) parent.getParent();
            }
            int width = parent.getWidth() / 4;
            // This can only lower the maximum, and only on a changed layout. onMeasure recomputes
            // mMaxRadius from the radii first.
            mMaxRadius = mMaxRadius > width ? width : mMaxRadius;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The divider tracks the loudest square-rooted amplitude. If no new peak has arrived for over
     * 1000 ms, it falls back to 1000. The ratio is doubled and clamped to [1, 2], so the target
     * radius stays between mMinRadius and 2 times that, and within mMaxRadius. Example: a root of
     * 500 over 1000 gives 1, so the minimum. A root of 1500 raises the divider and gives 2.
     */
    private void calculateRadius() {
        if (getRecorder() == null) {
            mTargetRadius = mMinRadius;
        } else {
            // The square root compresses loud peaks before the value is scaled against the
            // divider.
            double aplitude = Math.sqrt(getRecorder().getAmplitude());
            if (SystemClock.uptimeMillis() - mLastUpTime > 1000) {
                mAplitudeDivider = MIN_APLITUDE_DIVIDER;
            }
            if (mAplitudeDivider < aplitude) {
                mAplitudeDivider = aplitude;
                mLastUpTime = SystemClock.uptimeMillis();
            }
            aplitude /= mAplitudeDivider;
            aplitude *= MAX_KOEF;
            if (aplitude > MAX_KOEF) {
                aplitude = MAX_KOEF;
            }
            if (aplitude < 1) {
                aplitude = 1;
            }

            mTargetRadius = Math.min((float) (mMinRadius * aplitude), mMaxRadius);
        }
    }

    public VoiceRecorder getRecorder() {
        return mRecorder;
    }

    /**
     * With a null recorder, the target radius stays at mMinRadius.
     */
    public void setRecorder(VoiceRecorder recorder) {
        this.mRecorder = recorder;
    }

    public void setSeconds(long seconds) {
        // Nothing is invalidated here. The new value shows on the next draw, which comes every
        // frame while animating.
        this.mSeconds = seconds;
    }
}
