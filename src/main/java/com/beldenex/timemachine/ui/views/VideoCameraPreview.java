/*
 * Shows the preview of a camera passed in from outside and reports the preview and picture sizes
 * chosen for it. setCamera applies the sizes at once. mHasSurface records whether the surface
 * exists, so the preview starts in setCamera when the surface is already there, or later in
 * surfaceCreated. surfaceDestroyed only stops the preview.
 */
package com.beldenex.timemachine.ui.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview for TakeVideoActivity, which opens the camera and hands it in. The camera gets
 * the sizes of CameraPreviewSizeHelper at once, so getPreviewSize and getPictureSize are known
 * right after construction. The activity owns the camera; the preview only shows it.
 */
@SuppressWarnings("deprecation")
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "VideoCameraPreview";

    private Camera mCamera;
    private CameraPreviewSizeHelper mSizeHelper;
    /**
     * True between surfaceCreated and surfaceDestroyed. It tells setCamera whether the holder can
     * take a preview yet.
     */
    private boolean mHasSurface;

    public VideoCameraPreview(Context context, Camera camera) {
        super(context);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setCamera(camera);
    }

    /**
     * Takes a (new) camera: applies the preview and picture sizes and, when the surface exists
     * already, shows the preview on it.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera == null) {
            // Clearing the helper makes both size getters return null until another camera is set.
            mSizeHelper = null;
            return;
        }
        mSizeHelper = new CameraPreviewSizeHelper(mCamera);
        mCamera.setParameters(mSizeHelper.getCameraParameters());
        if (mHasSurface) {
            startPreview(getHolder());
        }
    }

    public Camera.Size getPreviewSize() {
        return mSizeHelper != null ? mSizeHelper.getPreviewSize() : null;
    }

    public Camera.Size getPictureSize() {
        return mSizeHelper != null ? mSizeHelper.getPictureSize() : null;
    }

    /**
     * Callers must make sure mCamera is non-null. If attaching the surface throws, the error is
     * logged and startPreview is never reached, so the preview stays off.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Exception:  " + e.toString());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        // Stops the preview before reattaching, so startPreview restarts it on the changed
        // surface.
        mCamera.stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
