/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 6+ no longer has. Written here
 * from its callers (anlibsupport HttpClientConnector): newInstance, getParams, execute, close,
 * on Apache HttpClient 4.5's DefaultHttpClient. Like the original it sets the user agent and does
 * not follow redirects.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private final DefaultHttpClient mDelegate;

    private AndroidHttpClient(DefaultHttpClient delegate) {
        mDelegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // Only the user agent and redirects are set here; the platform class also sets 60-second
        // connection and socket timeouts and rejects requests made on the main thread.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        return new AndroidHttpClient(new DefaultHttpClient(params));
    }

    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    /**
     * Releases the connections; a second call does nothing more.
     */
    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }
}
