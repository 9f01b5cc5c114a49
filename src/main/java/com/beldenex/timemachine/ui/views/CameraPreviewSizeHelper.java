/*
 * Chooses camera preview and picture sizes, builds a Camera.Parameters set for capture, and scales
 * a preview surface to fit the screen. getCameraParameters reloads the supported sizes through
 * setSizes and caches the chosen sizes in fields. getPreviewSize and getPictureSize return those
 * cached values, so they are null until getCameraParameters has run. setActualSize is static and
 * works only from the sizes passed to it.
 */
package com.beldenex.timemachine.ui.views;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.ViewGroup;

import com.beldenex.timemachine.data.CameraSize;
import com.beldenex.timemachine.ui.helpers.AnimationHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreviewSizeHelper {
	private int mCameraRotation = 0;
	private Camera mCamera = null;
	private Camera.Size mPreviewSize = null;
	private Camera.Size mPictureSize = null;
	private List<Camera.Size> mSupportedPreviewSizes = null;

	public CameraPreviewSizeHelper(Camera camera) {
		mCamera = camera;
	}

	/**
	 * Stores the rotation and, if a camera is present, pushes it to the device at once;
	 * getCameraParameters writes the stored value again.
	 */
	private void setCameraRotation(int rotation) {
		mCameraRotation = rotation;
		if (mCamera != null) {
			Parameters cameraParams = mCamera.getParameters();
			cameraParams.set("rotation", rotation);
			mCamera.setParameters(cameraParams);
		}
	}

	/**
	 * If no supported picture size is chosen, for example from an empty list, the camera's current
	 * picture size is used; the preview size has no fallback and can stay null.
	 */
	private void setSizes() {
		mSupportedPreviewSizes = mCamera.getParameters()
				.getSupportedPreviewSizes();
		mPictureSize = getMaximalPictureSize(mCamera.getParameters()
				.getSupportedPictureSizes());
		if (mPictureSize == null) {
			mPictureSize = mCamera.getParameters().getPictureSize();
		}

		mPreviewSize = getMaximalPictureSize(mSupportedPreviewSizes);

	}

	public Parameters getCameraParameters() {
		Parameters cameraParams = mCamera.getParameters();
		cameraParams.set("orientation", "landscape");
		cameraParams.set("rotation", mCameraRotation);
		cameraParams.setPictureFormat(ImageFormat.JPEG);
		cameraParams.set("jpeg-quality", 100);
		setSizes();
		// Only the preview size is checked, because setSizes' fallback normally leaves the picture
		// size set.
		if (mPreviewSize != null) {
			cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
		}
		return cameraParams;
	}

	public Size getPreviewSize() {
		return mPreviewSize;
	}

	public Size getPictureSize() {
		return mPictureSize;
	}

	@Deprecated
	private static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		double targetRatio = (double) w / h;
		if (sizes.isEmpty()) {
			return null;
		}

		Collections.sort(sizes, new Comparator<Size>() {
			@Override
			public int compare(Size lhs, Size rhs) {
				if (lhs.height == rhs.height) {
					double leftRatio = (double) lhs.width / lhs.height;
					double rightRatio = (double) rhs.width / rhs.height;
					if (Math.abs(leftRatio - targetRatio) > Math
							.abs(rightRatio - targetRatio)) {
						return 1;
					} else if (leftRatio == rightRatio) {
						return 0;
					} else {
						return -1;
					}
				} else {
					int dh1 = Math.abs(lhs.height - h);
					int dh2 = Math.abs(rhs.height - h);
					if (dh1 > dh2) {
						return 1;
					} else if (dh1 == dh2) {
						return 0;
					} else {
						return -1;
					}
				}
			}
		});
		return sizes.get(0);
	}

	/**
	 * Returns the widest size whose width and height both scale from a default CameraSize by the
	 * same factor, or the widest size overall if none match. An empty list gives null. For a 4:3
	 * reference, 1600x1200 beats 1024x768, and 1920x1080 is skipped.
	 */
	private Size getMaximalPictureSize(List<Size> sizes) {
		Size optimalSize = null;
		CameraSize minSize = new CameraSize();
		for (Size searchSize : sizes) {
			if ((float) minSize.getWidth() / searchSize.width == (float) minSize.getHeight()
					/ searchSize.height) {
				if (optimalSize == null)
					optimalSize = searchSize;
				else if (optimalSize.width < searchSize.width)
					optimalSize = searchSize;
			}
		}

		if (optimalSize == null) {
			for (Size searchSize : sizes) {
				if (optimalSize == null || searchSize.width > optimalSize.width)
					optimalSize = searchSize;
			}
		}
		return optimalSize;
	}

	public static void setActualSize(ViewGroup.LayoutParams surfaceParam,
			Camera.Size previewSize, Camera.Size pictureSize, Activity parentActivity) {
		int displayWidth = AnimationHelper.getWidth(parentActivity);
		int displayHeight = AnimationHelper.getHeight(parentActivity);
		// Cross-multiplying compares aspect ratios without dividing. For a 1920x1080 display and a
		// 640x480 preview, 921600 > 691200, so the height fills 1080 and the width becomes
		// 1080*640/480 = 1440.
		int previewHeight = previewSize.height;
		int previewWidth = previewSize.width;

		// What we do here is fit the screen.

		if (displayWidth * previewHeight > displayHeight * previewWidth) {
			surfaceParam.width = displayHeight * previewWidth / previewHeight;
			surfaceParam.height = displayHeight;
		} else {
			// The display is relatively taller here, so the width fills the display and the height
			// is scaled, rounding down.
			surfaceParam.height = displayWidth * previewHeight / previewWidth;
			surfaceParam.width = displayWidth;
		}
	}
}
