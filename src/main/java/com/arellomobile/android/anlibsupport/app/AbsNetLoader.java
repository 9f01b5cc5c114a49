/*
 * Runs the subclass's doWork on a loader background thread and wraps its value, or any checked
 * exception it throws, in a ComplexResult. The last delivered value is held through the abstract
 * hasData/getData/setData/releaseData hooks, which the lifecycle callbacks use to redeliver,
 * replace and release it. deliverResult stores each new value, passes it on only while started,
 * and releases the replaced value when isDataEqual reports a change. Cancel and reset release the
 * held value and clear it with setData(null). Cache, database and network access is delegated to
 * an ApplicationClient built from the context.
 */
package com.arellomobile.android.anlibsupport.app;

import android.content.Context;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.async.ComplexResult;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public abstract class AbsNetLoader<Result> extends AsyncTaskNetloader<ComplexResult<Result>> implements AnLibLoader<Result> {

	private static final String COMPLETE_THREAD_NAME = "Complete";
	private ApplicationClient mAppClient;
	private String mName;

	protected abstract boolean hasData();
	protected abstract Result getData();
	protected abstract Result setData(Result data);
	protected abstract void releaseData(Result data);

	public AbsNetLoader(Context context, String name) {
		super(context);
		mAppClient = new ApplicationClient(context);
		mName = name;
	}

	/**
	 * Default is identity, so an equal but distinct new object still causes the old one to be
	 * released; override to compare by content when the old instance must be kept.
	 */
	protected boolean isDataEqual(Result newData, Result oldData) {
		return newData == oldData;
	}

	protected abstract Result doWork() throws Exception;

	/**
	 * Runtime exceptions are rethrown after logging, while checked exceptions are stored in the
	 * result with null data. The thread is renamed to the loader name before the work, then to
	 * "<name> Complete", or just "Complete" when the name is empty.
	 */
	@Override
	public final ComplexResult<Result> loadInBackground() {
		SysLog.vf("AsyncTaskLoader", "loadInBackground");
		if (!TextUtils.isEmpty(getName()))
			Thread.currentThread().setName(getName());
		final ComplexResult<Result> loaderResult = new ComplexResult<Result>(null);
		Result result = null;
		try {
			result = doWork();
		} catch (RuntimeException e) {
			SysLog.vf("AsyncTaskLoader", "RuntimeException catched", e);
			throw e;
		} catch (Exception e) {
			SysLog.df("AsyncTaskLoader", "Exception catched", e);
			loaderResult.setException(e);
		}
		loaderResult.setData(result);
		if (!TextUtils.isEmpty(getName()))
            Thread.currentThread().setName(getName() + " " + COMPLETE_THREAD_NAME);
        else
            Thread.currentThread().setName(COMPLETE_THREAD_NAME);
		return loaderResult;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		SysLog.vf("AsyncTaskLoader", "onStartLoading");
		// A cached value is delivered at once; a load is then forced if nothing was cached or the
		// content changed, so a changed source first shows the old value and then the fresh one.
		final boolean hasData = hasData();
		if (hasData) {
			SysLog.vf("AsyncTaskLoader", "Has data, delivering");
			deliverResult(new ComplexResult<Result>(getData()));
		}
		final boolean contentChanged = takeContentChanged();
		if (contentChanged) {
			SysLog.vf("AsyncTaskLoader", "Content changed");
		}
		if (!hasData || contentChanged) {
			SysLog.vf("AsyncTaskLoader", "forceLoad");
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
	    super.onStopLoading();
	    SysLog.vf("AsyncTaskLoader", "onStopLoading");
	    // Stopping cancels any load in flight; a cancelled result arrives in onCanceled.
	    cancelLoad();
	}
	
	@Override
	public void onCanceled(ComplexResult<Result> data) {
	    super.onCanceled(data);
	    SysLog.vf("AsyncTaskLoader", "onCancelled");
	    // releaseData is called with null when the cancelled result is null, so implementations
	    // must accept null.
	    if (data == null) {
	    	SysLog.vf("AsyncTaskLoader", "Null data in on cancelled");
	    	releaseData(null);
	    } else {
	    	releaseData(data.getData());
	    	setData(null);
	    }
	}

	@Override
	protected void onReset() {
		super.onReset();
		SysLog.vf("AsyncTaskLoader", "onReset");
		// Cancels first, then releases the database helper, then releases and clears the held
		// value.
		onStopLoading();
		releaseDBHelpder();
		releaseData(getData());
		setData(null);
	}

	@Override
	public void deliverResult(ComplexResult<Result> data) {
		SysLog.vf("AsyncTaskLoader", "deliverResult");
	    // After reset the incoming value is released instead of delivered; when abandoned it is
	    // neither delivered nor released.
	    if (isReset()) {
	        SysLog.vf("AsyncTaskLoader", "Reseted, releasing data");
	        if (data == null) {
	        	releaseData(null);
	        } else {
	        	releaseData(data.getData());
	        }
	        return;
	    } else if (isAbandoned()) {
	        SysLog.vf("AsyncTaskLoader", "Anadoned");
	        return;
	    }
	    
	    if (data != null) {
		    // setData returns the previous value and stores the new one even when not started, so
		    // a later onStartLoading can redeliver it. Example: held A, new B, with A and B
		    // distinct objects: B is delivered and A is released; if B is A itself, nothing is
		    // released.
		    Result oldData = setData(data.getData());
		    if (isStarted()) {
		        SysLog.vf("AsyncTaskLoader", "Delivering result");
		        super.deliverResult(data);
		    }
		    if (!isDataEqual(data.getData(), oldData)) {
	        	SysLog.vf("AsyncTaskLoader", "Data changed, releasing");
		        releaseData(oldData);
		    }
	    }
	}

	public String getName() {
		return mName;
	}

	public final void setName(String name) {
		this.mName = name;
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
	public AnLibNetworker getNetworker() {
		return mAppClient.getNetworker();		
	}

	@Override
	public AnLibApplication getAnLibApplication() {
		return mAppClient.getAnLibApplication();
	}

	@Override
	public void releaseDBHelpder() {
		mAppClient.releaseDBHelpder();
	}
}
