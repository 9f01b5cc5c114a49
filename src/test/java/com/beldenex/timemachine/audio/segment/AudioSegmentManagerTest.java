/*
 * Exercises AudioSegmentManager through ISegmentManager. A fresh manager holds one segment from 0
 * to 1, divide splits a segment at an offset, deleting a segment merges its range into its
 * neighbour, and undo and redo step through these edits. The state is then saved to a Bundle, sent
 * through a Parcel and restored with getInstance, and the restored manager must still be able to
 * undo.
 */
package com.beldenex.timemachine.audio.segment;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSegmentManagerTest {

    /**
     * n bounds describe n - 1 contiguous segments, segment i spanning bounds[i] to bounds[i + 1];
     * for 0, 0.5, 1 that is [0, 0.5] and [0.5, 1], compared within 1e-9.
     */
    private static void assertBounds(ISegmentManager manager, double... bounds) {
        List<ISegment> segments = manager.getSegmentList();
        assertEquals(bounds.length - 1, segments.size());
        for (int i = 0; i < segments.size(); i++) {
            assertEquals(bounds[i], segments.get(i).getLeftOffset(), 1e-9);
            assertEquals(bounds[i + 1], segments.get(i).getRightOffset(), 1e-9);
        }
    }

    @Test
    public void splitDeleteUndoRedoAndRestore() {
        ISegmentManager manager = new AudioSegmentManager();
        assertBounds(manager, 0, 1);
        assertFalse("the last segment can't be deleted", manager.getSegmentList().get(0).canDelete());

        manager.divide(manager.getSegmentList().get(0), 0.5);
        assertBounds(manager, 0, 0.5, 1);

        // Deleting the left half leaves a single segment from 0 to 1.
        manager.getSegmentList().get(0).delete();
        assertBounds(manager, 0, 1);
        assertTrue(manager.canUndo());

        manager.undo();
        assertBounds(manager, 0, 0.5, 1);
        assertTrue(manager.canRedo());
        manager.redo();
        assertBounds(manager, 0, 1);

        Bundle state = new Bundle();
        manager.saveState(state);
        // Writing the Bundle to a Parcel and reading it back from position 0 makes the restore go
        // through real parcelling rather than reuse the same Bundle object.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ISegmentManager restored = AudioSegmentManager.getInstance(Bundle.CREATOR.createFromParcel(parcel));
        assertBounds(restored, 0, 1);
        // This undo proves that the edit history survived the save and restore.
        restored.undo();
        assertBounds(restored, 0, 0.5, 1);
    }
}
