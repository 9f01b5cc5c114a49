/*
 * Moves one divider to a fixed offset as an undoable step. onInit gets the divider and records its
 * starting offset, unless that offset came from a parcel. redo applies the target and undo
 * restores the start, each reporting the divider and its two neighbouring segments.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

class MoveDividerOp extends AbsOp {

    public static final Parcelable.Creator<MoveDividerOp> CREATOR
            = new Parcelable.Creator<MoveDividerOp>() {
        public MoveDividerOp createFromParcel(Parcel in) {
            return new MoveDividerOp(in.readLong(), in.readDouble(), in.readDouble());
        }

        public MoveDividerOp[] newArray(int size) {
            return new MoveDividerOp[size];
        }
    };

    private final long mId;
    private final double mOffset;

    private Divider mDivider;
    /**
     * NaN marks the start offset as not yet captured; a restored op keeps the parcelled value.
     */
    private double mOldOffset = Double.NaN;

    MoveDividerOp(long id, double offset) {
        mId = id;
        mOffset = offset;
    }

    private MoveDividerOp(long id, double offset, double oldOffset) {
        this.mId = id;
        this.mOffset = offset;
        this.mOldOffset = oldOffset;
    }

    @Override
    protected void onInit() {
        mDivider = getSegmentManager().getDividerInternal(mId);
        if (Double.isNaN(mOldOffset))
            mOldOffset = mDivider.getOffset();
    }

    @Override
    public ISegmentManager.IDelta undo() {
        // Example: for a divider moved from 0.3 to 0.5, this reports 0.5 as its previous offset,
        // and the neighbour entries use 0.5 as their previous shared edge.
        double oldOffset = mDivider.getOffset();
        mDivider.setOffset(mOldOffset);
        ISegment leftSegment = mDivider.getLeftSegment();
        ISegment rightSegment = mDivider.getRightSegment();
        return Delta.of(new ISegmentManager.ISegmentDelta[]{
                SegmentDelta.ofChanged(leftSegment.getId(), leftSegment.getLeftOffset(), oldOffset),
                SegmentDelta.ofChanged(rightSegment.getId(), oldOffset, rightSegment.getRightOffset())},
                new ISegmentManager.IDividerDelta[]{DividerDelta.ofChanged(mDivider.getId(), oldOffset)});
    }

    @Override
    public ISegmentManager.IDelta redo() {
        // Same delta shape as undo, with the position held just before this call as the previous
        // offset.
        double oldOffset = mDivider.getOffset();
        mDivider.setOffset(mOffset);
        ISegment leftSegment = mDivider.getLeftSegment();
        ISegment rightSegment = mDivider.getRightSegment();
        return Delta.of(new ISegmentManager.ISegmentDelta[]{SegmentDelta.ofChanged(leftSegment.getId(), leftSegment.getLeftOffset(), oldOffset),
                SegmentDelta.ofChanged(rightSegment.getId(), oldOffset, rightSegment.getRightOffset())},
                new ISegmentManager.IDividerDelta[]{DividerDelta.ofChanged(mDivider.getId(), oldOffset)});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order matches createFromParcel: id, target, then start offset.
        dest.writeLong(mId);
        dest.writeDouble(mOffset);
        dest.writeDouble(mOldOffset);
    }
}
