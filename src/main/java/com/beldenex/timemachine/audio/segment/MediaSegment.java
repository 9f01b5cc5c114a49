/*
 * A segment that stores an attachment and a blocked flag in fields. setAttachment and setBlocked
 * assign directly and are what the ops here call, while changeAttachment asks the manager to make
 * the change.
 */
package com.beldenex.timemachine.audio.segment;

import com.beldenex.timemachine.audio.segment.attachment.Attachment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

public class MediaSegment extends Segment implements IMediaSegment {

    private IAttachment mAttachment = new Attachment();
    private boolean mBlocked;

    public MediaSegment(MediaSegmentManager segmentManager, long id) {
        super(segmentManager, id);
    }

    @Override
    public IAttachment getAttachment() {
        return mAttachment;
    }

    @Override
    public AttachmentType getAttachmentType() {
        // A null attachment reads as EMPTY, which makes isReadyToExport false unless the segment
        // is blocked.
        return getAttachment() == null ? AttachmentType.EMPTY : getAttachment().getType();
    }

    @Override
    public void setAttachment(IAttachment attachment) {
        mAttachment = attachment;
    }

    @Override
    public void changeAttachment(IAttachment attachment) {
        getSegmentManager().change(this, attachment);
    }

    @Override
    protected MediaSegmentManager getSegmentManager() {
        return (MediaSegmentManager) super.getSegmentManager();
    }

    @Override
    public boolean isBlocked() {
        return mBlocked;
    }

    @Override
    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }
}
