/*
 * A concrete divider that holds its own offset. Moves and removal are passed to the segment
 * manager, while setOffset lets operations in this package set the position directly.
 */
package com.beldenex.timemachine.audio.segment;

public class Divider extends AbsDivider {

    private double mOffset;

    Divider(AbsSegmentManager segmentManager, long id) {
        super(segmentManager, id);
    }

    public Divider(AbsSegmentManager segmentManager, long id, double offset) {
        super(segmentManager, id);
        mOffset = offset;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void moveAbsolute(double offset) {
        getSegmentManager().moveDivider(this, offset);
    }

    @Override
    public void remove() {
        getSegmentManager().removeDivider(this);
    }

    @Override
    public double getOffset() {
        return mOffset;
    }

    void setOffset(double offset) {
        mOffset = offset;
    }

    @Override
    public boolean isBlocked() {
        // Blocked when either neighbour is a media segment flagged blocked; the right one is
        // checked first, and a missing or non-media neighbour counts as not blocked.
        return getRightSegment() != null && getRightSegment() instanceof IMediaSegment && ((IMediaSegment) getRightSegment()).isBlocked() ? true : (getLeftSegment() != null && getLeftSegment() instanceof IMediaSegment && ((IMediaSegment) getLeftSegment()).isBlocked());
    }
}
