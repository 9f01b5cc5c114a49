/*
 * Draws a horizontal timeline of segments separated by dividers over a normalized 0..1 range, and
 * lets the user pan, pinch-zoom, drag dividers or the play marker, and long-press to split a
 * segment. The visible window runs from mStartOffset to mStartOffset + 1/mZoom, and an offset maps
 * to pixels as (offset - startOffset) * zoom * width. Touch events feed a ScaleGestureDetector and
 * a GestureDetector: onDown picks a target divider or segment, then onShowPress, onSingleTapUp and
 * onScroll turn that target into a selection or a drag, and touchUp commits the drag and clears
 * the target. Segment data lives in the ISegmentManager passed to setSegmentManager, and its
 * change deltas come back through onSegmentChanges to repair selection state. Subclasses supply
 * movement rules, click handling, thumbnails and an extra overlay. The manager and the bottom bar,
 * divider, segment and play-position drawables must all be set before the first draw.
 */
package com.beldenex.timemachine.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.common.DimenUtils;
import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;
import com.beldenex.timemachine.audio.segment.IDivider;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.IMovementManager;
import com.beldenex.timemachine.audio.segment.ISaveSize;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;
import com.beldenex.timemachine.audio.target.AmplitudeDrawable;

/**
 * Acts as its own listener for both gesture detectors, for segment-manager deltas and for
 * start-offset changes made by a ScaleView. As ISaveSize it also gives the movement manager the
 * minimum segment length.
 */
abstract public class AbsSegmentsView extends View implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener, ISegmentManager.OnSegmentChangeListener,
        ScaleView.OnStartOffsetChangeListener, ISaveSize {
    /**
     * Minimum length of either part of a split, in milliseconds; getSafeSize divides it by
     * mDuration. With a 10000 ms duration this gives 0.0333 of the timeline.
     */
    public static final long AUDIO_SAVE_SIZE_IN_MILLIS = 333L;

    /**
     * These sizes are in dp; init converts each one to pixels once and keeps the result in the
     * matching m-prefixed field.
     */
    private static final int EDGE_SCROLL_DISTANCE = 1;
    private static final int EDGE_SCROLL_EDGE = 25;
    protected static final int DIVIDER_WIDTH = 1;
    private static final int DIVIDER_BUTTON_WIDTH = 25;
    private static final int BOTTOM_BAR_HEIGHT = 50;

    /**
     * Value of mTargetDividerId while the play marker is being touched or dragged; 0 in the id
     * fields means nothing is targeted or selected.
     */
    protected static final long ID_PLAY_POS = -100;


    private Drawable mBottomBarDrawable;

    private Drawable mDividerDrawable;
    private Drawable mDividerButtonDrawable;
    private Drawable mPlayPosDrawable;
    private Drawable mPlayPosButtonDrawable;
    private Drawable mMainAreaDrawable;
    private Drawable mSegmentDrawable;
    protected ISegmentManager mSegmentManager;
    private IMovementManager mMovementManager;
    private EdgeEffect mEdgeEffectLeft;
    private EdgeEffect mEdgeEffectRight;
    /**
     * The window spans [mStartOffset, mStartOffset + 1/mZoom]. clampStartOffset keeps the window's
     * centre inside 0..1, so at zoom 1 a start of -0.5 puts offset 0 at the centre of the screen.
     */
    protected float mZoom = 1f;
    protected float mStartOffset = -0.5f;
    /**
     * Target ids follow the current touch and are cleared by touchUp; selected ids last across
     * gestures and are reported through the selection listener.
     */
    protected long mTargetSegmentId = 0;
    protected long mSelectedSegmentId = 0;
    protected long mTargetDividerId = 0;
    private long mSelectedDividerId = 0;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    /**
     * Pressed flags only take effect when the matching target id is also set; see isSegmentPressed
     * and isDividerPressed.
     */
    protected boolean mTargetSegmentPressed;
    protected boolean mTargetDividerPressed;
    protected boolean mMovingDivider;
    protected boolean mScaling;
    /**
     * During a drag, mMoveCurrent holds the divider's live offset and is kept inside [mMoveLeft,
     * mMoveRight]; the manager's divider keeps its old offset until touchUp.
     */
    protected double mMoveCurrent;
    protected double mMoveLeft;
    protected double mMoveRight;
    /**
     * These flags make a fling past a limit call onAbsorb only once; releaseEdges resets them.
     */
    private boolean mEdgeEffectLeftActivate;
    private boolean mEdgeEffectRightActivate;
    /**
     * Normalized offset under the pinch focus point; onScale shifts the window so this offset
     * stays under the fingers.
     */
    private float mFocusX;
    private Paint mPaint;
    /**
     * Reused for every thumbnail call so onDraw does not allocate.
     */
    private Rect mThumbnailsRect;
    private Paint mTimeLinePaint = new Paint();

    protected int mEdgeScrollDistance;
    protected int mEdgeScrollEdge;
    private int mBottomBarHeight;
    private int mDividerWidth;
    private int mDividerButtonWidth;

    private static final float ZOOM_MIN = 1f;
    /**
     * Upper zoom limit, raised for long audio by setCurrentDuration; ZOOM_MAX is its floor.
     */
    private float mZoomMax  = 3f;
    private static final float ZOOM_MAX  = 3f;

    /**
     * State sets given to the divider and segment drawables, so a StateListDrawable can show
     * pressed and selected looks.
     */
    private static final int[] STATE_EMPTY = {};
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_PRESSED_SELECTED = {android.R.attr.state_pressed, android.R.attr.state_selected};
    private OverScroller mScroller;
    private OnItemSelectionChangedListener mItemSelectionChangedListener;
    private OnWindowChangeListener mWindowChangeListener;
    /**
     * Audio length in milliseconds; 0 until setCurrentDuration is called.
     */
    protected double mDuration;
    /**
     * Set by a long press inside the bottom bar that splits a segment. The next ADDED divider
     * delta then becomes the pressed target, so the same touch can drag the new divider.
     */
    private boolean mWaitingForDivider;

    public interface OnWindowChangeListener {
        /**
         * external is true only when the change came in through onStartOffsetChanged rather than
         * from this view's own gestures.
         */
        void onWindowChanged(float startOffset, float zoom, boolean external);
    }

    public interface OnItemSelectionChangedListener {
        void onItemSelectionChanged(AbsSegmentsView absSegmentsView, ISegment selectedSegment, IDivider selectedDivider);
    }

    public interface OnPlayDividerChangeListener {
        /**
         * onDown passes null as the view when a tap moves the play position; touchUp and onScroll
         * pass this view.
         */
        void onPlayDividerChanged(AbsSegmentsView view, double position);
    }

    /**
     * Each constructor ends in init, so detectors, pixel sizes and edge effects exist before any
     * touch or draw.
     */
    public AbsSegmentsView(Context context) {
        super(context);
        init();
    }

    public AbsSegmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsSegmentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public float getStartOffset() {
        return mStartOffset;
    }

    public float getZoom() {
        return mZoom;
    }

    public double getPlayPosition() {
        return mPlayPositionOffset;
    }

    /**
     * Clamps the position to 0..1 and centres the window on it without animation. For example, at
     * zoom 2 and position 0.3 the window is 0.5 wide and the requested start is 0.3 - 0.25 = 0.05;
     * the start is then clamped to [-0.25, 0.75].
     */
    public void setPlayPosition(double position) {
        mPlayPositionOffset = position;
        mPlayPositionOffset = clamp(mPlayPositionOffset, 0, 1);
        float startOffset = mStartOffset;
        float endOffset = mStartOffset + 1f / mZoom;
        startOffsetChanged((float) (mPlayPositionOffset - (endOffset - startOffset)/2f), false);
        notifyWindowChanged(false);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public OnPlayDividerChangeListener getOnPlayPositionChangeListener() {
        return mPlayPositionChangeListener;
    }

    public void setOnPlayPositionChangeListener(OnPlayDividerChangeListener playPositionChangeListener) {
        mPlayPositionChangeListener = playPositionChangeListener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void init() {
        Context context = getContext();
        mScroller = new OverScroller(context);

        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(true);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        if (SdkVersionUtils.geVersion(Build.VERSION_CODES.KITKAT)) {
            mScaleGestureDetector.setQuickScaleEnabled(false);
        }

        mEdgeScrollDistance = (int) DimenUtils.dpToPx(EDGE_SCROLL_DISTANCE, context);
        mEdgeScrollEdge = (int) DimenUtils.dpToPx(EDGE_SCROLL_EDGE, context);
        mBottomBarHeight = (int) DimenUtils.dpToPx(BOTTOM_BAR_HEIGHT, context);

        mDividerWidth = (int) DimenUtils.dpToPx(DIVIDER_WIDTH, context);
        mDividerButtonWidth = (int) DimenUtils.dpToPx(DIVIDER_BUTTON_WIDTH, context);

        mEdgeEffectLeft = new EdgeEffect(context);
        mEdgeEffectRight = new EdgeEffect(context);
        mThumbnailsRect = new Rect();

        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.background_gray));
        // A View subclass without a background skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }

    /**
     * The movement manager is built from the new manager with this view as its ISaveSize, so its
     * move limits can call getSafeSize.
     */
    public void setSegmentManager(ISegmentManager segmentManager) {
        mMovementManager = getMovementManager(segmentManager, this);
        mSegmentManager = segmentManager;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (mMainAreaDrawable instanceof AmplitudeDrawable) {
            switch (event.getAction()) {
                // Clears the flag that onScale sets on the amplitude drawable once the finger
                // lifts.
                case MotionEvent.ACTION_UP:
                    ((AmplitudeDrawable)mMainAreaDrawable).setTouched(false);
                    break;

                default:
                    break;
            }
        }

        return mScaleGestureDetector.onTouchEvent(event) | mGestureDetector.onTouchEvent(event);
    }

    private boolean isSegmentSelected(ISegment segment) {
        return segment.getId() == mSelectedSegmentId;
    }

    /**
     * A segment looks pressed only while it is the touch target and onShowPress has fired for it.
     */
    private boolean isSegmentPressed(ISegment segment) {
        return mTargetSegmentId == segment.getId() && mTargetSegmentPressed;
    }

    private boolean isDividerSelected(long id) {
        return id == mSelectedDividerId;
    }

    private boolean isDividerPressed(long id) {
        return mTargetDividerId == id && mTargetDividerPressed;
    }

    /**
     * Selected and pressed combine into one of four state sets; the selected check comes first so
     * that both together give STATE_PRESSED_SELECTED.
     */
    private void applyState(ISegment segment, Drawable drawable) {
        int[] state;
        if(isSegmentSelected(segment) && isSegmentPressed(segment)) {
            state = STATE_PRESSED_SELECTED;
        } else if (isSegmentSelected(segment)) {
            state = STATE_SELECTED;
        } else if (isSegmentPressed(segment)) {
            state = STATE_PRESSED;
        } else {
            state = STATE_EMPTY;
        }
        drawable.setState(state);
    }

    /**
     * Same rule as applyState, but keyed by divider id, and the one state goes to the line and
     * button drawables alike.
     */
    private void applyDividerState(long id, Drawable ... drawables) {
        int[] state;
        if (isDividerSelected(id) && isDividerPressed(id)) {
            state = STATE_PRESSED_SELECTED;
        } else if (isDividerSelected(id)) {
            state = STATE_SELECTED;
        } else if (isDividerPressed(id)) {
            state = STATE_PRESSED;
        } else {
            state = STATE_EMPTY;
        }
        for (Drawable drawable : drawables) {
            drawable.setState(state);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize(w, h);
    }

    /**
     * The main area fills everything above the bottom bar, and the bottom bar takes the last
     * mBottomBarHeight pixels; both drawables may still be null here.
     */
    private void updateSize(int w, int h) {
        if (mMainAreaDrawable != null) {
            mMainAreaDrawable.setBounds(0, 0, w, h - mBottomBarHeight);
        }
        if (mBottomBarDrawable != null) {
            mBottomBarDrawable.setBounds(0, h - mBottomBarHeight, w, h);
        }        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSegmentManager == null) {
            return;
        }
        // A selection is picked lazily on the first draw, once the manager holds segments.
        if (mSelectedSegmentId == 0) {
            selectDefaultSegment();
        }
        int w = getWidth();
        int h = getHeight();      


        float zoom = mZoom;
        float startOffset = mStartOffset;
        float endOffset = startOffset + 1f / zoom;

        int barHeight = mBottomBarHeight;
        int bottomBarTop = h - barHeight;
        int divWidth = mDividerWidth;
        int divHalf = mDividerButtonWidth / 2;

        // Pixel x of offset 0 and offset 1. With width 1000, zoom 1 and start -0.5, left is 500
        // and right is 1500.
        float left = getWidth() * startOffset * mZoom * -1;
        float right = (1 - startOffset) * getWidth() * mZoom;

        if (mMainAreaDrawable != null) {
            mMainAreaDrawable.draw(canvas);
        }

        // The area before offset 0 or after offset 1 is filled with the grey background paint.
        if (startOffset < 0) {
            canvas.drawRect(0, 0, left, bottomBarTop, mPaint);
        }
        if (endOffset > 1f) {
            canvas.drawRect(right, 0, getWidth(), bottomBarTop, mPaint);
        }

        drawTimeLine(canvas, bottomBarTop, left, right);

        mBottomBarDrawable.draw(canvas);

        IDivider div = mSegmentManager.getLeftDivider();
        IDivider startDiv;

        // start from the last divider left of the window
        while (!(div.getOffset() >= startOffset)) {
            IDivider rightDiv = div.getRightSegment().getRightDivider();
            if (rightDiv.getOffset() >= startOffset) {
                break;
            }
            div = rightDiv;
        }
        startDiv = div;

        ISegment segment = null;

        // first pass draws segments, second pass draws dividers
        boolean dividerPass = false;
        // Segments are drawn in the first pass and dividers in the second, so every divider line
        // lies on top of the segment fills.
        for (int i = 0; i < 2; i++) {
            div = startDiv;

            boolean atDivider = true;
            while (true) {
                // atDivider alternates between a divider and the segment to its right. The walk
                // ends at the last divider or at the first divider past the window end.
                if (atDivider) {
                    // The target divider is left out here and drawn last, at its drag position, so
                    // it shows above everything.
                    if (dividerPass && div.getId() != mTargetDividerId) {
                        double offset = div.getOffset();
                        final int x = calcDivX(offset);
                        // Dividers outside the window are skipped, but the walk still passes them
                        // to reach the next segment.
                        if (offset >= startOffset && offset <= endOffset) {
                            applyDividerState(div.getId(), mDividerDrawable, mDividerButtonDrawable);
                            mDividerDrawable.setBounds(x, 0, x + divWidth, bottomBarTop);
                            mDividerDrawable.draw(canvas);
                            mDividerButtonDrawable.setBounds(x - divHalf, bottomBarTop, x
                                    + divHalf, h);
                            mDividerButtonDrawable.draw(canvas);
                        }
                    }

                    segment = div.getRightSegment();
                    // A divider with no right segment is the end of the chain.
                    if (segment == null) {
                        break;
                    }
                    atDivider = false;

                } else {
                    if (!dividerPass) {
                        applyState(segment, mSegmentDrawable);
                        mSegmentDrawable.setBounds(calcDivX(segment.getLeftOffset()), 0, calcDivX(segment.getRightOffset()),
                                bottomBarTop);

                        mSegmentDrawable.draw(canvas);
                        // Segments that segmentIsMoved reports get no thumbnail in this pass. The
                        // thumbnail box starts at the segment's left edge and is one divider
                        // button wide.
                        if (!segmentIsMoved(segment)) {
                            mThumbnailsRect.set(calcDivX(segment.getLeftOffset()), 0, calcDivX(
                                    segment.getLeftOffset()) + divHalf * 2, bottomBarTop);
                            onDrawThumbnails(canvas, mThumbnailsRect, div.getRightSegment(), false, div, div.getOffset());
                        }
                    }

                    div = segment.getRightDivider();
                    // The segment is drawn before this check, so a segment that crosses the right
                    // edge is still painted.
                    if (div.getOffset() > endOffset) {
                        break;
                    }

                    atDivider = true;
                }
            }
            // Flips the pass flag so the second loop draws dividers and the flag is false again
            // when the loop ends.
            if (!dividerPass) {
                dividerPass = true;
            } else {
                dividerPass = false;
            }
        }

        double playDividerPosition;

        if (mMovingDivider && mTargetDividerId == ID_PLAY_POS) {
            playDividerPosition = mMoveCurrent;
        } else {
            playDividerPosition = mPlayPositionOffset;
        }
        applyDividerState(ID_PLAY_POS, mPlayPosDrawable, mPlayPosButtonDrawable);
        // The play marker is always drawn at the horizontal centre, because touchUp, onScroll and
        // setPlayPosition keep the play position at the centre of the window.
        mPlayPosButtonDrawable.setBounds(getWidth() / 2 - divHalf, 0, getWidth() / 2 + divHalf, bottomBarTop);
        mPlayPosButtonDrawable.draw(canvas);

        // The touched divider is drawn at mMoveCurrent while dragging, or at its stored offset
        // while only pressed.
        if (mTargetDividerId != 0 && mTargetDividerId != ID_PLAY_POS) {
            div = mSegmentManager.getDivider(mTargetDividerId);
            double offset;
            if (mMovingDivider) {
                offset = mMoveCurrent;
            } else {
                offset = div.getOffset();
            }
            if (offset >= startOffset && offset <= endOffset) {
                final int x = calcDivX(offset);
                applyDividerState(div.getId(), mDividerDrawable, mDividerButtonDrawable);
                mDividerDrawable.setBounds(x, 0, x + divWidth, bottomBarTop);
                mDividerDrawable.draw(canvas);

                mDividerButtonDrawable.setBounds(x - divHalf, bottomBarTop, x + divHalf, h);
                mDividerButtonDrawable.draw(canvas);
                // The thumbnail for the selected segment is drawn with focus and the live drag
                // offset, so it can follow the divider.
                IDivider targetDivider = mSegmentManager.getDivider(mTargetDividerId);
                ISegment targetSegment = mSegmentManager.getSegment(mSelectedSegmentId);
                if (targetDivider != null && targetSegment != null) {
                    mThumbnailsRect.set(calcDivX(targetSegment.getLeftOffset()), 0, calcDivX(
                                targetSegment.getLeftOffset()) + divHalf * 2, bottomBarTop);
                    onDrawThumbnails(canvas, mThumbnailsRect, targetSegment, true, targetDivider, offset);
                }
            }
        }

        drawPurchaseSegment(canvas, bottomBarTop);

        // Edge glows are drawn last so they cover the timeline.
        drawLeftEdge(canvas, w, h);
        drawRightEdge(canvas, w, h);
    }

    /**
     * EdgeEffect draws along the top of its canvas. Translating to the right edge and rotating 90
     * degrees turns that top into the right side, and the size is given as (h, w) because the axes
     * are swapped. A true return from draw means it is still animating, so another frame is
     * posted.
     */
    private void drawRightEdge(Canvas canvas, int w, int h) {
        if (!mEdgeEffectRight.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.translate(w, 0);
            canvas.rotate(90, 0, 0);
            mEdgeEffectRight.setSize(h, w);
            if (mEdgeEffectRight.draw(canvas)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Mirror of drawRightEdge: translating to the bottom-left corner and rotating -90 degrees lays
     * the glow along the left side.
     */
    private void drawLeftEdge(Canvas canvas, int w, int h) {
        if (!mEdgeEffectLeft.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.translate(0, h);
            canvas.rotate(-90, 0, 0);
            mEdgeEffectLeft.setSize(h, w);
            if (mEdgeEffectLeft.draw(canvas)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Normalized 0..1 position of the play marker, which is moved by taps in the bottom bar,
     * drags, setPlayPosition and every touchUp.
     */
    protected double mPlayPositionOffset;
    protected OnPlayDividerChangeListener mPlayPositionChangeListener;

    private void drawTimeLine(Canvas canvas, int bottomBarTop, float left, float right) {
    }

    /**
     * Selects the second segment from the left, so the chain must hold at least two segments and a
     * selection listener must be set. The listener receives a null divider.
     */
    private void selectDefaultSegment() {
        mSelectedSegmentId = mSegmentManager.getLeftDivider().getRightSegment().getRightDivider().getRightSegment().getId();
        mItemSelectionChangedListener.onItemSelectionChanged(this, mSegmentManager.getSegment(mSelectedSegmentId), null);
    }

    /**
     * Hook for subclasses; the default draws nothing. currentSegment is the segment to decorate,
     * drawFocus is true only for the dragged divider's selected segment, and targetOffset is the
     * live divider offset.
     */
    protected void onDrawThumbnails(Canvas canvas, Rect thumbnailsRect, ISegment currentSegment, boolean drawFocus, IDivider targetDivider, double targetOffset) {}

    /**
     * Returns the left pixel of a divider line centred on offset, pulled in to stay visible at the
     * edges. divWidthHalf comes from integer division, so a 1 px divider has half 0. With width
     * 1000, zoom 1, start 0 and a 3 px divider (half 1), offset 0 gives -1 and snaps to 0, and
     * offset 1 gives 999 and snaps to 996.
     */
    protected int calcDivX(double offset) {
        int w = getWidth();
        float divWidth = mDividerWidth;
        float divWidthHalf = mDividerWidth / 2;
        float startOffset = mStartOffset;
        float zoom = mZoom;

        float x = (float) ((offset - startOffset) * zoom * w) - divWidthHalf;
        if (x < 0 && x >= -divWidthHalf) {
            x = 0;
        }
        if (x > w - divWidthHalf - 1 && x <= w + divWidthHalf) {
            x = w - divWidth - 1;
        }
        return (int) x;
    }

    /**
     * Converts a normalized length to pixels at the current zoom; for example, 0.1 at zoom 2 on a
     * 1000 px view is 200.
     */
    private int calcSize(double size) {
        int w = getWidth();
        return (int) ((size * mZoom * w));
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            mStartOffset = (float) x / getWidth() / mZoom;
            // A fling that runs past either limit hands its speed to the glow once; then
            // clampStartOffset(false) holds the window at the limit without adding an extra pull.
            if (mStartOffset < -0.5f && !mEdgeEffectLeftActivate) {
                mEdgeEffectLeft.onAbsorb((int) mScroller.getCurrVelocity());
                mEdgeEffectLeftActivate = true;
            }
            if (mStartOffset > 1f && !mEdgeEffectRightActivate) {
                mEdgeEffectRight.onAbsorb((int) mScroller.getCurrVelocity());
                mEdgeEffectRightActivate = true;
            }
            mStartOffset = (float) x / getWidth() / mZoom;
            clampStartOffset(false);
            notifyWindowChanged(false);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Hits when the offset is inside the window and x lies within half a button width of the
     * offset's pixel. For example, width 1000, zoom 2, start 0.2 and offset 0.3 put the divider at
     * 200 px, and a 50 px button accepts x from 175 to 225.
     */
    private boolean checkDividerHit(float x, double offset) {
        int w = getWidth();
        float zoom = mZoom;
        float startOffset = mStartOffset;
        float endOffset = startOffset + 1f / zoom;
        int divHalf = mDividerButtonWidth / 2;

        if (offset >= mStartOffset && offset <= endOffset) {
            float offsetPos = (float) (w * (offset - startOffset) * zoom);
            if (x >= offsetPos - divHalf && x <= offsetPos + divHalf) {
                return true;
            }
        }

        return false;
    }

    /**
     * Strict comparisons mean a touch exactly on a segment boundary hits neither neighbour.
     */
    private boolean checkSegmentHit(float x, ISegment segment) {
        int w = getWidth();
        float zoom = mZoom;
        float startOffset = mStartOffset;
        double leftX = (segment.getLeftOffset() - startOffset) * w * zoom;
        double rightX = (segment.getRightOffset() - startOffset) * w * zoom;

        return x > leftX && x < rightX;
    }

    /**
     * Inverse of the offset-to-pixel mapping; for example, x 250 on a 1000 px view at zoom 2 and
     * start 0.1 gives 0.225.
     */
    private double getOffset(float x) {
        return mStartOffset + x / getWidth() / mZoom;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mScroller.forceFinished(true);
        releaseEdges();
        ViewCompat.postInvalidateOnAnimation(this); // for finish all scrolls (like edge effects)
        if (mScaling) {
            return false;
        }

        float zoom = mZoom;
        float startOffset = mStartOffset;
        float endOffset = startOffset + 1f / zoom;
        float x = e.getX();
        float y = e.getY();

        // A touch in the bottom bar aims at dividers or at the play position; a touch above it
        // aims at segments.
        if (y >= getHeight() - mBottomBarHeight) {
            if(checkDividerHit(x, mPlayPositionOffset)) {
            }
            // A divider already made the target by onSegmentChanges after a long-press split is
            // kept instead of being searched for again.
            if (mTargetDividerId == 0) {
                IDivider div = mSegmentManager.getLeftDivider();

                while (true) {
                    // Virtual dividers can never be grabbed. The walk goes from divider to divider
                    // until one is under the finger or the chain runs past the window.
                    if (div.isVirtual() || !checkDividerHit(x, div.getOffset())) {
                        ISegment segment = div.getRightSegment();
                        // No divider under the finger: the tap moves the play position to the
                        // touched offset and notifies at once.
                        if (segment == null) {
                            double offset = getOffset(x);
                            mPlayPositionChangeListener.onPlayDividerChanged(null, offset);
                            mPlayPositionOffset = offset;
                            break;
                        }
                        div = segment.getRightDivider();
                        if (div.getOffset() > endOffset) {
                            double offset = getOffset(x);
                            mPlayPositionChangeListener.onPlayDividerChanged(null, offset);
                            mPlayPositionOffset = offset;
                            break;
                        }
                        continue;
                    }
                    ISegment leftSegment = div.getLeftSegment();
                    // A divider whose left segment is blocked consumes the touch but does not
                    // become a target.
                    if (leftSegment instanceof IMediaSegment && ((IMediaSegment) leftSegment).isBlocked()) {
                        return true;
                    }
                    mTargetDividerId = div.getId();

                    // Makes sure the selected segment sits next to the grabbed divider before any
                    // drag begins.
                    selectSegment(mTargetDividerId);
                    break;
                }
            }
        } else {
            // Stops at the first segment containing x, or once the next segment starts past the
            // window end.
            ISegment segment = mSegmentManager.getLeftDivider().getRightSegment();
            do {
                if (checkSegmentHit(x, segment)) {
                    mTargetSegmentId = segment.getId();
                    break;
                }

                segment = segment.getRightDivider().getRightSegment();
            } while (segment != null && segment.getLeftOffset() < endOffset);
        }
        return true;
    }

    /**
     * Resetting the flags lets the next overscroll absorb or pull again.
     */
    protected void releaseEdges() {
        mEdgeEffectLeft.onRelease();
        mEdgeEffectLeftActivate = false;
        mEdgeEffectRight.onRelease();
        mEdgeEffectRightActivate = false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (mScaling) {
            return;
        }

        if (mTargetDividerId != 0) {
            mTargetDividerPressed = true;
            selectSegment(mTargetDividerId);
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (mTargetSegmentId != 0) {
            mTargetSegmentPressed = true;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The divider check runs first, so the segment check, which may select or click a segment,
        // runs only when no divider was tapped.
        return !mScaling && (isDividerSelected() || isSegmentSelected());
    }

    /**
     * A null event splits at the play position. The segment whose (left, right] range contains the
     * play position is then selected, so a divider lying exactly at that position counts toward
     * the segment on its left.
     */
    public void divideAndSelect() {
        onLongPress(null);
        ISegment leftSegment = getLeftSegment(mPlayPositionOffset);
        mSelectedSegmentId = leftSegment == null ? 0 : leftSegment.getId();
    }

    @Override
    public void onLongPress(@Nullable MotionEvent e) {
        if (mScaling) {
            return;
        }
        double offset;
        // The split point is the play position when the play marker is targeted or there is no
        // event, and otherwise the offset under the finger.
        if (mTargetDividerId == ID_PLAY_POS || e == null) {
            offset = mPlayPositionOffset;
        } else {
            float x = e.getX();
            offset = mStartOffset + x / getWidth() / mZoom;
        }

        IDivider div = mSegmentManager.getLeftDivider();
        ISegment segment = div.getRightSegment();
        double safeSize = getSafeSize();
        while (true) {
            if (segment == null) {
                break;
            }
            // Only a segment that strictly contains the offset qualifies; an offset exactly on a
            // divider matches no segment, and nothing happens.
            if (segment.getLeftOffset() >= offset || segment.getRightOffset() <= offset) {
                segment =  segment.getRightDivider().getRightSegment();
                continue;
            }
            double segmentSize = segment.getLength();
            double relativeOffset = (offset - segment.getLeftOffset()) / segmentSize;

            // both parts must stay larger than the safe size
            if (relativeOffset * segmentSize <= safeSize || segment.getRightOffset() - (relativeOffset * segmentSize) - segment.getLeftOffset() <= safeSize) {
                return;
            }

            // Clickable segments get a click instead of a split; divide takes the split point as a
            // fraction of the segment's length.
            if (isSegmentClickable(segment)) {
                onSegmentClick(segment);
            } else if (isSegmentDividable(segment)) {
                // Only a long press inside the bottom bar arms mWaitingForDivider, so the divider
                // that this split creates becomes the drag target.
                if (e != null && e.getY() > getHeight() - mBottomBarHeight) {
                    mWaitingForDivider = true;
                }
                segment.divide(relativeOffset);
            }
            return;
        }
    }

    /**
     * Returns the segment whose range (left, right] contains offset, or null when none does, for
     * example for an offset at or below the first segment's left edge.
     */
    private ISegment getLeftSegment(double offset) {
        IDivider div = mSegmentManager.getLeftDivider();
        ISegment segment = div.getRightSegment();
        while (true) {
            if (segment == null) {
                break;
            }
            if (segment.getLeftOffset() >= offset || segment.getRightOffset() < offset) {
                segment =  segment.getRightDivider().getRightSegment();
                continue;
            }
            return  segment;
        }
        return null;
    };

    /**
     * Hook: subclasses return false to stop long presses from splitting a segment.
     */
    protected boolean isSegmentDividable(ISegment segment) {
        return true;
    }

    @Override
    public double getSafeSize() {
        return (mDuration == 0) ? 0.01 : getSaveSizeInMillis() / mDuration;
    }

    /**
     * Subclasses may override this to give a different minimum length in milliseconds.
     */
    protected float getSaveSizeInMillis() {
        return AUDIO_SAVE_SIZE_IN_MILLIS;
    }

    /**
     * Segments reported clickable get onSegmentClick on tap, long press or selection instead of
     * the usual select or split behaviour.
     */
    abstract protected boolean isSegmentClickable(ISegment segment);

    abstract protected void onSegmentClick(ISegment segment);

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling that ends a divider drag is treated as a release, so the drag is committed
        // through touchUp.
        if (mMovingDivider) {
            touchUp();
            return true;
        }
        if (mScaling) {
            return false;
        }
        fling(-velocityX);

        return true;
    }

    @Override
    public void onGestureEnd() {
        touchUp();
    }

    protected void touchUp() {
        // A dragged play marker is committed straight to the listener; a dragged divider is handed
        // to onTouchUpOperations so the movement manager applies the new offset.
        if (mMovingDivider) {
            if (mTargetDividerId == ID_PLAY_POS) {
                mPlayPositionOffset = mMoveCurrent;
                mPlayPositionChangeListener.onPlayDividerChanged(this, mPlayPositionOffset);
            } else {
                IDivider divider = mSegmentManager.getDivider(mTargetDividerId);
                onTouchUpOperations(divider);
            }
            releaseEdges();
        }

        mMovingDivider = false;
        mTargetDividerPressed = false;
        mTargetSegmentPressed = false;
        mTargetDividerId = 0;
        mTargetSegmentId = 0;
        // After every touch, the play position snaps back to the centre of the window. For
        // example, zoom 2 and start 0.1 give 0.1 + 0.25 = 0.35. The play listener must be set
        // because it is called unconditionally.
        mPlayPositionOffset = mStartOffset + (1f / mZoom / 2f);
        mPlayPositionChangeListener.onPlayDividerChanged(this, mPlayPositionOffset);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * The movement manager moves the divider to mMoveCurrent and returns the id of the segment to
     * select afterwards.
     */
    protected void onTouchUpOperations(IDivider divider) {
        mSelectedSegmentId = mMovementManager.move(divider, mMoveCurrent, getSelectedSegment(divider));
        mItemSelectionChangedListener.onItemSelectionChanged(this, mSegmentManager.getSegment(mSelectedSegmentId), divider);
    }

    /**
     * Prefers the left neighbour when it is the selected segment; otherwise the right neighbour is
     * used, whether or not it is selected.
     */
    private ISegment getSelectedSegment(IDivider divider) {
        return divider.getLeftSegment() != null
                && divider.getLeftSegment().getId() == mSelectedSegmentId
                ? divider.getLeftSegment() : divider.getRightSegment();
    }

    /**
     * Lower bound for dragging the divider, as the movement manager gives it for the current
     * selection; getMoveRight gives the upper bound.
     */
    protected double getMoveLeft(IDivider div) {
        return mMovementManager.getMoveLeft(div, getSelectedSegment(div));
    }

    protected double getMoveRight(IDivider div) {
        return mMovementManager.getMoveRight(div, getSelectedSegment(div));
    }

    /**
     * A tap on a segment: an unselected clickable segment gets a click but leaves the selection as
     * it was, and any other segment becomes selected. Either way, the divider selection is cleared
     * and the listener is told.
     */
    protected boolean isSegmentSelected() {
        if (mTargetSegmentId != 0) {
            if (mSelectedSegmentId != mTargetSegmentId) {
                ISegment segment = mSegmentManager.getSegment(mTargetSegmentId);
                if (isSegmentClickable(segment)) {
                    onSegmentClick(segment);
                } else {
                    mSelectedSegmentId = mTargetSegmentId;
                }
            }
            mSelectedDividerId = 0;
            mItemSelectionChangedListener.onItemSelectionChanged(this, mSegmentManager.getSegment(mSelectedSegmentId), mSegmentManager.getDivider(mSelectedDividerId));
            ViewCompat.postInvalidateOnAnimation(AbsSegmentsView.this);
            return true;
        }

        return false;
    }

    /**
     * Tapping the selected divider again deselects it, and tapping another divider selects that
     * one. The segment selection is then moved next to it.
     */
    protected boolean isDividerSelected() {
        if (mTargetDividerId != 0) {

            if (mSelectedDividerId == mTargetDividerId) {
                mSelectedDividerId = 0;
            } else {
                mSelectedDividerId = mTargetDividerId;
            }
            selectSegment(mSelectedDividerId);
            mItemSelectionChangedListener.onItemSelectionChanged(this, mSegmentManager.getSegment(mSelectedSegmentId), mSegmentManager.getDivider(mSelectedDividerId));
            ViewCompat.postInvalidateOnAnimation(AbsSegmentsView.this);
            return true;
        }
        return false;
    }

    /**
     * Zero-length segments count as help segments; they are never chosen by selectSegment and they
     * trigger reselection in onSegmentChanges.
     */
    boolean isHelpSegment(ISegment segment) {
        return Double.compare(segment.getLength(), 0.0) == 0;
    }

    /**
     * Picks a segment next to the divider with the given id while keeping the selection close to
     * where it was. The current selection is kept if it touches the divider. If the selection lies
     * one segment beyond a neighbour, that neighbour is taken. Otherwise the right neighbour is
     * taken, then the left one, skipping help segments. If none fits, the default segment is used.
     */
    private void selectSegment(long id) {
        IDivider divider = mSegmentManager.getDivider(id);
        if (divider == null) {
            return;
        }
        long newSegmentId = 0;

        ISegment oldSelectedSegment = mSegmentManager.getSegment(mSelectedSegmentId);
        if (oldSelectedSegment != null && (isHelpSegment(oldSelectedSegment) || oldSelectedSegment instanceof IMediaSegment && ((IMediaSegment)oldSelectedSegment).isBlocked())) {
            oldSelectedSegment = null;
        }
        if (divider.getLeftSegment().getId() == mSelectedSegmentId || divider.getRightSegment().getId() == mSelectedSegmentId) {
            newSegmentId = mSelectedSegmentId;
        } else {
            ISegment nextSegment = divider.getRightSegment().getRightDivider().getRightSegment();
            if (nextSegment != null && nextSegment.getId() == mSelectedSegmentId && !isHelpSegment(divider.getRightSegment())) {
                newSegmentId = divider.getRightSegment().getId();
            } else {
                ISegment prevSegment = divider.getLeftSegment().getLeftDivider().getLeftSegment();
                if (prevSegment != null && prevSegment.getId() == mSelectedSegmentId && !isHelpSegment(divider.getLeftSegment())) {
                    newSegmentId = divider.getLeftSegment().getId();
                } else if (!isHelpSegment(divider.getRightSegment())) {
                    newSegmentId = divider.getRightSegment().getId();
                } else if (!isHelpSegment(divider.getLeftSegment())){
                    newSegmentId = divider.getLeftSegment().getId();
                }
            }
        }
        if (newSegmentId != 0) {
            ISegment newSegment = mSegmentManager.getSegment(newSegmentId);
            mSelectedSegmentId = newSegmentId;
            // The new segment is selected first, so onSegmentClick sees it as the current
            // selection.
            if (isSegmentClickable(newSegment)) {
                onSegmentClick(newSegment);
            }

        } else {
            selectDefaultSegment();
        }
        mItemSelectionChangedListener.onItemSelectionChanged(this, mSegmentManager.getSegment(mSelectedSegmentId), mSegmentManager.getDivider(mSelectedDividerId));
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // With no divider targeted, the scroll pans the window. touchUp runs first so pressed
        // looks are cleared and the play position is recentred on each step.
        if (mTargetDividerId == 0) {
            touchUp();

            if (mScaling) {
                return false;
            }
            // distanceX is positive when the finger moves left; dividing by width * zoom turns
            // pixels into offset. For example, 100 px at width 1000 and zoom 2 moves the window by
            // 0.05.
            mStartOffset += distanceX / (getWidth() * mZoom);
            clampStartOffset(true);
            notifyWindowChanged(false);
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        } else if (!mMovingDivider) {
            mTargetDividerPressed = true;
            mMovingDivider = true;
            if (mTargetDividerId == ID_PLAY_POS) {
                mMoveCurrent = mPlayPositionOffset;
                mMoveLeft = 0;
                mMoveRight = 1;
            } else {
                IDivider divider = mSegmentManager.getDivider(mTargetDividerId);
                mMoveCurrent = divider.getOffset();
                mMoveLeft = getMoveLeft(divider);
                mMoveRight = getMoveRight(divider);
            }
        } else {
            // Later scrolls move the dragged divider. diff is the edge band of mEdgeScrollEdge
            // pixels, turned into offset units.
            float startOffset = mStartOffset;
            float endOffset = mStartOffset + 1f / mZoom;
            float screenWidth = getWidth() * mZoom;
            float diff = mEdgeScrollEdge / screenWidth;
            float scaledX = startOffset + e2.getX() / getWidth() / mZoom;
            float scrollDistance = (distanceX / screenWidth);
            // The step is skipped when the finger moves right while still left of the divider, or
            // the mirror case. A divider held at a bound then waits for the finger to come back
            // past it before it moves.
            if (distanceX < 0 && scaledX < mMoveCurrent) {
                return true;
            }
            if (distanceX > 0 && scaledX > mMoveCurrent) {
                return true;
            }
            // keep scrolling the window while the divider is held near an edge
            if (mMoveCurrent < startOffset + diff && startOffset > - 0.5f) {
                ViewCompat.postOnAnimation(AbsSegmentsView.this, new Runnable() {
                    @Override
                    public void run() {
                        if (mMovingDivider) {
                            float screenWidth = getWidth() * mZoom;
                            float diff = mEdgeScrollEdge / screenWidth;
                            float step = mEdgeScrollDistance / screenWidth;
                            mStartOffset -= step;
                            notifyWindowChanged(false);
                            clampStartOffset(true);
                            mMoveCurrent -= step;
                            mMoveCurrent = clamp(mMoveCurrent, mMoveLeft, mMoveRight);
                            ViewCompat.postInvalidateOnAnimation(AbsSegmentsView.this);
                            if (mMoveCurrent < mStartOffset - 0.5f / mZoom + diff) {
                                ViewCompat.postOnAnimation(AbsSegmentsView.this, this);
                            }
                        }
                    }
                });

            } else if (mMoveCurrent > endOffset - diff && endOffset < 1) {
                ViewCompat.postOnAnimation(AbsSegmentsView.this, new Runnable() {
                    @Override
                    public void run() {
                        if (mMovingDivider) {
                            float screenWidth = getWidth() * mZoom;
                            float diff = mEdgeScrollEdge / screenWidth;
                            float step = mEdgeScrollDistance / screenWidth;
                            mStartOffset += step;
                            clampStartOffset(true);
                            notifyWindowChanged(false);
                            mMoveCurrent += step;
                            mMoveCurrent = clamp(mMoveCurrent, mMoveLeft, mMoveRight);
                            ViewCompat.postInvalidateOnAnimation(AbsSegmentsView.this);
                            if (mMoveCurrent > mStartOffset + 1.5f / mZoom - diff) {
                                ViewCompat.postOnAnimation(AbsSegmentsView.this, this);
                            }
                        }
                    }
                });
            }

            // Applies the finger's movement in offset units, then clamps to the movement manager's
            // bounds.
            mMoveCurrent -= scrollDistance;
            mMoveCurrent = clamp(mMoveCurrent, mMoveLeft, mMoveRight);
            // The play position follows the window centre while a divider is dragged, and the
            // listener is told at every step.
            mPlayPositionOffset = mStartOffset + (1f / mZoom / 2f);
            mPlayPositionChangeListener.onPlayDividerChanged(this, mPlayPositionOffset);

            ViewCompat.postInvalidateOnAnimation(this);
        }

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mMainAreaDrawable instanceof AmplitudeDrawable) {
            ((AmplitudeDrawable)mMainAreaDrawable).setTouched(true);
        }
        mZoom *= detector.getScaleFactor();
        clampZoom();
        // The window is shifted so the offset under the focus point stays at mFocusX. With width
        // 1000, focus at 500 px, start 0 and zoom 1, mFocusX is 0.5; a factor of 2 gives zoom 2,
        // and the start moves from 0 to 0.25, so the window 0.25..0.75 stays centred on 0.5.
        float offset = mStartOffset + (detector.getFocusX() / getWidth() / mZoom);
        mStartOffset -= offset - mFocusX;
        clampStartOffset(true);
        notifyWindowChanged(false);

        // Recomputed after clamping, so a window held at a limit does not build up drift over the
        // rest of the pinch.
        mFocusX = mStartOffset + (detector.getFocusX() / getWidth() / mZoom);

        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mMovingDivider) {
            return false;
        }

        touchUp();
        mFocusX = mStartOffset + detector.getFocusX() / getWidth() / mZoom;
        mScaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
    }

    private void fling(float velX) {
        releaseEdges();
    }

    /**
     * The limits keep the window centre inside 0..1; at zoom 2 the start must lie in [-0.25,
     * 0.75]. When canEdgePull is set, the amount cut off feeds the glow on that side: a negative
     * amount means the left limit was hit, a positive one the right.
     */
    protected void clampStartOffset(boolean canEdgePull) {
        float old = mStartOffset;
        float zoom = mZoom;
        mStartOffset = clamp(mStartOffset, -0.5f / zoom, 1f - 0.5f / zoom);
        if (canEdgePull) {
            float pull = (old - mStartOffset);
            if (pull < 0) {
                mEdgeEffectLeft.onPull(pull);
                mEdgeEffectLeftActivate = true;
            } else if (pull > 0) {
                mEdgeEffectRight.onPull(pull);
                mEdgeEffectRightActivate = true;
            }
        }
    }

    /**
     * Zoom 1 shows the whole 0..1 range; mZoomMax depends on the duration.
     */
    private void clampZoom() {
        mZoom = clamp(mZoom, ZOOM_MIN, mZoomMax);
    }

    private float clamp(float a, float min, float max) {
        return a < min ? min : a > max ? max : a;
    }

    double clamp(double a, double min, double max) {
        return a < min ? min : a > max ? max : a;
    }

    /**
     * Detaches the outgoing drawable and cancels its scheduled callbacks, so it can no longer
     * invalidate this view.
     */
    private void removeDrawable(Drawable drawable) {
        if (drawable != null) {
            drawable.setCallback(null);
            unscheduleDrawable(drawable);
        }
    }

    /**
     * The new drawable must not be null. Its bounds are set right away because onSizeChanged may
     * already have run.
     */
    public void setBottomBarDrawable(Drawable drawable) {
        removeDrawable(mBottomBarDrawable);
        mBottomBarDrawable = drawable;
        mBottomBarDrawable.setCallback(this);
        ViewCompat.postInvalidateOnAnimation(this);

        updateSize(getWidth(), getHeight());
    }

    /**
     * Bounds for this and the other divider, marker and segment drawables are set in onDraw, so no
     * size update is needed here.
     */
    public void setDividerDrawable(Drawable drawable) {
        removeDrawable(mDividerDrawable);
        mDividerDrawable = drawable;
        mDividerDrawable.setCallback(this);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setDividerButtonDrawable(Drawable drawable) {
        removeDrawable(mDividerButtonDrawable);
        mDividerButtonDrawable = drawable;
        mDividerButtonDrawable.setCallback(this);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setPlayPosDrawable(Drawable drawable) {
        removeDrawable(mPlayPosDrawable);
        mPlayPosDrawable = drawable;
        mPlayPosDrawable.setCallback(this);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setPlayPosButtonDrawable(Drawable drawable) {
        removeDrawable(mPlayPosButtonDrawable);
        mPlayPosButtonDrawable = drawable;
        mPlayPosButtonDrawable.setCallback(this);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Unlike the other setters, this accepts null, and the main area is then not drawn.
     */
    public void setMainAreaDrawable(Drawable drawable) {
        removeDrawable(mMainAreaDrawable);
        mMainAreaDrawable = drawable;
        if (mMainAreaDrawable != null) {
            mMainAreaDrawable.setCallback(this);
            updateSize(getWidth(), getHeight());
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setSegmentDrawable(Drawable drawable) {
        removeDrawable(mSegmentDrawable);
        mSegmentDrawable = drawable;
        mSegmentDrawable.setCallback(this);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who)
                || who == mBottomBarDrawable
                || who == mMainAreaDrawable;
    }

    @Override
    public void onSegmentChanges(ISegmentManager.IDelta delta) {
        ISegmentManager.IDividerDelta[] dividerDeltas = delta.getDividerDeltas();
        ISegmentManager.ISegmentDelta[] segmentDeltas = delta.getSegmentDeltas();
        for (ISegmentManager.IDividerDelta dividerDelta : dividerDeltas) {
            long id = dividerDelta.getDividerId();
            switch (dividerDelta.getDeltaType()) {

                case ISegmentManager.IDividerDelta.ADDED:
                    // Consumes the flag set by a long-press split in the bottom bar: the new
                    // divider becomes the pressed target and can be dragged at once.
                    if(mWaitingForDivider) {
                        mTargetDividerId = id;
                        mTargetDividerPressed = true;
                        mWaitingForDivider = false;
                    }
                    break;

                case ISegmentManager.IDividerDelta.REMOVED:
                    // A removed divider clears the selection if it was selected, or otherwise ends
                    // a drag on it. Because of the else, a divider that was both selected and
                    // targeted only loses the selection.
                    if (id == mSelectedDividerId) {
                        mSelectedDividerId = 0;
                    } else if (id == mTargetDividerId) {
                        mMovingDivider = false;
                        mTargetDividerId = 0;
                    }

                    break;

            }
        }
        for (ISegmentManager.ISegmentDelta segmentDelta : segmentDeltas) {
            switch (segmentDelta.getDeltaType()) {

                case ISegmentManager.ISegmentDelta.REMOVED:
                case ISegmentManager.ISegmentDelta.DELETED:
                    long segmentId = segmentDelta.getSegmentId();
                    // A removed segment that was the touch target is dropped, unless it is also
                    // the selected segment; the check below handles that case.
                    if (segmentId != mSelectedSegmentId) {
                        if (segmentId == mTargetSegmentId) {
                            mTargetSegmentId = 0;
                        }
                    }
                    break;

            }
        }

        // A selected segment that is gone or has become zero length is replaced by one next to the
        // target divider, if that divider still exists, or else by the default.
        if (mSegmentManager.getSegment(mSelectedSegmentId) == null || Double.compare(mSegmentManager.getSegment(mSelectedSegmentId).getLength(), 0.0) == 0) {
            if (mSegmentManager.getDivider(mTargetDividerId) != null) {
                selectSegment(mTargetDividerId);
            } else {
                selectDefaultSegment();
            }
        }
        mItemSelectionChangedListener.onItemSelectionChanged(this, mSegmentManager.getSegment(mSelectedSegmentId), mSegmentManager.getDivider(mSelectedDividerId));
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public long getSelectedDividerId() {
        return mSelectedDividerId;
    }

    public long getSelectedSegmentId() {
        return mSelectedSegmentId;
    }

    public OnItemSelectionChangedListener getOnItemSelectionChangedListener() {
        return mItemSelectionChangedListener;
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener listener) {
        mItemSelectionChangedListener = listener;
    }

    public OnWindowChangeListener getOnWindowChangeListener() {
        return mWindowChangeListener;
    }

    /**
     * The new listener is told about the current window at once.
     */
    public void setOnWindowChangeListener(OnWindowChangeListener listener) {
        mWindowChangeListener = listener;
        notifyWindowChanged(false);
    }

    protected void notifyWindowChanged(boolean external) {
        // This is the only listener call that checks for null; the selection and play listeners
        // are called without a check.
        if (mWindowChangeListener != null) {
            mWindowChangeListener.onWindowChanged(mStartOffset, mZoom, external);
        }
    }

    /**
     * Changes arriving from outside are reported to listeners with external true.
     */
    @Override
    public float onStartOffsetChanged(float offset, boolean isScroll) {
        // When isScroll is true the change is animated by the scroller and 0 is returned;
        // otherwise the clamped start offset is returned.
        offset = startOffsetChanged(offset, isScroll);
        notifyWindowChanged(true);
        return offset;
    }

    /**
     * Any running fling is stopped first. Without setScroll, the offset is applied and clamped at
     * once. With it, the scroller animates in pixels and computeScroll turns each step back into
     * mStartOffset. For example, width 1000, zoom 2 and a move from 0.1 to 0.3 scroll from 200 to
     * 600 px.
     */
    private float startOffsetChanged(float offset, boolean setScroll) {
        mScroller.forceFinished(true);
        releaseEdges();
        if (!setScroll) {
            mStartOffset = (offset);
            clampStartOffset(false);
            ViewCompat.postInvalidateOnAnimation(AbsSegmentsView.this);
            return mStartOffset;
        }
        int fromX = (int) (mStartOffset * getWidth() * mZoom);
        int toX = (int) (getWidth() * offset * mZoom);
        mScroller.startScroll(fromX, 0, toX - fromX, 0);
        ViewCompat.postInvalidateOnAnimation(this);
        return 0;
    }

    /**
     * The duration is in milliseconds. For example, 60000 ms gives max(3, 12) = 12, and a window
     * of 1/12 of 60 s is 5 s.
     */
    public void setCurrentDuration(double duration) {
        mDuration = duration;
        mZoomMax = Math.max(ZOOM_MAX, (float) (duration / 1000. /5)); // at maximum zoom one screen shows about 5 seconds
    }

    /**
     * Called from setSegmentManager; the manager it returns gives the drag limits and carries out
     * moves for touchUp.
     */
    abstract protected IMovementManager getMovementManager(ISegmentManager segmentManager, ISaveSize saveSize);

    /**
     * Drawn after the play marker and the target divider, but before the edge glows.
     */
    abstract protected void drawPurchaseSegment(Canvas canvas, int bottomBarTop);

    /**
     * Play position 0 centres the window on offset 0. Setting the selected segment to 0 makes the
     * next onDraw pick the default segment. The listener is called with nulls, so it must be set.
     */
    public void reset() {
        setPlayPosition(0);
        mSelectedSegmentId = 0;
        mItemSelectionChangedListener.onItemSelectionChanged(this, null, null);
    }

    /**
     * Segments for which this returns true get no thumbnail in the segment pass of onDraw.
     */
    abstract protected boolean segmentIsMoved(ISegment segment);
}
