/*
 * An ImageView that, after normal measuring, re-measures itself so that one side keeps its
 * measured length and the other becomes that length times a scale factor. SquareWay picks the side
 * that drives the size, and with scale 1 the view comes out square. The mode and the scale come
 * from XML attributes or from the setters. Both are carried through instance-state save and
 * restore by SavedState.
 */
package com.arellomobile.android.anlibsupport.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.arellomobile.android.anlibsupport.R;

public class SquareImageView extends ImageView
{
	/**
	 * The order must match sSquareWayArray, because the XML attribute value is used as an index
	 * into it. NONE keeps the normal measurement.
	 */
	public static enum SquareWay
	{
		NONE,
		WIDTH_SIDE,
		HEIGHT_SIDE,
		MAX_SIDE,
		MIN_SIDE
	}
	
	// Maps the integer value of the squareWay XML attribute to the enum
	private static final SquareWay[] sSquareWayArray = {
		SquareWay.NONE,
		SquareWay.WIDTH_SIDE,
		SquareWay.HEIGHT_SIDE,
		SquareWay.MAX_SIDE,
		SquareWay.MIN_SIDE
	};
	
	/**
	 * The derived side equals the driving side times this value. The constructor without
	 * attributes does not set it, so it starts at 0 there, while XML defaults it to 1.
	 */
	private float mSideScale;
	private SquareWay mSquareWay;
	
	public SquareImageView(Context context)
	{
		super(context);
		setSquareWay(SquareWay.NONE);
	}
	
	public SquareImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttrs(attrs, 0);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttrs(attrs, defStyle);
	}
	
	private void readAttrs(AttributeSet attrs, int defStyle)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquareImageView, defStyle, 0);
		// The attribute defaults to 0, which is NONE. A value outside 0 to 4 would throw
		// ArrayIndexOutOfBoundsException.
		setSquareWay(sSquareWayArray[a.getInt(R.styleable.SquareImageView_squareWay, 0)]);
		setSideScale(a.getFloat(R.styleable.SquareImageView_sideScale, 1));
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// The first pass supplies the natural size that the chosen side is taken from.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		final float k = mSideScale;
		
		int w2 = 0;
		int h2 = 0;
		
		// For example, WIDTH_SIDE with w=200 and k=0.5 gives 200x100. MAX_SIDE with w=300 and
		// h=200 lets the width drive. For MIN_SIDE, a tie (w == h) goes to the height branch. The
		// int cast truncates, so 101*0.5 gives 50.
		switch (getSquareWay())
		{
			case WIDTH_SIDE:
			{
				w2 = w;
				h2 = (int) (w * k);
				break;
			}
			case HEIGHT_SIDE:
			{
				h2 = h;
				w2 = (int) (h * k);
				break;
			}
			case MAX_SIDE:
			{
				if (w >= h)
				{
					w2 = w;
					h2 = (int) (w * k);
				}
				else
				{
					h2 = h;
					w2 = (int) (h * k);
				}
				break;
			}
			case MIN_SIDE:
			{
				if (w < h)
				{
					w2 = w;
					h2 = (int) (w * k);
				}
				else
				{
					h2 = h;
					w2 = (int) (h * k);
				}
				break;
			}
			default:
			{
				// NONE skips the second pass and keeps the first measurement.
				return;
			}
		}
		
		// A second pass with EXACTLY specs forces the computed size on the view.
		super.onMeasure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.EXACTLY),
		                MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY));
	}
	
	/**
	 * @return the squareWay
	 */
	public SquareWay getSquareWay()
	{
		return mSquareWay;
	}

	/**
	 * @param squareWay the squareWay to set
	 */
	public void setSquareWay(SquareWay squareWay)
	{
		mSquareWay = squareWay;
		// A layout is requested only once the view is attached. During construction getParent() is
		// null, so nothing is requested.
		if (getParent() != null)
		{
			requestLayout();
		}
	}

	/**
	 * @return the sideScale
	 */
	public float getSideScale()
	{
		return mSideScale;
	}

	/**
	 * @param sideScale the sideScale to set
	 */
	public void setSideScale(float sideScale)
	{
		mSideScale = sideScale;
		if (getParent() != null)
		{
			requestLayout();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// The cast relies on the state having come from onSaveInstanceState below.
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());
		
		setSideScale(ss.sideScale);
		setSquareWay(ss.way);
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);

		ss.way = mSquareWay;
		ss.sideScale = mSideScale;

		return ss;
	}
	
	/**
	 * The parcel order must be the same in both directions: the super state, then the scale as a
	 * float, then the mode as a serializable.
	 */
	static class SavedState extends BaseSavedState
	{
		SquareWay way;
		float sideScale;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel in)
		{
			super(in);
			sideScale = in.readFloat();
			way = (SquareWay) in.readSerializable();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeFloat(sideScale);
			out.writeSerializable(way);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
