/*
 * Factory methods that build the edit ops stored in the history. Each op records only the target's
 * id together with an offset or attachment, so it can be parceled and later resolved against a
 * manager. The manager argument is not read by any of these factories.
 */
package com.beldenex.timemachine.audio.segment;

import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

class Ops {
    static IOp divide(ISegmentManager segmentManager, ISegment segment, double offset) {
        return new DivideSegmentOp(segment.getId(), offset, false);
    }

    static IOp divideSwaped(ISegmentManager segmentManager, ISegment segment, double offset) {
        return new DivideSegmentOp(segment.getId(), offset, true);
    }

    static IOp delete(ISegmentManager segmentManager, ISegment segment) {
        return new DeleteSegmentOp(segment.getId());
    }

    static IOp move(ISegmentManager segmentManager, IDivider divider, double offset) {
        return new MoveDividerOp(divider.getId(), offset);
    }

    static IOp remove(ISegmentManager segmentManager, IDivider divider) {
        return new RemoveDividerOp(divider.getId());
    }

    static IOp change(IMediaSegmentManager segmentManager, ISegment segment, IAttachment attachment) {
        return new ChangeAttachmentOp(segment.getId(), attachment);
    }

    /**
     * The array order is kept; mergeLast in OpStack passes the older op first.
     */
    static IOp macro(IOp[] ops) {
        return new MacroOp(ops);
    }
}
