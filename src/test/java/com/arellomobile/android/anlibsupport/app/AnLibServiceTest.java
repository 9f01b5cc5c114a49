/*
 * Creates a bare service through Robolectric and calls its executor, back-thread and listener
 * methods directly. The tests check three things: an executor registered under id -1 comes back
 * from getExecutor for that id; interrupting the back handler thread makes it end within five
 * seconds; and a listener may remove itself during dispatch without the remaining listeners
 * missing that event.
 */
package com.arellomobile.android.anlibsupport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Executors, back threads and event listeners of the service base.
 */
@RunWith(RobolectricTestRunner.class)
public class AnLibServiceTest {

	private AnLibService mService;

	@Before
	public void setUp() {
		mService = Robolectric.buildService(AnLibService.class).create().get();
	}

	@Test
	public void firstIdKeyedExecutorMayHaveANegativeId() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		mService.createExecutor(-1, executor);
		assertSame(executor, mService.getExecutor(-1));
		// Ends the test by stopping every executor, including the one created here.
		mService.stopAllExecutors();
	}

	@Test
	public void interruptedBackThreadEnds() throws Exception {
		mService.startBackHandlerThread();
		HandlerThread thread = mService.backThread();
		mService.interruptBackHandlerThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void listenerRemovingItselfLetsTheOthersHearTheEvent() {
		final List<String> heard = new ArrayList<String>();
		mService.addOnServiceEventListener(new AnLibService.OnServiceEventListener() {
			@Override
			public void onServiceEvent(AnLibService service, ServiceEvent event) {
				heard.add("once");
				service.removeOnServiceEventListener(this);
			}
		});
		mService.addOnServiceEventListener(new AnLibService.OnServiceEventListener() {
			@Override
			public void onServiceEvent(AnLibService service, ServiceEvent event) {
				heard.add("always");
			}
		});
		mService.dispatchServiceEvent(1);
		mService.dispatchServiceEvent(2);
		// The first dispatch reaches both listeners and the second only the one left, giving once,
		// always, always.
		assertEquals("[once, always, always]", heard.toString());
	}
}
