/*
 * Immutable record of one divider change: its id, an ADDED, CHANGED or REMOVED type, and an
 * offset. The static factories fix the type, so callers pass only id and offset. The ops here pass
 * the new offset for additions and the previous one for changes and removals.
 */
package com.beldenex.timemachine.audio.segment;

import com.beldenex.timemachine.audio.segment.ISegmentManager.IDividerDelta;

class DividerDelta implements ISegmentManager.IDividerDelta {

    private final long mId;
    private final int mType;
    private final double mOffset;

    private DividerDelta(long id, int type, double offset) {
        mId = id;
        mType = type;
        mOffset = offset;
    }

    @Override
    public double getOffset() {
        return mOffset;
    }

    @Override
    public long getDividerId() {
        return mId;
    }

    @Override
    public int getDeltaType() {
        return mType;
    }

    static IDividerDelta ofAdded(long id, double offset) {
        return new DividerDelta(id, IDividerDelta.ADDED, offset);
    }

    static IDividerDelta ofChanged(long id, double offset) {
        return new DividerDelta(id, IDividerDelta.CHANGED, offset);
    }

    static IDividerDelta ofRemoved(long id, double offset) {
        return new DividerDelta(id, IDividerDelta.REMOVED, offset);
    }
}
