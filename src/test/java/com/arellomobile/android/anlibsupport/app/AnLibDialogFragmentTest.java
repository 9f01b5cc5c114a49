/*
 * Shows dialogs through the support fragment manager of a host activity that records each dialog
 * event together with the fragment that sent it. The list dialog comes from DialogFactory, the
 * yes/no dialog from the activity's own factory, and the pickers from their newInstance methods.
 * The test clicks or cancels the platform dialogs, then idles the main looper so posted callbacks
 * run before the assertions.
 */
package com.arellomobile.android.anlibsupport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.arellomobile.android.anlibsupport.common.DateDialogFragment;
import com.arellomobile.android.anlibsupport.common.TimeDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.cyvitec.zeitmaschine.R;

/**
 * Dialogs without an event target report to the hosting activity: a list item as -5 with its
 * index, a cancel as -4, a picked date as -11 with a DateInfo, a picked time as -10 with a TimeInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class AnLibDialogFragmentTest {

	public static class HostActivity extends AnLibActivity implements AnLibDialogFragment.OnDialogEventListener {
		final List<DialogEvent> events = new ArrayList<DialogEvent>();
		final List<AnLibDialogFragment> sources = new ArrayList<AnLibDialogFragment>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate so the dialogs built later take the app
			// theme.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
			sources.add(dialogFragment);
			events.add(event);
		}
	}

	private HostActivity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	/**
	 * Running pending transactions at once creates the dialog now, so getDialog() in the tests
	 * returns it instead of null.
	 */
	private void show(AnLibDialogFragment dialog, String tag) {
		dialog.showAllowingStateLoss(mActivity.getSupportFragmentManager(), tag);
		mActivity.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void listItemAndCancelReachActivity() {
		AnLibDialogFragment list = DialogFactory.createListDialog(AnLibDialogFragment.class, R.string.image_loading_message,
				R.array.load_image_providers);
		show(list, "list");
		AlertDialog dialog = (AlertDialog) list.getDialog();
		// Item 1 is clicked, and the event data is expected to be that index, not the item text.
		shadowOf(dialog).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame checks that the listener receives the very fragment that was shown.
		assertSame(list, mActivity.sources.get(0));
		assertEquals(-5, mActivity.events.get(0).getAction());
		assertEquals(1, mActivity.events.get(0).getData());

		AnLibDialogFragment question = mActivity.getDialogFactory().createDialog("title", "message", "yes", "no");
		show(question, "question");
		// cancel() is used instead of a button, so the event must be the cancel action rather than
		// a button action.
		question.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-4, mActivity.events.get(1).getAction());
	}

	@Test
	public void pickedDateAndTimeReachActivity() {
		// Arguments are day, month, year. The month comes back as the same zero-based Calendar
		// constant.
		DateDialogFragment fragment = DateDialogFragment.newInstance(5, Calendar.MARCH, 2020);
		show(fragment, "date");
		DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
		// The positive button confirms the preset date unchanged, so the reported values must
		// equal those given to newInstance.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DialogEvent event = mActivity.events.get(0);
		assertEquals(DateDialogFragment.DateInfo.DATE, event.getAction());
		DateDialogFragment.DateInfo info = (DateDialogFragment.DateInfo) event.getData();
		assertEquals(5, info.day);
		assertEquals(Calendar.MARCH, info.month);
		assertEquals(2020, info.year);

		// 14:35 checks that the hour passes through in 24-hour form.
		TimeDialogFragment timeFragment = TimeDialogFragment.newInstance(14, 35);
		show(timeFragment, "time");
		((TimePickerDialog) timeFragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		event = mActivity.events.get(1);
		assertEquals(TimeDialogFragment.TimeInfo.TIME, event.getAction());
		TimeDialogFragment.TimeInfo time = (TimeDialogFragment.TimeInfo) event.getData();
		assertEquals(14, time.hour);
		assertEquals(35, time.minute);
	}
}
