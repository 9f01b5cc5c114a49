/*
 * Reads the image through the content resolver in three separate passes: one decodes only the
 * bounds, one reads the EXIF orientation, and one decodes the pixels with the chosen sample size.
 * The result is then rotated. Every failure, including running out of memory while decoding or
 * rotating, ends in null or false instead of an exception.
 */
package com.beldenex.timemachine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads pictures for display: downsampled for the size asked and turned upright by their EXIF
 * orientation.
 */
public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Decodes the picture at uri, halving its size while it stays at least width x height (as seen
	 * upright), and rotates it by its EXIF orientation.
	 *
	 * @return the bitmap, or null when the picture can't be read or decoded
	 */
	public static Bitmap rotateBitmap(Context context, Uri uri, int width, int height) {
		try {
			BitmapFactory.Options bounds = decodeBounds(context, uri);
			if (bounds == null) {
				return null;
			}
			int degrees = readRotation(context, uri);
			int srcWidth = bounds.outWidth;
			int srcHeight = bounds.outHeight;
			// A quarter turn swaps the sides, so the size checks below compare against the picture
			// as it will look after rotation.
			if (degrees == 90 || degrees == 270) {
				srcWidth = bounds.outHeight;
				srcHeight = bounds.outWidth;
			}
			// Doubles the sample size while one more halving still covers the requested size.
			// Example: a 4000x3000 source asked for 900x700 moves to 2 (2000x1500 fits), then to 4
			// (1000x750 fits), but not to 8 (500x375 is too small), so it stays at 4. A zero or
			// negative width or height keeps the sample size at 1.
			int sampleSize = 1;
			while (width > 0 && height > 0
					&& srcWidth / (sampleSize * 2) >= width && srcHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap;
			// A new stream is needed because decodeBounds closed the one it read.
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			if (bitmap == null || degrees == 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
			// The source is recycled only when createBitmap returned a different object; recycling
			// the bitmap being returned would hand the caller an unusable one.
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			return rotated;
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * True when the data at uri decodes as a picture with a size.
	 */
	public static boolean isValidImage(Context context, Uri uri) {
		try {
			return decodeBounds(context, uri) != null;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * The picture's size, or null when it isn't a picture.
	 */
	private static BitmapFactory.Options decodeBounds(Context context, Uri uri) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		// A bounds-only decode of data that is not an image leaves the sizes unset or negative, so
		// any non-positive size means no picture.
		return options.outWidth > 0 && options.outHeight > 0 ? options : null;
	}

	/**
	 * Clockwise rotation in degrees that the EXIF orientation asks for; 0 without EXIF data.
	 */
	private static int readRotation(Context context, Uri uri) {
		int orientation;
		try {
			// file URIs are read by path. Other schemes need ExifInterface's stream constructor,
			// which exists only from API 24, so older versions get a rotation of 0.
			if ("file".equals(uri.getScheme())) {
				orientation = new ExifInterface(uri.getPath()).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				InputStream in = context.getContentResolver().openInputStream(uri);
				if (in == null) {
					return 0;
				}
				try {
					orientation = new ExifInterface(in).getAttributeInt(
							ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				} finally {
					in.close();
				}
			} else {
				return 0;
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
		// Flip and transpose orientations fall to the default, so mirrored pictures are left as
		// they are.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
