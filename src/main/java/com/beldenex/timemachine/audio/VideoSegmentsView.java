/*
 * Draws a timeline of media segments, built on AbsSegmentsView, where each segment shows a
 * thumbnail from a thumbnails manager and blocked segments get a purchase overlay. While a divider
 * is dragged, the selected segment and its two neighbours are redrawn at their moved positions.
 * setSegmentManager must run before layout or drawing, because it creates the thumbnails manager
 * that onLayout and drawAttachment use. Thumbnail size is recomputed from the view width on each
 * layout and passed to the manager, which calls onThumbnailsUpdated to trigger a redraw.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.audio.segment.IDivider;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.IMovementManager;
import com.beldenex.timemachine.audio.segment.ISaveSize;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;
import com.beldenex.timemachine.audio.segment.IThumbnailsManager;
import com.beldenex.timemachine.audio.segment.VideoMovementManager;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.data.CameraSize;

import java.util.concurrent.TimeUnit;

public class VideoSegmentsView extends AbsSegmentsView implements ThumbnailsManager.ThumbnailsListener {

    /**
     * A thumbnail is at most one sixth of the view width, e.g. a 720 px wide view gives 120 px.
     */
    private static final float THUMBNAILS_SIZE_DIVIDER = 6.0f;
    /**
     * Converting milliseconds to milliseconds leaves 333; getSaveSizeInMillis hands this to the
     * base class.
     */
    public static final long VIDEO_SAVE_SIZE_IN_MILLIS = TimeUnit.MILLISECONDS.toMillis(333);

    private Paint mMovedFillPaint;
    private Paint mSeparatorPaint;
    private Drawable mFrame;
    private View.OnClickListener mOnSegmentClickListener;
    private Drawable mPurchaseDrawable;
    private IThumbnailsManager mThumbnailsManager;

    /**
     * Maximum thumbnail box, set by calcThumbnailsSize and zero until it first runs.
     */
    private int mThumbnailsMaxWidth;
    private int mThumbnailsMaxHeight;

    public VideoSegmentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoSegmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSegmentsView(Context context) {
        super(context);
    }

    public void setPurchaseDrawable(Drawable purchaseDrawable) {
        mPurchaseDrawable = purchaseDrawable;
    }

    @Override
    public void onThumbnailsUpdated() {
        invalidate();
    }

    @Override
    public void setSegmentManager(ISegmentManager segmentManager) {
        super.setSegmentManager(segmentManager);
        // getWidth() is 0 before the first layout, so the size computed here can be 0 until
        // onLayout recomputes it.
        calcThumbnailsSize();
        // This view is passed as listener so that onThumbnailsUpdated invalidates it when
        // thumbnails change.
        mThumbnailsManager = ThumbnailsManager.getInstance(segmentManager, getContext(),
                mThumbnailsMaxWidth, mThumbnailsMaxHeight, this);
    }

    @Override
    protected IMovementManager getMovementManager(ISegmentManager segmentManager, ISaveSize saveSize) {
        return VideoMovementManager.getInstance(segmentManager, saveSize);
    }

    @Override
    protected void drawPurchaseSegment(Canvas canvas, int botBarTop) {
        // The overlay is drawn only once a drawable has been set; each blocked media segment gets
        // it stretched horizontally between its divider positions and vertically from 0 to
        // botBarTop.
        if (mPurchaseDrawable != null) {
            for (ISegment part : mSegmentManager.getIterableSegments()) {
                if (part instanceof IMediaSegment && ((IMediaSegment) part).isBlocked()) {
                    int start = calcDivX(part.getLeftOffset());
                    int end = calcDivX(part.getRightOffset());

                    mPurchaseDrawable.setBounds(start, 0, end, botBarTop);
                    mPurchaseDrawable.draw(canvas);
                }
            }
        }
    }

    protected void calcThumbnailsSize() {
        CameraSize cameraSize = new CameraSize();
        float ratio = cameraSize.getRatio();
        // Integer casts truncate: width 120 and ratio 1.5 give a height of 80.
        mThumbnailsMaxWidth = (int) (getWidth() / THUMBNAILS_SIZE_DIVIDER);
        mThumbnailsMaxHeight = (int) (mThumbnailsMaxWidth / ratio);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Relies on mThumbnailsManager already existing, so setSegmentManager must have been
        // called before the first layout.
        calcThumbnailsSize();
        mThumbnailsManager.setMaxWidth(mThumbnailsMaxWidth);
        mThumbnailsManager.setMaxHeight(mThumbnailsMaxHeight);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The tap is consumed only when no scale gesture is active and a segment is selected.
        return !mScaling && isSegmentSelected();
    }

    @Override
    protected void onSegmentClick(ISegment segment) {
        if (mOnSegmentClickListener != null) {
            // The listener receives this view, not the segment, so it must read the selection
            // itself.
            mOnSegmentClickListener.onClick(this);
        }
    }

    public View.OnClickListener getOnSegmentClickListener() {
        return mOnSegmentClickListener;
    }

    public void setOnSegmentClickListener(View.OnClickListener onSegmentClickListener) {
        this.mOnSegmentClickListener = onSegmentClickListener;
    }

    @Override
    protected boolean isSegmentClickable(ISegment segment) {
        // The cast assumes every segment is an IMediaSegment; only blocked segments, the ones with
        // the purchase overlay, react to clicks.
        return ((IMediaSegment) segment).isBlocked();
    }

    @Override
    protected boolean segmentIsMoved(ISegment segment) {
        // A nonzero target divider id means a drag is in progress; then only the selected segment
        // and its direct left and right neighbours count as moved.
        if (mTargetDividerId != 0) {
            ISegment selectedSegment = mSegmentManager.getSegment(mSelectedSegmentId);
            if (selectedSegment != null) {
                if (selectedSegment == segment) return true;

                if (selectedSegment.getRightDivider().getRightSegment() == segment) {
                    return true;
                } else if (selectedSegment.getLeftDivider().getLeftSegment() == segment) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDrawThumbnails(Canvas canvas, Rect segmentRect, ISegment segment, boolean segmentIsMoved, IDivider targetDivider, double targetOffset) {
        IMediaSegment videoSegment = (IMediaSegment) segment;
        // Unmoved segments are drawn at their stored positions; moved ones take their edges from
        // targetOffset.
        if (!segmentIsMoved) {
            onDrawSimpleThumbnails(canvas, segmentRect, (IMediaSegment) segment, targetDivider);
        } else {
            onDrawSelectedThumbnails(canvas, segmentRect, videoSegment, targetDivider, targetOffset);
        }
    }

    /**
     * The edge touching the target divider follows targetOffset. A MOVIE keeps its pixel width,
     * so its other edge follows too. Other types keep the far edge and stretch.
     */
    private void onDrawSelectedThumbnails(Canvas canvas, Rect segmentRect, IMediaSegment centralSegment, IDivider targetDivider, double targetOffset) {
        int segmentLeftMoved;
        int segmentRightMoved;
        // Сегмент сдвинут. Определяем с какой стороны и двигаем
        if (targetDivider.getLeftSegment() == centralSegment) {// Двигаем правый разделитель
            // Example: a MOVIE stored between x 100 and 250 whose right divider is dragged to 300
            // spans 150 to 300, while any other type keeps its left edge at 100 and stretches to
            // 300.
            segmentRightMoved = calcDivX(targetOffset);

            if (centralSegment.getAttachmentType() == AttachmentType.MOVIE) {
                int segmentWidth = calcDivX(centralSegment.getRightOffset())
                        - calcDivX(centralSegment.getLeftOffset());
                segmentLeftMoved = segmentRightMoved - segmentWidth;
            } else {
                segmentLeftMoved = calcDivX(centralSegment.getLeftOffset());
            }
        } else {// Двигаем левый разделитель
            segmentLeftMoved = calcDivX(targetOffset);

            if (centralSegment.getAttachmentType() == AttachmentType.MOVIE) {
                int segmentWidth = calcDivX(centralSegment.getRightOffset())
                        - calcDivX(centralSegment.getLeftOffset());
                segmentRightMoved = segmentLeftMoved + segmentWidth;
            } else {
                segmentRightMoved = calcDivX(centralSegment.getRightOffset());
            }
        }

        // Only the horizontal edges change; top and bottom of the passed rect are kept.
        segmentRect.set(segmentLeftMoved, segmentRect.top, segmentRightMoved, segmentRect.bottom);
        drawAttachment(canvas, segmentRect, true, centralSegment);
        IMediaSegment leftSegment = (IMediaSegment) centralSegment.getLeftDivider().getLeftSegment();
        IMediaSegment rightSegment = (IMediaSegment) centralSegment.getRightDivider().getRightSegment();
        // One-pixel separator lines mark both edges of the moved segment.
        canvas.drawRect(segmentRect.left, segmentRect.top, segmentRect.left + 1, segmentRect.bottom,
                mSeparatorPaint);
        canvas.drawRect(segmentRect.right, segmentRect.top, segmentRect.right + 1, segmentRect.bottom,
                mSeparatorPaint);

        // The edges are saved before drawMovedAttachment, because that call overwrites segmentRect
        // and the second neighbour still needs the moved right edge.
        int segmentMovedLeft = segmentRect.left;
        int segmentMovedRight = segmentRect.right;

        // Each neighbour spans from its own far stored edge to the moved segment's near edge, so
        // it grows or shrinks to close the gap.
        drawMovedAttachment(canvas, segmentRect, calcDivX(leftSegment.getLeftOffset()),
                segmentMovedLeft, leftSegment);
        drawMovedAttachment(canvas, segmentRect, segmentMovedRight,
                calcDivX(rightSegment.getRightOffset()), rightSegment);
    }

    private void drawMovedAttachment(Canvas canvas, Rect rect, int left, int right, IMediaSegment segment) {
        // A MOVIE neighbour is not resized; it is drawn at its stored bounds without shading.
        if (segment.getAttachmentType() == AttachmentType.MOVIE) {
            rect.set(calcDivX(segment.getLeftOffset()), rect.top, calcDivX(segment.getRightOffset()), rect.bottom);
            drawAttachment(canvas, rect, false, segment);
        } else {
            // Any other neighbour is shaded and outlined only if its new span differs from its
            // stored one.
            boolean isMoved = calcDivX(segment.getLeftOffset()) != left
                    || calcDivX(segment.getRightOffset()) != right;
            rect.set(left, rect.top, right, rect.bottom);
            drawAttachment(canvas, rect, isMoved, segment);
            if (isMoved) {
                canvas.drawRect(rect.left, rect.top, rect.left + 1, rect.bottom, mSeparatorPaint);
                canvas.drawRect(rect.right, rect.top, rect.right + 1, rect.bottom, mSeparatorPaint);
            }
        }
    }

    private void onDrawSimpleThumbnails(Canvas canvas, Rect segmentRect, IMediaSegment videoSegment, IDivider targetDivider) {
        int leftOffset = calcDivX(videoSegment.getLeftOffset());
        int rightOffset = calcDivX(videoSegment.getRightOffset());
        // Drawn at stored positions without shading.
        segmentRect.set(leftOffset, segmentRect.top, rightOffset, segmentRect.bottom);
        drawAttachment(canvas, segmentRect, false, videoSegment);
    }

    private void drawAttachment(Canvas canvas, Rect attachmentRect, boolean segmentIsMoved,
                                IMediaSegment mediaSegment) {
        // Shading goes first so the thumbnail paints over it.
        if (segmentIsMoved) {
            canvas.drawRect(attachmentRect, mMovedFillPaint);
        }

        // EMPTY segments get no thumbnail; a null drawable is skipped, and onThumbnailsUpdated
        // brings a later redraw.
        if (mediaSegment.getAttachmentType() != AttachmentType.EMPTY) {
            Drawable thumbnail = mThumbnailsManager.getDrawable(mediaSegment);
            if (thumbnail != null) {
                int thumbWidth = mThumbnailsMaxWidth;
                int thumbHeight = mThumbnailsMaxHeight;
                // The thumbnail sits at the top-left corner; a rect narrower than the maximum
                // width shrinks both sides by the same factor, e.g. a 60 px rect with a 120×80
                // maximum gives 0.5 and a 60×40 thumbnail.
                if (attachmentRect.right - attachmentRect.left < mThumbnailsMaxWidth) {
                    float scale = (float) (attachmentRect.right - attachmentRect.left) / mThumbnailsMaxWidth;
                    thumbWidth = (int) (thumbWidth * scale);
                    thumbHeight = (int) (thumbHeight * scale);
                }
                thumbnail.setBounds(attachmentRect.left, attachmentRect.top,
                        attachmentRect.left + thumbWidth, attachmentRect.top + thumbHeight);
                thumbnail.draw(canvas);
                // MOVIE thumbnails get the frame drawable over them with the same bounds.
                if (mediaSegment.getAttachmentType() == AttachmentType.MOVIE) {
                    mFrame.setBounds(attachmentRect.left, attachmentRect.top,
                            attachmentRect.left + thumbWidth,
                            attachmentRect.top + thumbHeight);
                    mFrame.draw(canvas);
                }
            }
        }
    }

    @Override
    protected void init() {
        // The base class initialisation runs first, then the paints and the frame drawable used by
        // drawAttachment are created.
        super.init();
        mMovedFillPaint = new Paint();
        mSeparatorPaint = new Paint();
        mSeparatorPaint.setColor(Color.parseColor("#aa888888"));
        mMovedFillPaint.setColor(Color.parseColor("#55888888"));

        mFrame = getContext().getResources().getDrawable(R.drawable.frame);
    }

    @Override
    protected boolean isSegmentDividable(ISegment segment) {
        IMediaSegment mediaSegment = (IMediaSegment) segment;
        // Нельзя разрезать ролики и заблокированные сегменты
        return (mediaSegment.getAttachmentType() != AttachmentType.MOVIE) &&
                (!mediaSegment.isBlocked());
    }

    @Override
    protected float getSaveSizeInMillis() {
        // The long constant is widened to float for the base class.
        return VIDEO_SAVE_SIZE_IN_MILLIS;
    }
}
