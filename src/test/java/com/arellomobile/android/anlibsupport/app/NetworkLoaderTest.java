/*
 * Starts a local HTTP server that answers /ok with 200 and "hello" and any other path with 503 and
 * "down". One activity then runs two NetworkLoaders, one through initLoader and one through
 * restartLoader, each doing a GET through TextRequest. The test idles the main looper until both
 * callbacks have fired or ten seconds pass.
 */
package com.arellomobile.android.anlibsupport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.arellomobile.android.anlibsupport.network.AbsRequest;
import com.arellomobile.android.anlibsupport.network.NetworkException;
import com.arellomobile.android.anlibsupport.network.RequestInfo;
import com.arellomobile.android.anlibsupport.network.ServerApiException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/**
 * NetworkLoader started through AnLibActivity's initLoader / restartLoader delivers its result, or
 * the request's ServerApiException, to the activity's loader callbacks.
 */
public class NetworkLoaderTest {

	private HttpServer mServer;
	private String mBase;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and mBase is built from the port actually
		// bound.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			boolean ok = exchange.getRequestURI().getPath().equals("/ok");
			byte[] out = (ok ? "hello" : "down").getBytes(StandardCharsets.UTF_8);
			// The length sent with the headers must match the bytes written, or the client would
			// read a short or hanging body.
			exchange.sendResponseHeaders(ok ? 200 : 503, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, so the next test can start its own.
		mServer.stop(0);
	}

	public static class LoaderActivity extends AnLibActivity {
		Object mResult;
		Exception mError;

		@Override
		public void onLoaderComplete(int id, Object result) {
			mResult = result;
		}

		@Override
		public void onLoaderFail(int id, Exception cause) {
			mError = cause;
		}
	}

	static class TextRequest extends AbsRequest<String> {
		TextRequest(String url) {
			super(url, RequestInfo.Method.GET);
		}

		/**
		 * Reads the whole body as UTF-8 and wraps a read failure in ServerApiException.
		 */
		@Override
		protected String processResponse(InputStream inputStream) throws NetworkException {
			try {
				return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ServerApiException(e);
			}
		}
	}

	static NetworkLoader<String> loader(Context context, final String url) {
		return new NetworkLoader<String>(context) {
			@Override
			protected String doWork() throws Exception {
				return performRequest(new TextRequest(url));
			}
		};
	}

	@Test
	public void deliversResultAndError() throws Exception {
		LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();

		activity.initLoader(activity.getLoaderId("ok"), loader(activity, mBase + "/ok"));
		activity.restartLoader(activity.getLoaderId("fail"), loader(activity, mBase + "/fail"));

		long end = System.currentTimeMillis() + 10000;
		// Both fields are set only by the loader callbacks, so waiting until both are non-null
		// waits for both loaders. Idling the looper lets the posted callbacks run.
		while ((activity.mResult == null || activity.mError == null) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("hello", activity.mResult);
		assertTrue(String.valueOf(activity.mError), activity.mError instanceof ServerApiException);
	}
}
