/*
 * Recycles page views for a ViewPager. destroyItem removes a page from the container and queues
 * it. instantiateItem offers the oldest queued view to getView, then adds the result to the
 * container and uses the view itself as the page key.
 */
package com.arellomobile.android.anlibsupport.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * A PagerAdapter of plain views: pages that the pager drops are kept and handed back to getView
 * as convertView for later pages.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {
	/**
	 * Grows by one view for each destroyed page and shrinks by one for each created page; nothing
	 * else trims it.
	 */
	private final LinkedList<View> mRecycled = new LinkedList<View>();

	/**
	 * The view of the page; convertView is a dropped page to reuse, or null.
	 */
	protected abstract View getView(ViewGroup root, View convertView, int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// poll gives null when no view is waiting, so getView must then build a new one.
		final View view = getView(container, mRecycled.poll(), position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		final View view = (View) object;
		container.removeView(view);
		mRecycled.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key.
		return view == object;
	}
}
