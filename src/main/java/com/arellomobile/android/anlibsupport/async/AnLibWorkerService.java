/*
 * Keeps a map from string id to running job and runs each job's doWork on a pooled thread. Each
 * outcome is posted back to the main handler before it touches the map or dispatches an event. An
 * id is taken from the map when the job finishes or is cancelled, and a job finds itself gone or
 * flagged once it was cancelled or replaced, so its result is dropped and each job sends exactly
 * one end event. Masks group jobs so that cancelAllWorkers can stop one group at once.
 */
package com.arellomobile.android.anlibsupport.async;

import com.arellomobile.android.anlibsupport.app.AnLibService;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs AbsWorker jobs on background threads and reports them to the service listeners as
 * ServiceEvents carrying a WorkerInfo: -20 started, -21 completed, -22 failed, -23 cancelled.
 * Worker calls are made on the main thread, and results are reported there.
 */
public class AnLibWorkerService extends AnLibService {
	private static final String TAG = "AnLibWorkerService";

	public static final int EVENT_WORKER_STARTED = -20;
	public static final int EVENT_WORKER_COMPLETED = -21;
	public static final int EVENT_WORKER_FAILED = -22;
	public static final int EVENT_WORKER_CANCELLED = -23;

	/**
	 * Used by the mask-less initWorker and by restartWorker for an unknown id, so
	 * cancelAllWorkers(1) also reaches those jobs.
	 */
	private static final int DEFAULT_MASK = 1;

	/**
	 * Holds only jobs that have not yet ended. It is a plain HashMap because every read and write
	 * happens on the main thread.
	 */
	private final Map<String, Job> mJobs = new HashMap<String, Job>();

	private static class Job {
		private final int mMask;
		private final AbsWorker<?> mWorker;
		/**
		 * Assigned just after submit returns. onJobFinished and cancelWorker run later on the main
		 * thread, so they always see it set.
		 */
		private Future<?> mFuture;

		private Job(int mask, AbsWorker<?> worker) {
			mMask = mask;
			mWorker = worker;
		}
	}

	public void initWorker(String id, AbsWorker<?> worker) {
		initWorker(DEFAULT_MASK, id, worker);
	}

	/**
	 * Starts the worker unless one with this id is running, in which case that one is kept.
	 */
	public void initWorker(int mask, final String id, AbsWorker<?> worker) {
		// A duplicate id keeps the running job: the new worker is dropped and no event is sent for
		// it.
		if (mJobs.containsKey(id)) {
			SysLog.wf(TAG, "Worker " + id + " is already running");
			return;
		}
		final Job job = new Job(mask, worker);
		// Registered before the STARTED event, so a listener reacting to it already finds the
		// worker through getWorker.
		mJobs.put(id, job);
		dispatchServiceEvent(EVENT_WORKER_STARTED, new WorkerInfo<Object>(id, WorkerInfo.State.STARTED, null));
		job.mFuture = executor().submit(new Runnable() {
			@Override
			public void run() {
				// Data stays null when doWork throws, so a FAILED result carries only the
				// exception.
				final ComplexResult<Object> result = new ComplexResult<Object>(null);
				try {
					result.setData(job.mWorker.doWork());
				} catch (Exception e) {
					SysLog.df(TAG, "Worker " + id + " failed", e);
					result.setException(e);
				}
				// Hands the result to the main thread so that the map and the listeners are never
				// touched from the pool thread.
				mainHandler().post(new Runnable() {
					@Override
					public void run() {
						onJobFinished(id, job, result);
					}
				});
			}
		});
	}

	/**
	 * Example: after restartWorker("a"), the old job's result finds the new job under "a" and is
	 * dropped, while the new job's result passes the check and reports.
	 */
	private void onJobFinished(String id, Job job, ComplexResult<Object> result) {
		// A cancelled or replaced job has already been reported.
		if (mJobs.get(id) != job || job.mWorker.isCancelled()) {
			return;
		}
		mJobs.remove(id);
		// The outcome is chosen only by whether an exception was stored; a null return value still
		// counts as completed.
		if (result.getException() == null) {
			dispatchServiceEvent(EVENT_WORKER_COMPLETED, new WorkerInfo<Object>(id, WorkerInfo.State.COMPLETED, result));
		} else {
			dispatchServiceEvent(EVENT_WORKER_FAILED, new WorkerInfo<Object>(id, WorkerInfo.State.FAILED, result));
		}
	}

	public void restartWorker(String id, AbsWorker<?> worker) {
		int mask = DEFAULT_MASK;
		// An existing job's mask is kept for its replacement, and its cancellation sends CANCELLED
		// before the new job's STARTED.
		final Job job = mJobs.get(id);
		if (job != null) {
			mask = job.mMask;
			cancelWorker(id);
		}
		initWorker(mask, id, worker);
	}

	/**
	 * Cancels the running worker with this id (its thread is interrupted) and reports it cancelled.
	 */
	public void cancelWorker(String id) {
		// Removing first means the job's later result fails the identity check in onJobFinished
		// and is never reported.
		final Job job = mJobs.remove(id);
		if (job == null) {
			return;
		}
		// The flag is set before the interrupt, so doWork can stop either by polling isCancelled
		// or by reacting to the interrupt.
		job.mWorker.cancel();
		job.mFuture.cancel(true);
		dispatchServiceEvent(EVENT_WORKER_CANCELLED, new WorkerInfo<Object>(id, WorkerInfo.State.CANCELLED, null));
	}

	public void cancelAllWorkers(int mask) {
		cancelAllWorkers(mask, null);
	}

	public void cancelAllWorkers(int mask, String keptId) {
		// Iterates over a copy because cancelWorker removes entries, which would break iteration
		// over the live entry set.
		for (Map.Entry<String, Job> entry : new ArrayList<Map.Entry<String, Job>>(mJobs.entrySet())) {
			// Bitwise match: for example, a job with mask 3 is hit by cancelAllWorkers(2) because
			// 3 & 2 = 2, and mask 0 hits nothing. A null keptId equals no key, so nothing is
			// spared.
			if ((entry.getValue().mMask & mask) != 0 && !entry.getKey().equals(keptId)) {
				cancelWorker(entry.getKey());
			}
		}
	}

	/**
	 * The running worker with this id, or null.
	 */
	public AbsWorker<?> getWorker(String id) {
		final Job job = mJobs.get(id);
		return job == null ? null : job.mWorker;
	}

	/**
	 * Creates a cached thread pool on first use, so each job gets an idle pooled thread or a new
	 * one.
	 */
	private ExecutorService executor() {
		if (getExecutor() == null) {
			createExecutor(Executors.newCachedThreadPool());
		}
		return getExecutor();
	}

	@Override
	protected void onServiceDestroy() {
		super.onServiceDestroy();
		// No events are sent on destroy. Flagging the workers and clearing the map makes any
		// result still posted find no job and return silently.
		for (Job job : mJobs.values()) {
			job.mWorker.cancel();
		}
		mJobs.clear();
		stopExecutorNow();
	}
}
