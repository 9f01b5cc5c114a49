/*
 * Adds a request code to the base choice dialog and passes the camera and gallery choices, with
 * that code, to the hosting UploadVideoFormActivity.
 */
package com.beldenex.timemachine.ui.dialogs;

import android.os.Bundle;

import com.beldenex.timemachine.ui.activities.UploadVideoFormActivity;

public class ChooseUploadImageDialog extends ChooseImageDialog {

    private static final String requestCodeString = "requestCode";

    public interface ChooseUploadImageListener {
        void showPhotoCamera(int requestCode);
        void showImageGallery(int requestCode);
    }

    /**
     * Uses the parent's TITLE and CHOOSE_ARRAY keys so the inherited onCreateDialog finds the
     * title and list.
     */
    public static ChooseUploadImageDialog newInstance(int title, int chooseArrayResId, int defRequestCode) {
        ChooseUploadImageDialog frag = new ChooseUploadImageDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(CHOOSE_ARRAY, chooseArrayResId);
        args.putInt(requestCodeString, defRequestCode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The host must be an UploadVideoFormActivity, otherwise the cast throws ClassCastException.
     */
    @Override
    protected void showPhotoCamera() {
        ((UploadVideoFormActivity) getActivity()).showPhotoCamera(getRequestCode());
    }

    @Override
    protected void showImageGallery() {
        ((UploadVideoFormActivity) getActivity()).showImageGallery(getRequestCode());
    }

    /**
     * Gives -1 only when no arguments were set; a bundle without the key yields 0.
     */
    protected int getRequestCode() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt(requestCodeString);
        } else {
            return -1;
        }
    }

}
