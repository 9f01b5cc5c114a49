/*
 * Writes a green 400x200 JPEG tagged with EXIF orientation 90 and checks that
 * BitmapUtils.rotateBitmap returns it upright and scaled to 50x100. It then checks that
 * isValidImage rejects an empty file.
 */
package com.beldenex.timemachine.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rotatesByExifAndDownsamples() throws Exception {
        // a 400x200 camera picture whose EXIF says "turn 90 degrees": upright it is 200x400
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // saveAttributes writes the tag back into the file, so rotateBitmap has to read it from
        // the file behind the URI.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Asked for 50 and 100: each side is a quarter of the upright 200x400, so the result shows
        // both the turn (sides swapped) and the downsampling.
        Bitmap result = BitmapUtils.rotateBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(file), 50, 100);

        assertNotNull(result);
        assertEquals(50, result.getWidth());
        assertEquals(100, result.getHeight());
        // tmp.newFile creates a zero-byte file, so an empty .jpg must not count as a valid image.
        assertFalse(BitmapUtils.isValidImage(RuntimeEnvironment.getApplication(), Uri.fromFile(tmp.newFile("empty.jpg"))));
    }
}
