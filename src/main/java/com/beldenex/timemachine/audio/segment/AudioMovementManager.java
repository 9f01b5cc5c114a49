/*
 * Turns a drag of one divider next to the selected segment into chain edits and returns the
 * segment to select afterwards. The first undoable macro holds optional pin divisions at the chain
 * ends plus the divider's move; the second holds removals of dividers around any segment squeezed
 * to zero length; mergeLast then merges the most recent stack entries. The getMoveLeft and
 * getMoveRight methods give how far the divider may be dragged.
 */
package com.beldenex.timemachine.audio.segment;

import java.util.ArrayList;
import java.util.List;

public class AudioMovementManager extends AbsMovementManager {

    public static IMovementManager getInstance(ISegmentManager segmentManager, ISaveSize safeSize) {
        return new AudioMovementManager(segmentManager, safeSize);
    }

    AudioMovementManager(ISegmentManager segmentManager, ISaveSize saveSize) {
        super(segmentManager, saveSize);
    }

    @Override
    public long move(IDivider divider, double offset, ISegment selectedSegment) {
        // Example: a divider at 0.5 dragged to 0.3 gives diffOffset -0.2 and moveToLeft true.
        double diffOffset = offset - divider.getOffset();
        boolean isLeftSideActive = selectedSegment.getLeftDivider() == divider;
        boolean isRightSideActive = selectedSegment.getRightDivider() == divider;
        boolean moveToLeft = offset < divider.getOffset();

        // The selected segment must touch the dragged divider on one side.
        if (!isLeftSideActive && !isRightSideActive) {
            throw new RuntimeException("fix active segment");
        }

        List<IOp> iOps = new ArrayList<>();

        boolean addPinNearestLeft = divider.isFirst();
        boolean addPinNearestRight = divider.isLast();
        // When the first real divider moves right, its left segment is divided at its far end
        // (offset 1), and when the last one moves left, its right segment is divided at offset 0,
        // so the chain end keeps a boundary at the old place.
        addPinNearestLeft = addPinNearestLeft && !moveToLeft;
        addPinNearestRight = addPinNearestRight && moveToLeft;

        // These local versions return the divider itself, so only one divider moves here, with
        // none of the video-range handling of the base class.
        IDivider firstMovableDivider = getFirstMovableDivider(selectedSegment, divider);
        IDivider lastMovableDivider = getLastMovableDivider(selectedSegment, divider);
        if (addPinNearestLeft) {
            iOps.add(Ops.divide(mSegmentManager, divider.getLeftSegment(), 1));
        }
        if (addPinNearestRight) {
            iOps.add(Ops.divideSwaped(mSegmentManager, divider.getRightSegment(), 0));
        }

        moveDividers(iOps, moveToLeft, firstMovableDivider, lastMovableDivider, diffOffset);

        ((AbsSegmentManager) mSegmentManager).doOp(Ops.macro(iOps.toArray(new IOp[iOps.size()])));
        // The list is reused for the removals, which are computed after the first macro has been
        // applied, so they see the moved offsets.
        iOps.clear();
        removeDividers(iOps, firstMovableDivider, lastMovableDivider);
        ((AbsSegmentManager) mSegmentManager).doOp(Ops.macro(iOps.toArray(new IOp[iOps.size()])));
        ((AbsSegmentManager) mSegmentManager).mergeLast();

        // Falls back to a non-empty neighbour when the removals dropped the selected segment.
        return getSelectedSegmentId(selectedSegment);
    }

    @Override
    public double getMoveRight(IDivider divider, ISegment activeSegment) {
        // Returns the furthest right the divider may be dragged. When nothing lies right of the
        // active segment, the divider's own offset is returned, which allows no movement.
        ISegment segment = activeSegment.getRightDivider().getRightSegment();
        if (segment == null) {
            return divider.getOffset();
        }

        double lastMoveOffset;
        // Example: active segment from 0.2 to 0.5 with a neighbour from 0.5 to 0.8. Dragging its
        // right divider allows up to 0.8, while dragging its left divider allows up to 0.5.
        if (activeSegment.getRightDivider() == divider) {
            lastMoveOffset = segment.getRightOffset();
        } else {
            lastMoveOffset = activeSegment.getRightOffset();
        }
        return lastMoveOffset;
    }

    @Override
    public double getMoveLeft(IDivider divider, ISegment activeSegment) {
        // Mirror of getMoveRight. Example: active segment from 0.2 to 0.5 with a left neighbour
        // from 0.1 to 0.2. Dragging its right divider allows down to 0.2, while dragging its left
        // divider allows down to 0.1.
        ISegment segment = activeSegment.getLeftDivider().getLeftSegment();
        if (segment == null) {
            return divider.getOffset();
        }

        double lastMoveOffset;
        if (activeSegment.getRightDivider() == divider) {
            lastMoveOffset = activeSegment.getLeftOffset();
        } else {
            lastMoveOffset = segment.getLeftOffset();
        }
        return lastMoveOffset;
    }

    private IDivider getFirstMovableDivider(ISegment activeSegment, IDivider divider) {
        return divider;
    }

    private IDivider getLastMovableDivider(ISegment activeSegment, IDivider divider) {
        return divider;
    }
}
