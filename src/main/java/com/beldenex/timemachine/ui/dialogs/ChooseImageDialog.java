/*
 * Shows a titled list of choices plus a cancel button, and sends the first two list positions to
 * the camera and gallery hooks. Those hooks do nothing here and are meant for subclasses to fill
 * in. The title and the list come from resource ids kept in the fragment arguments, so the dialog
 * can rebuild them after recreation.
 */
package com.beldenex.timemachine.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ch.cyvitec.zeitmaschine.R;

public class ChooseImageDialog extends DialogFragment implements DialogInterface.OnClickListener{
    public static final String TAG = "chooseDialog";

    protected static final String TITLE = "title";
    protected static final String CHOOSE_ARRAY = "choose_array";

    /**
     * Both values are resource ids: a string for the title and an array whose entries become the
     * list rows.
     */
    public static ChooseImageDialog newInstance(int title, int chooseArrayResId) {
        ChooseImageDialog frag = new ChooseImageDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(CHOOSE_ARRAY, chooseArrayResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt(TITLE);
        int chooseArrayResId = getArguments().getInt(CHOOSE_ARRAY);
        return new AlertDialog.Builder(getActivity())
                .setIcon(org.ffmpeg.android.R.drawable.ic_launcher)
                .setTitle(title)
                .setItems(chooseArrayResId, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row position for a list tap, or BUTTON_NEGATIVE for cancel; rows past
        // position 1 match no case and do nothing.
        switch (which) {
            case 0: {
                showPhotoCamera();
                dismiss();
                break;
            }
            case 1: {
                showImageGallery();
                dismiss();
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                break;
            }
        }
    }

    protected void showPhotoCamera() {
        // overridden in subclasses
    }

    protected void showImageGallery() {
        // overridden in subclasses
    }
}
