/*
 * Base for a boundary in a chain of alternating dividers and segments. Each divider holds its left
 * and right segment, and those segments hold the next dividers, so neighbours are reached by
 * hopping from divider to segment to divider. Equality rests only on the id, and a relative move
 * is turned into an absolute one through the subclass's moveAbsolute.
 */
package com.beldenex.timemachine.audio.segment;

abstract class AbsDivider implements IDivider {

    private final AbsSegmentManager mSegmentManager;
    private final long mId;
    private ISegment mLeftSegment;
    private ISegment mRightSegment;

    AbsDivider(AbsSegmentManager segmentManager, long id) {
        mSegmentManager = segmentManager;
        mId = id;
    }

    @Override
    public boolean hasLeftSegment() {
        return mLeftSegment != null;
    }

    @Override
    public boolean hasRightSegment() {
        return mRightSegment != null;
    }

    void setLeftSegment(ISegment leftSegment) {
        mLeftSegment = leftSegment;
    }

    @Override
    public ISegment getLeftSegment() {
        return mLeftSegment;
    }

    void setRightSegment(ISegment rightSegment) {
        mRightSegment = rightSegment;
    }

    @Override
    public ISegment getRightSegment() {
        return mRightSegment;
    }

    @Override
    public void move(double offset) {
        // Converts the relative shift into a target position; for example, a divider at 0.4 moved
        // by -0.1 calls moveAbsolute(0.3).
        moveAbsolute(getOffset() + offset);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public boolean isFirst() {
        // True when nothing lies to the left, or when the left segment starts at a virtual chain
        // end, so a segment that touches a virtual divider does not count as a real neighbour.
        return getLeftSegment() == null || getLeftSegment().getLeftDivider().isVirtual();
    }

    @Override
    public boolean isLast() {
        // Mirror of isFirst: true when there is no right segment or that segment ends at a virtual
        // divider.
        return getRightSegment() == null || getRightSegment().getRightDivider().isVirtual();
    }

    AbsSegmentManager getSegmentManager() {
        return mSegmentManager;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, consistent with
        // equals comparing only the id.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbsDivider)) {
            return false;
        }
        AbsDivider other = (AbsDivider) obj;
        // Only the id is compared, so two divider objects with the same id are treated as the same
        // divider in maps and comparisons.
        if (mId != other.mId) {
            return false;
        }
        return true;
    }
}
