/*
 * Segment manager whose segments are MediaSegments with attachments and a blocked flag.
 * getInstance restores it from a Bundle or builds a fresh one. initWorkSegments lays out the
 * starting segments, and setDuration may rebuild them around a divider at a fraction derived from
 * the duration. isReadyToExport and onStatusGot read and clear the blocked flags set by that
 * layout.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Bundle;

import com.beldenex.timemachine.app.Config;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

public class MediaSegmentManager extends AbsSegmentManager implements IMediaSegmentManager {

    @SuppressWarnings("unused")
    private MediaSegmentManager() {
    }

    private MediaSegmentManager(long id, OpStack opStack, long[] ids, double[] offsets) {
        super(id, opStack, ids, offsets);
    }

    public static ISegmentManager getInstance(Bundle savedInstanceState) {
        SegmentManagerState state = SegmentManagerState.of(savedInstanceState);
        return state != null ? new MediaSegmentManager(state.id, state.opStack, state.ids, state.offsets) : new MediaSegmentManager();
    }

    @Override
    protected void initWorkSegments(AbsDivider leftHelpDivider, AbsDivider rightHelpDivider, boolean isFree, double freeOffset) {
        // With isFree, two segments meet at a divider with id ID_FREE_VERSION placed at
        // freeOffset, and the right one is blocked; otherwise one segment spans both helper
        // dividers.
        if (isFree) { //FreeVersionUser
            AbsDivider freeVersionDivider = new Divider(this, IDivider.ID_FREE_VERSION, freeOffset);
            createConnectingSegment(leftHelpDivider, freeVersionDivider);
            MediaSegment defaultSegment = (MediaSegment) createConnectingSegment(freeVersionDivider, rightHelpDivider);
            defaultSegment.setBlocked(true);
            rememberDivider(freeVersionDivider);
        } else {
            createConnectingSegment(leftHelpDivider, rightHelpDivider);
        }

    }

    @Override
    protected Segment createSegment() {
        // Post-increment: the segment takes the current counter value, and the next call gets the
        // one after.
        return new MediaSegment(this, mId++);
    }

    @Override
    protected MediaSegment getSegmentInternal(long id) {
        return (MediaSegment) super.getSegmentInternal(id);
    }

    @Override
    protected Segment getOrCreateSegment(long id) {
        // Reuses the registered segment for this id, or builds one with that id without
        // registering it; DivideSegmentOp registers it later in redo.
        ISegment segment = mSegments.get(id);
        if (segment == null) {
            segment = new MediaSegment(this, id);
        }
        return SegmentUtils.getSegment(segment);
    }

    @Override
    public void change(IMediaSegment segment, IAttachment attachment) {
        checkHasSegment(segment);
        doOp(Ops.change(this, segment, attachment));
    }

    @Override
    public boolean isReadyToExport() {
        boolean isReadyToExport = true;
        for (ISegment segment : getSegmentList()) {
            MediaSegment mediaSegment = SegmentUtils.getMediaSegment(segment);
            // The first segment with an EMPTY attachment that isn't blocked makes export not
            // ready; an empty list stays ready.
            if (mediaSegment.getAttachmentType() == AttachmentType.EMPTY && !mediaSegment.isBlocked()) {
                isReadyToExport = false;
                break;
            }
        }
        return isReadyToExport;
    }

    @Override
    public void onStatusGot(boolean wasFree, boolean smth) {
        // Only wasFree is used: it clears the blocked flag on every segment.
        if (wasFree)
            for (ISegment segment : this.getIterableSegments()) {
                ((IMediaSegment) segment).setBlocked(false);
            }

    }

    @Override
    public void setDuration(int duration) {
        // Example: duration 300 and a limit of 60 give 60 / 300 = 0.2. A segment edge already at
        // exactly 0.2 leaves the layout alone; otherwise resetInternal gets true and 0.2.
        // Durations below the limit change nothing.
        if (duration >= Config.getMaxMarketFreeDuration()) {
            double dividerPlace = (double) Config.getMaxMarketFreeDuration() / duration;
            for (ISegment segment : this.getIterableSegments()) {
                if (Double.compare(segment.getLeftOffset(), dividerPlace) == 0 || Double.compare(segment.getRightOffset(), dividerPlace) == 0)
                    return;
            }
            resetInternal(true, dividerPlace);
        }
    }
}
