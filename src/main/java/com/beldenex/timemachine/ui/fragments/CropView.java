/*
 * Shows a bitmap as its background and draws a crop frame over it that the user can resize and
 * move. The frame is held as four handle points at the midpoints of its left, top, right and
 * bottom edges, and everything outside the frame is shaded. Dragging a handle goes through
 * setNewPos, which clamps the move, and then correctPoints, which keeps the other handles centred
 * and, when a ratio is set, keeps the frame's width-to-height ratio. Dragging inside the frame
 * moves it whole. On release the frame is stored as a CropResult in fractions of the view size,
 * and getCropImage applies those fractions to the background bitmap's pixels.
 */
package com.beldenex.timemachine.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

public class CropView extends View
{
	/**
	 * Ratio value that frees the two sides from each other; initSize then starts the frame as a
	 * square.
	 */
	public static final float UNSPECIFIED = -1.0f;

	private static final int FINGER_RADIUS = 25;
	/**
	 * In dp: the smallest gap, together with the handle radius, kept between opposite handles so
	 * the frame can't collapse.
	 */
	private static final int PADDING = 60;
	
	private int mPointColor;
	private int mLineColor;
	private int mShadowColor;

	private int mMaxHeight;
	private int mMaxWidth;
	private int mMinWidth;
	private int mMinHeight;
	private int mLineWidth;
	private int mPointRad;
	/**
	 * Half the side, in pixels, of the square hit area around each handle.
	 */
	private int mFingerRad;
	private int mPadding;
	
	private Point mTop;
	private Point mLeft;
	private Point mRight;
	private Point mBottom;
	/**
	 * Handle being dragged, or null; compared by identity with the four handle fields.
	 */
	private Point mCurrent;
	/**
	 * Offset from the finger to the dragged handle, or to the frame centre, so nothing jumps to
	 * the finger on the first move.
	 */
	private PointF mDelta;
	
	/**
	 * True while the whole frame is being dragged instead of a single handle.
	 */
	private boolean mCropMove;

	private Paint mLinePaint;
	private Paint mPointPaint;
	private Paint mRectPaint;
	
	private Rect mRectAbove;
	private Rect mRectBelow;
	private Rect mRectRight;

	private Rect mRectLeft;
	
	private CropResult mCropResult;
	
	/**
	 * Width divided by height of the frame; it is read on each layout and each drag, so changing
	 * it goes through setRatio.
	 */
	private float mRatio = 1.f;

	public CropView(Context context)
	{
		super(context);

		init(context, null);
	}

	public CropView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs);
	}

	public CropView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	public void setRatio(float ratio)
	{
		mRatio = ratio;
		// onLayout calls initSize, so this relayout also resets the frame to the new ratio.
		requestLayout();
	}

	public void setRatio(int w, int h)
	{
		// For example, setRatio(4, 3) stores 1.333; an h of 0 gives an infinite or NaN ratio.
		setRatio((float) w / (float) h);
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	private void init(Context context, AttributeSet atts)
	{
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// initialize attribute variables
		TypedArray attributes = context.obtainStyledAttributes(atts, R.styleable.CropView);
		try
		{
			// Missing max attributes default to Integer.MAX_VALUE, so only the measure spec limits
			// the size; missing min attributes default to 0.
			mMaxHeight = attributes.getDimensionPixelSize(R.styleable.CropView_max_height, Integer.MAX_VALUE);
			mMaxWidth = attributes.getDimensionPixelSize(R.styleable.CropView_max_width, Integer.MAX_VALUE);
			mMinWidth = attributes.getDimensionPixelSize(R.styleable.CropView_min_width, 0);
			mMinHeight = attributes.getDimensionPixelSize(R.styleable.CropView_min_height, 0);

			mPointColor = attributes.getColor(R.styleable.CropView_point_color, context.getResources().getColor(R.color.red));
			mLineColor = attributes.getColor(R.styleable.CropView_line_color, context.getResources().getColor(R.color.red));
			mShadowColor = attributes.getColor(R.styleable.CropView_shadow_color, context.getResources().getColor(R.color.black_transparent));

			// The line width defaults to 2dp and the handle radius to 7dp, both converted to
			// pixels.
			mLineWidth = attributes.getDimensionPixelSize(R.styleable.CropView_line_width, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
			mPointRad = attributes.getDimensionPixelSize(R.styleable.CropView_point_radius, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
		}
		finally
		{
			// Typed arrays are shared platform objects and must be recycled even if reading an
			// attribute throws.
			attributes.recycle();
		}

		mFingerRad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FINGER_RADIUS, getResources().getDisplayMetrics());
		mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, getResources().getDisplayMetrics());

		// initialize points
		mLeft = new Point();
		mRight = new Point();
		mTop = new Point();
		mBottom = new Point();

		// calculated deltas for ACTION_MOVE event
		mDelta = new PointF();

		// setup paints
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(mLineWidth);
		mLinePaint.setColor(mLineColor);
		mPointPaint = new Paint();
		mPointPaint.setAntiAlias(true);
		mPointPaint.setColor(mPointColor);
		mRectPaint = new Paint();
		mRectPaint.setColor(mShadowColor);

		// setup rects
		mRectAbove = new Rect();
		mRectBelow = new Rect();
		mRectLeft = new Rect();
		mRectRight = new Rect();
	}

	public void setPointColor(int pointColor)
	{
		this.mPointColor = pointColor;
		this.mPointPaint.setColor(this.mPointColor);
		invalidate();
	}

	public void setRectColor(int rectColor)
	{
		this.mShadowColor = rectColor;
		this.mRectPaint.setColor(this.mShadowColor);
		invalidate();
	}

	public void setLineColor(int lineColor)
	{
		this.mLineColor = lineColor;
		this.mLinePaint.setColor(this.mLineColor);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With a background, the view takes the image's size, scaled by one factor to stay between
		// the min and max limits, so the view keeps the image's proportions; getCropImage relies
		// on this to map view fractions onto bitmap pixels.
		int w, h;
		int width, height;
		int minw, minh;

		Drawable d = getBackground();

		if (d == null)	// no background image: default measuring
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		if (d != null)
		{// size the view to the background image
			h = d.getIntrinsicHeight();
			w = d.getIntrinsicWidth();

			// measure the maximum width
			width = MeasureSpec.getSize(widthMeasureSpec);
			width = min(mMaxWidth, width);

			// measure the maximum height
			height = MeasureSpec.getSize(heightMeasureSpec);
			height = min(mMaxHeight, height);

			// find the best sizes to fit minimum side
			minh = mMinHeight;
			minw = mMinWidth;

			int modeH = MeasureSpec.getMode(heightMeasureSpec);
			int modeW = MeasureSpec.getMode(widthMeasureSpec);

			// An exact spec, or a minimum larger than the space available, makes the available
			// size the target, so a small image is scaled up to fill it.
			if (modeH == MeasureSpec.EXACTLY || mMinHeight > height)
			{
				minh = height;
			}

			if (modeW == MeasureSpec.EXACTLY || mMinWidth > width)
			{
				minw = width;
			}

			if (h < minh || w < minw)
			{// scale to the minimum size
				float hdiv = minh > 0 ? (float) h / (float) minh : 0;
				float wdiv = minw > 0 ? (float) w / (float) minw : 0;

				// Dividing by the larger ratio scales up until the first side reaches its minimum;
				// for example, 400x300 with both minimums at 800 gives div 0.5 and a size of
				// 800x600.
				float div = hdiv > wdiv ? hdiv : wdiv;
				w = (int) ((float) w / div);
				h = (int) ((float) h / div);
			}

			if (h > height || w > width)
			{
				// scale down to the maximum size
				float hdiv = (float) h / (float) height;
				float wdiv = (float) w / (float) width;
				// The larger ratio decides, so both sides fit; for example, 2000x1500 with a limit
				// of 1080x1500 gives div 1.85 and a size of 1080x810.
				float div = hdiv > wdiv ? hdiv : wdiv;

				w = (int) ((float) w / div);
				h = (int) ((float) h / div);
			}

			this.setMeasuredDimension(w, h);
		}
	}

	/**
	 * On a tie both helpers return the left argument.
	 */
	private int min(int l, int r)
	{
		return (l <= r) ? l : r;
	}

	private int max(int l, int r)
	{
		return (l >= r) ? l : r;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// initSize runs on every layout pass with a background, so any requestLayout throws away
		// the user's frame.
		super.onLayout(changed, left, top, right, bottom);

		Drawable d = this.getBackground();

		if (d != null)
		{
			initSize(d);
		}
	}

	public void initSize(Drawable d)
	{
		// The largest frame with the given ratio that fits the view is centred in it. For example,
		// a view of 800x600 with ratio 1.5 gives rad = min(266, 300) = 266. The handles then sit
		// at x = 1..799 and y = 34..566, a frame of 798x532.
		float ration = (mRatio == UNSPECIFIED) ? 1 : mRatio;
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		int rad = min((int) (cx / ration), cy);

		if (mRatio == UNSPECIFIED)
		{
			mLeft.set(cx - rad, cy);
			mTop.set(cx, cy - rad);
			mRight.set(cx + rad, cy);
			mBottom.set(cx, cy + rad);
		}
		else
		{
			mLeft.set((int) (cx - rad * mRatio), cy);
			mTop.set(cx, cy - rad);
			mRight.set((int) (cx + rad * mRatio), cy);
			mBottom.set(cx, cy + rad);
		}

		// mCurrent is normally null here, so this call changes nothing unless a layout happens
		// during a drag.
		correctPoints();

		changeRects();
		// The result of an earlier drag no longer matches the frame shown.
		mCropResult = null;
	}

	private void changeRects()
	{
		// The left and right strips span the full height, while the strips above and below are
		// limited to the frame's width, so the four shaded areas never overlap.
		mRectAbove.set(mLeft.x, 0, mRight.x, mTop.y);
		mRectBelow.set(mLeft.x, mBottom.y, mRight.x, getHeight());
		mRectLeft.set(0, 0, mLeft.x, getHeight());
		mRectRight.set(mRight.x, 0, getWidth(), getHeight());
	}

	private void drawRects(Canvas canvas)
	{
		canvas.drawRect(mRectAbove, mRectPaint);
		canvas.drawRect(mRectBelow, mRectPaint);
		canvas.drawRect(mRectLeft, mRectPaint);
		canvas.drawRect(mRectRight, mRectPaint);
	}

	private void drawPoint(Canvas c, Point p)
	{
		c.drawCircle(p.x, p.y, mPointRad, mPointPaint);
	}

	private void drawPoints(Canvas canvas)
	{
		// Shading goes down first, then the border, then the handles, so the handles stay visible
		// on top.
		drawRects(canvas);
		
		canvas.drawLine(mLeft.x, mTop.y, mRight.x, mTop.y, mLinePaint);
		canvas.drawLine(mRight.x, mTop.y, mRight.x, mBottom.y, mLinePaint);
		canvas.drawLine(mRight.x, mBottom.y, mLeft.x, mBottom.y, mLinePaint);
		canvas.drawLine(mLeft.x, mBottom.y, mLeft.x, mTop.y, mLinePaint);

		drawPoint(canvas, mLeft);
		drawPoint(canvas, mTop);
		drawPoint(canvas, mRight);
		drawPoint(canvas, mBottom);

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawPoints(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;

		switch (event.getAction())
		{
			// Returning true on down is what makes the view receive the move and up events that
			// follow.
			case MotionEvent.ACTION_DOWN:
				float x = event.getX();
				float y = event.getY();
				mCurrent = getTouched(x, y);
				// Handles are tested before the inside of the frame, so a touch near an edge
				// resizes rather than moves; overlapping hit areas are resolved in the order left,
				// top, right, bottom.
				if (mCurrent != null) // if touch point inside one of points
				{
					mDelta.x = mCurrent.x - x;
					mDelta.y = mCurrent.y - y;
				}
				else if (touchIn(x, y))
				{
					mCropMove = true;
					// For a whole-frame drag the offset is measured to the frame centre, that is
					// top.x and left.y.
					mDelta.x = mTop.x - x;
					mDelta.y = mLeft.y - y;
				}
				return result;

			case MotionEvent.ACTION_MOVE:
				if (mCurrent != null) // a corner point is dragged
				{
					// Stops a scrolling parent from taking over the gesture while the frame is
					// being dragged.
					getParent().requestDisallowInterceptTouchEvent(true);

					int newX = (int) (event.getX() + mDelta.x);
					int newY = (int) (event.getY() + mDelta.y);
					setNewPos(newX, newY);
					correctPoints();
					changeRects();
					invalidate();
					return result;
				}
				else if (mCropMove) // the whole crop area is dragged
				{
					getParent().requestDisallowInterceptTouchEvent(true);
					int newX = (int) (event.getX() + mDelta.x);
					int newY = (int) (event.getY() + mDelta.y);

					int rH = (mBottom.y - mTop.y) / 2;
					int rW = (mRight.x - mLeft.x) / 2;

					// The centre is clamped so the frame stays inside the view; for example, a
					// width of 800 and a half-width of 200 keep the centre x between 200 and 600.
					newX = min(max(newX, rW), getWidth() - rW);
					newY = min(max(newY, rH), getHeight() - rH);

					mTop.x = newX;
					mBottom.x = newX;
					mLeft.x = newX - rW;
					mRight.x = newX + rW;

					mTop.y = newY - rH;
					mBottom.y = newY + rH;
					mLeft.y = newY;
					mRight.y = newY;

					changeRects();
					invalidate();
					return result;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				mCurrent = null;
				mCropMove = false;
				// The frame is stored as fractions of the view size; for example, on an 800x600
				// view, left 100, top 150, right 500 and bottom 450 give begin (0.125, 0.25),
				// width 0.5 and height 0.5.
				PointF begin = new PointF((float) mLeft.x / (float) getWidth(), (float) mTop.y / (float) getHeight());
				float width = (float) (mRight.x - mLeft.x) / (float) getWidth();
				float height = (float) (mBottom.y - mTop.y) / (float) getHeight();
				// The cached instance is updated in place, so an object returned earlier by
				// getCrop also sees the new values.
				if (mCropResult == null)
				{
					mCropResult = new CropResult(begin, width, height);
				}
				else
				{
					mCropResult.begin = begin;
					mCropResult.height = height;
					mCropResult.width = width;
				}
				break;
			default:
				break;
		}
		// Move events that drag nothing, and up or cancel events, fall through to the base view's
		// handling.
		result = super.onTouchEvent(event);
		return result;
	}

	private Point getTouched(float x, float y)
	{
		if (touchOnPoint(mLeft, x, y))
		{
			return mLeft;
		}

		if (touchOnPoint(mTop, x, y))
		{
			return mTop;
		}

		if (touchOnPoint(mRight, x, y))
		{
			return mRight;
		}

		if (touchOnPoint(mBottom, x, y))
		{
			return mBottom;
		}
		return null;
	}

	private void correctPoints()
	{
		// Only the dragged handle has moved. The two handles on the other axis are put back at its
		// midpoint and, with a ratio, are moved so the half-extent on that axis equals the dragged
		// axis's half-extent divided or multiplied by the ratio.
		int r;

		// moving mLeft or mRight
		if (mCurrent == mLeft || mCurrent == mRight)
		{
			r = (mRight.x - mLeft.x) / 2;

			if (mRatio == UNSPECIFIED)
			{
				// update X position
				mTop.x = mLeft.x + r;
				mBottom.x = mLeft.x + r;
			}
			else
			{
				// update OXY position of mTop and mBottom
				mTop.x = mLeft.x + r;
				mBottom.x = mLeft.x + r;
				// The frame's vertical centre stays at left.y, and its half-height becomes r /
				// ratio.
				mTop.y = (int) (mLeft.y - ((float) r) / mRatio);
				mBottom.y = (int) (mLeft.y + ((float) r) / mRatio);

			}

		}

		if (mCurrent == mTop || mCurrent == mBottom)
		{
			r = (mBottom.y - mTop.y) / 2;

			if (mRatio == UNSPECIFIED)
			{
				// update Y position
				mRight.y = mTop.y + r;
				mLeft.y = mTop.y + r;
			}
			else
			{
				// update OXY position of mLeft and mRight
				mLeft.x = (int) (mTop.x - (float) r * mRatio);
				mRight.x = (int) (mTop.x + (float) r * mRatio);
				mRight.y = mTop.y + r;
				mLeft.y = mTop.y + r;
			}
		}
	}

	private void setNewPos(int x, int y)
	{
		if (mCurrent == mLeft)
		{
			int minX = 0;
			int maxX = (mRight.x - mPointRad - mPadding);

			// The left handle stays within [0, right.x − handle radius − padding]; for example,
			// right at 700 with a 14px radius and 120px padding gives at most 566.
			x = min(max(minX, x), maxX);

			int dX = x - mLeft.x;
			int maxDelta = Integer.MAX_VALUE;

			// With a fixed ratio, widening is capped by the smaller free margin above or below the
			// frame, since the height grows along with the width; shrinking is not capped.
			if (mRatio != UNSPECIFIED)
			{
				maxDelta = min(mTop.y, (getHeight() - mBottom.y));
			}

			if (dX < 0)
			{
				dX = -min(Math.abs(dX), Math.abs(maxDelta));
			}

			mCurrent.x += dX;
		}
		else if (mCurrent == mRight)
		{
			int maxX = getWidth();
			int minX = mLeft.x + mPointRad + mPadding;

			// The right handle mirrors the left one: it is kept between the minimum gap and the
			// view's width, and only a positive, growing move is capped by the vertical margins.
			x = min(max(x, minX), maxX);

			int dX = x - mRight.x;
			int maxDelta = Integer.MAX_VALUE;

			if (mRatio != UNSPECIFIED)
			{
				maxDelta = min(mTop.y, (getHeight() - mBottom.y));
			}

			dX = min(dX, maxDelta);

			mCurrent.x += dX;
		}
		else if (mCurrent == mTop)
		{
			int minY = 0;
			int maxY = mBottom.y - mPointRad - mPadding;

			y = min(max(minY, y), maxY);

			int dY = y - mTop.y;
			int maxDelta = Integer.MAX_VALUE;

			// For the top and bottom handles the roles swap: growth is capped by the smaller free
			// margin left or right of the frame.
			if (mRatio != UNSPECIFIED)
			{
				maxDelta = min(mLeft.x, (getWidth() - mRight.x));
			}

			if (dY < 0)
			{
				dY = -min(Math.abs(dY), Math.abs(maxDelta));
			}

			mTop.y += dY;
		}
		else if (mCurrent == mBottom)
		{
			int maxY = getHeight();
			int minY = mTop.y + mPointRad + mPadding;

			y = max(min(y, maxY), minY);

			int dY = y - mBottom.y;
			int maxDelta = Integer.MAX_VALUE;

			if (mRatio != UNSPECIFIED)
			{
				maxDelta = min(mLeft.x, (getWidth() - mRight.x));
			}

			dY = min(dY, maxDelta);

			mBottom.y += dY;
		}
	}

	private boolean touchIn(float x, float y)
	{
		// The test is strict, so a touch exactly on the border does not count as inside.
		return x > mLeft.x && x < mRight.x && y > mTop.y && y < mBottom.y;
	}

	private boolean touchOnPoint(Point p, float x, float y)
	{
		// Hits are tested against a square around the handle, not a circle.
		float dx = Math.abs(p.x - x);
		float dy = Math.abs(p.y - y);
		return dx <= mFingerRad && dy <= mFingerRad;
	}

	/**
	 * Before the first release, or after a layout has reset the frame, there is no cached result,
	 * so one is computed from the current handles.
	 */
	public CropResult getCrop()
	{
		CropResult result;
		if (mCropResult != null)
		{
			result = mCropResult;
		}
		else
		{
			PointF begin = new PointF((float) mLeft.x / (float) getWidth(), (float) mTop.y / (float) getHeight());
			float width = (float) (mRight.x - mLeft.x) / (float) getWidth();
			float height = (float) (mBottom.y - mTop.y) / (float) getHeight();
			result = new CropResult(begin, width, height);
		}

		return result;
	}

	// function to return original image crop
	public Bitmap getCropImage()
	{
		Bitmap result = null;
		Drawable d = getBackground();

		// Only bitmap backgrounds can be cropped; otherwise, or for a bitmap with zero width or
		// height, the result is null.
		if (d != null && d instanceof BitmapDrawable)
		{
			CropResult cr = getCrop();
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
			{
				result = getCropImage(cr, bitmap);
			}

		}
		return result;
	}

	public void setImage(Bitmap image)
	{
		setBackgroundDrawable(new BitmapDrawable(getResources(), image));
	}

	/**
	 * Turns the fractions into pixels of the given image; for example, a crop of begin (0.125,
	 * 0.25) and size 0.5 × 0.5 on a 1600x1200 bitmap gives x 200, y 300 and a size of 800x600.
	 */
	public static Bitmap getCropImage(CropResult crop, Bitmap image)
	{
		return Bitmap.createBitmap(
			image,
			(int) (crop.begin.x * image.getWidth()),
			(int) (crop.begin.y * image.getHeight()),
			(int) ((float) image.getWidth() * crop.width),
			(int) ((float) image.getHeight() * crop.height));
	}

	/**
	 * A crop region in fractions of the view it was made in, so it can be applied to an image of
	 * any size.
	 */
	public static class CropResult implements Parcelable
	{
		public PointF begin;
		public float width;
		public float height;

		public CropResult(PointF p, float width, float height)
		{
			this.begin = p;
			this.width = width;
			this.height = height;
		}

		public CropResult(Parcel in)
		{
			// Fields are read in the same order writeToParcel writes them: begin first, then
			// width, then height.
			this.begin = in.readParcelable(Thread.currentThread().getContextClassLoader());
			this.width = in.readFloat();
			this.height = in.readFloat();
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeParcelable(begin, 0);
			dest.writeFloat(width);
			dest.writeFloat(height);
		}

		public static final Parcelable.Creator<CropResult> CREATOR = new Parcelable.Creator<CropResult>()
		{
			@Override
			public CropResult createFromParcel(Parcel in)
			{
				return new CropResult(in);
			}

			@Override
			public CropResult[] newArray(int size)
			{
				return new CropResult[size];
			}
		};
	}
}
