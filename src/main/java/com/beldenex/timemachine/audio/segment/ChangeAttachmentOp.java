/*
 * Undoable operation that swaps the attachment of one media segment and keeps the previous
 * attachment so undo can put it back. undo and redo act on the segment that onInit looks up by id,
 * so onInit has to run first. Both attachments are written to the parcel, so the operation can be
 * saved and restored. Neither direction moves segments or dividers, so each returns a Delta with
 * empty arrays.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldenex.timemachine.audio.segment.ISegmentManager.IDelta;
import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

class ChangeAttachmentOp extends AbsOp {
    private final long mSegmentId;
    private final IAttachment mAttachment;
    private IAttachment mOldAttachment;
    private MediaSegment mSegment;
    public ChangeAttachmentOp(Parcel in) {
        // Read order must match writeToParcel: segment id, new attachment, old attachment.
        final ClassLoader classLoader = ChangeAttachmentOp.class.getClassLoader();

        mSegmentId = in.readLong();
        mAttachment = in.readParcelable(classLoader);
        mOldAttachment = in.readParcelable(classLoader);
    }
    @Override
    protected MediaSegmentManager getSegmentManager() {
        // The cast requires that this operation belongs to a MediaSegmentManager.
        return (MediaSegmentManager) super.getSegmentManager();
    }

    public ChangeAttachmentOp(long segmentId, IAttachment attachment) {
        mSegmentId = segmentId;
        mAttachment = attachment;
    }

    @Override
    protected void onInit() {
        mSegment = getSegmentManager().getSegmentInternal(mSegmentId);
        // Captures the attachment in place before the change, which is what undo restores.
        mOldAttachment = mSegment.getAttachment();
    }

    @Override
    public IDelta undo() {
        mSegment.setAttachment(mOldAttachment);
        // Only the attachment changes, so both delta arrays are empty.
        return Delta.of(null, null);
    }

    @Override
    public IDelta redo() {
        mSegment.setAttachment(mAttachment);
        return Delta.of(null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSegmentId);
        dest.writeParcelable(mAttachment, 0);
        dest.writeParcelable(mOldAttachment, 0);
    }

    public static final Parcelable.Creator<ChangeAttachmentOp> CREATOR
            = new Parcelable.Creator<ChangeAttachmentOp>() {

        public ChangeAttachmentOp createFromParcel(Parcel in) {
            return new ChangeAttachmentOp(in);
        }

        public ChangeAttachmentOp[] newArray(int size) {
            return new ChangeAttachmentOp[size];
        }
    };

    IAttachment getAttachment() {
        return mAttachment;
    }
}
