/*
 * An undoable, parcelable edit bound to a manager by init; undo and redo each return the resulting
 * delta.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcelable;

public interface IOp<T extends ISegmentManager> extends Parcelable {
    void init(T segmentManager);

    boolean isInited();

    ISegmentManager.IDelta undo();

    ISegmentManager.IDelta redo();
}
