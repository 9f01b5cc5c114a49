/*
 * Opens InfoActivity with the intent that its own static startActivity builds for the VIDEO type,
 * so the type extra is read as in the app. Then it checks the pager's page count, reuse of page
 * views, the last page's two ACTION_VIEW links and close. It also draws the dot strip and counts
 * its dots and the rows of the selected colour.
 */
package com.beldenex.timemachine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;


import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.cyvitec.zeitmaschine.R;

/**
 * InfoActivity gets its type from the extra that startActivity puts in, its pager reuses the page
 * views it drops, the last page's two links open with ACTION_VIEW and close finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	@Test
	public void pagesLinksAndClose() {
		// A plain Activity acts as the caller. Its started intent is captured and used to build
		// InfoActivity.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		InfoActivity.startActivity(caller, InfoActivity.InfoType.VIDEO);
		Intent intent = shadowOf(caller).getNextStartedActivity();

		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.dialog_info_text_view_pager);
		// The pager shows one page per entry in the VIDEO type's page list.
		assertEquals(InfoActivity.InfoType.VIDEO.getInfoPages().size(), pager.getAdapter().getCount());

		// Four pages, at most three alive at once: the fourth page takes the view of the first.
		Set<View> pageViews = new HashSet<View>();
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// Selected without animation, with the looper idled so the pager adds and drops page
			// views. Every child seen is collected as a distinct view.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				pageViews.add(pager.getChildAt(i));
			}
		}
		// Three distinct views across four pages shows that one view was reused rather than
		// created again.
		assertEquals(3, pageViews.size());

		// The last page shows its two links, each opened with ACTION_VIEW; close finishes.
		View lastPage = pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.item_info_page_frame_layout_layout_links).getVisibility() == View.VISIBLE)
				lastPage = pager.getChildAt(i);
		}
		assertEquals(View.VISIBLE, lastPage.findViewById(R.id.item_info_page_frame_layout_layout_links).getVisibility());
		lastPage.findViewById(R.id.item_info_page_text_view_link_1_2).performClick();
		lastPage.findViewById(R.id.item_info_page_text_view_link_2_2).performClick();
		// Started intents come back in click order. The two links must open different URIs.
		Intent first = shadowOf(activity).getNextStartedActivity();
		Intent second = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, first.getAction());
		assertEquals(Intent.ACTION_VIEW, second.getAction());
		assertNotEquals(first.getData(), second.getData());

		activity.findViewById(R.id.dialog_info_button_close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dotStripShowsFourWholeDots() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		InfoActivity.startActivity(caller, InfoActivity.InfoType.VIDEO);
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		View strip = activity.findViewById(R.id.dialog_info_dot_strip);
		Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the strip at its laid-out size into an ARGB bitmap.
		strip.draw(new Canvas(bitmap));

		int dots = 0;
		boolean inDot = false;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			// Only the middle row is scanned. Each change from transparent to visible starts a new
			// dot, so the count is the number of separate runs.
			boolean on = Color.alpha(bitmap.getPixel(x, bitmap.getHeight() / 2)) > 0;
			if (on && !inDot)
				dots++;
			inDot = on;
		}
		assertEquals(4, dots);
		// the current dot, in the selected colour, spans the strip's height
		int selectedRows = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Counts the rows that hold at least one pixel of the primary colour. The break
				// keeps each row to one count.
				if (bitmap.getPixel(x, y) == activity.getResources().getColor(R.color.primary)) {
					selectedRows++;
					break;
				}
			}
		}
		// The selected dot must cover all but at most four rows of the strip's height.
		assertTrue(selectedRows >= bitmap.getHeight() - 4);
	}
}
