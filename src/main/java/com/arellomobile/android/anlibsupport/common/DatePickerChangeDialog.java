/*
 * Extends the framework date dialog with one optional extra listener that sees every intermediate
 * date the picker shows, not only the date confirmed with the set button.
 */
package com.arellomobile.android.anlibsupport.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePickerDialog that also reports each change of the picked date to a listener.
 */
public class DatePickerChangeDialog extends DatePickerDialog {
	private DatePicker.OnDateChangedListener mOnDateChangeListener;

	public DatePickerChangeDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
	}

	public void setOnDateChangeListener(DatePicker.OnDateChangedListener listener) {
		mOnDateChangeListener = listener;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
		// The dialog's own handling runs first. The listener then gets the same arguments, with
		// the month zero-based as DatePicker reports it, and a null listener is skipped.
		super.onDateChanged(view, year, month, dayOfMonth);
		if (mOnDateChangeListener != null) {
			mOnDateChangeListener.onDateChanged(view, year, month, dayOfMonth);
		}
	}
}
