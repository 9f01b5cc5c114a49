/*
 * Runs a real HTTP server on a free local port for each test and sends requests through
 * AnLibNetworker with either connector. It checks what the server received and that an error
 * status becomes a ServerApiException. The /echo context answers with the request's method, raw
 * query, X-Token and Content-Type headers and body as JSON; the /fail context always answers 500.
 * Both connectors run the same checks through postsMultipartAndFails.
 */
package com.arellomobile.android.anlibsupport.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnLibNetworkerTest {

	private HttpServer mServer;
	private String mBase;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into mBase once the server
		// has started; backlog 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes the request as JSON, gzipped when asked to
		mServer.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			JSONObject echo = new JSONObject();
			try {
				echo.put("method", exchange.getRequestMethod());
				echo.put("query", exchange.getRequestURI().getRawQuery());
				echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
				echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
				echo.put("body", new String(body, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			byte[] out = echo.toString().getBytes(StandardCharsets.UTF_8);
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			// The reply is gzipped only when the client asks for it. The request below asks, so a
			// passing echo check also shows the connector decompresses a gzip response.
			if (accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write(out);
				}
				out = zipped.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The length given here is sent as Content-Length, so it must match the bytes written
			// below.
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		mServer.createContext("/fail", exchange -> {
			byte[] out = "{\"error\":1}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	static class EchoRequest extends AbsJsonRequest<JSONObject> {
		EchoRequest(String url) {
			super(url);
		}

		@Override
		protected JSONObject readJson(JSONObject jsonObject) {
			return jsonObject;
		}

		@Override
		protected JSONObject readJson(JSONArray jsonArray) throws ServerApiException {
			throw new ServerApiException("array not expected");
		}
	}

	private static AnLibNetworker networker(final boolean httpClient) {
		Context context = RuntimeEnvironment.getApplication();
		// Overriding createConnector selects the connector under test; everything else is
		// AnLibNetworker's own.
		return new AnLibNetworker(context) {
			@Override
			protected RequestConnector createConnector(Context context) {
				return httpClient ? new HttpClientConnector(context) : new UrlConnectionConnector(context);
			}
		};
	}

	private void postsMultipartAndFails(boolean httpClient) throws Exception {
		EchoRequest request = new EchoRequest(mBase + "/echo");
		// The parameter travels in the URL even though the body is multipart. The server sees
		// q=a+b, with the space form-encoded as a plus.
		request.getRequestInfo().getParameters().put("q", "a b");
		request.getRequestInfo().addHeader("X-Token", "t1");
		RequestUtils.acceptGzip(request);
		// A fixed boundary makes the body and Content-Type predictable. The request then goes out
		// as POST, as the method check shows.
		new MultipartBuilder("XyZ").addPart("title", "Hello".getBytes(StandardCharsets.UTF_8)).apply(request);

		JSONObject echo = networker(httpClient).performRequest(request);

		assertEquals("POST", echo.getString("method"));
		assertEquals("q=a+b", echo.getString("query"));
		assertEquals("t1", echo.getString("token"));
		assertEquals("multipart/form-data; boundary=XyZ", echo.getString("type"));
		String body = echo.getString("body");
		assertTrue(body, body.startsWith("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n"));
		assertTrue(body, body.endsWith("\r\n\r\nHello\r\n--XyZ--"));

		try {
			networker(httpClient).performRequest(new EchoRequest(mBase + "/fail"));
			fail("500 must fail");
		} catch (ServerApiException expected) {
			// The exception message must contain the status code 500.
			assertTrue(expected.getMessage(), expected.getMessage().contains("500"));
		}
	}

	@Test
	public void urlConnectionConnector() throws Exception {
		postsMultipartAndFails(false);
	}

	@Test
	public void httpClientConnector() throws Exception {
		postsMultipartAndFails(true);
	}
}
