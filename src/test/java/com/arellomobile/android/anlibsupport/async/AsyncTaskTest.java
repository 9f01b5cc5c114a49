/*
 * Runs an AsyncTask subclass that doubles its argument, recording each callback's name and the
 * thread it ran on. The first part checks order and threads of a normal run. The second cancels a
 * task right after execute and checks that onCancelled runs on the main thread instead of
 * onPostExecute.
 */
package com.arellomobile.android.anlibsupport.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * doInBackground runs off the main thread; onPreExecute, onPostExecute and onCancelled on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

	private static class Task extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Synchronized lists because doInBackground writes from a worker thread while the test
		 * thread reads.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

		@Override
		protected void onPreExecute() {
			calls.add("pre");
			threads.add(Thread.currentThread());
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			threads.add(Thread.currentThread());
			return params[0] * 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			calls.add("post " + result);
			threads.add(Thread.currentThread());
		}

		@Override
		protected void onCancelled() {
			calls.add("cancelled");
			threads.add(Thread.currentThread());
		}
	}

	/**
	 * Gives up quietly after five seconds; the assertions that follow then fail and show the calls
	 * seen so far.
	 */
	private static void waitForCalls(Task task, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (task.calls.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void threadsOfEachStepAndCancel() throws Exception {
		Thread main = Thread.currentThread();
		Task task = new Task();
		task.execute(21);
		waitForCalls(task, 2);
		assertEquals("[pre, post 42]", task.calls.toString());
		assertEquals(main, task.threads.get(0));
		// Index 1 is the doInBackground entry, which adds a thread but no call.
		assertNotSame(main, task.threads.get(1));
		assertEquals(main, task.threads.get(2));

		Task cancelled = new Task();
		cancelled.execute(1);
		cancelled.cancel(true);
		waitForCalls(cancelled, 2);
		// The extra wait and idle give any further callback time to be recorded before the exact
		// list is compared.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[pre, cancelled]", cancelled.calls.toString());
		// Only the last entry is checked, because doInBackground may or may not have added a
		// thread before the cancel callback.
		assertEquals(main, cancelled.threads.get(cancelled.threads.size() - 1));
	}
}
