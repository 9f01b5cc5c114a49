package com.beldenex.timemachine.ui.helpers;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Helper class for work with camera
 */
public class CameraHelper {
    private static String TAG = "TIM";

    /**
     * Returns null if opening the camera or setting its focus mode throws, so callers must check
     * before use. A camera opened before the failure is released.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
            startContinuousAutoFocus(c);
        } catch (Exception e){
            Log.e(TAG, "Exception:  "+e.toString());
            e.printStackTrace();
            if (c != null) {
                c.release();
            }
            c = null;
        }
        return c; // возвращаем значение
    }

    /**
     * Prefers continuous-picture over continuous-video. Returns false and leaves the parameters
     * unchanged when neither mode is supported.
     */
    private static boolean startContinuousAutoFocus(Camera camera) {
        Camera.Parameters params = camera.getParameters();

        List<String> FocusModes = params.getSupportedFocusModes();
        String FOCUS_MODE_CAF_PICTURE = "continuous-picture";
        String FOCUS_MODE_CAF_VIDEO = "continuous-video";

        String checkModes = "";

        if (FocusModes.contains(FOCUS_MODE_CAF_PICTURE)) {
            // каф для фотографий
            checkModes = FOCUS_MODE_CAF_PICTURE;
        } else if (FocusModes.contains(FOCUS_MODE_CAF_VIDEO)) {
            // каф для видео
            checkModes = FOCUS_MODE_CAF_VIDEO;
        }

        if (!checkModes.equals("")) {
            params.setFocusMode(checkModes);
            camera.setParameters(params);
            return true;
        }

        // не поддерживается
        return false;
    }
}
