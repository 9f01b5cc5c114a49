/*
 * Finds the application behind whatever context the constructor gets by asking it for its
 * application context. An activity, service or loader context therefore all lead to the same
 * objects. Every call checks the application's type afresh and returns null when it does not fit.
 * Callers handle null rather than a cast error.
 */
package com.arellomobile.android.anlibsupport.app;

import android.content.Context;

import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Reaches the application of a context: the database helper of a DBHelperApplication and the
 * networker and caches of an AnLibApplication.
 */
public class ApplicationClient implements IApplicationClient {
	private static final String TAG = "ApplicationClient";

	private final Context mContext;

	public ApplicationClient(Context context) {
		mContext = context;
	}

	@Override
	public ImageCache getDiskImageCache() {
		final AnLibApplication application = getAnLibApplication();
		// Returns null both when the application is not an AnLibApplication and when it keeps no
		// disk cache, as the base class does.
		return application == null ? null : application.getDiskImageCache();
	}

	@Override
	public ImageCache getMemImageCache() {
		final AnLibApplication application = getAnLibApplication();
		return application == null ? null : application.getMemImageCache();
	}

	/**
	 * Null, with a warning, unless the application is a DBHelperApplication.
	 */
	@Override
	public OrmLiteSqliteOpenHelper getDBHelper() {
		final Context application = mContext.getApplicationContext();
		if (application instanceof DBHelperApplication) {
			// Each call is passed straight on to the application, so each one must be matched by a
			// releaseDBHelpder call.
			return ((DBHelperApplication) application).getDBHelper();
		}
		SysLog.wf(TAG, "Could not get DB helper: application does not implement DBHelperApplication");
		return null;
	}

	@Override
	public void releaseDBHelpder() {
		// Unlike getDBHelper, an application of the wrong type is ignored here without a warning.
		final Context application = mContext.getApplicationContext();
		if (application instanceof DBHelperApplication) {
			((DBHelperApplication) application).releaseDBHelper();
		}
	}

	@Override
	public AnLibNetworker getNetworker() {
		final AnLibApplication application = getAnLibApplication();
		// The networker is created on the first call, through AnLibApplication.getNetworker.
		return application == null ? null : application.getNetworker();
	}

	/**
	 * Null when the application does not extend AnLibApplication.
	 */
	@Override
	public AnLibApplication getAnLibApplication() {
		final Context application = mContext.getApplicationContext();
		return application instanceof AnLibApplication ? (AnLibApplication) application : null;
	}
}
