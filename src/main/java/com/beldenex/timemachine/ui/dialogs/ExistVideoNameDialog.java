/*
 * Tells the user that a chosen name is already in use and lets them keep it or switch to a
 * suggested alternative. The pick goes to the host through EditVideoNameDialog.EditNameListener.
 * Both names travel in the fragment arguments, and the neutral button closes the dialog without
 * reporting anything.
 */
package com.beldenex.timemachine.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ch.cyvitec.zeitmaschine.R;

public class ExistVideoNameDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "ExistVideoNameDialog";

    private static final String NAME_OLD_STRING = "stringOld";
    private static final String NAME_NEW_STRING = "stringNew";

    private String mOldString;
    private String mNewString;

    /**
     * Argument order is the alternative name first, then the name already in use.
     */
    public static ExistVideoNameDialog newInstance(String newStringName, String oldString) {
        ExistVideoNameDialog frag = new ExistVideoNameDialog();
        Bundle args = new Bundle();
        args.putString(NAME_NEW_STRING, newStringName);
        args.putString(NAME_OLD_STRING, oldString);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments both names stay null, and the message below then shows the text null.
        if (bundle != null) {
            mOldString = bundle.getString(NAME_OLD_STRING);
            mNewString = bundle.getString(NAME_NEW_STRING);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(org.ffmpeg.android.R.drawable.ic_launcher)
                .setTitle(R.string.file_exist_title)
                .setMessage(getString(R.string.file_exist_message_part_1) + " " + mOldString + " " + getString(R.string.file_exist_message_part_2))
                .setNegativeButton(R.string.exist_video_name_no, this)
                .setPositiveButton(R.string.exist_video_name_yes, this)
                .setNeutralButton(R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yes reports the old, already used name and No reports the alternative; the host must
        // implement EditNameListener, or the cast throws.
        if (which == Dialog.BUTTON_POSITIVE) {
            ((EditVideoNameDialog.EditNameListener) getActivity()).onNameEdited(mOldString);
            dismiss();
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            ((EditVideoNameDialog.EditNameListener) getActivity()).onNameEdited(mNewString);
            dismiss();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            dismiss();
        }
    }

}
