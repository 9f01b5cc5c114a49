/*
 * Computes and applies divider drags on a timeline of media segments. Segments for which
 * SegmentUtils.isVideo holds move together with both of their dividers, while other segments only
 * resize. move checks the divider and snaps the requested offset with getOffset. It then queues
 * split operations and the operations from moveDividers, runs them as one macro, runs
 * removeDividers' operations as a second macro, calls mergeLast, and finally looks up which
 * segment id to keep selected. getMoveRight and getMoveLeft give the drag limits. getSaveInterval,
 * and an epsilon derived from it, set the minimum gaps.
 */
package com.beldenex.timemachine.audio.segment;

import java.util.ArrayList;
import java.util.List;

public class VideoMovementManager extends AbsMovementManager {

    private static final String TAG = VideoMovementManager.class.getSimpleName();

    VideoMovementManager(IMediaSegmentManager segmentManager, ISaveSize saveSize) {
        super(segmentManager, saveSize);
    }

    /**
     * Public factory. The cast means the given manager must also implement IMediaSegmentManager,
     * or a ClassCastException is thrown.
     */
    public static IMovementManager getInstance(ISegmentManager segmentManager, ISaveSize safeSize) {
        return new VideoMovementManager((IMediaSegmentManager) segmentManager, safeSize);
    }

    @Override
    public long move(IDivider divider, double offset, ISegment activeSegment) {
        IMediaSegment selectedSegment = (IMediaSegment) activeSegment;
        boolean isOnLeftBoard = selectedSegment.getLeftDivider() == divider;
        boolean isOnRightBound = selectedSegment.getRightDivider() == divider;
        // The divider must bound the active segment on one side; any other divider is rejected
        // with a RuntimeException.
        if (!isOnLeftBoard && !isOnRightBound) {
            throw new RuntimeException("fix active segment");
        }
        // Direction is taken from the raw request before snapping, and every later choice of split
        // operation depends on it.
        boolean toLeft = offset < divider.getOffset();
        offset = getOffset(offset, divider, activeSegment, toLeft, isOnLeftBoard);
        double diffOffset = offset - divider.getOffset();
        long result;
        // A blocked segment is left as it is: no operations run and only its id is looked up
        // again.
        if (selectedSegment.isBlocked()) {
            result = getSelectedSegmentId(selectedSegment);
        } else {
            List<IOp> ops = new ArrayList<>();
            boolean addPinnedNearestToRight = (divider.isFirst() || (SegmentUtils.isVideo(divider.getLeftSegment()) && isOnLeftBoard));
            boolean addPinnedFarthestToRight = isOnRightBound && SegmentUtils.isVideo(selectedSegment) && (selectedSegment.getLeftDivider().isFirst() || SegmentUtils.isVideo(selectedSegment.getLeftDivider().getLeftSegment()));
            boolean addPinnedNearestToLeft = (divider.isLast() || divider.isBlocked() || (SegmentUtils.isVideo(divider.getLeftSegment()) && SegmentUtils.isVideo(divider.getRightSegment()) && isOnRightBound));
            boolean addPinnedFarthestToLeft = !divider.isLast() && !divider.isBlocked() && SegmentUtils.isVideo(divider.getRightSegment()) && (selectedSegment.getRightDivider().isLast() || SegmentUtils.isVideo(selectedSegment.getRightDivider().getRightSegment()) || selectedSegment.getRightDivider().isBlocked());
            // Each split flag is kept only for the matching drag direction, so at most the two
            // right-side or the two left-side splits are queued.
            addPinnedFarthestToRight = (addPinnedFarthestToRight && !toLeft);
            addPinnedNearestToRight = (addPinnedNearestToRight && !toLeft);
            addPinnedNearestToLeft = addPinnedNearestToLeft && toLeft;
            addPinnedFarthestToLeft = addPinnedFarthestToLeft && toLeft;
            IDivider firstMovableDivider = getFirstMovableDivider(selectedSegment, divider);
            IDivider lastMovableDivider = getLastMovableDivider(selectedSegment, divider);
            // Ops.divide gets ratio 1. on the left neighbour here, and Ops.divideSwaped gets ratio
            // 0.0 on the right neighbour below; both are queued ahead of moveDividers' operations
            // in the same list.
            if (addPinnedNearestToRight) {
                ops.add(Ops.divide(mSegmentManager, divider.getLeftSegment(), 1.));
            }
            if (addPinnedNearestToLeft) {
                ops.add(Ops.divideSwaped(mSegmentManager, divider.getRightSegment(), 0.0));
            }

            // The farthest right split is skipped when the segment left of firstMovableDivider is
            // empty with a non-zero length; an empty segment of zero length still gets it.
            if (addPinnedFarthestToRight && (!SegmentUtils.isEmpty(firstMovableDivider.getLeftSegment()) || Double.compare(firstMovableDivider.getLeftSegment().getLength(), 0.0) == 0)) {
                ops.add(Ops.divide(mSegmentManager, firstMovableDivider.getLeftSegment(), 1.));
            }
            // The farthest left split is skipped when the segment right of lastMovableDivider is
            // empty and not blocked.
            if (addPinnedFarthestToLeft && (!SegmentUtils.isEmpty(lastMovableDivider.getRightSegment()) || ((IMediaSegment) lastMovableDivider.getRightSegment()).isBlocked())) {
                ops.add(Ops.divideSwaped(mSegmentManager, lastMovableDivider.getRightSegment(), 0.0));
            }
            moveDividers(ops, toLeft, firstMovableDivider, lastMovableDivider, diffOffset);
            ((MediaSegmentManager) mSegmentManager).doOp(Ops.macro(ops.toArray(new IOp[ops.size()])));
            // The list is reused, so it must be cleared or the first macro's operations would run
            // again.
            ops.clear();
            removeDividers(ops, firstMovableDivider, lastMovableDivider);
            ((MediaSegmentManager) mSegmentManager).doOp(Ops.macro(ops.toArray(new IOp[ops.size()])));
            ((MediaSegmentManager) mSegmentManager).mergeLast();
            // Segments may have been split or removed, so the id is searched for again rather than
            // returned directly.
            result = getSelectedSegmentId(selectedSegment);
        }
        return result;
    }

    // Snaps the requested offset to the segment limits, walking across neighbouring video segments.
    private double getOffset(double offset, IDivider divider, ISegment activeSegment, boolean toLeft, boolean isOnLeftBoard) {
        // The drag is bounded by the outer edges of the two segments on either side of the
        // divider.
        double rightLimit = divider.getRightSegment().getRightOffset();
        double leftLimit = divider.getLeftSegment().getLeftOffset();
        // An offset already within epsilon of either limit is returned unchanged.
        if (!match(rightLimit, offset) && !match(leftLimit, offset)) {
            // A video segment travels whole, so the next segment in the drag direction is checked
            // by recursing into it. When the dragged divider is on the trailing side, the offset
            // is shifted by the segment's length, checked against the neighbouring divider, and
            // shifted back.
            if (SegmentUtils.isVideo(activeSegment)) {
                if (toLeft && isOnLeftBoard) {
                    offset = getOffset(offset, divider, activeSegment.getLeftDivider().getLeftSegment(), toLeft, isOnLeftBoard);
                } else if (toLeft && !isOnLeftBoard) {
                    offset = activeSegment.getLength() + getOffset(offset - activeSegment.getLength(), activeSegment.getLeftDivider(), activeSegment.getLeftDivider().getLeftSegment(), toLeft, isOnLeftBoard);
                } else if (!toLeft && isOnLeftBoard) {
                    offset = -activeSegment.getLength() + getOffset(offset + activeSegment.getLength(), activeSegment.getRightDivider(), activeSegment.getRightDivider().getRightSegment(), toLeft, isOnLeftBoard);
                } else if (!toLeft && !isOnLeftBoard) {
                    offset = getOffset(offset, divider, activeSegment.getRightDivider().getRightSegment(), toLeft, isOnLeftBoard);
                }
                return offset;
            }
            // Worked with save interval 1 and epsilon 0.01: if a video neighbour leaves less than
            // 1.99 between the divider and that limit, the divider stays put. If the whole span is
            // under 1.99, the offset goes to leftLimit. Otherwise an offset within 1 of a limit is
            // pulled back to 1 from it, so with limits 0 and 10 a request of 9.5 becomes 9.
            if (SegmentUtils.isVideo(divider.getLeftSegment()) && divider.getOffset() - leftLimit < 2 * getSaveInterval() - getEpsilon()) {
                offset = divider.getOffset();
            } else if (SegmentUtils.isVideo(divider.getRightSegment()) && rightLimit - divider.getOffset() < 2 * getSaveInterval() - getEpsilon()) {
                offset = divider.getOffset();
            } else if (rightLimit - leftLimit < 2 * getSaveInterval() - getEpsilon()) {
                offset = leftLimit;
            } else if (near(rightLimit, offset)) {
                offset = rightLimit - getSaveInterval();
            } else if (near(leftLimit, offset)) {
                offset = leftLimit + getSaveInterval();
            }
        }
        return offset;
    }

    // Prefers the same segment, then a non-empty one sharing its left or right divider, then the first one.
    private long getSelectedSegmentId(IMediaSegment selectedSegment) {
        // The first pass matches by id. The later passes skip zero-length segments and compare
        // divider identity with the old segment's dividers.
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (segment.getId() == selectedSegment.getId()) {
                return segment.getId();
            }
        }
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (Double.compare(segment.getLength(), 0.0) == 0) {
                continue;
            }
            if (segment.getLeftDivider() == selectedSegment.getLeftDivider()) {
                return segment.getId();
            }
        }
        for (ISegment segment : mSegmentManager.getIterableSegments()) {
            if (Double.compare(segment.getLength(), 0.0) == 0) {
                continue;
            }
            if (segment.getRightDivider() == selectedSegment.getRightDivider()) {
                return segment.getId();
            }
        }
        // With no segments at all there is nothing to select, and a RuntimeException is thrown.
        if (mSegmentManager.getSegmentList().size() > 0) {
            return mSegmentManager.getSegmentList().get(0).getId();
        }
        throw new RuntimeException("can not choose segment");
    }


    /**
     * Returns the farthest offset to the right the divider may reach; returning the current offset
     * means it cannot move.
     */
    @Override
    public double getMoveRight(IDivider divider, ISegment segment) {
        IMediaSegment mediaSegment = (IMediaSegment) segment;
        if (mediaSegment.isBlocked()) {
            return divider.getOffset();
        }
        IMediaSegment right = (IMediaSegment) mediaSegment.getRightDivider().getRightSegment();
        if (right == null) {
            return divider.getOffset();
        }
        double result;
        // Dragging the right divider is limited by the right neighbour. An empty neighbour can be
        // used up to its right edge, an image neighbour keeps a save interval, and a movie
        // neighbour blocks the drag. Other types fall through to the rules below.
        if (mediaSegment.getRightDivider() == divider) {
            if (right.isBlocked()) {
                return divider.getOffset();
            }
            switch (right.getAttachmentType()) {
                case EMPTY:
                    return right.getRightOffset();
                case IMAGE:
                    return right.getRightOffset() - getSaveInterval();
                case MOVIE:
                    return divider.getOffset();
                default:
                    break;
            }
        }

        // Otherwise the segment's own type decides. A movie segment slides whole, so with the
        // right neighbour ending at 20 and a length of 5 the limit is 15.
        switch (mediaSegment.getAttachmentType()) {
            case EMPTY:
                // An EMPTY segment that SegmentUtils.isEmpty accepts may shrink to nothing;
                // otherwise a save interval is kept.
                result = mediaSegment.getRightOffset() - ((SegmentUtils.isEmpty(mediaSegment) ? 0 : getSaveInterval()));
                break;
            case IMAGE:
                result = mediaSegment.getRightOffset() - getSaveInterval();
                break;
            case MOVIE:
                if (right.isBlocked()) {
                    return divider.getOffset();
                }
                switch (right.getAttachmentType()) {
                    case EMPTY:
                        result = right.getRightOffset() - mediaSegment.getLength();
                        break;
                    case IMAGE:
                        result = right.getRightOffset() - getSaveInterval() - mediaSegment.getLength();
                        break;
                    case MOVIE:
                        result = divider.getOffset();
                        break;
                    default:
                        throw new RuntimeException("unsupported operation");
                }
                break;
            default:
                throw new RuntimeException("unsupported operation");
        }
        return result;
    }

    /**
     * Mirror of getMoveRight, giving the leftmost offset the divider may reach.
     */
    @Override
    public double getMoveLeft(IDivider divider, ISegment segment) {
        IMediaSegment mediaSegment = (IMediaSegment) segment;
        if (mediaSegment.isBlocked()) {
            return divider.getOffset();
        }
        IMediaSegment left = (IMediaSegment) mediaSegment.getLeftDivider().getLeftSegment();
        if (left == null) {
            return divider.getOffset();
        }
        double result;
        // For the right divider the segment itself shrinks, or, for a movie, slides whole. For
        // example, an EMPTY left neighbour starting at 3 with a movie length of 5 gives 8.
        if (mediaSegment.getRightDivider() == divider) {
            switch (mediaSegment.getAttachmentType()) {
                case EMPTY:
                    return mediaSegment.getLeftOffset();
                case IMAGE:
                    return mediaSegment.getLeftOffset() + getSaveInterval();
                case MOVIE:
                    switch (left.getAttachmentType()) {
                        case EMPTY:
                            return left.getLeftOffset() + mediaSegment.getLength();
                        case IMAGE:
                            return left.getLeftOffset() + getSaveInterval() + mediaSegment.getLength();
                        case MOVIE:
                            return divider.getOffset();
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Otherwise the left neighbour's type decides, as that neighbour is the one that shrinks.
        switch (left.getAttachmentType()) {
            case EMPTY:
                result = left.getLeftOffset();
                break;
            case IMAGE:
                result = left.getLeftOffset() + getSaveInterval();
                break;
            case MOVIE:
                result = divider.getOffset();
                break;
            default:
                throw new RuntimeException("unsupported operation");
        }
        return result;
    }

    /**
     * Together with getLastMovableDivider, this sets the span handed to moveDividers and
     * removeDividers: both dividers of a video segment, or only the dragged one.
     */
    private IDivider getFirstMovableDivider(IMediaSegment segment, IDivider divider) {
        // When the divider is the segment's right divider and its left segment is video, the span
        // starts at that left segment's left divider.
        if (SegmentUtils.isVideo(divider.getLeftSegment())) {
            if (segment.getRightDivider() == divider) {
                return divider.getLeftSegment().getLeftDivider();
            }
        }
        if (SegmentUtils.isVideo(segment)) {
            return segment.getLeftDivider();
        }
        return divider;
    }

    private IDivider getLastMovableDivider(IMediaSegment segment, IDivider divider) {
        if (SegmentUtils.isVideo(segment)) {
            return segment.getRightDivider();
        }
        return divider;
    }

    private boolean match(double a, double b) {
        return Math.abs(a - b) < getEpsilon();
    }

    /**
     * Capped at 0.01 and shrinking with small intervals; for example, a save interval of 0.5 gives
     * 0.005.
     */
    private double getEpsilon() {
        return Math.min(0.01, getSaveInterval() / 100d);
    }

    /**
     * Looser than match: anything closer than one save interval counts.
     */
    private boolean near(double a, double b) {
        return Math.abs(a - b) < getSaveInterval();
    }
}
