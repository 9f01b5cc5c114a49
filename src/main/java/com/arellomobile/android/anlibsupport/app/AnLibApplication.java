/*
 * Holds the objects shared by the whole process, which ApplicationClient and the fragments reach
 * through the application context. These are a DialogFactory made with the application, a
 * networker made on first use, and two image cache hooks that return null in this class.
 */
package com.arellomobile.android.anlibsupport.app;

import android.app.Application;

import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;

/**
 * Application base: one DialogFactory and one networker for the whole process.
 */
public class AnLibApplication extends Application {
	private final DialogFactory mDialogFactory = new DialogFactory();
	private AnLibNetworker mNetworker;

	public DialogFactory getDialogFactory() {
		return mDialogFactory;
	}

	/**
	 * Created on first use.
	 */
	public synchronized AnLibNetworker getNetworker() {
		// The method's lock makes concurrent first calls share one AnLibNetworker instead of each
		// creating its own.
		if (mNetworker == null) {
			mNetworker = new AnLibNetworker(this);
		}
		return mNetworker;
	}

	/**
	 * This application keeps no image caches; subclasses that have one return it.
	 */
	public ImageCache getDiskImageCache() {
		return null;
	}

	public ImageCache getMemImageCache() {
		return null;
	}
}
