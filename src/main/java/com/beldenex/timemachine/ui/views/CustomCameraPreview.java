/*
 * Shows a live camera preview on its surface and passes picture and focus calls to the camera it
 * holds. The constructor opens the camera, and surfaceCreated reopens it if surfaceDestroyed
 * released it. Every surfaceChanged reconfigures and restarts the preview, and surfaceDestroyed
 * releases the camera. Every camera call checks for a null camera, so these methods do nothing
 * while none is held.
 */
package com.beldenex.timemachine.ui.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beldenex.timemachine.ui.helpers.CameraHelper;

import java.io.IOException;

/**
 * Full-screen photo preview for TakePhotoActivity. It owns its camera: opened on construction (or
 * again when a new surface comes after the old one was destroyed), shown on the surface with the
 * sizes of CameraPreviewSizeHelper, released when the surface goes away.
 */
@SuppressWarnings("deprecation")
public class CustomCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CustomCameraPreview";

    private Camera mCamera;
    /**
     * Kept apart from the camera so that a rotation set while no camera is open is not lost.
     * surfaceChanged replaces all parameters with the helper's, so it applies this value again.
     */
    private int mCameraRotation = 0;

    public CustomCameraPreview(Context context) {
        super(context);
        mCamera = CameraHelper.getCameraInstance();
        getHolder().addCallback(this);
        // Push buffers is the surface type the camera writes into. The platform ignores this
        // setting from API 11 on.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (mCamera != null) {
            mCamera.takePicture(shutter, raw, jpeg);
        }
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        if (mCamera != null) {
            mCamera.autoFocus(callback);
        }
    }

    /**
     * Rotation (0, 90, 180 or 270) written into the JPEG the camera takes next.
     */
    public void setCameraRotation(int rotation) {
        mCameraRotation = rotation;
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setRotation(rotation);
            mCamera.setParameters(params);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            mCamera = CameraHelper.getCameraInstance();
        }
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "Exception:  " + e.toString());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        // The preview is stopped first because the camera does not accept a new preview size while
        // the preview runs.
        mCamera.stopPreview();
        Camera.Parameters params = new CameraPreviewSizeHelper(mCamera).getCameraParameters();
        // The helper's parameters replace the camera's current ones. Without this line the next
        // JPEG would lose the rotation set through setCameraRotation.
        params.setRotation(mCameraRotation);
        mCamera.setParameters(params);
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Exception:  " + e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
