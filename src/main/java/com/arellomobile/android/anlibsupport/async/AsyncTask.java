/*
 * Queues each task as a FutureTask on one shared daemon thread, so tasks run strictly one at a
 * time in submission order. Three atomic flags coordinate the threads: mExecuted allows a single
 * execute, mTaskInvoked tells done() whether call() ever ran, and mCancelled decides at delivery
 * time between onPostExecute and onCancelled. Either call() or done() posts the result, never
 * both, so exactly one of the two callbacks runs per task.
 */
package com.arellomobile.android.anlibsupport.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Like android.os.AsyncTask: execute runs onPreExecute on the calling (main) thread, then
 * doInBackground on a background thread, one task after another, and delivers onPostExecute, or
 * onCancelled for a cancelled task, on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	/**
	 * Daemon so that a queued or running task does not keep the process's JVM alive.
	 */
	private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AnLib AsyncTask");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Created lazily under the class lock and bound to the main looper, whichever thread asks
	 * first.
	 */
	private static Handler sMainHandler;

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final AtomicBoolean mExecuted = new AtomicBoolean();
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
	/**
	 * Null until execute, so cancel before execute only sets the flag and returns true.
	 */
	private FutureTask<Result> mFuture;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		// compareAndSet lets exactly one caller pass, even when two threads race; every later call
		// throws.
		if (!mExecuted.compareAndSet(false, true)) {
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}
		onPreExecute();
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// Set before doInBackground so that done() knows call() ran and has already
				// posted.
				mTaskInvoked.set(true);
				Result result = null;
				try {
					result = doInBackground(params);
				} catch (RuntimeException e) {
					// A failed task counts as cancelled, so onCancelled runs instead of onPostExecute.
					mCancelled.set(true);
					throw e;
				} finally {
					// Runs on success and on failure alike, so a thrown task still gets its
					// callback, which is onCancelled with a null result because the flag was set
					// above.
					postResult(result);
				}
				return result;
			}
		}) {
			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException e) {
					// cancelled while waiting: nothing to deliver
				} catch (ExecutionException e) {
					// Reached only after doInBackground threw. The callback was already posted in
					// call(), and the cause is rethrown on the background thread.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
					// A task cancelled before it ran still gets its onCancelled.
					if (!mTaskInvoked.get()) {
						postResult(null);
					}
				}
			}
		};
		SERIAL_EXECUTOR.execute(mFuture);
		return this;
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Marks the task cancelled; with mayInterruptIfRunning a running doInBackground is interrupted.
	 * onCancelled then runs instead of onPostExecute.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		// Returns FutureTask's answer once executed, which is false when the task has already
		// finished or was already cancelled.
		return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
	}

	private void postResult(final Result result) {
		mainHandler().post(new Runnable() {
			@Override
			public void run() {
				// The flag is read when the post runs, so a cancel that arrives after
				// doInBackground returned but before delivery still yields onCancelled.
				if (isCancelled()) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
			}
		});
	}

	private static synchronized Handler mainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}
}
