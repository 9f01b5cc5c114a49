/*
 * Audio variant of the segments view: it supplies an audio movement manager and switches off the
 * behaviour the base view leaves to subclasses. It draws nothing in the purchase area, treats
 * every segment as neither moved nor clickable, and ignores segment clicks.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.beldenex.timemachine.audio.segment.AudioMovementManager;
import com.beldenex.timemachine.audio.segment.IMovementManager;
import com.beldenex.timemachine.audio.segment.ISaveSize;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;

public class AudioSegmentsView extends AbsSegmentsView {

    public AudioSegmentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AudioSegmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioSegmentsView(Context context) {
        super(context);
    }

    @Override
    protected IMovementManager getMovementManager(ISegmentManager segmentManager, ISaveSize saveSize) {
        // The ISaveSize argument is ignored, and this view is passed to AudioMovementManager
        // instead.
        return AudioMovementManager.getInstance(segmentManager, this);
    }

    @Override
    protected void drawPurchaseSegment(Canvas canvas, int botBarTop) {
    }

    @Override
    protected boolean segmentIsMoved(ISegment segment) {
        // Always false, so no segment is reported as moved.
        return false;
    }

    @Override
    protected void onSegmentClick(ISegment segment) {
    }

    @Override
    protected boolean isSegmentClickable(ISegment segment) {
        return false;
    }
}
