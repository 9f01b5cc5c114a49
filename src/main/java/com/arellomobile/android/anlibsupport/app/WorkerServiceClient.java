/*
 * Implemented by WorkerServiceClientImpl, which passes every call to the single bound
 * AnLibWorkerService. Ids name single workers, and masks group workers so several can be cancelled
 * together.
 */
package com.arellomobile.android.anlibsupport.app;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;

/**
 * Worker calls on the bound AnLibWorkerService. A worker keeps running while its id is in use: a
 * second init with that id is dropped, restart replaces it.
 */
public interface WorkerServiceClient {

	/**
	 * Makes a worker only when one is started.
	 */
	interface WorkerFactory {
		AbsWorker<?> createWorker();
	}

	/**
	 * Like initWorker, but when no worker service is bound the call is skipped with a warning
	 * instead of failing.
	 */
	void checkAndInitWorker(String id, AbsWorker<?> worker);

	void checkAndInitWorker(String id, WorkerFactory workerInitializator);

	/**
	 * The mask tags the worker for cancelAllWorkers. For example, a worker started with mask 5 is
	 * cancelled by mask 4, which shares bit 4, but not by mask 2.
	 */
	void initWorker(int mask, String id, AbsWorker<?> worker);

	/**
	 * Cancels every running worker whose mask shares a bit with the given one.
	 */
	void cancelAllWorkers(int mask);

	/**
	 * Same, but the worker with the given id keeps running.
	 */
	void cancelAllWorkers(int mask, String id);

	void initWorker(String id, AbsWorker<?> worker);

	/**
	 * The factory is called only when no worker with this id exists, so nothing is built for an
	 * init that would be dropped.
	 */
	void initWorker(String id, WorkerFactory workerInitializator);

	void restartWorker(String id, AbsWorker<?> worker);

	void cancelWorker(String id);

	AbsWorker<?> getWorker(String id);

	AnLibWorkerService getWorkerService();
}
