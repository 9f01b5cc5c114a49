/*
 * Listens for segment changes and provides a drawable for each media segment, with settable
 * maximum width and height.
 */
package com.beldenex.timemachine.audio.segment;

import android.graphics.drawable.Drawable;

public interface IThumbnailsManager extends ISegmentManager.OnSegmentChangeListener {

    void setMaxWidth(int width);

    void setMaxHeight(int height);

    Drawable getDrawable(IMediaSegment segment);
}
