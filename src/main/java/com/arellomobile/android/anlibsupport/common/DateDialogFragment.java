/*
 * Shows a dialog for picking a calendar day, optionally kept between a minimum and a maximum day.
 * The newInstance factories pack the values into arguments, and onCreate reads them once into
 * three Calendar fields, then sets each one's time to midnight. onDialogCreate builds one of two
 * dialogs. When SdkVersionUtils.GE_HONEYCOMB is true it builds a DatePickerDialog with native
 * bounds; otherwise it builds a DatePickerChangeDialog, and onDateChanged keeps that dialog's
 * picker inside the bounds by hand. The chosen day is sent out through dispatchDialogEvent as a
 * DateInfo tagged DATE.
 */
package com.arellomobile.android.anlibsupport.common;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;

import java.util.Calendar;

public class DateDialogFragment extends AnLibDialogFragment implements DatePickerDialog.OnDateSetListener,
	                                                                       DatePicker.OnDateChangedListener {
	/**
	 * These are the Bundle keys. The initial date comes either as one Calendar under
	 * ARG_INITIAL_DATE or as three ints, and the Calendar form wins when both are present.
	 */
	private static final String ARG_INITIAL_DATE = "argInitialData";
	private static final String ARG_MIN_DATE = "argMinDate";
	private static final String ARG_INITIAL_YEAR = "argCurrentYear";
	private static final String ARG_INITIAL_MONTH = "argCurrentMonth";
	private static final String ARG_INITIAL_DAY = "argCurrentDay";
	private static final String ARG_MAX_DATA = "argMaxDate";
	
	/**
	 * mInitial is the day shown first. It is null until onCreate and never null after it, with its
	 * time of day set to zero.
	 */
	private Calendar mInitial;
	/**
	 * Both bounds are optional, and null means there is no limit on that side.
	 */
	private Calendar mMax;
	private Calendar mMin;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey(ARG_INITIAL_DATE)) {
				mInitial = (Calendar)arguments.getSerializable(ARG_INITIAL_DATE);
			} else if (arguments.containsKey(ARG_INITIAL_YEAR) && arguments.containsKey(ARG_INITIAL_MONTH) && arguments.containsKey(ARG_INITIAL_DAY)) {
				// All three int keys must be present. Month is the zero-based Calendar.MONTH
				// value, so 0 means January. The -1 defaults are not reached, because containsKey
				// was checked first.
				int day = arguments.getInt(ARG_INITIAL_DAY, -1);
				int month = arguments.getInt(ARG_INITIAL_MONTH, -1);
				int year = arguments.getInt(ARG_INITIAL_YEAR, -1);
				mInitial = Calendar.getInstance();
				mInitial.set(year, month, day);
			}
			if (arguments.containsKey(ARG_MIN_DATE)) {
				mMin = (Calendar)arguments.getSerializable(ARG_MIN_DATE);
			}
			if (arguments.containsKey(ARG_MAX_DATA)) {
				mMax = (Calendar)arguments.getSerializable(ARG_MAX_DATA);
			}
		}

		if (mInitial == null) {
			mInitial = Calendar.getInstance();
		}
        // Zeroing the time of day makes the before/after checks and the native min/max work on
        // whole days. Without it, a min at 15:00 would make midnight of that same day count as
        // before the bound.
        mInitial.set(Calendar.HOUR_OF_DAY, 0);
        mInitial.set(Calendar.MINUTE, 0);
        mInitial.set(Calendar.SECOND, 0);
        mInitial.set(Calendar.MILLISECOND, 0);

        if (mMax != null) {
            mMax.set(Calendar.HOUR_OF_DAY, 0);
            mMax.set(Calendar.MINUTE, 0);
            mMax.set(Calendar.SECOND, 0);
            mMax.set(Calendar.MILLISECOND, 0);
        }

        if (mMin != null) {
            mMin.set(Calendar.HOUR_OF_DAY, 0);
            mMin.set(Calendar.MINUTE, 0);
            mMin.set(Calendar.SECOND, 0);
            mMin.set(Calendar.MILLISECOND, 0);
        }
	}

    /**
     * These setters change mInitial in place, so they need onCreate to have run. They only change
     * what the dialog shows if called before onDialogCreate.
     */
    public void setDay(int day) {
        mInitial.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setMonth(int month) {
        mInitial.set(Calendar.MONTH, month);
    }

    public void setYear(int year) {
        mInitial.set(Calendar.YEAR, year);
    }

	/**
	 * getDatePicker, setMinDate and setMaxDate are only used when GE_HONEYCOMB is true, which is
	 * why the branch carries the NewApi suppression.
	 */
	@Override
	@SuppressLint("NewApi")
	protected Dialog onDialogCreate(final Bundle savedInstanceState) {
		Dialog dialog = null;

		if(SdkVersionUtils.GE_HONEYCOMB) {
			DatePickerDialog datePickerDialog =  new DatePickerDialog(getActivity(),
			                                                                     getTheme(),
			                                                                     this,
			                                                                     mInitial.get(Calendar.YEAR),
			                                                                     mInitial.get(Calendar.MONTH),
			                                                                     mInitial.get(Calendar.DAY_OF_MONTH));
            if(mMin != null) {
                datePickerDialog.getDatePicker().setMinDate(mMin.getTimeInMillis());;
            }
            if(mMax != null) {
                datePickerDialog.getDatePicker().setMaxDate(mMax.getTimeInMillis());
            }

			dialog = datePickerDialog;
		} else {
            // Older pickers have no min/max support, so clamp the initial date manually
            if(mMin != null && mInitial.before(mMin)) {
                mInitial.setTime(mMin.getTime());
            }
            if(mMax != null && mInitial.after(mMax)) {
                mInitial.setTime(mMax.getTime());
            }

			DatePickerChangeDialog changeDialog = new DatePickerChangeDialog(getActivity(),
			                                                                     getTheme(),
			                                                                     this,
			                                                                     mInitial.get(Calendar.YEAR),
			                                                                     mInitial.get(Calendar.MONTH),
			                                                                     mInitial.get(Calendar.DAY_OF_MONTH));
			// Registering this fragment routes each edit to onDateChanged, which pushes the picker
			// back inside the bounds.
			changeDialog.setOnDateChangeListener(this);
			dialog = changeDialog;
		}

		return dialog;
	}
	
	/**
	 * This reuses the bounds Calendar if one exists, so a Calendar earlier passed to
	 * setMinData(Calendar) is changed in place. Unlike bounds that come from the arguments, a
	 * bound set after onCreate keeps its time of day.
	 */
	public void setMinData(final long minData) {
        if(mMin == null) {
            mMin = Calendar.getInstance();
        }

        mMin.setTimeInMillis(minData);
	}

    public void setMinData(final Calendar minData) {
        mMin = minData;
    }
	
	/**
	 * Works like setMinData: the existing Calendar is reused and changed in place.
	 */
	public void setMaxData(final long maxData) {
        if(mMax == null) {
            mMax = Calendar.getInstance();
        }

        mMax.setTimeInMillis(maxData);
	}

    public void setMaxData(final Calendar maxData) {
        mMax = maxData;
    }

	/**
	 * This only acts on the older path, because there the picker was built without bounds. It
	 * writes the new day into mInitial, and if that falls before mMin or after mMax, it re-inits
	 * the picker at the bound. For example, with mMin on the 10th of a month, scrolling to the 8th
	 * puts the picker back on the 10th.
	 */
	@Override
	public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		if(!SdkVersionUtils.GE_HONEYCOMB) {
			mInitial.set(Calendar.YEAR, year);
			mInitial.set(Calendar.MONTH, monthOfYear);
			mInitial.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			if(mMin != null && mInitial.before(mMin)) {
				view.init(mMin.get(Calendar.YEAR), mMin.get(Calendar.MONTH), mMin.get(Calendar.DAY_OF_MONTH), (DatePicker.OnDateChangedListener)getDialog());
			}

			if(mMax != null && mInitial.after(mMax)) {
				view.init(mMax.get(Calendar.YEAR), mMax.get(Calendar.MONTH), mMax.get(Calendar.DAY_OF_MONTH), (DatePicker.OnDateChangedListener)getDialog());
			}
		}
	}
	
	/**
	 * Only year, month and day are set on the Calendar, so date keeps the current time of day and
	 * not midnight.
	 */
	@Override
	public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		DateInfo dateInfo = new DateInfo();
		dateInfo.day = dayOfMonth;
		dateInfo.month = monthOfYear;
		dateInfo.year = year;
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, monthOfYear);
		date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dateInfo.date = date;
		dispatchDialogEvent(DateInfo.DATE, dateInfo);
	}
	
	public static DateDialogFragment newInstance() {
		return new DateDialogFragment();
	}
	
	/**
	 * No bounds are stored here. The month is zero-based, as in Calendar.MONTH.
	 */
	public static DateDialogFragment newInstance(final int currentDay, final int currentMonth, final int currentYear) {
		DateDialogFragment dialog = new DateDialogFragment();
		Bundle arg = new Bundle();
		arg.putInt(ARG_INITIAL_DAY, currentDay);
		arg.putInt(ARG_INITIAL_MONTH, currentMonth);
		arg.putInt(ARG_INITIAL_YEAR, currentYear);
		dialog.setArguments(arg);
		return dialog;
	}
	
	/**
	 * A null bound is left out of the Bundle, so onCreate keeps that side without a limit.
	 */
	public static DateDialogFragment newInstance(final int currentDay, final int currentMonth, final int currentYear, final Calendar minDate, final Calendar maxDate) {
		DateDialogFragment dialog = new DateDialogFragment();
		Bundle arg = new Bundle();
		arg.putInt(ARG_INITIAL_DAY, currentDay);
		arg.putInt(ARG_INITIAL_MONTH, currentMonth);
		arg.putInt(ARG_INITIAL_YEAR, currentYear);
		if (minDate != null) {
			arg.putSerializable(ARG_MIN_DATE, minDate);
		}
		if (maxDate != null) {
			arg.putSerializable(ARG_MAX_DATA, maxDate);
		}
		dialog.setArguments(arg);
		return dialog;
	}

    public static DateDialogFragment newInstance(final Calendar currentDate) {
        return newInstance(currentDate, null, null);
    }
	
	/**
	 * onCreate reads this Calendar form before the int keys.
	 */
	public static DateDialogFragment newInstance(final Calendar currentDate, final Calendar minDate, final Calendar maxDate) {
		DateDialogFragment dialog = new DateDialogFragment();
		Bundle arg = new Bundle();
		arg.putSerializable(ARG_INITIAL_DATE, currentDate);
		if (minDate != null) {
			arg.putSerializable(ARG_MIN_DATE, minDate);
		}
		if (maxDate != null) {
			arg.putSerializable(ARG_MAX_DATA, maxDate);
		}
		dialog.setArguments(arg);
		return dialog;
	}
	
	/**
	 * This is the payload sent with event code DATE. The month is zero-based, and date holds the
	 * same day with the time of day at which the user confirmed.
	 */
	public static class DateInfo {
		public static final int DATE = -11;
		
		//#-------------------------------------------------------------------
		//# Fields
		//#-------------------------------------------------------------------
		public int day;
		public int month;
		public int year;
		public Calendar date;
	}
}
