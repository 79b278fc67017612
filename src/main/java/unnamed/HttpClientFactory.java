package unnamed;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Creates the client that SakashoRequest sends through.
 */
public final class HttpClientFactory {
    /**
     * Created eagerly when the class loads, so getInstance always returns the same factory.
     */
    private static final HttpClientFactory instance = new HttpClientFactory();

    public static HttpClientFactory getInstance() {
        return instance;
    }

    /**
     * The region's platform parameters are not read by this client.
     */
    public HttpTransport createClient(Context context, byte[] emojiMap) {
        // Each call builds a new client. The context and emojiMap are not read.
        return new CookieHttpClient(new AsyncHttpClient());
    }
}
