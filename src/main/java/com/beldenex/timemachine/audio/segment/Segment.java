/*
 * Segment of the timeline, bounded by a left and a right divider. Its offsets and length are read
 * live from those dividers. Dividing and deleting are handed to the owning manager. Equality and
 * hashing use only the id, so two instances with the same id are interchangeable as map keys.
 */
package com.beldenex.timemachine.audio.segment;

class Segment implements ISegment {
    private final AbsSegmentManager mSegmentManager;
    private final long mId;
    private IDivider mLeftDivider;
    private IDivider mRightDivider;

    public Segment(AbsSegmentManager segmentManager, long id) {
        mSegmentManager = segmentManager;
        mId = id;
    }

    @Override
    public void divide(double offset) {
        getSegmentManager().divide(this, offset);
    }

    @Override
    public void divideAbsolute(double absoluteOffset) {
        // Converts the absolute position into a fraction of the length: for a segment [2, 6],
        // absolute 3 gives (3 - 2) / 4 = 0.25. Positions on either bound are accepted.
        if (getLeftOffset() > absoluteOffset || getRightOffset() < absoluteOffset) {
            throw new IllegalArgumentException("cannot divide segment ouside of its bounds");
        }

        divide((absoluteOffset - getLeftOffset()) / getLength());
    }

    @Override
    public double getLeftOffset() {
        return mLeftDivider.getOffset();
    }

    @Override
    public double getRightOffset() {
        return mRightDivider.getOffset();
    }

    @Override
    public double getLength() {
        return getRightOffset() - getLeftOffset();
    }

    @Override
    public IDivider getLeftDivider() {
        return mLeftDivider;
    }

    void setLeftDivider(IDivider leftDivider) {
        this.mLeftDivider = leftDivider;
    }

    @Override
    public IDivider getRightDivider() {
        return mRightDivider;
    }

    void setRightDivider(IDivider rightDivider) {
        this.mRightDivider = rightDivider;
    }

    /**
     * A segment can be deleted only if it is not a helper itself and at least one neighbour across
     * its dividers is not a helper.
     */
    @Override
    public boolean canDelete() {
        return !isHelpSegment(this) && (!isHelpSegment(mLeftDivider.getLeftSegment()) || !isHelpSegment(mRightDivider.getRightSegment()));
    }

    public boolean isHelpSegment(ISegment segment) {
        // Because of operator precedence, null counts as a helper on its own; otherwise a segment
        // must have zero length and at least one virtual divider.
        return segment == null || Double.compare(segment.getLength(), 0.0) == 0
                && (segment.getRightDivider().isVirtual() || segment.getLeftDivider().isVirtual());

    }

    @Override
    public void delete() {
        if (!canDelete()) {
            throw new IllegalStateException("Cannot delete last segment");
        }

        getSegmentManager().deleteSegment(this);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        // The same value as Long.hashCode(mId) plus 31, consistent with equals comparing ids only.
        return 31 + (int) (mId ^ (mId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Segment) {
            Segment other = (Segment) obj;
            return mId == other.mId;
        } else {
            return false;
        }
    }

    protected AbsSegmentManager getSegmentManager() {
        return mSegmentManager;
    }
}
