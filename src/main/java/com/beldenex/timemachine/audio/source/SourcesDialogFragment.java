/*
 * Shows the audio sources as a plain list dialog and reports the picked entry's id to the host
 * activity. Titles are built in getSources order, so the clicked index maps straight back to the
 * same array entry.
 */
package com.beldenex.timemachine.audio.source;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SourcesDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private Sources mSources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so it exists before onCreateDialog reads it.
        mSources = Sources.getAudioInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ISourceIntent[] sources = mSources.getSources();
        final CharSequence[] names = new CharSequence[sources.length];
        for (int i = 0; i < sources.length; i++) {
            final ISourceIntent sourceIntent = sources[i];
            names[i] = getString(sourceIntent.getTitle());
        }

        return new AlertDialog.Builder(getActivity())
                .setItems(names, this).create();
    }

    /**
     * The host activity must implement OnSourceSelectedListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((OnSourceSelectedListener) getActivity()).onSourceSelected(mSources.getSources()[which].getId());
    }

    public interface OnSourceSelectedListener {
        void onSourceSelected(int sourceId);
    }

}
