/*
 * Draws two fixed corner images along the bottom edge of a bitmap at camera resolution and writes
 * the result to a file. One path takes an existing image, stretches it up to camera size if it is
 * narrower, stamps the overlays and saves a JPEG. The other stamps them onto a blank transparent
 * bitmap and saves a PNG into the cache directory. getOverlay creates that transparent file on
 * demand and keeps its path in a static field, rebuilding the file if it has been deleted.
 */
package com.beldenex.timemachine.ui.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.data.CameraSize;

import java.io.File;

public class OverlayHelper {
    private static final String WORK_IMAGE_NAME = "endOverlayPictureTemp.png";
    private static String sOverlayPath;

    /**
     * Draws into the given bitmap in place and returns the same object, so the bitmap must be
     * mutable for a Canvas to draw on it.
     */
    private static Bitmap setOverlayToBitmap(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Resources resources = context.getResources();
        //right
        Bitmap overlay = BitmapFactory.decodeResource(resources, R.drawable.overlay_right);
        // The scale comes from the bitmap's height and the right image only, and the left image
        // reuses it. With a height of 720 and an overlay height of 300, the scale is about 0.774
        // and the drawn overlay is about 232 pixels tall.
        float resultScale = 0.32258067f * height / overlay.getHeight();//62 for height 192
        int newWithOverlay = (int) (overlay.getWidth() * resultScale);
        int newHeightOverlay = (int) (overlay.getHeight() * resultScale);
        Matrix matrix = new Matrix();
        matrix.preScale(resultScale, resultScale);
        // Scaling first and then translating by the scaled size anchors the right image's
        // bottom-right corner to the bitmap's bottom-right corner.
        matrix.postTranslate(width - newWithOverlay, height - newHeightOverlay);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(overlay, matrix, new Paint());
        // Each decoded overlay is recycled as soon as it is drawn, so only one is held in memory
        // at a time.
        overlay.recycle();

        //left
        overlay = BitmapFactory.decodeResource(resources, R.drawable.overlay_left);
        newHeightOverlay = (int) (overlay.getHeight() * resultScale);
        // The reset clears the right image's translation; the same scale is then applied again,
        // and the left image is anchored to the bottom-left corner.
        matrix.reset();
        matrix.preScale(resultScale, resultScale);
        matrix.postTranslate(0, height - newHeightOverlay);
        canvas.drawBitmap(overlay, matrix, new Paint());
        overlay.recycle();
        return bitmap;
    }

    /**
     * set overlay and save to file
     */
    public static void setOverlayToFile(Context context, File srcFile, File outFile) {
        // If the source file is missing or cannot be decoded, the method returns without writing
        // anything or reporting it.
        if (srcFile.exists()) {
            int[] sizes = ImageLoadHelper.getRealImageSize(srcFile);
            Bitmap bitmap = ImageLoadHelper.getImageWithSizeInDp(srcFile.getAbsolutePath(), sizes[0], sizes[1], true);

            if (bitmap != null) {
                CameraSize cameraSize = new CameraSize();

                //upscale to camera size
                if (bitmap.getWidth() < cameraSize.getWidth()) {
                    bitmap = increaseBitmap(bitmap, cameraSize);
                }

                bitmap = setOverlayToBitmap(context, bitmap);

                // The bitmap is recycled only after a successful save; if the save throws, the
                // exception is printed and the bitmap is left as it is.
                try {
                    StorageHelper.compressAndSave(bitmap, outFile, Bitmap.CompressFormat.JPEG);
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getOverlay(Context context) {
        // The file is rebuilt on the first call and whenever the cached file has been deleted, for
        // example when the cache is cleared.
        if (sOverlayPath == null || !(new File(sOverlayPath).exists())) {
            File workImage = getWorkImage(context);
            setOverlayToFile(context, workImage);
            sOverlayPath = workImage.getAbsolutePath();
        }

        return sOverlayPath;
    }

    /**
     * path to overlay file
     */
    public static File getWorkImage(Context context) {
        File cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache is used instead.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        return new File(cacheDir, WORK_IMAGE_NAME);
    }

    public static void setOverlayToFile(Context context, File outFile) {
        //create image with overlays
        CameraSize cameraSize = new CameraSize();
        // ARGB_8888 starts fully transparent, and saving as PNG keeps that alpha, so only the
        // overlays are visible in the file.
        Bitmap bitmap = Bitmap.createBitmap(cameraSize.getWidth(), cameraSize.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap = setOverlayToBitmap(context, bitmap);

        try {
            //save to file
            StorageHelper.compressAndSave(bitmap, outFile, Bitmap.CompressFormat.PNG);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales each axis on its own, so the result always matches the camera size exactly, and the
     * aspect ratio changes whenever the source's ratio differs. The source bitmap is recycled, so
     * callers must use only the returned one.
     */
    private static Bitmap increaseBitmap(Bitmap bitmap, CameraSize cameraSize) {
        Bitmap newBitmap = Bitmap.createBitmap(cameraSize.getWidth(), cameraSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Matrix matrix = new Matrix();
        matrix.preScale(
                (float) cameraSize.getWidth() / bitmap.getWidth(),
                (float) cameraSize.getHeight() / bitmap.getHeight()
        );

        canvas.drawBitmap(bitmap, matrix, new Paint());
        bitmap.recycle();
        return newBitmap;
    }
}
