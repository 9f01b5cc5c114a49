package com.arellomobile.android.anlibsupport.imagecache;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Per-activity holder of image loading tasks; the activity cancels them when it stops.
 */
public class ImageCacher {
	private final Context mContext;
	private final List<Future<?>> mTasks = new ArrayList<Future<?>>();

	public ImageCacher(Context context) {
		mContext = context;
	}

	/**
	 * Cancels every pending task and forgets it.
	 */
	public void cancelTasks() {
		for (Future<?> task : mTasks) {
			task.cancel(true);
		}
		mTasks.clear();
	}
}
