/*
 * A segment that carries an attachment and a blocked flag; MediaSegment stores the attachment
 * directly in setAttachment but routes changeAttachment through its manager's change.
 */
package com.beldenex.timemachine.audio.segment;

import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

public interface IMediaSegment extends ISegment {


    IAttachment getAttachment();

    AttachmentType getAttachmentType();

    void setAttachment(IAttachment attachment);

    void changeAttachment(IAttachment attachment);

    boolean isBlocked();

    void setBlocked(boolean blocked);
}
