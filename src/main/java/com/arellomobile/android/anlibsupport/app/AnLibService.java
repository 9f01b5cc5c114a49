package com.arellomobile.android.anlibsupport.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;

import com.arellomobile.android.anlibsupport.imagecache.ImageCache;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.arellomobile.android.anlibsupport.network.AnLibNetworker;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Service base that owns the main-thread Handler, an optional primary background HandlerThread,
 * id-keyed HandlerThreads, executors and per-type listener lists. onCreate, onBind and onDestroy
 * are final, so subclasses use the onService* hooks instead.
 */
public class AnLibService extends Service implements IApplicationClient
{
	private static final String TAG = "AnLibService";

	private ApplicationClient mAppClient;
	private OrmLiteSqliteOpenHelper mHelper;
	private HashMap<Class<?>, LinkedList<Object>> mListeners;

	/**
	 * Main thread, assigned during start.
	 */
	private Thread mMainThread;
	/**
	 * Main looper handler
	 */
	private Handler mMainHandler;

	private SparseArray<BackHandlerThreadHolder> mBackThreadMap;
	private BackHandlerThreadHolder mPrimaryBackThread;

	private ExecutorService mPrimaryExecutor;
	private SparseArray<ExecutorService> mExecutorMap;

	/**
	 * Holds a background HandlerThread and the Handler bound to its looper.
	 * <p/>
	 * Both fields are assigned on thread start and cleared on thread cleanup.
	 */
	private static class BackHandlerThreadHolder
	{
		private HandlerThread mBackHandlerThread;
		private Handler mBackHandler;

		private BackHandlerThreadHolder()
		{

		}
	}

	@Override
	public final void onCreate()
	{
		// Every IApplicationClient method below delegates to this client, so it is assigned before
		// anything else runs.
		mAppClient = new ApplicationClient(this);

		super.onCreate();

		// Captured on the thread that runs onCreate. dispatchServiceEvent compares against it to
		// decide whether to post or call directly.
		mMainThread = Thread.currentThread();
		// A no-argument Handler binds to the current thread's looper, so it posts to the thread
		// that created the service.
		mMainHandler = new Handler();

		// All listener methods assume this map exists, so calling them before onCreate throws a
		// NullPointerException.
		mListeners = new HashMap<Class<?>, LinkedList<Object>>();

		// The subclass hook runs last, when the handler and listener map already exist.
		onServiceCreate();
	}

	protected void onServiceCreate()
	{

	}

	/**
	 * Returns ExecutorService if created previously
	 *
	 * @return Primary ExecutorService, <code><b>null</b></code> if not started
	 */
	protected ExecutorService getExecutor()
	{
		return mPrimaryExecutor;
	}

	/**
	 * Returns ExecutorService with predefined id if created previously
	 *
	 * @param id ExecutorService id
	 * @return ExecutorService with predefined id, <code><b>null</b></code> if not started
	 */
	protected ExecutorService getExecutor(int id)
	{
		// Null when no id-keyed executor was ever stored, or after stopAllExecutors cleared the
		// map.
		return mExecutorMap == null ? null : mExecutorMap.get(id);
	}

	/**
	 * Sets primary ExecutorService for later usage in service.
	 * <p/>
	 * This method is used to return to service life-cycle previously created
	 * ExecutorService. Not usable in general.
	 *
	 * @param executorService ExecutorService to store
	 */
	protected void createExecutor(ExecutorService executorService)
	{
		mPrimaryExecutor = executorService;
	}

	/**
	 * Sets ExecutorService with predefined id for later usage in service.
	 * <p/>
	 * This method is used to return to service life-cycle previously created
	 * ExecutorService. Not usable in general.
	 *
	 * @param id              Id of ExecutorService to create
	 * @param executorService ExecutorService to store
	 */
	protected void createExecutor(int id, ExecutorService executorService)
	{
		if (mExecutorMap == null)
		{
			mExecutorMap = new SparseArray<ExecutorService>();
		}

		mExecutorMap.put(id, executorService);
	}

	protected final void startBackHandlerThread()
	{
		startBackHandlerThread(null);
	}

	protected final void startBackHandlerThread(String name)
	{
		startBackHandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
	}

	protected final void startBackHandlerThread(String name, int priority)
	{
		// Only one primary thread may exist. A second start is logged and ignored, so the first
		// thread keeps its original name and priority.
		if (mPrimaryBackThread != null)
		{
			SysLog.wf(TAG, "Primary back thread already started");
			return;
		}

		if (TextUtils.isEmpty(name))
		{
			name = "BackHandlerThread";
		}

		mPrimaryBackThread = new BackHandlerThreadHolder();

		startThread(priority, name, mPrimaryBackThread);

	}

	protected final void stopBackHandlerThread()
	{
		if (mPrimaryBackThread == null)
		{
			SysLog.wf(TAG, "Primary back thread already stopped");
			return;
		}

		stopThread(mPrimaryBackThread);
		// The holder is dropped so the next start creates a fresh thread.
		mPrimaryBackThread = null;
	}

	protected final void interruptBackHandlerThread()
	{
		if (mPrimaryBackThread == null)
		{
			SysLog.wf(TAG, "Primary back thread already stopped");
			return;
		}

		// The looper is quit as well as the thread interrupted, since interrupt() alone leaves an
		// idle looper running. The references are dropped either way.
		interruptThread(mPrimaryBackThread);
		mPrimaryBackThread = null;
	}

	protected final void startBackHandlerThread(int id)
	{
		startBackHandlerThread(id, null);
	}

	protected final void startBackHandlerThread(int id, String name)
	{
		startBackHandlerThread(id, name, Process.THREAD_PRIORITY_BACKGROUND);
	}

	protected final void startBackHandlerThread(int id, String name, int priority)
	{
		// The map is created on the first id-keyed start. An id that is already present is logged
		// and its thread is left running.
		if (mBackThreadMap == null)
		{
			mBackThreadMap = new SparseArray<BackHandlerThreadHolder>();
		}
		else
		{
			BackHandlerThreadHolder older = mBackThreadMap.get(id);
			if (older != null)
			{
				SysLog.wf(TAG, "Secondary back thread with id: " + id + " already started");
				return;
			}
		}

		if (TextUtils.isEmpty(name))
		{
			name = "BackHandlerThread: " + id;
		}

		BackHandlerThreadHolder holder = new BackHandlerThreadHolder();
		startThread(priority, name, holder);

		// Stored only after the thread and its Handler exist.
		mBackThreadMap.put(id, holder);
	}

	private static void startThread(int priority, String name, BackHandlerThreadHolder holder)
	{
		holder.mBackHandlerThread = new HandlerThread(name, priority);
		holder.mBackHandlerThread.start();

		// getLooper() blocks until the new thread has prepared its looper, so the Handler is
		// always bound to that thread.
		holder.mBackHandler = new Handler(holder.mBackHandlerThread.getLooper());
	}

	protected final void stopBackHandlerThread(int id)
	{
		if (mBackThreadMap == null)
		{
			SysLog.wf(TAG, "Secondary back thread with id: " + id + " was not started");
			return;
		}

		BackHandlerThreadHolder holder = mBackThreadMap.get(id);

		if (holder == null)
		{
			SysLog.wf(TAG, "Secondary back thread with id: " + id + " already stopped or was not started");
			return;
		}

		stopThread(holder);
		mBackThreadMap.remove(id);
	}

	protected final void interruptBackHandlerThread(int id)
	{
		if (mBackThreadMap == null)
		{
			SysLog.wf(TAG, "Secondary back thread with id: " + id + " was not started");
			return;
		}

		BackHandlerThreadHolder holder = mBackThreadMap.get(id);

		if (holder == null)
		{
			SysLog.wf(TAG, "Secondary back thread with id: " + id + " already stopped or was not started");
			return;
		}

		interruptThread(holder);

		mBackThreadMap.remove(id);
	}

	private static void stopThread(BackHandlerThreadHolder holder)
	{
		// Quitting the looper ends it without running messages still queued.
		holder.mBackHandlerThread.quit();
		holder.mBackHandlerThread = null;
		holder.mBackHandler = null;
	}

	private static void interruptThread(BackHandlerThreadHolder holder)
	{
		holder.mBackHandlerThread.quit();
		holder.mBackHandlerThread.interrupt();
		holder.mBackHandlerThread = null;
		holder.mBackHandler = null;
	}

	/**
	 * No more task would be accepted after calling this method.
	 * <p/>
	 * Already running tasks not interrupted.<br/>
	 * Callback recipient may call tasks from callbacks, but
	 * they would be blocked immediately after calling ExecutorService
	 */
	protected void stopExecutor()
	{
		if (mPrimaryExecutor != null)
		{
			// shutdown() lets queued tasks finish. The field is cleared, so getExecutor() returns
			// null afterwards.
			mPrimaryExecutor.shutdown();
			mPrimaryExecutor = null;
		}
	}

	/**
	 * Stops all running tasks and returns list of not finished (including not started) tasks.
	 * Would not stop tasks, that do not support interruption.
	 * <p/>
	 * Callback recipient may call tasks from callbacks, but
	 * they would be blocked immediately after calling ExecutorService
	 *
	 * @return List of bypassed tasks (may not be interrupted properly)
	 */
	protected List<Runnable> stopExecutorNow()
	{
		// Returns null, not an empty list, when no primary executor was stored.
		List<Runnable> bypassedTasks = null;
		if (mPrimaryExecutor != null)
		{
			bypassedTasks = mPrimaryExecutor.shutdownNow();
			mPrimaryExecutor = null;
		}

		return bypassedTasks;
	}

	/**
	 * No more task would be accepted after calling this method.
	 * <p/>
	 * Already running tasks not interrupted.<br/>
	 * Callback recipient may call tasks from callbacks, but
	 * they would be blocked immediately after calling ExecutorService
	 */
	protected void stopExecutor(int id)
	{
		if (mExecutorMap != null)
		{
			ExecutorService executorService = mExecutorMap.get(id);
			if (executorService != null)
			{
				executorService.shutdown();
				mExecutorMap.remove(id);
			}
		}
	}

	/**
	 * Stops all running tasks and returns list of not finished (including not started) tasks.
	 * Would not stop tasks, that do not support interruption.
	 * <p/>
	 * Callback recipient may call tasks from callbacks, but
	 * they would be blocked immediately after calling ExecutorService
	 *
	 * @return List of bypassed tasks (may not be interrupted properly)
	 */
	protected List<Runnable> stopExecutorNow(int id)
	{
		List<Runnable> bypassedTasks = null;
		if (mExecutorMap != null)
		{
			ExecutorService executorService = mExecutorMap.get(id);
			if (executorService != null)
			{
				bypassedTasks = executorService.shutdownNow();
				mExecutorMap.remove(id);
			}
		}

		return bypassedTasks;
	}

	/**
	 * No more task would be accepted after calling this method.
	 * <p/>
	 * Already running tasks not interrupted.<br/>
	 * Callback recipient may call tasks from callbacks, but
	 * they would be blocked immediately after calling ExecutorService
	 */
	protected void stopAllExecutors()
	{
		if (mPrimaryExecutor != null)
		{
			mPrimaryExecutor.shutdown();
			mPrimaryExecutor = null;
		}

		if (mExecutorMap != null)
		{
			for (int i = 0; i < mExecutorMap.size(); i++)
			{
				ExecutorService executorService = mExecutorMap.valueAt(i);
				executorService.shutdown();
			}

			// The map is dropped entirely. A later createExecutor(id, ...) builds a new one.
			mExecutorMap.clear();
			mExecutorMap = null;
		}
	}

	/**
	 * Stops all running tasks of all executors.
	 * Would not stop tasks, that do not support interruption.
	 * <p/>
	 * Callback recipient may call tasks from callbacks, but
	 * they would be blocked immediately after calling ExecutorService
	 */
	protected void stopAllExecutorsNow()
	{
		if (mPrimaryExecutor != null)
		{
			mPrimaryExecutor.shutdownNow();
			mPrimaryExecutor = null;
		}

		if (mExecutorMap != null)
		{
			for (int i = 0; i < mExecutorMap.size(); i++)
			{
				ExecutorService executorService = mExecutorMap.valueAt(i);
				executorService.shutdownNow();
			}

			mExecutorMap.clear();
			mExecutorMap = null;
		}
	}

	protected void interruptAllThreads()
	{
		if (mPrimaryBackThread != null)
		{
			// Same steps as interruptThread, done inline for the primary holder.
			mPrimaryBackThread.mBackHandlerThread.quit();
			mPrimaryBackThread.mBackHandlerThread.interrupt();
			mPrimaryBackThread.mBackHandlerThread = null;
			mPrimaryBackThread.mBackHandler = null;

			mPrimaryBackThread = null;
		}

		if (mBackThreadMap != null)
		{
			for (int i = 0; i < mBackThreadMap.size(); i++)
			{
				BackHandlerThreadHolder threadHolder = mBackThreadMap.valueAt(i);
				interruptThread(threadHolder);
			}

			// The map is cleared but kept, unlike the executor map, which is set to null.
			mBackThreadMap.clear();
		}
	}

	protected void stopAllThreads()
	{
		if (mPrimaryBackThread != null)
		{
			mPrimaryBackThread.mBackHandlerThread.quit();
			mPrimaryBackThread.mBackHandlerThread = null;
			mPrimaryBackThread.mBackHandler = null;

			mPrimaryBackThread = null;
		}

		if (mBackThreadMap != null)
		{
			for (int i = 0; i < mBackThreadMap.size(); i++)
			{
				BackHandlerThreadHolder threadHolder = mBackThreadMap.valueAt(i);
				stopThread(threadHolder);
			}

			// Cleared but kept, so backThread(id) logs and returns null for every id.
			mBackThreadMap.clear();
		}
	}

	/**
	 * Return Primary-Handler thread, or <code><b>null</b></code> if thread is not
	 * started or already deleted
	 *
	 * @return HandlerThread object
	 */
	public HandlerThread backThread()
	{
		if (mPrimaryBackThread == null)
		{
			SysLog.wf(TAG, "Could not return back handler thread: back thread was not started.");
			return null;
		}

		return mPrimaryBackThread.mBackHandlerThread;
	}

	/**
	 * Return Primary-Handler, or <code><b>null</b></code> if thread is not
	 * started or already deleted
	 *
	 * @return Handler object
	 */
	public Handler backHandler()
	{
		if (mPrimaryBackThread == null)
		{
			SysLog.wf(TAG, "Could not return back handler: back thread was not started.");
			return null;
		}

		return mPrimaryBackThread.mBackHandler;
	}

	/**
	 * Return Non-Primary-Handler thread with predefined id, or
	 * <code><b>null</b></code> if thread is not
	 * started or already deleted
	 *
	 * @return HandlerThread object
	 */
	public HandlerThread backThread(int id)
	{
		BackHandlerThreadHolder holder = mBackThreadMap == null ? null : mBackThreadMap.get(id);

		if (mBackThreadMap == null || holder == null)
		{
			SysLog.wf(TAG, "Could not return back handler thread with id: " + id + " - back thread was not started.");
			return null;
		}

		return holder.mBackHandlerThread;
	}

	/**
	 * Return Non-Primary-Handler with predefined id, or
	 * <code><b>null</b></code> if thread is not
	 * started or already deleted
	 *
	 * @return Handler object
	 */
	public Handler backHandler(int id)
	{
		BackHandlerThreadHolder holder = mBackThreadMap == null ? null : mBackThreadMap.get(id);

		if (mBackThreadMap == null || holder == null)
		{
			SysLog.wf(TAG, "Could not return back handler with id: " + id + " - back thread was not started.");
			return null;
		}

		return holder.mBackHandler;
	}

	/**
	 * Returns the handler of the thread the service was created on
	 *
	 * @return Handler object
	 */
	public Handler mainHandler()
	{
		return mMainHandler;
	}

	/**
	 * Notifies inheritors of service bind via {@link #onServiceBind(android.content.Intent)}
	 * and returns a {@link LocalBinder} for this service.
	 */
	@Override
	public final IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder. All of them refer to this same service instance.
		SysLog.ifi(TAG, "Binded");
		onServiceBind(intent);

		return new LocalBinder(this);
	}

	/**
	 * Notifies inheritors of service unbind via {@link #onServiceUnbind(android.content.Intent)}.
	 *
	 * @return result of the parent class implementation
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		SysLog.ifi(TAG, "Unbinded");
		onServiceUnbind(intent);

		// The base Service returns false here, so onRebind is not requested.
		return super.onUnbind(intent);
	}

	/**
	 * Used to notify inheritors of service bind by parent class.
	 *
	 * @param intent Intent used to bind the service
	 */
	protected void onServiceBind(Intent intent)
	{

	}

	/**
	 * Used to notify inheritors of service unbind by parent class.
	 *
	 * @param intent Intent used to bind the service
	 */
	protected void onServiceUnbind(Intent intent)
	{

	}

	@Override
	public ImageCache getDiskImageCache()
	{
		return mAppClient.getDiskImageCache();
	}

	@Override
	public final ImageCache getMemImageCache()
	{
		return mAppClient.getMemImageCache();
	}

	@Override
	public OrmLiteSqliteOpenHelper getDBHelper()
	{
		// The helper is fetched once from the app client and cached until releaseDBHelpder.
		if (mHelper == null)
		{
			mHelper = mAppClient.getDBHelper();
		}

		return mHelper;
	}

	@Override
	public void releaseDBHelpder()
	{
		// The release is forwarded only while a helper is cached, so repeated calls release it
		// once.
		if (mHelper != null)
		{
			mAppClient.releaseDBHelpder();
			mHelper = null;
		}
	}

	@Override
	public AnLibNetworker getNetworker()
	{
		return mAppClient.getNetworker();
	}

	@Override
	public AnLibApplication getAnLibApplication()
	{
		return mAppClient.getAnLibApplication();
	}

	protected void onServiceDestroy()
	{

	}

	@Override
	public final void onDestroy()
	{
		// Threads and executors are not stopped here. A subclass has to stop them in
		// onServiceDestroy.
		super.onDestroy();

		onServiceDestroy();

		// This release goes through DBHelperApplication, not mAppClient, and happens only if a
		// helper was obtained.
		if (mHelper != null && getApplication() instanceof DBHelperApplication)
		{
			((DBHelperApplication) getApplication()).releaseDBHelper();
			mHelper = null;
		}

		// Each list is emptied before the map, so Iterables handed out earlier see no listeners.
		for (LinkedList<Object> listeners : mListeners.values())
		{
			listeners.clear();
		}

		mListeners.clear();
	}

	/**
	 * Binder for in-process binding. It hands clients a direct reference to the service.
	 */
	public static class LocalBinder extends Binder
	{
		private final AnLibService mService;

		public LocalBinder(AnLibService service)
		{
			mService = service;
		}

		public AnLibService getService()
		{
			return mService;
		}
	}

	//==================================
	// SERVICE MESSAGES
	//==================================

	protected final <T> Iterator<T> listenersIterator(Class<T> clazz)
	{
		// Unchecked cast. addListener accepts any Object, so a wrong element type shows up only as
		// a ClassCastException at use. Returns null if nothing was ever added for clazz, and an
		// empty iterator if the list was only cleared.
		LinkedList<T> listeners = (LinkedList<T>) mListeners.get(clazz);

		return listeners == null ? null : listeners.iterator();
	}

	protected final <T> Iterable<T> listenersIterable(Class<T> clazz)
	{
		// Returns the live list, not a copy, or null if nothing was ever added for clazz.
		return (LinkedList<T>) mListeners.get(clazz);
	}

	protected final <T> void setListener(Class<T> clazz, Object listener)
	{
		// Replaces every listener of this type. A null listener leaves the list empty.
		clearListener(clazz);
		addListener(clazz, listener);
	}

	protected <T> void clearListener(Class<T> clazz)
	{
		if (mListeners.containsKey(clazz))
		{
			mListeners.get(clazz).clear();
		}
	}

	protected final <T> void addListener(Class<T> clazz, Object listener)
	{
		if (listener == null)
		{
			return;
		}

		if (!mListeners.containsKey(clazz))
		{
			mListeners.put(clazz, new LinkedList<Object>());
		}

		// Duplicates are kept, so a listener added twice is notified twice.
		mListeners.get(clazz).add(listener);
	}

	protected final <T> void removeListener(Class<T> clazz, Object listener)
	{
		if (listener == null || !mListeners.containsKey(clazz))
		{
			return;
		}

		// don't care any more about passed type here
		LinkedList<Object> listeners = mListeners.get(clazz);

		Iterator<Object> iterator = listeners.iterator();

		while (iterator.hasNext())
		{
			Object listenerIt = iterator.next();
			// Compares by identity and removes every occurrence, not just the first.
			if (listenerIt == listener)
			{
				iterator.remove();
			}
		}
	}

	//==================================
	// SERVICE EVENTS
	//==================================

	/**
	 * Listener for receiving service events.
	 */
	public interface OnServiceEventListener
	{
		/**
		 * Receives events, handled by service.
		 *
		 * @param service Source service
		 * @param event   Sent event
		 */
		void onServiceEvent(AnLibService service, ServiceEvent event);
	}

	/**
	 * Attaches OnServiceEventListener.
	 *
	 * @param listener Listener to attach
	 */
	public void addOnServiceEventListener(OnServiceEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		addListener(OnServiceEventListener.class, listener);
	}

	/**
	 * Removes OnServiceEventListener.
	 *
	 * @param listener Listener to remove
	 */
	public void removeOnServiceEventListener(OnServiceEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		removeListener(OnServiceEventListener.class, listener);
	}

	/**
	 * Creates one-parameter event with type.
	 *
	 * @param eventType Event type
	 * @param param     Event parameter
	 * @return ServiceEvent
	 */
	public ServiceEvent createServiceEvent(int eventType, Object param)
	{
		// The source name is the runtime subclass's simple name.
		return new ServiceEvent(getClass().getSimpleName(), eventType, param);
	}

	/**
	 * Creates event with type and without parameter.
	 *
	 * @param eventType Event type
	 * @return ServiceEvent
	 */
	public ServiceEvent createServiceEvent(int eventType)
	{
		return createServiceEvent(eventType, null);
	}

	/**
	 * Sends event with type.
	 *
	 * @param eventType Event type
	 */
	public void dispatchServiceEvent(int eventType)
	{
		dispatchServiceEvent(eventType, null);
	}

	/**
	 * Sends event with type and parameter.
	 *
	 * @param eventType      Event type
	 * @param parameterValue Event parameter
	 */
	public void dispatchServiceEvent(int eventType, Object parameterValue)
	{
		dispatchServiceEvent(createServiceEvent(eventType, parameterValue));
	}

	/**
	 * Sends event with or without additional parameter.
	 *
	 * @param event ServiceEvent to send
	 */
	public void dispatchServiceEvent(ServiceEvent event)
	{
		// The live listener list is captured here and copied only when run() executes, so a
		// listener may add or remove listeners from inside onServiceEvent.
		EventDispatcher eventDispatcher = new EventDispatcher(this, event, listenersIterable(OnServiceEventListener.class));

		// Listeners always run on the main thread. From another thread the call is posted and
		// returns at once. On the main thread they run before this method returns.
		if (Thread.currentThread() != mMainThread)
		{
			mainHandler().post(eventDispatcher);
		}
		else
		{
			eventDispatcher.run();
		}
	}

	private static class EventDispatcher implements Runnable
	{
		private final AnLibService mService;
		private final ServiceEvent mEvent;
		private final Iterable<OnServiceEventListener> mServiceListeners;

		public EventDispatcher(AnLibService bindedService, ServiceEvent event, Iterable<OnServiceEventListener> serviceListeners)
		{
			mService = bindedService;
			mEvent = event;
			mServiceListeners = serviceListeners;
		}

		@Override
		public void run()
		{
			// Null when no listener of this type was ever added.
			if (mServiceListeners != null)
			{
				for (OnServiceEventListener serviceListener :
						new ArrayList<OnServiceEventListener>((Collection<OnServiceEventListener>) mServiceListeners))
				{
					serviceListener.onServiceEvent(mService, mEvent);
				}
			}
		}
	}
}
