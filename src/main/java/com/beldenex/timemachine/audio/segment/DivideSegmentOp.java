/*
 * Splits one segment in two at a fraction of its length, as an undoable operation. onInit resolves
 * the left segment. It then either creates a new divider and right segment or, when their ids came
 * back from a parcel, gets them by id. undo and redo relink these three objects, so init must run
 * first. redo inserts the divider and right segment and registers them with the manager. undo
 * merges the left segment back up to the right segment's far divider and unregisters both, and
 * each returns a delta of what it touched.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

class DivideSegmentOp extends AbsOp {

    public static final Parcelable.Creator<DivideSegmentOp> CREATOR
            = new Parcelable.Creator<DivideSegmentOp>() {
        public DivideSegmentOp createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel writes them: left id, divider id, right id,
            // fraction, then the swap flag as 1 or 0.
            return new DivideSegmentOp(in.readLong(), in.readLong(), in.readLong(), in.readDouble(), in.readInt() == 1);
        }

        public DivideSegmentOp[] newArray(int size) {
            return new DivideSegmentOp[size];
        }
    };

    private final long mLeftSegmentId;
    /**
     * Fraction of the left segment's span at which the divider goes; redo maps 0 to the segment's
     * left edge and 1 to its right edge.
     */
    private final double mOffset;
    /**
     * These two ids stay ID_INVALID until onInit creates the divider and right segment, then are
     * parcelled so a restored op reuses the same ids.
     */
    private long mDividerId = ISegmentManager.ID_INVALID;
    private long mRightSegmentId = ISegmentManager.ID_INVALID;

    private Divider mDivider;
    private Segment mLeftSegment;
    private Segment mRightSegment;
    /**
     * When true and both halves are media segments, redo and undo exchange their attachments and
     * blocked flags.
     */
    private boolean mSwapAttachment;

    DivideSegmentOp(long segmentId, double offset, boolean swapAttachment) {
        mLeftSegmentId = segmentId;
        mOffset = offset;
        mSwapAttachment = swapAttachment;
    }

    private DivideSegmentOp(long segmentId, long divierId, long rightSegmentId, double offset, boolean swapAttachment) {
        mLeftSegmentId = segmentId;
        mOffset = offset;
        mDividerId = divierId;
        mRightSegmentId = rightSegmentId;
        mSwapAttachment = swapAttachment;
    }

    @Override
    protected void onInit() {
        mLeftSegment = getSegmentManager().getSegmentInternal(mLeftSegmentId);

        // ID_INVALID means a fresh op, so new objects are created and their ids recorded;
        // otherwise the op came from a parcel and the manager supplies objects for the saved ids.
        if (mDividerId == ISegmentManager.ID_INVALID) {
            mDivider = getSegmentManager().createDivider();
            mDividerId = mDivider.getId();
        } else {
            mDivider = getSegmentManager().getOrCreateDivider(mDividerId);
        }
        if (mRightSegmentId == ISegmentManager.ID_INVALID) {
            mRightSegment = getSegmentManager().createSegment();
            mRightSegmentId = mRightSegment.getId();
        } else {
            mRightSegment = getSegmentManager().getOrCreateSegment(mRightSegmentId);
        }
    }

    @Override
    public ISegmentManager.IDelta undo() {
        // Captured before relinking: the right segment's far divider becomes the left segment's
        // right edge again, and the old offsets go into the delta.
        AbsDivider rightDivider = SegmentUtils.getRightDivider(mRightSegment);
        double oldRightLeftOffset = mRightSegment.getLeftOffset();
        double oldRightRightOffset = mRightSegment.getRightOffset();

        double oldMainLeftOffset = mLeftSegment.getLeftOffset();
        double oldMainRightOffset = mLeftSegment.getRightOffset();
        double oldLeftOffset = mDivider.getOffset();
        // Swapping a second time reverses the swap redo made, giving each half back its own
        // attachment and blocked flag.
        if (mSwapAttachment && mLeftSegment instanceof IMediaSegment && mRightSegment instanceof IMediaSegment) {
            IMediaSegment leftSegment = (IMediaSegment) mLeftSegment;
            IAttachment oldLeftSegmentAttachment = leftSegment.getAttachment();
            boolean oldLeftSegmentBlocked = leftSegment.isBlocked();
            IMediaSegment rightSegment = (IMediaSegment) mRightSegment;
            leftSegment.setAttachment(rightSegment.getAttachment());
            leftSegment.setBlocked(rightSegment.isBlocked());
            rightSegment.setAttachment(oldLeftSegmentAttachment);
            rightSegment.setBlocked(oldLeftSegmentBlocked);
        }
        // Extends the left segment over the right segment's span, so the inserted divider drops
        // out of the chain.
        SegmentUtils.link(mLeftSegment, rightDivider);

        // Both objects are forgotten by the manager but kept in fields, so a later redo relinks
        // and remembers the same instances.
        getSegmentManager().forgetDivider(mDivider);

        getSegmentManager().forgetSegment(mRightSegment);
        // The removed and changed entries carry the offsets from before the merge, and the divider
        // entry carries its last position.
        return Delta.of(new ISegmentManager.ISegmentDelta[]{SegmentDelta.ofRemoved(mRightSegmentId, oldRightLeftOffset, oldRightRightOffset), SegmentDelta.ofChanged(mLeftSegmentId, oldMainLeftOffset, oldMainRightOffset)},
                new ISegmentManager.IDividerDelta[]{DividerDelta.ofRemoved(mDivider.getId(), oldLeftOffset)});
    }

    @Override
    public ISegmentManager.IDelta redo() {
        IDivider leftDivider = mLeftSegment.getLeftDivider();
        AbsDivider rightDivider = SegmentUtils.getAbsDivider(mLeftSegment.getRightDivider());
        // Example: edges 0.2 and 0.6 with fraction 0.5 put the divider at (0.6 - 0.2) * 0.5 + 0.2
        // = 0.4.
        double leftOffset = leftDivider.getOffset();
        double rightOffset = rightDivider.getOffset();
        mDivider.setOffset((rightOffset - leftOffset) * (mOffset) + leftOffset);

        // Read before linking, because the link shrinks the left segment; the delta reports these
        // previous bounds.
        double oldMainLeftOffset = mLeftSegment.getLeftOffset();
        double oldMainRightOffset = mLeftSegment.getRightOffset();
        // The left segment now ends at the new divider, which starts the right segment; the right
        // segment then ends at the left segment's former right divider.
        SegmentUtils.link(mLeftSegment, mDivider, mRightSegment);
        SegmentUtils.link(mRightSegment, rightDivider);
        if (mSwapAttachment && mLeftSegment instanceof IMediaSegment && mRightSegment instanceof IMediaSegment) {
            IMediaSegment leftSegment = (IMediaSegment) mLeftSegment;
            IMediaSegment rightSegment = (IMediaSegment) mRightSegment;
            IAttachment oldLeftSegmentAttachment = leftSegment.getAttachment();
            boolean oldLeftSegmentBlocked = leftSegment.isBlocked();
            leftSegment.setAttachment(rightSegment.getAttachment());
            leftSegment.setBlocked(rightSegment.isBlocked());
            rightSegment.setAttachment(oldLeftSegmentAttachment);
            rightSegment.setBlocked(oldLeftSegmentBlocked);
        }

        getSegmentManager().rememberDivider(mDivider);

        getSegmentManager().rememberSegment(mRightSegment);
        // The added entry carries the right segment's new bounds, while the changed entry carries
        // the left segment's bounds before the split.
        return Delta.of(new ISegmentManager.ISegmentDelta[]{SegmentDelta.ofAdded(mRightSegmentId, mRightSegment.getLeftOffset(), mRightSegment.getRightOffset()), SegmentDelta.ofChanged(mLeftSegmentId, oldMainLeftOffset, oldMainRightOffset)},
                new ISegmentManager.IDividerDelta[]{DividerDelta.ofAdded(mDivider.getId(), mDivider.getOffset())});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeLong(mLeftSegmentId);
        dest.writeLong(mDividerId);
        dest.writeLong(mRightSegmentId);
        dest.writeDouble(mOffset);
        dest.writeInt(mSwapAttachment ? 1 : 0);
    }
}
