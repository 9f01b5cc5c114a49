/*
 * Stores the button index of each click after the library's own handling and attaches the latest
 * index as the event data; the value stays 0 until the first click.
 */
package com.beldenex.timemachine.ui.dialogs;

import android.content.DialogInterface;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;

public class ZedChoiseDialog extends AnLibDialogFragment {
    private int mClicked;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        mClicked = which;
    }

    @Override
    protected void configureDialogEvent(DialogEvent event) {
        event.setData(mClicked);
    }

}
