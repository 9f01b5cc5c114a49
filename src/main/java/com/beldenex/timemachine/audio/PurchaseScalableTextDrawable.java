/*
 * Draws a string resource word-wrapped and centred over a solid background, shrinking or regrowing
 * the font when the width of the bounds changes. draw() decides whether a rescale is due, then
 * steps the text size, calling preMeasureText() at each size to rebuild the line list, until the
 * block fits the height. The lines, their widest width and the line height stay in fields and are
 * reused until the width moves by 20 px or more. The first line holding the marker string loses
 * the marker and is underlined from where it stood.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.common.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class PurchaseScalableTextDrawable extends Drawable {
  public static final String REGULAR_EXPRESSION = "8";

  private static final float TEXT_WIDTH = 25;
  private static final float TEXT_WIDTH_STEP = 3;
  /**
   * Growth threshold: the text may grow only while its total height is under 70% of the bounds'
   * height, so between 70% and 100% the size stays put.
   */
  private static final float SCALE_KOEF = 0.7f;

  private final float mDefaultSize;
  private final float mPaddingSize;
  private final float mStepSize;

  private final Object mLock = new Object();
  private List<String> mTextList = new ArrayList<>();

  private Paint mTextPaint;

  private float mTextHeight;
  private float mMaxLength;
  private int mBackgroundColor;
  private String mDefaultText;

  /**
   * Width at the last measurement; -1 makes the first draw rescale for any width of 19 px or more.
   */
  private float mWindowLength = -1;
  /**
   * Font size in px now in use; it moves in steps of mStepSize, never below mStepSize nor above
   * mDefaultSize.
   */
  private float mCurrentSize;

  public PurchaseScalableTextDrawable(int backgroundColor, int textColor, int textRes, Context context) {
    mBackgroundColor = backgroundColor;
    mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    mTextPaint.setColor(textColor);
    // A raw 3 px, not converted from dp; it sets the underline thickness.
    mTextPaint.setStrokeWidth(TEXT_WIDTH_STEP);
    mDefaultText = context.getResources().getString(textRes);
    mDefaultSize = DimenUtils.dpToPx(TEXT_WIDTH, context);
    mPaddingSize = DimenUtils.dpToPx(TEXT_WIDTH, context);
    mStepSize = DimenUtils.dpToPx(TEXT_WIDTH_STEP, context);
    mCurrentSize = mDefaultSize;
  }

  @Override
  public void setAlpha(int alpha) {
    //stub
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    //stub
  }

  /**
   * 0 is PixelFormat.UNKNOWN.
   */
  @Override
  public int getOpacity() {
    //stub
    return 0;
  }

  @Override
  public void draw(Canvas canvas) {
    synchronized(mLock) {
      final Rect bounds = getBounds();
      boolean scalingNeeded = false;
      // Widths within 20 px of the last one reuse the cached lines and size, so a first draw
      // narrower than 19 px paints only the background.
      if (Math.abs(mWindowLength - bounds.width()) < 20) {
        scalingNeeded = false;
      } else {
        mWindowLength = bounds.width();
        scalingNeeded = true;
      }

      boolean scalingStarted = false;
      boolean decraseSize = false;
      // A shrink bars growing and growing bars a shrink, so the size moves one way until a fit or
      // a bound. With 1 px per dp and too-tall text: 25, 22, 19 … 4, then 3, where the
      // mCurrentSize > mStepSize test stops it.
      if (scalingNeeded) {
        // shrink the text until it fits the height, or grow it back towards the default size
        while (true) {
          mMaxLength = preMeasureText(bounds);
          // ascent() is negative, so this sum is negative when the ascent outweighs the descent;
          // hence the abs() calls.
          mTextHeight = mTextPaint.descent() + mTextPaint.ascent();

          // Each line takes twice the text height: three lines of height 20 need 120 px.
          float textHeight = mTextHeight * 2 * mTextList.size();
          if (Math.abs(textHeight) > bounds.height() && !scalingStarted && mCurrentSize > mStepSize) {
            decraseSize = true;
            mCurrentSize = Math.max(mStepSize, mCurrentSize - mStepSize);
          } else if (Math.abs(textHeight) / SCALE_KOEF < bounds.height() && Math.abs(mCurrentSize - mDefaultSize) > 1 && !decraseSize) {
            scalingStarted = true;
            mCurrentSize = Math.min(mDefaultSize, mCurrentSize + mStepSize);
          } else {
            break;
          }
        }
      }

      // All lines share one left edge, centring the widest line.
      float x = bounds.centerX() - mMaxLength / 2;
      float y = bounds.centerY() + (mTextList.size() - 1) * mTextHeight;

      final int saveCount = canvas.save();
      {
        canvas.clipRect(bounds);
        canvas.drawColor(mBackgroundColor);

        String textToDraw;
        float underlineStart;
        boolean isLineDraw = false;
        for (String text : mTextList) {
          textToDraw = text;
          underlineStart = x;
          // Only the first marked line is rewritten; isLineDraw then stays true, so each later
          // line is underlined across its full width.
          if (!isLineDraw && text.contains(REGULAR_EXPRESSION)) {
            isLineDraw = true;
            float offset = mTextPaint.measureText(text.split(REGULAR_EXPRESSION)[0]);
            underlineStart = x + offset;
            textToDraw = text.replace(REGULAR_EXPRESSION, "");
          }
          canvas.drawText(textToDraw, x, y, mTextPaint);
          if (isLineDraw) {
            // The underline sits 6 px below the baseline and runs to the line's end.
            canvas.drawLine(underlineStart, y + 6, x + mTextPaint.measureText(textToDraw), y + 6, mTextPaint);
          }
          y -= mTextHeight * 2;
        }
      }
      canvas.restoreToCount(saveCount);
    }
  }

  /**
   * Greedy word wrap at the current size: words split on single spaces fill a line while its width
   * stays under the bounds' width minus both paddings; returns the widest line's width.
   */
  private float preMeasureText(Rect bounds) {
    mTextPaint.setTextSize(mCurrentSize);

    mTextList.clear();
    float workWidth = Math.max(bounds.width() - mPaddingSize * 2, 0);
    float acc = 0;
    float accTotal = 0;
    String lineToDraw = "";
    String[] textToDraw = mDefaultText.split(" ");
    for (String piece : textToDraw) {
      float pieceWidth;
      if (TextUtils.isEmpty(lineToDraw)) {
        pieceWidth = mTextPaint.measureText(piece);
      } else {
        pieceWidth = mTextPaint.measureText(" " + piece);
      }
      if (acc + pieceWidth < workWidth) {
        acc += pieceWidth;
        if (!TextUtils.isEmpty(lineToDraw)) {
          lineToDraw += " ";
        }
        lineToDraw += piece;
      } else {
        // A word that does not fit ends the line; if the line is still empty, an empty string is
        // added and the word then starts a line alone, even when wider than workWidth.
        mTextList.add(lineToDraw);
        lineToDraw = piece;
        if (accTotal < acc) {
          accTotal = acc;
        }
        acc = pieceWidth;
      }
    }

    if (!TextUtils.isEmpty(lineToDraw)) {
      mTextList.add(lineToDraw);
      if (accTotal < acc) {
        accTotal = acc;
      }
    }
    return accTotal;
  }
}
