/*
 * Activity base that runs an injector, a loader controller, service bindings and a worker-service
 * client off the FragmentActivity lifecycle. Service connects and disconnects become ServiceEvents
 * with actions -1 and -2, which onServiceEvent routes to overridable hooks, alongside worker job
 * events that it dispatches by WorkerInfo state. The activity records whether its state has been
 * saved, so fragment transactions given to deferCommit are either committed at once or queued
 * until onResume. Loader, fragment, worker, cache and database calls are forwarded to helper
 * objects, and the database helper is cached per activity.
 */
package com.arellomobile.android.anlibsupport.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;
import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.imagecache.ImageCacher;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class AnLibActivity extends FragmentActivity implements AbsLoader.LoaderListener, ServiceManager.ServiceManagerListener,
		AnLibService.OnServiceEventListener, IApplicationClient, WorkerServiceClient {

	private static final String TAG = "AnLibActivity";
	private final WorkerServiceClientImpl mWorkerClient = new WorkerServiceClientImpl();

	private ImageCacher mImageCacher;
	private Handler mMainHandler;
	private Injector mInjector;
	/**
	 * True after onSaveInstanceState or onStop and false again after onStart, onRestart and
	 * onResume; isCommitable reads it.
	 */
	private boolean mSavedState;
	/**
	 * Decides whether a service that connects gets this activity as event listener at once; it is
	 * false only between onStop and the next onStart.
	 */
	private boolean mNotStopped;
	/**
	 * Filled by deferCommit while state is saved, run and cleared in onResume, and discarded in
	 * onStop.
	 */
	private final List<DeferredCommit> mDeferredCommits = new ArrayList<DeferredCommit>();

	private ServiceManager mServiceManager;

	LoaderController mLoaderController;

	private ApplicationClient mAppClient;
	private OrmLiteSqliteOpenHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All helpers are created and the loader controller and injector are restored from the
		// bundle, which is null on a fresh start, before super.onCreate runs.
		mImageCacher = new ImageCacher(this);
		mMainHandler = new Handler();
		mAppClient = new ApplicationClient(this);
		mNotStopped = true;
		mInjector = Injector.init(this);
		mServiceManager = new ServiceManager(this);
		mSavedState = false;
		mLoaderController = new LoaderController(getSupportLoaderManager());
		mLoaderController.restore(savedInstanceState);
		mInjector.applyOnActivityCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		getSupportLoaderManager();
	}

	public Handler mainHandler() {
		return mMainHandler;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mInjector.applyOnActivityContentChange();
	}

	@Override
	protected void onStart() {
		// Re-registers on every bound service to match the removal in onStop, so service events
		// reach this activity only while it is started.
		for (AnLibService service: mServiceManager.getAllServices()) {
			service.addOnServiceEventListener(this);
		}
		mInjector.applyOnActivityStart();
		super.onStart();
		mNotStopped = true;
		mSavedState = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each transaction queued while state was saved, then empties the queue so none runs
		// twice.
		for (DeferredCommit deferrer : mDeferredCommits) {
			deferrer.run();
		}
		mDeferredCommits.clear();
		mNotStopped = true;
		mSavedState = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mNotStopped = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSavedState = false;
	}

	/**
	 * Commits with commitAllowingStateLoss while state is not saved; otherwise queues the
	 * transaction for onResume, and the queue is dropped if onStop follows.
	 */
	public void deferCommit(FragmentTransaction transaction) {
		if (isCommitable()) {
			transaction.commitAllowingStateLoss();
		} else {
			mDeferredCommits.add(new DeferredCommit(transaction));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mInjector.applyOnActivitySaveInstanceState(outState);
		mLoaderController.save(outState);
		mSavedState = true;
	}

	public void bindService(Class<? extends AnLibService> cls) {
		// Binds only when no connection exists for this class, using BIND_AUTO_CREATE; a repeat
		// request only logs a warning.
		if (!mServiceManager.hasConnection(cls)) {
			ServiceManager.checkService(this, cls);
			bindService(new Intent(this, cls), mServiceManager.getConnection(cls), BIND_AUTO_CREATE);
		} else {
			SysLog.wf(TAG, "Reqested service connection already exists.");
		}
	}

	public void unbindService(Class<? extends AnLibService> cls) {
		// Forgets the held worker service and clears its invalid flag when its runtime class
		// equals the one being unbound.
		if (mWorkerClient.mService != null && mWorkerClient.mService.getClass().equals(cls)) {
			mWorkerClient.mService = null;
			mWorkerClient.mInvalid = false;
		}
		if (mServiceManager.hasConnection(cls)) {
			unbindService(mServiceManager.getConnection(cls));
			mServiceManager.removeConnection(cls);
		} else {
			SysLog.wf(TAG, "Tried unbind not existed service connection");
		}
	}

	public AnLibService getService(String className) {
		return mServiceManager.getService(className);
	}

	public <T extends AnLibService> T getService(Class<T> cls) {
		return (T)mServiceManager.getService(cls);
	}

	@Override
	public void onServiceEvent(AnLibService service, ServiceEvent event) {
		// Actions -1 and -2 are the events built in onServiceConnected and onServiceDisconnected.
		// On disconnect the service passed is null, so that path reaches onServiceDisconnect with
		// null.
		switch (event.getAction()) {
		// service connected
		case -1:
			if (service instanceof AnLibWorkerService) {
				onWorkerServiceConnect((AnLibWorkerService)service);
			} else {
				onServiceConnect(service);
			}
			break;
		// service disconnected
		case -2:
			if (service instanceof AnLibWorkerService) {
				onWorkerServiceDisconnect((AnLibWorkerService)service);
			} else {
				onServiceDisconnect(service);
			}
			break;
		// worker job events
		case AnLibWorkerService.EVENT_WORKER_STARTED:
		case AnLibWorkerService.EVENT_WORKER_COMPLETED:
		case AnLibWorkerService.EVENT_WORKER_FAILED:
		case AnLibWorkerService.EVENT_WORKER_CANCELLED:
			resolveJobEvent(event);
			break;
		}
	}

	protected void onServiceConnect(AnLibService service) {}
	protected void onServiceDisconnect(AnLibService service) {}
	protected void onWorkerServiceConnect(AnLibWorkerService service) {}
	protected void onWorkerServiceDisconnect(AnLibWorkerService service) {}

	@SuppressWarnings("unchecked")
	private void resolveJobEvent(ServiceEvent event) {
		// The event data must be a WorkerInfo; the hook is chosen by its state, not by the event
		// action.
		final WorkerInfo<?> info = (WorkerInfo<?>)event.getData();
		switch(info.getState()) {
		case STARTED:
			onWorkerStart(info.getId());
			break;
		case COMPLETED:
			onWorkerComplete(info.getId(), info);
			break;
		case FAILED:
			onWorkerFail(info.getId(), info);
			break;
		case CANCELLED:
			onWorkerCancel(info.getId());
			break;
		}
	}

	public void onWorkerStart(String id) {}
	public void onWorkerComplete(String id, WorkerInfo<?> result) {}
	public void onWorkerFail(String id, WorkerInfo<?> exception) {}
	public void onWorkerCancel(String id) {}

	@Override
	public void checkAndInitWorker(String id, AbsWorker<?>  worker) {
		mWorkerClient.checkAndInitWorker(id, worker);
	}

	@Override
	public void checkAndInitWorker(String id, WorkerServiceClient.WorkerFactory workerInitializator) {
		mWorkerClient.checkAndInitWorker(id, workerInitializator);
	}

	@Override
	public void initWorker(int mask, String id, AbsWorker<?> worker) {
		mWorkerClient.initWorker(mask, id, worker);
	}

	@Override
	public void cancelAllWorkers(int mask) {
		mWorkerClient.cancelAllWorkers(mask);
	}

	@Override
	public void cancelAllWorkers(int mask, String id) {
		mWorkerClient.cancelAllWorkers(mask, id);
	}

	@Override
	public void initWorker(String id, AbsWorker<?> worker) {
		mWorkerClient.initWorker(id, worker);
	}

	@Override
	public void initWorker(String id, WorkerServiceClient.WorkerFactory workerInitializator) {
		mWorkerClient.initWorker(id, workerInitializator);
	}

	@Override
	public void restartWorker(String id, AbsWorker<?>  worker) {
		mWorkerClient.restartWorker(id, worker);
	}

	@Override
	public void cancelWorker(String id) {
		mWorkerClient.cancelWorker(id);
	}

	@Override
	public AbsWorker<?> getWorker(String id) {
		return mWorkerClient.getWorker(id);
	}

	@Override
	public AnLibWorkerService getWorkerService() {
		return mWorkerClient.getWorkerService();
	}

	@Override
	public final void onServiceConnected(String className, AnLibService service) {
		// When stopped, the listener is not added here; onStart adds it later.
		if (mNotStopped) {
			service.addOnServiceEventListener(this);
		}
		if (service instanceof AnLibWorkerService) {
			// The first worker service connected is kept; a later one only marks the client
			// invalid and does not replace it.
			if (mWorkerClient.mService != null) {
				mWorkerClient.mInvalid = true;
			} else {
				mWorkerClient.mService = (AnLibWorkerService)service;
			}
		}
		onServiceEvent(service, new ServiceEvent(className, -1, null));
	}

	@Override
	public final void onServiceDisconnected(String className) {
		// Matches the held worker service by its simple class name against the disconnected class
		// name, then clears it and its invalid flag.
		if (mWorkerClient.mService != null && className.equals(mWorkerClient.mService.getClass().getSimpleName())) {
			mWorkerClient.mService = null;
			mWorkerClient.mInvalid = false;
		}
		onServiceEvent(null, new ServiceEvent(className, -2, null));
	}

	public Fragment findFragment(String tag) {
		return FragmentHelper.findFragment(getSupportFragmentManager(), tag);
	}

	public Fragment findFragment(int id) {
		return FragmentHelper.findFragment(getSupportFragmentManager(), id);
	}

	public boolean hasFragment(String tag) {
		return FragmentHelper.hasFragment(getSupportFragmentManager(), tag);
	}

	public boolean hasFragment(int id) {
		return FragmentHelper.hasFragment(getSupportFragmentManager(), id);
	}

	public void addFragment(String tag, Fragment frag) {
		FragmentHelper.addFragment(getSupportFragmentManager(), tag, frag);
	}

	public void addFragmentLoss(String tag, Fragment frag) {
		FragmentHelper.addFragmentLoss(getSupportFragmentManager(), tag, frag);
	}

	public void addFragment(String tag, Fragment frag, int contId) {
		FragmentHelper.addFragment(getSupportFragmentManager(), tag, frag, contId);
	}

	public void addFragmentLoss(String tag, Fragment frag, int contId) {
		FragmentHelper.addFragmentLoss(getSupportFragmentManager(), tag, frag, contId);
	}

	/**
	 * Uses this activity as the loader listener; the overloads below take another listener.
	 */
	public <Result> AnLibLoader<Result> initLoader(int id, AnLibLoader<Result> loader) {
		return initLoader(id, loader, this);
	}

	public <Result> AnLibLoader<Result> restartLoader(int id, AnLibLoader<Result> loader) {
		return restartLoader(id, loader, this);
	}

	@Override
	public ImageCache getDiskImageCache() {
		return mAppClient.getDiskImageCache();
	}

	@Override
	public AnLibApplication getAnLibApplication() {
		return mAppClient.getAnLibApplication();
	}

	@Override
	public ImageCache getMemImageCache() {
		return mAppClient.getMemImageCache();
	}

	@Override
	public OrmLiteSqliteOpenHelper getDBHelper() {
		// Fetched from the application client once and reused until releaseDBHelpder or onDestroy
		// clears it.
		if (mHelper == null)
			mHelper = mAppClient.getDBHelper();
		return mHelper;
	}

	@Override
	public void releaseDBHelpder() {
		// Releases through the application client only when this activity holds a helper, so
		// repeated calls release once.
		if (mHelper != null) {
			mAppClient.releaseDBHelpder();
			mHelper = null;
		}
	}

	@Override
	public AnLibNetworker getNetworker() {
		return mAppClient.getNetworker();
	}

	public final DialogFactory getDialogFactory() {
		// Throws IllegalStateException unless the application is an AnLibApplication.
		if (!(getApplication() instanceof AnLibApplication)) {
			throw new IllegalStateException(
					"Could not get DialogFactoroy: application does not extends AnLibApplication");
		}
		return ((AnLibApplication) getApplication()).getDialogFactory();
	}

	public final DialogShower getDialogShower() {
		if (!(getApplication() instanceof AnLibApplication)) {
			throw new IllegalStateException(
					"Could not get Dialogshower: application does not extends AnLibApplication");
		}
		// Builds a new DialogShower on each call, bound to the current support fragment manager.
		final DialogFactory factory = ((AnLibApplication) getApplication()).getDialogFactory();
		return new DialogShower(getSupportFragmentManager(), factory);
	}

	@Override
	protected void onStop() {
		// Stops service events, marks state as saved so later transactions are queued, drops
		// pending transactions and cancels the image cacher's tasks.
		for (AnLibService service: mServiceManager.getAllServices()) {
			service.removeOnServiceEventListener(this);
		}
		mInjector.applyOnActivityStop();
		super.onStop();
		mSavedState = true;
		mNotStopped = false;
		mDeferredCommits.clear();
		mImageCacher.cancelTasks();
	}

	@Override
	protected void onDestroy() {
		mInjector.applyOnActivityDestroy();
		super.onDestroy();
		mNotStopped = false;
		// The helper is released through the application only when one is held and the activity is
		// finishing rather than changing configuration.
		if (mHelper != null && getApplication() instanceof DBHelperApplication) {
			if (!isChangingConfigurations()) {
				((DBHelperApplication) getApplication()).releaseDBHelper();
				mHelper = null;
			}
		}
	}

	/**
	 * False from onSaveInstanceState or onStop until the next onStart, onRestart or onResume.
	 */
	public boolean isCommitable() {
		return !mSavedState;
	}

	@Override
	public void onLoaderComplete(int id, Object result) {}

	@Override
	public void onLoaderFail(int id, Exception cause) {}

	@Override
	public void onLoaderDestroy(int id) {}

	public final int getFreeLoaderId() {
		return mLoaderController.getFreeLoaderId();
	}

	public final int getLoaderId(String name) {
		return mLoaderController.getLoaderId(name);
	}

	public final <Result> AnLibLoader<Result> initLoader(int id, AnLibLoader<Result> loader, AbsLoader.LoaderListener callback) {
		return mLoaderController.initLoader(id, loader, callback);
	}

	public <Result> AnLibLoader<Result> getLoader(int id) {
		return mLoaderController.getLoader(id);
	}

	public void destroyLoader(int id) {
		mLoaderController.destroyLoader(id);
	}

	public final <Result> AnLibLoader<Result> restartLoader(int id, AnLibLoader<Result> loader, AbsLoader.LoaderListener callback) {
		return mLoaderController.restartLoader(id, loader, callback);
	}

	public ImageCacher getImageCacher() {
		return mImageCacher;
	}
}
