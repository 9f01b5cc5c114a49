/*
 * Draws a string resource word-wrapped at a fixed size and centred over a solid background. Each
 * draw() re-wraps the text for the current bounds through preMeasureText(), which refills the
 * shared line list and returns the widest line's width; the lines are then painted from one left
 * edge so the widest is centred.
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

public class PurchaseTextDrawable extends Drawable {
  private static final float TEXT_WIDTH = 25;
  private static final float TEXT_PADDING = 25;

  private final float mDefaultSize;
  private final float mPaddingSize;

  /**
   * Guards mTextList, which preMeasureText() clears and refills inside draw().
   */
  private final Object mLock = new Object();
  private List<String> mTextList = new ArrayList<>();

  private Paint mTextPaint;

  private int mBackgroundColor;
  private String mDefaultText;

  public PurchaseTextDrawable(int backgroundColor, int textColor, int textRes, Context context) {
    mBackgroundColor = backgroundColor;
    mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    mTextPaint.setColor(textColor);
    mDefaultText = context.getResources().getString(textRes);
    mDefaultSize = DimenUtils.dpToPx(TEXT_WIDTH, context);
    mPaddingSize = DimenUtils.dpToPx(TEXT_PADDING, context);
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
      float maxLength = preMeasureText(bounds);

      float x = bounds.centerX() - maxLength / 2;
      // ascent() is negative, so this is negative when the ascent outweighs the descent; the line
      // pitch below is twice this value.
      float stringHeight = mTextPaint.descent() + mTextPaint.ascent();
      // The first baseline sits n - 0.5 line heights from the centre: three lines of height -20
      // start at centerY - 50.
      float y = bounds.centerY() + (mTextList.size() - 0.5f) * stringHeight;


      final int saveCount = canvas.save();
      {
        canvas.clipRect(bounds);
        canvas.drawColor(mBackgroundColor);
        for (String text : mTextList) {
          canvas.drawText(text, x, y, mTextPaint);
          y -= stringHeight * 2;
        }
      }
      canvas.restoreToCount(saveCount);
    }
  }

  
  /**
   * Greedy word wrap at the default size: each word, measured with its leading space after the
   * first, joins the line while it stays under the width minus two paddings. A word that does not
   * fit an empty line adds an empty line first.
   */
  private float preMeasureText(Rect bounds) {
    mTextPaint.setTextSize(mDefaultSize);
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
        mTextList.add(lineToDraw);
        lineToDraw = piece;
        if (accTotal < acc) {
          accTotal = acc;
        }
        acc = pieceWidth;
      }
    }

    // The loop never adds the final line, so it is flushed here.
    if (!TextUtils.isEmpty(lineToDraw)) {
      mTextList.add(lineToDraw);
      if (accTotal < acc) {
        accTotal = acc;
      }
    }
    return accTotal;
  }
}
