/*
 * Two view utilities. One recycles the bitmap in a view's drawing cache and, for an ImageView, the
 * bitmap of its BitmapDrawable, then clears the image. The other loads a drawable through the
 * overload that takes a theme when SdkVersionUtils.geVersion(LOLLIPOP) is true.
 */
package com.beldenex.timemachine.ui.helpers;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

public class ViewHelper {

    /**
     * Recycle the drawable cash for a view
     */
    public static void recycleDrawableCash(View mView) {
        if (mView != null) {
            Bitmap bm = mView.getDrawingCache();
            if (bm != null) {
                bm.recycle();
            }

            if (mView instanceof ImageView) {
                ImageView iv = (ImageView) mView;
                Drawable drawable = iv.getDrawable();

                if (drawable != null && drawable instanceof BitmapDrawable
                        && ((BitmapDrawable) drawable).getBitmap() != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable)
                            .getBitmap();
                    bitmap.recycle();
                }
                // Clears the ImageView so it doesn't draw the recycled bitmap; any other view
                // sharing that bitmap can no longer draw it.
                iv.setImageBitmap(null);
            }

        }
    }

    @SuppressLint("NewApi")
    public static Drawable getDrawable(Resources res, int id) {
        // A null theme is passed to the two-argument overload.
        return SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP) ? res.getDrawable(id, null) : res.getDrawable(id);
    }
}
