/*
 * Op that merges the two segments on either side of a divider by removing the divider, and splits
 * them again on undo. onInit resolves the divider and both segments from the manager. On the first
 * init it records their ids and the offset from the live structure. After a parcel restore those
 * fields are already set, so it looks objects up by id and puts the divider back at the saved
 * offset.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

class RemoveDividerOp extends AbsOp {
    private final long mId;

    /**
     * ID_INVALID and NaN mark values not yet captured; onInit fills them in on first use, and the
     * parcel constructor supplies them when restoring.
     */
    private long mLeftSegmentId = ISegmentManager.ID_INVALID;
    private long mRightSegmentId = ISegmentManager.ID_INVALID;
    private double mOffset = Double.NaN;

    private Divider mDivider;
    private Segment mLeftSegment;
    private Segment mRightSegment;

    RemoveDividerOp(long id) {
        mId = id;
    }

    private RemoveDividerOp(long id, long leftSegmentId, long rightSegmentId, double offset) {
        mId = id;
        mLeftSegmentId = leftSegmentId;
        mRightSegmentId = rightSegmentId;
        mOffset = offset;
    }

    @Override
    protected void onInit() {
        mDivider = getSegmentManager().getOrCreateDivider(mId);

        // Fresh op: take the divider's current position. Restored op: push the saved position back
        // onto the divider.
        if (Double.isNaN(mOffset)) {
            mOffset = mDivider.getOffset();
        } else {
            mDivider.setOffset(mOffset);
        }

        if (mLeftSegmentId == ISegmentManager.ID_INVALID) {
            mLeftSegment = SegmentUtils.getLeftSegment(mDivider);
            mLeftSegmentId = mLeftSegment.getId();
        } else {
            mLeftSegment = getSegmentManager().getSegmentInternal(mLeftSegmentId);
        }

        if (mRightSegmentId == ISegmentManager.ID_INVALID) {
            mRightSegment = SegmentUtils.getRightSegment(mDivider);
            mRightSegmentId = mRightSegment.getId();
        } else {
            mRightSegment = getSegmentManager().getOrCreateSegment(mRightSegmentId);
        }
    }

    /**
     * Reverses redo: the left segment gives up its right part again. Before it is relinked, its
     * merged range is captured, so the CHANGED delta carries the offsets from before this step, as
     * in redo. For example, with left [0, 10] and divider at 4, the deltas are right ADDED (4,
     * 10), left CHANGED (0, 10) and divider ADDED at 4.
     */
    @Override
    public ISegmentManager.IDelta undo() {
        AbsDivider rightDivider = SegmentUtils.getRightDivider(mLeftSegment);
        double leftLeftOffset = mLeftSegment.getLeftOffset();
        double leftRightOffset = mLeftSegment.getRightOffset();

        // The left segment's old right divider becomes the right segment's right divider, which
        // restores the right segment's original range.
        SegmentUtils.link(mLeftSegment, mDivider, mRightSegment);
        SegmentUtils.link(mRightSegment, rightDivider);

        getSegmentManager().rememberDivider(mDivider);
        getSegmentManager().rememberSegment(mRightSegment);

        return Delta.of(
                new ISegmentManager.ISegmentDelta[]{
                        SegmentDelta.ofAdded(mRightSegmentId, mRightSegment.getLeftOffset(), mRightSegment.getRightOffset()),
                        SegmentDelta.ofChanged(mLeftSegmentId, leftLeftOffset, leftRightOffset)
                },
                new ISegmentManager.IDividerDelta[]{
                        DividerDelta.ofAdded(mDivider.getId(), mDivider.getOffset())
                }
        );
    }

    /**
     * All offsets are read before relinking, because linking the left segment to the right
     * segment's right divider changes what getRightOffset returns. With left [0, 4], divider at 4
     * and right [4, 10], the left segment becomes [0, 10]. The deltas are right REMOVED (4, 10),
     * left CHANGED (0, 4) and divider REMOVED at 4.
     */
    @Override
    public ISegmentManager.IDelta redo() {
        AbsDivider rightDivider = SegmentUtils.getRightDivider(mRightSegment);
        double rightLeftOffset = mRightSegment.getLeftOffset();
        double rightRightOffset = mRightSegment.getRightOffset();
        double leftLeftOffset = mLeftSegment.getLeftOffset();
        double leftRightOffset = mLeftSegment.getRightOffset();
        double dividerOffset = mDivider.getOffset();

        SegmentUtils.link(mLeftSegment, rightDivider);

        getSegmentManager().forgetDivider(mDivider);
        getSegmentManager().forgetSegment(mRightSegment);

        return Delta.of(
                new ISegmentManager.ISegmentDelta[]{
                        SegmentDelta.ofRemoved(mRightSegmentId, rightLeftOffset, rightRightOffset),
                        SegmentDelta.ofChanged(mLeftSegmentId, leftLeftOffset, leftRightOffset)
                },
                new ISegmentManager.IDividerDelta[]{
                        DividerDelta.ofRemoved(mDivider.getId(), dividerOffset)
                }
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeLong(this.mLeftSegmentId);
        dest.writeLong(this.mRightSegmentId);
        dest.writeDouble(this.mOffset);
    }

    public static final Creator<RemoveDividerOp> CREATOR = new Creator<RemoveDividerOp>() {
        @Override
        public RemoveDividerOp[] newArray(int size) {
            return new RemoveDividerOp[size];
        }

        @Override
        public RemoveDividerOp createFromParcel(Parcel source) {
            // Java evaluates arguments from left to right, so the reads follow the write order:
            // id, left id, right id, offset.
            return new RemoveDividerOp(source.readLong(), source.readLong(), source.readLong(), source.readDouble());
        }
    };
}
