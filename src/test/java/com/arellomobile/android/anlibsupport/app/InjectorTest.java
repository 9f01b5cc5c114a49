/*
 * Builds an activity with annotated private fields in both its class and its superclass, then
 * checks the injected values after setup and again after recreation. @InjectView fields should
 * point to views found after setContentView, or stay null when no view has the id.
 * @InjectSavedState fields should keep their values across controller.recreate().
 */
package com.arellomobile.android.anlibsupport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Private fields of the activity and of its superclass: views are set after setContentView,
 * saved state comes back on recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectorTest {

	public static class BaseActivity extends AnLibActivity {
		@InjectView(android.R.id.text1)
		private TextView mText;
		@InjectSavedState
		private Uri mUri;
	}

	public static class HostActivity extends BaseActivity {
		@InjectSavedState
		private int mCount;
		/**
		 * onCreate adds no view with this id, so this field must stay null.
		 */
		@InjectView(android.R.id.text2)
		private View mMissing;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout root = new FrameLayout(this);
			TextView text = new TextView(this);
			text.setId(android.R.id.text1);
			root.addView(text);
			setContentView(root);
		}
	}

	@Test
	public void viewsAndSavedStateOfClassAndSuperclass() {
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		HostActivity activity = controller.get();
		// The cast is needed because mText is private to BaseActivity. A nested class may read it
		// only through a reference of that type.
		assertSame(activity.findViewById(android.R.id.text1), ((BaseActivity) activity).mText);
		assertNull(activity.mMissing);

		activity.mCount = 7;
		((BaseActivity) activity).mUri = Uri.parse("file:///sdcard/a.wav");
		controller.recreate();
		HostActivity recreated = controller.get();
		assertEquals(7, recreated.mCount);
		assertEquals(Uri.parse("file:///sdcard/a.wav"), ((BaseActivity) recreated).mUri);
		// After recreation the field must point to the new activity's view, not to the one from
		// before.
		assertSame(recreated.findViewById(android.R.id.text1), ((BaseActivity) recreated).mText);
	}
}
