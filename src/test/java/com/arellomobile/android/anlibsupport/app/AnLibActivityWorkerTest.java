/*
 * Binds a @Service activity to a real worker service created by Robolectric and checks the order
 * of callbacks the activity records. One test covers a successful worker run off the main thread,
 * then a failing worker. The other cancels a blocked worker, checks that it is dropped and
 * reported only as cancelled, and checks that stopping the activity unbinds the service.
 */
package com.arellomobile.android.anlibsupport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;


import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * A @Service activity gets its worker service bound on start and hears the workers it runs through
 * it; stop unbinds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnLibActivityWorkerTest {

	public static class JobService extends AnLibWorkerService {
	}

	@Service(JobService.class)
	public static class HostActivity extends AnLibActivity {
		/**
		 * Callbacks are appended in the order they arrive, so the tests can assert on positions
		 * and on the whole list.
		 */
		final List<String> events = new ArrayList<String>();
		WorkerInfo<?> lastInfo;

		@Override
		protected void onWorkerServiceConnect(AnLibWorkerService service) {
			events.add("connect");
		}

		@Override
		public void onWorkerStart(String id) {
			events.add("start " + id);
		}

		@Override
		public void onWorkerComplete(String id, WorkerInfo<?> result) {
			events.add("complete " + id);
			lastInfo = result;
		}

		@Override
		public void onWorkerFail(String id, WorkerInfo<?> exception) {
			events.add("fail " + id);
		}

		@Override
		public void onWorkerCancel(String id) {
			events.add("cancel " + id);
		}
	}

	private JobService mService;
	private ActivityController<HostActivity> mController;
	private HostActivity mActivity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, JobService.class);
		// Registered so that the activity's bind request can resolve to this component.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		mService = Robolectric.buildService(JobService.class).create().get();
		ShadowApplication shadowApp = shadowOf(app);
		// The bind returns this exact instance's binder, which is what lets the test compare
		// getWorkerService with mService by identity.
		shadowApp.setComponentNameAndServiceForBindService(name, mService.onBind(null));
		// With this off, unbinding never calls onServiceDisconnected. A null worker service after
		// stop therefore has to come from the activity's own unbinding.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);

		mController = Robolectric.buildActivity(HostActivity.class).setup();
		mActivity = mController.get();
		// Runs queued main-thread work, such as the connect callback, before any test reads
		// events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to five seconds. The main looper is idled between sleeps because callbacks
	 * posted to the main thread run only then. On timeout it fails and shows the events seen so
	 * far.
	 */
	private void waitFor(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!mActivity.events.contains(event) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + event + " in " + mActivity.events, mActivity.events.contains(event));
	}

	@Test
	public void workerRunsInServiceAndIsReported() throws Exception {
		assertEquals("connect", mActivity.events.get(0));
		assertSame(mService, mActivity.getWorkerService());

		final String[] thread = new String[1];
		mActivity.initWorker("job", new AbsWorker<String>() {
			@Override
			protected String doWork() {
				thread[0] = Thread.currentThread().getName();
				return "done";
			}
		});
		waitFor("complete job");
		assertEquals("start job", mActivity.events.get(1));
		assertEquals("job", mActivity.lastInfo.getId());
		assertEquals(WorkerInfo.State.COMPLETED, mActivity.lastInfo.getState());
		assertEquals("done", mActivity.lastInfo.getData());
		// A thread name different from the main looper's shows that doWork ran in the background.
		assertTrue("worked on " + thread[0], !Looper.getMainLooper().getThread().getName().equals(thread[0]));

		mActivity.initWorker("bad", new AbsWorker<String>() {
			@Override
			protected String doWork() throws Exception {
				throw new java.io.IOException("broken");
			}
		});
		waitFor("fail bad");
	}

	@Test
	public void cancelledWorkerIsReportedOnceAndStopUnbinds() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		mActivity.initWorker("long", new AbsWorker<String>() {
			@Override
			protected String doWork() throws Exception {
				release.await();
				return "late";
			}
		});
		// The worker is still blocked on the latch, so it is registered when it is cancelled.
		assertNotNull(mActivity.getWorker("long"));
		mActivity.cancelWorker("long");
		// Releasing the latch lets doWork return "late". The exact event list below shows that
		// this late result brings no complete callback.
		release.countDown();
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[connect, start long, cancel long]", mActivity.events.toString());
		assertNull(mActivity.getWorker("long"));

		mController.pause().stop();
		assertNull(mActivity.getWorkerService());
		// Exactly one connection was unbound: the one made on start.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
