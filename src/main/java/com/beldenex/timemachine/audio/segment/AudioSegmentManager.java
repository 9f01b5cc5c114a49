/*
 * Segment manager that is either rebuilt from state read out of a Bundle or created empty. When a
 * gap between two free dividers must be filled, it creates one connecting segment between them and
 * ignores the remaining arguments.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Bundle;

public class AudioSegmentManager extends AbsSegmentManager {
    public static ISegmentManager getInstance(Bundle state) {
        SegmentManagerState segmentManagerState = SegmentManagerState.of(state);
        // A null result from SegmentManagerState.of falls back to the no-argument constructor.
        if (segmentManagerState != null) {
            return new AudioSegmentManager(segmentManagerState.id, segmentManagerState.opStack, segmentManagerState.ids, segmentManagerState.offsets);
        } else {
            return new AudioSegmentManager();
        }
    }

    public AudioSegmentManager(long id, OpStack opStack, long[] ids, double[] offsets) {
        super(id, opStack, ids, offsets);
    }

    public AudioSegmentManager() {
        super();
    }

    @Override
    protected void initWorkSegments(AbsDivider leftFree, AbsDivider rightFree, boolean affectDividers, double newOffset) {
        createConnectingSegment(leftFree, rightFree);
    }
}
