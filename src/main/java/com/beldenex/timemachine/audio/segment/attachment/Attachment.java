/*
 * Value object holding a media URI, an optional thumbnail URI and an AttachmentType, passed
 * between components as a Parcelable. writeToParcel and the private Parcel constructor, reached
 * through CREATOR, must write and read the same three values in the same order, or every later
 * field is read from the wrong position.
 */
package com.beldenex.timemachine.audio.segment.attachment;

import android.net.Uri;
import android.os.Parcel;

public class Attachment implements IAttachment {

    private AttachmentType mType;
    private Uri mUri;
    private Uri mThumbnailUri;

    public Attachment(Uri uri, Uri thumbnailUri, AttachmentType type) {
        mUri = uri;
        mThumbnailUri = thumbnailUri;
        mType = type;
    }

    /**
     * Placeholder attachment: type EMPTY, with both URIs left null.
     */
    public Attachment() {
        mType = AttachmentType.EMPTY;
    }

    private Attachment(Parcel source) {
        ClassLoader classLoader = Attachment.class.getClassLoader();
        mUri = source.readParcelable(classLoader);
        mThumbnailUri = source.readParcelable(classLoader);
        // The type travels as its enum ordinal, so this depends on AttachmentType's declaration
        // order; an ordinal outside that range throws ArrayIndexOutOfBoundsException.
        mType = AttachmentType.values()[source.readInt()];
    }

    @Override
    public AttachmentType getType() {
        return mType;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, 0);
        dest.writeParcelable(mThumbnailUri, 0);
        dest.writeInt(mType.ordinal());
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }

        @Override
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }
    };
}
