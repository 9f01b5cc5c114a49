package com.beldenex.timemachine.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.ui.helpers.StorageHelper;
import com.beldenex.timemachine.ui.views.CustomCameraPreview;

@SuppressWarnings ("deprecation")
public class TakePhotoActivity extends Activity {

    private CustomCameraPreview mPreview;
    private int mOrientation;
    // The rotation last given to the camera, -1 before the sensor's first known angle.
    private int mRotation = -1;
    private OrientationEventListener mOListener = null;


    public void takePicture() {
        mPreview.takePicture(defaultShutterCallback, defaultPictureCallback_RAW, defaultPictureCallback_JPG);
    }

    // The picture is taken from the focus callback whether or not focusing succeeded.
    public void autoFocusAndTake() {
        mPreview.autoFocus(defaultAutoFocusCallback);
    }


    protected final Camera.AutoFocusCallback defaultAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            takePicture();
        }
    };


    protected final Camera.ShutterCallback defaultShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // do nothing
        }
    };


    protected final Camera.PictureCallback defaultPictureCallback_RAW = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // do nothing
        }
    };

    Camera.PictureCallback defaultPictureCallback_JPG = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // mOrientation stays 0 (ORIENTATION_UNDEFINED) until the sensor first reports a known
            // angle, so an early capture saves with that value.
            Uri photoUri = StorageHelper.saveByteArrToFile(TakePhotoActivity.this, data, mOrientation);
            //returns the saved photo to the caller
            setResult(RESULT_OK, new Intent().setData(photoUri));
            // setResult must come before finish() for the caller to receive the photo URI.
            finish();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set fullscreen flag

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window is locked to landscape, so the real device orientation comes from the sensor
        // listener instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mPreview = new CustomCameraPreview(TakePhotoActivity.this);
        setContentView(mPreview);

        //Adding Overlays to Camera Preview
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        // Inflated with no parent, so the MATCH_PARENT params passed to addContentView decide its
        // size.
        View view = inflater.inflate(R.layout.photo_layout, null);
        ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(view, layoutParamsControl);

        //Button
        findViewById(R.id.coImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Prohibit taking a second picture
                findViewById(R.id.coImageButton).setEnabled(false);
                // The button is never re-enabled, because the activity finishes once the JPEG is
                // saved.
                TakePhotoActivity.this.autoFocusAndTake();
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener always exists here, because onResume creates it before any onPause.
        mOListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Created once and reused across resume cycles.
        if (mOListener == null) {
            mOListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int iAngle) {

                    // -1 means unknown.
                    if (iAngle != ORIENTATION_UNKNOWN) {
                        // Angles 316–359 and 0–45 count as upright (camera rotation 90) and 136–225
                        // as upside down (270); both are portrait. The mRotation check fires only
                        // on a change of the camera rotation.
                        if ((iAngle <= 45 || iAngle > 315) && mRotation != 90) {
                            // We now stand straight
                            mOrientation = Configuration.ORIENTATION_PORTRAIT;
                            mRotation = 90;
                            TakePhotoActivity.this.onOrientationChanged(mOrientation);
                            mPreview.setCameraRotation(90);
                        } else if (iAngle <= 225 && iAngle > 135 && mRotation != 270) {
                            // We are upside down
                            mOrientation = Configuration.ORIENTATION_PORTRAIT;
                            mRotation = 270;
                            TakePhotoActivity.this.onOrientationChanged(mOrientation);
                            mPreview.setCameraRotation(270);
                        } else if (iAngle <= 135 && iAngle > 45 && mRotation != 180) {
                            // We are standing on the left shoulder. Left-edge pointing down.
                            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
                            mRotation = 180;
                            // Angles 46–135 map to landscape with camera rotation 180, and 226–315
                            // to landscape with 0.
                            TakePhotoActivity.this.onOrientationChanged(mOrientation);
                            mPreview.setCameraRotation(180);
                        } else if (iAngle <= 315 && iAngle > 225 && mRotation != 0) {
                            // We are standing on the right shoulder. Right edge pointing down.
                            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
                            mRotation = 0;
                            TakePhotoActivity.this.onOrientationChanged(mOrientation);
                            mPreview.setCameraRotation(0);
                        }
                    }
                }
            };
        }
        mOListener.enable();
    }


    // Hook for subclasses, called with the portrait/landscape classification each time the camera
    // rotation changes.
    protected void onOrientationChanged(int orientation) {
        /* Do nothing */
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOListener.disable();
    }

}
