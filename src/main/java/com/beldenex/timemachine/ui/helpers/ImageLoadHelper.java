/*
 * Decodes image files into bitmaps, either at full size or scaled down with a sample size chosen
 * from the file's header. getImageWithSizeInDp reads the size with getRealImageSize, turns it into
 * decode options with initOptions, then decodes the file. getDegressFromExif reports the rotation
 * stored in a file's EXIF data. Decoding returns null instead of throwing when the path is null,
 * the file is missing or memory runs out.
 */
package com.beldenex.timemachine.ui.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Helper class for work with loading picture
 */
public class ImageLoadHelper {

    public static Bitmap getImage(Context context, String pathToImage) {
        Bitmap bitmap = null;
        if (pathToImage != null) {
            File imageFile = new File(pathToImage);
            if (imageFile.exists()) {
            	try {
	                bitmap = BitmapFactory.decodeFile(pathToImage);
            	} catch (OutOfMemoryError ex) {
            		Log.e(ImageLoadHelper.class.getSimpleName(), "Can't decode bitmap form file");
            	}
            }
        }
        return bitmap;
    }

    public static Bitmap getImageWithSizeInDp(String pathToImage, int maxWidth, int maxHeight) {
        return getImageWithSizeInDp(pathToImage, maxWidth, maxHeight, false);
    }

    public static Bitmap getImageWithSizeInDp(String pathToImage, int maxWidth, int maxHeight, boolean mutable) {
        Bitmap bitmap = null;
        if (pathToImage != null) {
            File imageFile = new File(pathToImage);
            if (imageFile.exists()) {
            	try {
                    // Decoding takes two passes. The first reads only the header to get the
                    // dimensions, and the second decodes with a sample size, so the full-size
                    // pixels are never loaded.
                    int[] realSize = getRealImageSize(imageFile);
                    BitmapFactory.Options options = initOptions(maxWidth, maxHeight, realSize);
                    // inMutable lets the caller modify the returned bitmap.
                    if (mutable) options.inMutable = true;
                    bitmap = BitmapFactory.decodeFile(pathToImage, options);
            	} catch (OutOfMemoryError ex) {
            		Log.e(ImageLoadHelper.class.getSimpleName(), "Can't decode bitmap from file");
            	}
            }
        }
        return bitmap;
    }

    public static int[] getRealImageSize(File imageFile) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);

        return new int[] { bounds.outWidth, bounds.outHeight };
    }

    public static BitmapFactory.Options initOptions(int maxWidth, int maxHeight, int[] realImageSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The long side is compared to the long side and the short side to the short side, so a
        // portrait photo still matches landscape limits.
        float photoW = Math.max(realImageSize[0], realImageSize[1]);
        float photoH = Math.min(realImageSize[0], realImageSize[1]);

        float width = Math.max(maxWidth, maxHeight);
        float height = Math.min(maxWidth, maxHeight);

        int scaleFactor = 1;
        if (width > 0 && height > 0) {
            // The smaller ratio plus 0.5, rounded. For example, a 4000x3000 photo with limits of
            // 800x600 gives ratios of 5 and 5, so round(5.5) = 6; a 1000x750 photo gives
            // round(1.75) = 2. A zero or negative limit keeps the factor at 1, which means full
            // size.
            scaleFactor = Math.round(Math.min(photoW / width, photoH / height) + 0.5f);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;

        return options;
    }

    public static int getDegressFromExif(File file) {
        int degrees = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.toString());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Rotations of 90, 180 and 270 map to those degrees. Any other orientation value gives
            // 0, and so does a file that cannot be read.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    degrees = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }
}
