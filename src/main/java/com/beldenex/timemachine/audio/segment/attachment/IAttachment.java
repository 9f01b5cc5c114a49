/*
 * Parcelable read access to an attachment's type, media URI and thumbnail URI.
 */
package com.beldenex.timemachine.audio.segment.attachment;

import android.net.Uri;
import android.os.Parcelable;

public interface IAttachment extends Parcelable {
    AttachmentType getType();

    Uri getUri();

    Uri getThumbnailUri();
}
