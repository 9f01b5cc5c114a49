/*
 * Shared helpers for turning a divider drag into queued operations on a segment manager. A
 * subclass first collects move operations with moveDividers, then collects removals of dividers
 * left bounding zero-length segments with removeDividers, and after applying both it picks which
 * segment stays selected with getSelectedSegmentId. Ranges of dividers are walked by hopping from
 * a divider to its neighbouring segment and on to that segment's far divider. The save-size source
 * supplies the value returned by getSaveInterval.
 */
package com.beldenex.timemachine.audio.segment;

import java.util.List;

public abstract class AbsMovementManager implements IMovementManager {

    protected final ISegmentManager mSegmentManager;
    protected final ISaveSize mSaveSize;

    AbsMovementManager(ISegmentManager segmentManager, ISaveSize saveSize) {
        mSegmentManager = segmentManager;
        mSaveSize = saveSize;
    }

    // Prefers the same segment, then a non-empty one sharing a divider with it.
    protected long getSelectedSegmentId(ISegment lastSelectedSegment) {
        // Segments are matched by id first, then by reference identity of dividers: a segment with
        // the same left divider, then one with the same right divider, then the left neighbour
        // (its right divider is the old left one), then the right neighbour.
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (segment.getId() == lastSelectedSegment.getId()) {
                return segment.getId();
            }
        }
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (Double.compare(segment.getLength(), 0) != 0
                    && segment.getLeftDivider() == lastSelectedSegment.getLeftDivider()) {
                return segment.getId();
            }
        }
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (Double.compare(segment.getLength(), 0) != 0
                    && segment.getRightDivider() == lastSelectedSegment.getRightDivider()) {
                return segment.getId();
            }
        }
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (Double.compare(segment.getLength(), 0) != 0
                    && segment.getRightDivider() == lastSelectedSegment.getLeftDivider()) {
                return segment.getId();
            }
        }
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (Double.compare(segment.getLength(), 0) != 0
                    && segment.getLeftDivider() == lastSelectedSegment.getRightDivider()) {
                return segment.getId();
            }
        }
        // Reached when the chain has no segment with the same id and no non-empty segment in any
        // of the four divider relations checked above.
        throw new RuntimeException("can not choose segment");
    }

    /**
     * Scans from just left of the moved range to its last divider and queues a removal for each
     * non-virtual divider that bounds a zero-length segment. Nothing is removed here; the caller
     * applies the queued ops.
     */
    protected void removeDividers(List<IOp> iOps, IDivider firstMovableDivider, IDivider lastMovableDivider) {
        IDivider targetDivider;
        // Starting one divider further left lets the scan catch a segment that was squeezed to
        // zero length just left of the moved range.
        if (firstMovableDivider.getLeftSegment() == null) {
            targetDivider = firstMovableDivider;
        } else {
            targetDivider = firstMovableDivider.getLeftSegment().getLeftDivider();
        }
        for (; ; ) {
            // A left segment whose start offset equals this divider's offset has zero length, so
            // its left divider is queued for removal unless it is a virtual chain end. For
            // example, dividers at 0.3 and 0.3 cause the first one to be removed.
            if ((targetDivider.getLeftSegment() != null) && (!targetDivider.getLeftSegment().getLeftDivider().isVirtual())
                    && Double.compare(targetDivider.getLeftSegment().getLeftOffset(), targetDivider.getOffset()) == 0) {
                iOps.add(Ops.remove(mSegmentManager, targetDivider.getLeftSegment().getLeftDivider()));
            }
            if (targetDivider == lastMovableDivider) {
                // The right side is checked only at the last divider, because every earlier right
                // segment is checked as the next divider's left segment.
                if ((targetDivider.getRightSegment() != null) && (!targetDivider.getRightSegment().getRightDivider().isVirtual())
                        && Double.compare(targetDivider.getRightSegment().getRightOffset(), targetDivider.getOffset()) == 0) {
                    iOps.add(Ops.remove(mSegmentManager, targetDivider));
                }
                break;
            }
            // Assumes lastMovableDivider lies to the right of the starting divider; the walk
            // follows right links until it reaches it.
            targetDivider = targetDivider.getRightSegment().getRightDivider();
        }
    }

    /**
     * Queues one move per divider from first to last, each shifted by diffOffset from its current
     * offset, which is read now when the op is built.
     */
    protected void moveDividers(List<IOp> iOps, boolean moveToLeft, IDivider firstMovableDivider, IDivider lastMovableDivider, double diffOffset) {
        // Moving left starts at the leftmost divider and moving right starts at the rightmost, so
        // that when the ops are applied in order each divider heads toward a neighbour that has
        // already shifted, and no two dividers cross in between.
        if (moveToLeft) {
            IDivider targetDivider = firstMovableDivider;
            for (; ; ) {
                iOps.add(Ops.move(mSegmentManager, targetDivider, targetDivider.getOffset() + diffOffset));
                if (targetDivider == lastMovableDivider) {
                    break;
                }
                targetDivider = targetDivider.getRightSegment().getRightDivider();
            }
        } else {
            IDivider targetDivider = lastMovableDivider;
            for (; ; ) {
                iOps.add(Ops.move(mSegmentManager, targetDivider, targetDivider.getOffset() + diffOffset));
                if (targetDivider == firstMovableDivider) {
                    break;
                }
                targetDivider = targetDivider.getLeftSegment().getLeftDivider();
            }
        }
    }

    /**
     * Picks where a shifted range starts. When the divider is the segment's right end and the
     * segment to the divider's left is video, the range starts one segment further left. When the
     * segment itself is video, the range starts at the segment's left divider. Otherwise only the
     * divider itself moves.
     */
    private IDivider getFirstMovableDivider(IMediaSegment segment, IDivider divider) {
        IDivider firstMovableDivider;
        if (SegmentUtils.isVideo(divider.getLeftSegment())
                && segment.getRightDivider() == divider) {
            firstMovableDivider = divider.getLeftSegment().getLeftDivider();
        } else if (SegmentUtils.isVideo(segment)) {
            firstMovableDivider = segment.getLeftDivider();
        } else {
            firstMovableDivider = divider;
        }
        return firstMovableDivider;
    }

    private IDivider getLastMovableDivider(IMediaSegment segment, IDivider divider) {
        // A video segment shifts up to its right divider, so together with getFirstMovableDivider
        // both of its ends move by the same amount.
        return SegmentUtils.isVideo(segment) ? segment.getRightDivider() : divider;
    }

    protected double getSaveInterval() {
        // Returns the save-size source's safe size unchanged.
        return mSaveSize.getSafeSize();
    }
}
