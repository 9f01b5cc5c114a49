/*
 * A small value passed from AnLibDialogFragment to its listener. The action is fixed at
 * construction, while configureDialogEvent may replace the data before dispatch.
 */
package com.arellomobile.android.anlibsupport.app;

/**
 * What a dialog reports: the action (a DialogInterface button, -4 cancel, -5 list item, -10 time,
 * -11 date) and its data.
 */
public class DialogEvent {
	private final int mAction;
	private Object mData;

	public DialogEvent(int action, Object data) {
		mAction = action;
		mData = data;
	}

	public int getAction() {
		return mAction;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}
}
