/*
 * Holds a divider fixed at the offset given to its constructor. It reports itself virtual and
 * never blocked, and moving or removing it throws IllegalStateException.
 */
package com.beldenex.timemachine.audio.segment;

class VirtualDivider extends AbsDivider {

    private final double mOffset;
    
    public VirtualDivider(AbsSegmentManager segmentManager, long id, double offset) {
        super(segmentManager, id);
        this.mOffset = offset;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    /**
     * Rejecting both changes keeps getOffset equal to the constructor value for the object's whole
     * life.
     */
    @Override
    public void moveAbsolute(double offset) {
        throw new IllegalStateException("Virtual divider is not modifiable");
    }
    
    @Override
    public void remove() {
        throw new IllegalStateException("Virtual divider is not modifiable");
    }

    @Override
    public double getOffset() {
        return mOffset;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }
}
