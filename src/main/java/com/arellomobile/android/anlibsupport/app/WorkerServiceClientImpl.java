/*
 * Every call goes through service(), which throws while no worker service is bound or more than
 * one is. The exceptions are the checkAndInit methods, which test isBound first and return
 * quietly. The two package fields are the only state, and they are written from outside this
 * class.
 */
package com.arellomobile.android.anlibsupport.app;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.logger.SysLog;

/**
 * Forwards worker calls to the one bound worker service. AnLibActivity sets mService when a worker
 * service connects and mInvalid when a second one does.
 */
class WorkerServiceClientImpl implements WorkerServiceClient {
	private static final String TAG = "WorkerServiceClient";

	/**
	 * Package-visible so AnLibActivity can set it. It stays null until a worker service connects.
	 */
	AnLibWorkerService mService;
	boolean mInvalid;

	/**
	 * Throws IllegalStateException when no worker service or more than one is bound.
	 */
	private AnLibWorkerService service() {
		// mInvalid is checked first, so with two services bound the error reports that case even
		// though mService is set.
		if (mInvalid) {
			throw new IllegalStateException("More than one AnLibWorkerService is bound");
		}
		if (mService == null) {
			throw new IllegalStateException("No AnLibWorkerService is bound");
		}
		return mService;
	}

	private boolean isBound() {
		// Logs and returns false in exactly the states where service() would throw.
		if (mInvalid || mService == null) {
			SysLog.wf(TAG, "Worker service is not bound, worker skipped");
			return false;
		}
		return true;
	}

	@Override
	public void checkAndInitWorker(String id, AbsWorker<?> worker) {
		if (isBound()) {
			initWorker(id, worker);
		}
	}

	@Override
	public void checkAndInitWorker(String id, WorkerFactory workerInitializator) {
		if (isBound()) {
			initWorker(id, workerInitializator);
		}
	}

	@Override
	public void initWorker(int mask, String id, AbsWorker<?> worker) {
		service().initWorker(mask, id, worker);
	}

	@Override
	public void cancelAllWorkers(int mask) {
		service().cancelAllWorkers(mask);
	}

	@Override
	public void cancelAllWorkers(int mask, String id) {
		service().cancelAllWorkers(mask, id);
	}

	@Override
	public void initWorker(String id, AbsWorker<?> worker) {
		service().initWorker(id, worker);
	}

	@Override
	public void initWorker(String id, WorkerFactory workerInitializator) {
		// Checking first avoids building a worker the service would drop. createWorker runs
		// synchronously on the calling thread, and service() checks the state again on each of its
		// two calls.
		if (service().getWorker(id) == null) {
			service().initWorker(id, workerInitializator.createWorker());
		}
	}

	@Override
	public void restartWorker(String id, AbsWorker<?> worker) {
		service().restartWorker(id, worker);
	}

	@Override
	public void cancelWorker(String id) {
		service().cancelWorker(id);
	}

	@Override
	public AbsWorker<?> getWorker(String id) {
		return service().getWorker(id);
	}

	/**
	 * Null while no worker service is bound.
	 */
	@Override
	public AnLibWorkerService getWorkerService() {
		// Unlike service(), being unbound is not an error here, but having two bound services
		// still is.
		if (mInvalid) {
			throw new IllegalStateException("More than one AnLibWorkerService is bound");
		}
		return mService;
	}
}
