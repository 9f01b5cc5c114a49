/*
 * Stateless placeholder: the constructor ignores its context and cancelTasks returns at once.
 */
package com.arellomobile.android.anlibsupport.imagecache;

import android.content.Context;

/**
 * The per-activity image loader that AnLibActivity stops in onStop. Nothing in this code base
 * loads images through it, so no task is ever pending and cancelTasks has nothing to cancel.
 */
public class ImageCacher {

	public ImageCacher(Context context) {
	}

	public void cancelTasks() {
	}
}
