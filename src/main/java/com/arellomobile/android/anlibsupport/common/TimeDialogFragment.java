/*
 * Shows a dialog for picking an hour and minute, optionally kept between a minimum and a maximum
 * time of day. onCreate reads the arguments set by the factories. These are either a Calendar with
 * bounds or plain hour and minute ints, plus an optional title given as a resource id or as text.
 * onDialogCreate passes them to AnLibTimePickerDialog, which clamps each change against the hour
 * and minute of the bounds. The result reaches the parent through dispatchDialogEvent as a
 * TimeInfo tagged TIME. setHour, setMinute and set24H only matter if called after onCreate, which
 * would overwrite them, and before the dialog is created.
 */
package com.arellomobile.android.anlibsupport.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;

import java.util.Calendar;

public class TimeDialogFragment extends AnLibDialogFragment implements TimePickerDialog.OnTimeSetListener {
	/**
	 * These keys are public so callers can build their own Bundle. ARG_24H is read only on the int
	 * path in onCreate.
	 */
	public static final String ARG_CURRENT_TIME = "argCurrentTime";
	public static final String ARG_MIN_TIME = "argMinDate";
    public static final String ARG_INITIAL_HOUR = "argCurrentHour";
    public static final String ARG_INITIAL_MINUTE = "argCurrentMinute";
    public static final String ARG_24H = "arg1224";

	private static final String ARG_MAX_TIME = "argMaxTime";
	
	/**
	 * Only the hour and minute of each bound are used; their date part is ignored.
	 */
	private Calendar mMinDate;
	private Calendar mMaxDate;
	private int mMinute;
	private int mHour;
	private boolean mIs24Hour;
	private CharSequence mTitle;
    private static final String ARG_TITLE = "argTitle";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// curr supplies the defaults when no hour or minute is given.
		final Calendar curr = Calendar.getInstance();
		Bundle arguments = getArguments();
        // Without arguments, the picker opens at the current time and uses DateUtils.is24 for the
        // 12/24-hour mode.
        if(arguments == null) {
            mHour = curr.get(Calendar.HOUR_OF_DAY);
			mMinute = curr.get(Calendar.MINUTE);
            mIs24Hour = DateUtils.is24(getActivity());
        } else {
            if (arguments.containsKey(ARG_CURRENT_TIME)) {
                // Bounds are read only on this Calendar path. The int path ignores ARG_MIN_TIME
                // and ARG_MAX_TIME.
                Calendar calendar =  (Calendar)arguments.getSerializable(ARG_CURRENT_TIME);
                mHour = calendar.get(Calendar.HOUR_OF_DAY);
                mMinute = calendar.get(Calendar.MINUTE);
                mIs24Hour = DateUtils.is24(getActivity());
                if(arguments.containsKey(ARG_MIN_TIME)) {
                    mMinDate = (Calendar)arguments.getSerializable(ARG_MIN_TIME);
                }
                if(arguments.containsKey(ARG_MAX_TIME)) {
                    mMaxDate = (Calendar)arguments.getSerializable(ARG_MAX_TIME);
                }
            } else {
                // Each missing key falls back to its own default. For example, passing only an
                // hour opens the picker at that hour with the current minute.
                mHour = arguments.getInt(ARG_INITIAL_HOUR, curr.get(Calendar.HOUR_OF_DAY));
                mMinute = arguments.getInt(ARG_INITIAL_MINUTE, curr.get(Calendar.MINUTE));
                mIs24Hour = arguments.getBoolean(ARG_24H, DateUtils.is24(getActivity()));
            }

            if (arguments.containsKey(ARG_TITLE)) {
                mTitle = readString(getActivity(), arguments, ARG_TITLE);
            }
        }
	}

	@Override
	protected Dialog onDialogCreate(final Bundle savedInstanceState) {
        AnLibTimePickerDialog timePickerDialog = new AnLibTimePickerDialog(getActivity(), getTheme(), this, mHour, mMinute, mIs24Hour);
        if(mMinDate != null) {
            timePickerDialog.setMinDate(mMinDate);
        }

        if(mMaxDate != null) {
            timePickerDialog.setMaxDate(mMaxDate);
        }

        if (mTitle != null) {
            timePickerDialog.setTitle(mTitle);
        }

		return timePickerDialog;
	}

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public void set24H(boolean is24H) {
        mIs24Hour = is24H;
    }

    /**
     * This stores a resource id under ARG_TITLE and replaces any string stored earlier. ARG_TITLE
     * is read only in onCreate, through readString.
     */
    public void setTitle(int titleRes) {
		Bundle args = getArguments();
        if (args == null) {
	        args = new Bundle();
	        setArguments(args);
        }
        
        args.putInt(ARG_TITLE, titleRes);
    }
    
    public void setTitle(String title) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        
        args.putString(ARG_TITLE, title);
    }

	// Resolves a value stored either as a string resource id or as a CharSequence
	private static CharSequence readString(final Context context, final Bundle arguments, final String key) {
        CharSequence titleStr = null;

        // The result is null when the key is absent, the value is null, the id is 0, or the value
        // is neither an Integer nor a CharSequence.
        if (arguments.containsKey(key)) {
            Object title = arguments.get(key);

            if (title != null) {
                if (title instanceof Integer && (Integer) title != 0) {
                    titleStr = context.getString((Integer) title);
                } else if (title instanceof CharSequence) {
                    titleStr = (CharSequence) title;
                }
            }
        }

        return titleStr;
    }

	@Override
	public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
		TimeInfo timeInfo = new TimeInfo();
		timeInfo.hour = hourOfDay;
		timeInfo.minute = minute;
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minute);
		timeInfo.time = time;
		dispatchDialogEvent(TimeInfo.TIME, timeInfo);
	}
	
	public static TimeDialogFragment newInstance() {
		return new TimeDialogFragment();
	}
	
	public static TimeDialogFragment newInstance(final int currentHour, final int currentMinute) {
		TimeDialogFragment dialog = new TimeDialogFragment();
		Bundle arg = new Bundle();
		arg.putInt(ARG_INITIAL_HOUR, currentHour);
		arg.putInt(ARG_INITIAL_MINUTE, currentMinute);
		dialog.setArguments(arg);
		return dialog;
	}
	
	/**
	 * Bounds that are equal as Calendars (same instant and same settings) cause an exception
	 * before any fragment is returned.
	 */
	public static TimeDialogFragment newInstance(final Calendar currentTime, final Calendar minTime, final Calendar maxTime) {
		TimeDialogFragment dialog = new TimeDialogFragment();
		Bundle arg = new Bundle();

		arg.putSerializable(ARG_CURRENT_TIME, currentTime);
		if(maxTime != null && minTime != null && minTime.equals(maxTime)) {
            throw new RuntimeException("MinTime = MaxTime");
        }

        if(minTime != null) {
			arg.putSerializable(ARG_MIN_TIME, minTime);
		}
		if(maxTime != null) {
			arg.putSerializable(ARG_MAX_TIME, maxTime);
		}

		dialog.setArguments(arg);
		return dialog;
	}
	
	/**
	 * This is the payload sent with event code TIME, and time carries the current date.
	 */
	public static class TimeInfo {
		public static final int TIME = -10;

		public int hour;
		public int minute;
		public Calendar time;
	}

    private static class AnLibTimePickerDialog extends TimePickerDialog {
        private Calendar mMinDate;
        private Calendar mMaxDate;

        // Set while the dialog adjusts the time itself, to skip re-clamping
        private boolean mManual;

        public AnLibTimePickerDialog(final Context context, final int theme, final OnTimeSetListener callBack, final int hourOfDay, final int minute,
                final boolean is24HourView) {
            super(context, theme, callBack, hourOfDay, minute, is24HourView);
        }

        public AnLibTimePickerDialog(final Context context, final OnTimeSetListener callBack, final int hourOfDay, final int minute, final boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        /**
         * The min check runs before the max check. For example, with mMinDate at 9:30, a change to
         * 8:45 calls updateTime(9, 30), while a change to 9:10 only sets the minute to 30.
         * updateTime and setCurrentMinute trigger onTimeChanged again, and mManual makes that
         * nested call skip clamping.
         */
        @Override
        public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
            super.onTimeChanged(view, hourOfDay, minute);

            if (!mManual) {
                if (mMinDate != null) {
                    int minHours = mMinDate.get(Calendar.HOUR_OF_DAY);
                    int minMinutes = mMinDate.get(Calendar.MINUTE);
                    if (hourOfDay < minHours) {
                        mManual  = true;
                        updateTime(minHours, minMinutes);
                        mManual = false;
                    } else if (hourOfDay == minHours && minute < minMinutes) {
                        mManual = true;
                        view.setCurrentMinute(minMinutes);
                        mManual = false;
                    }
                }

                if (mMaxDate != null) {
                    int maxHours = mMaxDate.get(Calendar.HOUR_OF_DAY);
                    int maxMinutes = mMaxDate.get(Calendar.MINUTE);
                    // This mirrors the min case. For example, with mMaxDate at 18:15, both 19:00
                    // and 18:40 become 18:15.
                    if (hourOfDay > maxHours) {
                        mManual  = true;
                        updateTime(maxHours, maxMinutes);
                        mManual = false;
                    } else if (hourOfDay == maxHours && minute > maxMinutes) {
                        mManual = true;
                        view.setCurrentMinute(maxMinutes);
                        mManual = false;
                    }
                }
            }
        }

        public void setMinDate(final Calendar date) {
            mMinDate = date;
        }

        public void setMaxDate(final Calendar date) {
            mMaxDate = date;
        }
    };
}
