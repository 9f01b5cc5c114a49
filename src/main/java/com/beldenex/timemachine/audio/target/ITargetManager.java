/*
 * Lifecycle of an audio target. init loads a Uri and reports start, completion or error through
 * OnTargetInitListener. The player, amplitude and save action are reached through getters. commit
 * takes the deleted ranges, a directory and an output file, and reports through
 * OnTargetCommitedListener. close ends use of the target.
 */
package com.beldenex.timemachine.audio.target;

import android.net.Uri;

import java.io.File;

/**
 * Interface of base audio manipulation class.
 */

public interface ITargetManager
{
    void init( Uri uri, OnTargetInitListener listener);

    boolean isInitialized();

    IPlayer getPlayer();

    ActionOnSave getActionOnSave();

    void setActionOnSave(ActionOnSave act);
    
    IAmplitude getAmplitude();

    void commit( Ranges deletedRanges, File directory, OnTargetCommitedListener listener, File outputFile);

    void close();

    interface OnTargetCommitedListener {
        public void onCommitStart();

        public void onCommited( Uri targetUri);

        public void onCommitError(Exception e);
    }


    interface OnTargetInitListener {

        public void onInitStart();

        public void onInitCompleted();

        public void onInitError(Exception e);

    }
}
