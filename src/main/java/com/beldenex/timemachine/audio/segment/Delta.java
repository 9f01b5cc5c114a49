/*
 * Value returned by undo and redo that pairs an array of segment changes with an array of divider
 * changes. The of factories replace a null array with an empty one, so both getters always return
 * an array that can be iterated without null checks.
 */
package com.beldenex.timemachine.audio.segment;

import com.beldenex.timemachine.audio.segment.ISegmentManager.IDelta;
import com.beldenex.timemachine.audio.segment.ISegmentManager.IDividerDelta;
import com.beldenex.timemachine.audio.segment.ISegmentManager.ISegmentDelta;

class Delta implements ISegmentManager.IDelta {

    private final ISegmentDelta[] mSegmentDeltas;
    private final IDividerDelta[] mDividerDeltas;

    private Delta(ISegmentDelta[] segmentDeltas, IDividerDelta[] dividerDeltas) {
        mSegmentDeltas = segmentDeltas;
        mDividerDeltas = dividerDeltas;
    }

    @Override
    public ISegmentDelta[] getSegmentDeltas() {
        return mSegmentDeltas;
    }

    @Override
    public IDividerDelta[] getDividerDeltas() {
        return mDividerDeltas;
    }

    /**
     * Either side that is null becomes a zero-length array; a non-null array is stored as given.
     */
    static IDelta of(ISegmentDelta[] segmentDeltas, IDividerDelta[] dividerDeltas) {
        if (segmentDeltas == null) {
            segmentDeltas = new ISegmentDelta[]{};
        }
        if (dividerDeltas == null) {
            dividerDeltas = new IDividerDelta[]{};
        }
        return new Delta(segmentDeltas, dividerDeltas);
    }

    /**
     * The varargs overloads fill the other side with an empty array.
     */
    static IDelta of(IDividerDelta... deltas) {
        return of(null, deltas);
    }

    static IDelta of(ISegmentDelta... deltas) {
        return of(deltas, null);
    }
}
