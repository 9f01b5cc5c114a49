/*
 * Draws a PreviewImageView that shows a 100x50 red bitmap at its own size in a 100x100 view, then
 * reads pixels from the drawn bitmap. The bottom film strip must cover the picture's bottom rows,
 * not the view's bottom.
 */
package com.beldenex.timemachine.ui.views;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The film strips follow the picture, not the view. */
@RunWith(RobolectricTestRunner.class)
public class PreviewImageViewTest {

    @Test
    public void theBottomStripLiesOnThePictureWhenItIsLowerThanTheView() {
        PreviewImageView view = new PreviewImageView(RuntimeEnvironment.getApplication());
        Bitmap picture = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        view.setImageBitmap(picture);
        view.setScaleType(ImageView.ScaleType.MATRIX); // drawn at its own size, at the top
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Lays the view out at 100x100, so it is twice as tall as the picture.
        view.layout(0, 0, 100, 100);
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A new bitmap starts fully transparent, so any pixel still TRANSPARENT was never drawn.
        view.draw(new Canvas(screen));

        for (int x = 0; x < 100; x++)
            assertNotEquals(Color.RED, screen.getPixel(x, 47)); // the strip covers the picture's last 5 rows
        // Row 70 lies below the picture, where a strip that followed the view would have been
        // drawn.
        assertEquals(Color.TRANSPARENT, screen.getPixel(50, 70)); // and nothing is drawn below it
    }
}
