/*
 * Implemented by ApplicationClient. Each getter may return null when the application lacks the
 * matching type or object. Each releaseDBHelpder call pairs with a getDBHelper call.
 */
package com.arellomobile.android.anlibsupport.app;

import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * What activities, services and loaders get from the application.
 */
public interface IApplicationClient {
	ImageCache getDiskImageCache();

	ImageCache getMemImageCache();

	OrmLiteSqliteOpenHelper getDBHelper();

	void releaseDBHelpder();

	AnLibNetworker getNetworker();

	AnLibApplication getAnLibApplication();
}
