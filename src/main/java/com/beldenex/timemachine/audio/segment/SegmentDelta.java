/*
 * Immutable record of one change to a segment: its id, the kind of change, and a left/right offset
 * pair. The type constants are inherited from the implemented interface. RemoveDividerOp, for
 * example, passes the offsets from before the step for CHANGED entries, and the range of the
 * segment that disappeared for REMOVED entries.
 */
package com.beldenex.timemachine.audio.segment;

class SegmentDelta implements ISegmentManager.ISegmentDelta {
    private final long mId;
    private final int mType;
    private final double mLeftOffset;
    private final double mRightOffset;

    private SegmentDelta(long id, int type, double leftOffset, double rightOffset) {
        mId = id;
        mType = type;
        mLeftOffset = leftOffset;
        mRightOffset = rightOffset;
    }

    @Override
    public long getSegmentId() {
        return mId;
    }

    @Override
    public int getDeltaType() {
        return mType;
    }

    @Override
    public double getLeftOffset() {
        return mLeftOffset;
    }

    @Override
    public double getRightOffset() {
        return mRightOffset;
    }

    /**
     * One static factory per delta type; the constructor is private, so the type always comes from
     * one of these.
     */
    static ISegmentManager.ISegmentDelta ofAdded(long id, double leftOffset, double rightOffset) {
        return new SegmentDelta(id, ADDED, leftOffset, rightOffset);
    }

    static ISegmentManager.ISegmentDelta ofChanged(long id, double leftOffset, double rightOffset) {
        return new SegmentDelta(id, CHANGED, leftOffset, rightOffset);
    }

    static ISegmentManager.ISegmentDelta ofRemoved(long id, double leftOffset, double rightOffset) {
        return new SegmentDelta(id, REMOVED, leftOffset, rightOffset);
    }

    static ISegmentManager.ISegmentDelta ofDeleted(long id, double leftOffset, double rightOffset) {
        return new SegmentDelta(id, DELETED, leftOffset, rightOffset);
    }

    static ISegmentManager.ISegmentDelta ofUndeleted(long id, double leftOffset, double rightOffset) {
        return new SegmentDelta(id, UNDELETED, leftOffset, rightOffset);
    }
}
