/*
 * Kinds of attachment, each with a fixed priority number that differs from its declaration
 * ordinal.
 */
package com.beldenex.timemachine.audio.segment.attachment;

public enum AttachmentType {

    EMPTY(2), MOVIE(0), IMAGE(1);

    private final int mPriority;

    AttachmentType(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }
}
