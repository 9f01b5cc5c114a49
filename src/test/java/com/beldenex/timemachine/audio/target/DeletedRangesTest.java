/*
 * Checks DeletedRanges, which holds deletions as fractions of the whole track from 0 to 1. Each
 * new deletion is given relative to what is still kept, getRanges walks the kept pieces in order,
 * and scale maps a kept-relative position to an absolute one, with unscale going back.
 */
package com.beldenex.timemachine.audio.target;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeletedRangesTest {

    @Test
    public void restoredDeletionsAreKept() {
        // A null Bundle starts with nothing deleted; a Bundle filled by saveState restores the
        // deletions instead.
        DeletedRanges ranges = DeletedRanges.getInstance(null);
        ranges.addDeletedRange(0.2, 0.4);
        Bundle state = new Bundle();
        ranges.saveState(state);
        // Only 0.2..0.4 is deleted, so the kept pieces sum to 0.8.
        assertEquals(0.8, DeletedRanges.getInstance(state).getRanges().getSum(), 1e-9);
    }

    @Test
    public void deletionAcrossTwoKeptPiecesKeepsTheRestOfTheSecond() {
        DeletedRanges ranges = DeletedRanges.getInstance(null);
        ranges.addDeletedRange(0.2, 0.4);
        // Relative 0.1..0.5 is absolute 0.08..0.2 and 0.4..0.6: 0..0.08 and 0.6..1.0 stay.
        ranges.addDeletedRange(0.1, 0.5);
        Ranges kept = ranges.getRanges();
        assertEquals(0.08, kept.next().end, 1e-9);
        Ranges.Range second = kept.next();
        assertEquals(0.6, second.start, 1e-9);
        assertEquals(1.0, second.end, 1e-9);
    }

    @Test
    public void scalePassesTheGapItsPositionLiesBeyond() {
        DeletedRanges ranges = DeletedRanges.getInstance(null);
        ranges.addDeletedRange(0.2, 0.4);
        // 0.3 of the 0.8 kept is 0.24: 0.04 past the first piece, so absolute 0.44.
        assertEquals(0.44, ranges.scale(0.3), 1e-9);
        // unscale reverses scale: 0.44 minus the 0.2 gap is 0.24, and 0.24 of the 0.8 kept is 0.3
        // again.
        assertEquals(0.3, ranges.unscale(ranges.scale(0.3)), 1e-9);
    }
}
