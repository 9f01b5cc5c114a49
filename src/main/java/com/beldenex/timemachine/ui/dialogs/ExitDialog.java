/*
 * Builds a two-button alert from a title and a message resource id that newInstance stores in the
 * fragment's arguments and onCreateDialog reads back. onClick acts on the positive button only and
 * forwards it to the host activity.
 */
package com.beldenex.timemachine.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to leave the screen. OK calls exit() of the host activity, which must implement
 * OnExitListener; cancel only closes the dialog.
 */
public class ExitDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys. The ids sit in the arguments bundle rather than in fields, so a fragment
     * recreated from saved state still finds them.
     */
    private static final String TITLE_RES_ID = "titleResId";
    private static final String MESSAGE_RES_ID = "messageResId";

    public interface OnExitListener {
        void exit();
    }

    public static ExitDialog newInstance(int title, int message) {
        ExitDialog frag = new ExitDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_RES_ID, title);
        args.putInt(MESSAGE_RES_ID, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getInt(TITLE_RES_ID))
                .setMessage(bundle.getInt(MESSAGE_RES_ID))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    /**
     * The cast throws ClassCastException when the host activity does not implement OnExitListener,
     * so every host of this dialog must implement it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The alert dialog closes itself on either button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((OnExitListener) getActivity()).exit();
        }
    }
}
