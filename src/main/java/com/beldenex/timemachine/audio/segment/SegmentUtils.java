/*
 * Helpers for wiring segments and dividers into a doubly linked chain, casting from interfaces to
 * the concrete classes, and testing a segment's attachment type. Each link overload sets the
 * references on both sides, so a segment and its divider always point at each other. The casts
 * throw ClassCastException when handed other implementations of the interfaces.
 */
package com.beldenex.timemachine.audio.segment;

import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;

class SegmentUtils {
    static void link(AbsDivider leftDivider, Segment segment) {
        segment.setLeftDivider(leftDivider);
        leftDivider.setRightSegment(segment);
    }

    static void link(Segment segment, AbsDivider rightDivider) {
        segment.setRightDivider(rightDivider);
        rightDivider.setLeftSegment(segment);
    }

    /**
     * Joins two segments at a shared divider. The outer dividers of both segments are left as they
     * were, which is how RemoveDividerOp.undo reinserts a divider.
     */
    static void link(Segment leftSegment, AbsDivider divider, Segment rightSegment) {
        leftSegment.setRightDivider(divider);
        rightSegment.setLeftDivider(divider);
        divider.setLeftSegment(leftSegment);
        divider.setRightSegment(rightSegment);
    }

    static void link(AbsDivider leftDivider, Segment segment, AbsDivider rightDivider) {
        segment.setLeftDivider(leftDivider);
        segment.setRightDivider(rightDivider);
        leftDivider.setRightSegment(segment);
        rightDivider.setLeftSegment(segment);
    }

    static AbsDivider getLeftDivider(ISegment segment) {
        return (AbsDivider) segment.getLeftDivider();
    }

    static AbsDivider getRightDivider(ISegment segment) {
        return (AbsDivider) segment.getRightDivider();
    }

    static Segment getLeftSegment(IDivider divider) {
        return (Segment) divider.getLeftSegment();
    }

    static Segment getRightSegment(IDivider divider) {
        return (Segment) divider.getRightSegment();
    }

    static Segment getSegment(ISegment segment) {
        return (Segment) segment;
    }

    static MediaSegment getMediaSegment(ISegment segment) {
        return (MediaSegment) segment;
    }

    static AbsDivider getAbsDivider(IDivider divider) {
        return (AbsDivider) divider;
    }

    static Divider getDivider(IDivider divider) {
        return (Divider) divider;
    }

    public static boolean isVideo(ISegment segment) {
        return isAttachment(segment, AttachmentType.MOVIE);
    }

    public static boolean isImage(ISegment segment) {
        return isAttachment(segment, AttachmentType.IMAGE);
    }

    public static boolean isEmpty(ISegment segment) {
        return isAttachment(segment, AttachmentType.EMPTY);
    }

    /**
     * A null segment, or one that is not an IMediaSegment, gives false for every type.
     */
    public static boolean isAttachment(ISegment segment, AttachmentType type) {
        return segment != null && segment instanceof IMediaSegment
                && ((IMediaSegment) segment).getAttachmentType() == type;
    }
}
