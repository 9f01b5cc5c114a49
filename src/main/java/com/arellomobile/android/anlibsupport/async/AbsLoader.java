package com.arellomobile.android.anlibsupport.async;

import android.content.Context;
import android.support.v4.content.Loader;

import com.arellomobile.android.anlibsupport.app.AnLibApplication;
import com.arellomobile.android.anlibsupport.app.ApplicationClient;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * A loader whose result is a ComplexResult; AnLibActivity's loader calls deliver it to a
 * LoaderListener.
 */
public abstract class AbsLoader<Result> extends Loader<ComplexResult<Result>> implements AnLibLoader<Result> {

	/**
	 * Receives the data of a finished loader, or the exception it failed with.
	 */
	public interface LoaderListener {
		void onLoaderComplete(int id, Object result);

		void onLoaderFail(int id, Exception cause);

		void onLoaderDestroy(int id);
	}

	private final ApplicationClient mAppClient;

	public AbsLoader(Context context) {
		super(context);
		mAppClient = new ApplicationClient(context);
	}

	@Override
	public ImageCache getDiskImageCache() {
		return mAppClient.getDiskImageCache();
	}

	@Override
	public ImageCache getMemImageCache() {
		return mAppClient.getMemImageCache();
	}

	@Override
	public OrmLiteSqliteOpenHelper getDBHelper() {
		return mAppClient.getDBHelper();
	}

	@Override
	public void releaseDBHelpder() {
		mAppClient.releaseDBHelpder();
	}

	@Override
	public AnLibNetworker getNetworker() {
		return mAppClient.getNetworker();
	}

	@Override
	public AnLibApplication getAnLibApplication() {
		return mAppClient.getAnLibApplication();
	}
}
