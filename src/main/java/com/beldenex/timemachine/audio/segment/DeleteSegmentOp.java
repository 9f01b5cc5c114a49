/*
 * Undoable removal of one segment from a chain of segments and dividers whose offsets run from 0
 * to 1. Deleting drops the segment together with one adjacent divider: its left one when the
 * segment ends at ID_RIGHT, otherwise its right one. It then relinks the chain and rescales the
 * remaining dividers so the survivors fill the whole range again; undo relinks the segment and
 * scales the dividers back. undo and redo act on the objects resolved in onInit. A parcelled
 * operation carries only ids and the length, and onInit rebuilds the removed divider's offset from
 * them.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldenex.timemachine.audio.segment.ISegmentManager.IDelta;
import com.beldenex.timemachine.audio.segment.ISegmentManager.IDividerDelta;
import com.beldenex.timemachine.audio.segment.ISegmentManager.ISegmentDelta;

import java.util.ArrayList;
import java.util.List;

/**
 * DeleteSegment operation
 */
class DeleteSegmentOp extends AbsOp {
    private final long mId;
    private Segment mSegment;
    /**
     * Both divider ids stay ID_INVALID until onInit reads them from the segment. A parcelled
     * operation arrives with both ids set, which sends onInit into its restore branches.
     */
    private long mLeftDividerId = ISegmentManager.ID_INVALID;
    private long mRightDividerId = ISegmentManager.ID_INVALID;
    private AbsDivider mLeftDivider;
    private AbsDivider mRightDivider;
    /**
     * Share of the 0 to 1 range the segment covers. NaN marks a fresh operation whose length
     * onInit still has to read.
     */
    private double mLength = Double.NaN;

    /**
     * Used only by CREATOR, with the values in writeToParcel order.
     */
    private DeleteSegmentOp(long id, long leftDividerId, long rightDividerId, double length) {
        mId = id;
        mLeftDividerId = leftDividerId;
        mRightDividerId = rightDividerId;
        mLength = length;
    }

    DeleteSegmentOp(long id) {
        mId = id;
    }

    @Override
    protected void onInit() {

        mSegment = getSegmentManager().getOrCreateSegment(mId);
        if (Double.isNaN(mLength)) {
            mLength = mSegment.getLength(); //needed for undo
        }
        if (mLeftDividerId == ISegmentManager.ID_INVALID) {
            mLeftDivider = SegmentUtils.getAbsDivider(mSegment.getLeftDivider());
            mLeftDividerId = mLeftDivider.getId();
        } else {
            // After a restore, the divider that redo forgets is fetched with getOrCreateDivider
            // and given an offset rebuilt from mLength. For a segment ending at ID_RIGHT that is
            // the left divider, placed at 1 - mLength, for example 0.75 for a length of 0.25.
            if(mRightDividerId == IDivider.ID_RIGHT){
                mLeftDivider = getSegmentManager().getOrCreateDivider(mLeftDividerId);
                SegmentUtils.getDivider(mLeftDivider).setOffset(1 - mLength);
            }else {
                mLeftDivider = getSegmentManager().getDividerInternal(mLeftDividerId);
            }
        }
        // The left divider has to be resolved first, because the rebuilt right divider's offset is
        // computed from it.
        if (mRightDividerId == ISegmentManager.ID_INVALID) {
            mRightDivider = SegmentUtils.getAbsDivider(mSegment.getRightDivider());
            mRightDividerId = mRightDivider.getId();
        } else {
            if(mRightDividerId == IDivider.ID_RIGHT){
                mRightDivider = getSegmentManager().getDividerInternal(mRightDividerId);
            }else {
                // Segment not at the end: its right divider is rebuilt at left offset + length,
                // for example 0.2 + 0.2 = 0.4.
                mRightDivider = getSegmentManager().getOrCreateDivider(mRightDividerId);
                SegmentUtils.getDivider(mRightDivider).setOffset(mLeftDivider.getOffset() + mLength);
            }
        }
    }

    @Override
    public IDelta undo() {
        // Segment that ended at ID_RIGHT: it is relinked after the current last segment, with its
        // left divider in between.
        if (mRightDividerId == IDivider.ID_RIGHT) {
            Segment leftSegment = SegmentUtils.getLeftSegment(mRightDivider);
            List<ISegmentDelta> segmentDeltas = new ArrayList<>();
            // Changed deltas are collected from the chain before the segment is reinserted.
            ISegment segment = getSegmentManager().getLeftDivider().getRightSegment();
            while (segment != null) {
                segmentDeltas.add(SegmentDelta.ofChanged(segment.getId(), segment.getLeftOffset(), segment.getRightOffset()));
                segment = segment.getRightDivider().getRightSegment();
            }
            SegmentUtils.link(leftSegment, mLeftDivider, mSegment);
            SegmentUtils.link(mSegment, mRightDivider);
            segmentDeltas.add(SegmentDelta.ofUndeleted(mId, mSegment.getLeftOffset(), mSegment.getRightOffset()));
            getSegmentManager().rememberDivider(mLeftDivider);
            getSegmentManager().rememberSegment(mSegment);
            List<IDividerDelta> dividerDeltas = new ArrayList<>();
            dividerDeltas.add(DividerDelta.ofAdded(mLeftDividerId, mLeftDivider.getOffset()));
            // Rescaling runs only when the first segment's right divider is not virtual.
            if (!getSegmentManager().getLeftDivider().getRightSegment().getRightDivider().isVirtual()) {
                // Every divider except the restored one is multiplied by 1 - mLength, which
                // shrinks the others back under the restored segment. For example, with mLength
                // 0.25 a divider at 0.4 returns to 0.3.
                double factor = 1 / (1 - mLength);
                Divider dividerL = SegmentUtils.getDivider(getSegmentManager().getLeftDivider().getRightSegment().getRightDivider());
                while (dividerL != null) {
                    if (dividerL.getId() != mLeftDividerId) {
                        double offset = dividerL.getOffset();
                        dividerL.setOffset(offset / factor);
                        // The delta records the offset from before the change.
                        dividerDeltas.add(DividerDelta.ofChanged(dividerL.getId(), offset));
                    }
                    ISegment segmentL = dividerL.getRightSegment();
                    // The walk stops when the next segment is missing or its right divider is
                    // virtual, so a virtual divider is never rescaled.
                    if (segmentL == null || segmentL.getRightDivider().isVirtual()) {
                        dividerL = null;
                    } else {
                        dividerL = SegmentUtils.getDivider(segmentL.getRightDivider());
                    }
                }
            }
            return Delta.of(segmentDeltas.toArray(new ISegmentDelta[segmentDeltas.size()]),
                    dividerDeltas.toArray(new IDividerDelta[dividerDeltas.size()]));
        } else {
            // Segment not at the right end: it is reinserted between its left divider and the
            // segment now after that divider, which brings its right divider back.
            Segment rightSegment = SegmentUtils.getRightSegment(mLeftDivider);
            List<ISegmentDelta> segmentDeltas = new ArrayList<>();
            ISegment segment = getSegmentManager().getLeftDivider().getRightSegment();
            while (segment != null) {
                segmentDeltas.add(SegmentDelta.ofChanged(segment.getId(), segment.getLeftOffset(), segment.getRightOffset()));
                segment = segment.getRightDivider().getRightSegment();
            }
            SegmentUtils.link(mLeftDivider, mSegment, mRightDivider);
            SegmentUtils.link(mRightDivider, rightSegment);
            getSegmentManager().rememberDivider(mRightDivider);
            getSegmentManager().rememberSegment(mSegment);
            segmentDeltas.add(SegmentDelta.ofUndeleted(mId, mSegment.getLeftOffset(), mSegment.getRightOffset()));
            List<IDividerDelta> dividerDeltas = new ArrayList<>();
            dividerDeltas.add(DividerDelta.ofAdded(mRightDividerId, mRightDivider.getOffset()));
            // changeDown is false when the segment was first, that is when its left divider is
            // ID_LEFT; then only dividers to its right move.
            boolean changeDown = mLeftDividerId != IDivider.ID_LEFT;
            if (changeDown) {
                double factor = 1 / (1 - mLength);
                // Dividers up to and including the left divider shrink toward 0 and later ones
                // toward 1, reopening a gap of mLength. For example, with a gap of 0.2 at 0.2 the
                // factor is 1.25: the left divider goes from 0.25 to 0.2 and a divider at 0.5 goes
                // to 1 - 0.5 / 1.25 = 0.6.
                boolean below = true;
                Divider dividerL = SegmentUtils.getDivider(getSegmentManager().getLeftDivider().getRightSegment().getRightDivider());
                while (dividerL != null) {
                    double offset = dividerL.getOffset();
                    // The restored right divider is skipped: redo's rescale never touched it, and
                    // after a restore onInit has set its offset.
                    if (dividerL.getId() != mRightDividerId) {
                        if (below) {
                            dividerL.setOffset(offset / factor);
                        } else {
                            dividerL.setOffset(1 - (1 - offset) / factor);
                        }
                        dividerDeltas.add(DividerDelta.ofChanged(dividerL.getId(), offset));
                    }
                    // below turns false only after the left divider is handled, so that divider
                    // itself is still shrunk toward 0.
                    if (dividerL.getId() == mLeftDividerId) {
                        below = false;
                    }
                    ISegment segmentL = dividerL.getRightSegment();
                    if (segmentL == null || segmentL.getRightDivider().isVirtual()) {
                        dividerL = null;
                    } else {
                        dividerL = SegmentUtils.getDivider(segmentL.getRightDivider());
                    }
                }
                return Delta.of(segmentDeltas.toArray(new ISegmentDelta[segmentDeltas.size()]),
                        dividerDeltas.toArray(new IDividerDelta[dividerDeltas.size()]));
            } else {
                // First segment restored: every other divider becomes 1 - (1 - o) * (1 - mLength).
                // For example, with mLength 0.25 a divider at 1/3 returns to 0.5.
                if (!getSegmentManager().getLeftDivider().getRightSegment().getRightDivider().isVirtual()) {
                    double factor = 1 / (1 - mLength);
                    Divider dividerL = SegmentUtils.getDivider(getSegmentManager().getLeftDivider().getRightSegment().getRightDivider());
                    while (dividerL != null) {
                        if (dividerL.getId() != mRightDividerId) {
                            double offset = dividerL.getOffset();
                            dividerL.setOffset(1 - (1 - offset) / factor);
                            dividerDeltas.add(DividerDelta.ofChanged(dividerL.getId(), offset));
                        }
                        ISegment segmentL = dividerL.getRightSegment();
                        if (segmentL == null || segmentL.getRightDivider().isVirtual()) {
                            dividerL = null;
                        } else {
                            dividerL = SegmentUtils.getDivider(segmentL.getRightDivider());
                        }
                    }
                }
                return Delta.of(segmentDeltas.toArray(new ISegmentDelta[segmentDeltas.size()]),
                        dividerDeltas.toArray(new IDividerDelta[dividerDeltas.size()]));
            }
        }
    }

    @Override
    public IDelta redo() {
        // Deleting a segment that ends at ID_RIGHT removes its left divider, so the preceding
        // segment then reaches ID_RIGHT.
        if (mRightDividerId == IDivider.ID_RIGHT) {
            Segment leftAbsSegment = SegmentUtils.getLeftSegment(mLeftDivider);

            // Offsets are read before relinking so the deleted and removed deltas describe the
            // segment and divider as they stood.
            double deletedLeftOffset = mSegment.getLeftOffset();
            double deletedRightOffset = mSegment.getRightOffset();
            double leftDividerOffset = mLeftDivider.getOffset();


            // Relinking and forgetting come before the walks, so the deleted segment and divider
            // are never visited or rescaled.
            SegmentUtils.link(leftAbsSegment, mRightDivider);
            getSegmentManager().forgetDivider(mLeftDivider);
            getSegmentManager().forgetSegment(mSegment);

            List<ISegmentDelta> segmentDeltas = new ArrayList<>();
            segmentDeltas.add(SegmentDelta.ofDeleted(mId, deletedLeftOffset, deletedRightOffset));

            List<IDividerDelta> dividerDeltas = new ArrayList<>();
            dividerDeltas.add(DividerDelta.ofRemoved(mLeftDividerId, leftDividerOffset));
            ISegment segment = getSegmentManager().getLeftDivider().getRightSegment();
            while (segment != null) {
                segmentDeltas.add(SegmentDelta.ofChanged(segment.getId(), segment.getLeftOffset(), segment.getRightOffset()));
                segment = segment.getRightDivider().getRightSegment();
            }


            // Remaining dividers are divided by 1 - mLength so the survivors fill the range again.
            // For example, deleting a last segment of length 0.25 moves a divider at 0.3 to 0.4.
            if (!getSegmentManager().getLeftDivider().getRightSegment().getRightDivider().isVirtual()) {
                double factor = 1 / (1 - mLength);
                Divider dividerL = SegmentUtils.getDivider(getSegmentManager().getLeftDivider().getRightSegment().getRightDivider());
                while (dividerL != null) {
                    double offset = dividerL.getOffset();
                    dividerL.setOffset(offset * factor);
                    dividerDeltas.add(DividerDelta.ofChanged(dividerL.getId(), offset));
                    ISegment segmentL = dividerL.getRightSegment();
                    if (segmentL == null || segmentL.getRightDivider().isVirtual()) {
                        dividerL = null;
                    } else {
                        dividerL = SegmentUtils.getDivider(segmentL.getRightDivider());
                    }
                }
            }

            return Delta.of(segmentDeltas.toArray(new ISegmentDelta[segmentDeltas.size()]),
                    dividerDeltas.toArray(new IDividerDelta[dividerDeltas.size()]));
        } else {
            // Otherwise the right divider is removed and the segment after it is attached to the
            // deleted segment's left divider.
            Segment rightAbsSegment = SegmentUtils.getRightSegment(mRightDivider);
            double deletedLeftOffset = mSegment.getLeftOffset();
            double deletedRightOffset = mSegment.getRightOffset();
            double rightDividerOffset = mRightDivider.getOffset();

            SegmentUtils.link(mLeftDivider, rightAbsSegment);
            // false when the deleted segment was first, in which case only the dividers to its
            // right are rescaled.
            boolean changeDown = mLeftDividerId != IDivider.ID_LEFT;
            getSegmentManager().forgetDivider(mRightDivider);
            getSegmentManager().forgetSegment(mSegment);

            List<ISegmentDelta> segmentDeltas = new ArrayList<>();
            segmentDeltas.add(SegmentDelta.ofDeleted(mId, deletedLeftOffset, deletedRightOffset));

            List<IDividerDelta> dividerDeltas = new ArrayList<>();
            dividerDeltas.add(DividerDelta.ofRemoved(mRightDividerId, rightDividerOffset));
            ISegment segment = getSegmentManager().getLeftDivider().getRightSegment();
            while (segment != null) {
                segmentDeltas.add(SegmentDelta.ofChanged(segment.getId(), segment.getLeftOffset(), segment.getRightOffset()));
                segment = segment.getRightDivider().getRightSegment();
            }

            // Closes the gap from both sides. Dividers up to and including the left divider become
            // offset * factor and later ones become 1 - (1 - o) * factor; both formulas send the
            // gap's two edges to the same point. For example, for a gap from 0.2 to 0.4 the left
            // divider goes from 0.2 to 0.25, the gap's far edge would also map to 1 - 0.6 * 1.25 =
            // 0.25, and a divider at 0.6 goes to 0.5.
            if (changeDown) {
                double factor = 1 / (1 - mLength);
                boolean below = true;
                Divider dividerL = SegmentUtils.getDivider(getSegmentManager().getLeftDivider().getRightSegment().getRightDivider());
                while (dividerL != null) {
                    double offset = dividerL.getOffset();
                    if (below) {
                        dividerL.setOffset(offset * factor);
                    } else {
                        dividerL.setOffset(1 - (1 - offset) * factor);
                    }
                    dividerDeltas.add(DividerDelta.ofChanged(
                            dividerL.getId(),
                            offset));
                    // below turns false only after the left divider is scaled, so it takes the
                    // lower formula.
                    if (dividerL.getId() == mLeftDividerId) {
                        below = false;
                    }
                    ISegment segmentL = dividerL.getRightSegment();
                    if (segmentL == null || segmentL.getRightDivider().isVirtual()) {
                        dividerL = null;
                    } else {
                        dividerL = SegmentUtils.getDivider(segmentL.getRightDivider());
                    }
                }
                return Delta.of(segmentDeltas.toArray(new ISegmentDelta[segmentDeltas.size()]),
                        dividerDeltas.toArray(new IDividerDelta[dividerDeltas.size()]));
            } else {
                // First segment deleted: the remaining dividers are stretched away from 1 toward
                // 0. For example, with mLength 0.25 a divider at 0.5 goes to 1 - 0.5 * 4/3 = 1/3.
                if (!getSegmentManager().getLeftDivider().getRightSegment().getRightDivider().isVirtual()) {
                    double factor = 1 / (1 - mLength);
                    Divider dividerL = SegmentUtils.getDivider(getSegmentManager().getLeftDivider().getRightSegment().getRightDivider());
                    while (dividerL != null) {
                        double offset = dividerL.getOffset();
                        dividerL.setOffset(1 - (1 - offset) * factor);
                        dividerDeltas.add(DividerDelta.ofChanged(dividerL.getId(), offset));
                        ISegment segmentL = dividerL.getRightSegment();
                        if (segmentL == null || segmentL.getRightDivider().isVirtual()) {
                            dividerL = null;
                        } else {
                            dividerL = SegmentUtils.getDivider(segmentL.getRightDivider());
                        }
                    }
                }
                return Delta.of(segmentDeltas.toArray(new ISegmentDelta[segmentDeltas.size()]),
                        dividerDeltas.toArray(new IDividerDelta[dividerDeltas.size()]));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only ids and the length are written; onInit looks up the segment and divider objects
        // again. CREATOR reads the fields back in this same order.
        dest.writeLong(mId);
        dest.writeLong(mLeftDividerId);
        dest.writeLong(mRightDividerId);
        dest.writeDouble(mLength);
    }

    public static final Parcelable.Creator<DeleteSegmentOp> CREATOR
            = new Parcelable.Creator<DeleteSegmentOp>() {
        public DeleteSegmentOp createFromParcel(Parcel in) {
            return new DeleteSegmentOp(
                    in.readLong(),
                    in.readLong(),
                    in.readLong(),
                    in.readDouble());
        }

        public DeleteSegmentOp[] newArray(int size) {
            return new DeleteSegmentOp[size];
        }
    };
}
