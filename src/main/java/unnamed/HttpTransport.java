/*
 * Declares what a request sender needs from an HTTP client: setup with a Context, default headers,
 * GET, POST, PUT and DELETE each answering through a TransportCallback, and access to the session
 * id, cookie store and user agent.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * The client SakashoRequest sends through; the session lives in its cookie store.
 */
public interface HttpTransport {
    void init(Context context);

    void addHeader(String key, String value);

    void get(String url, Map<String, String> headers, TransportCallback callback);

    void post(String url, Map<String, String> headers, RequestBody body, TransportCallback callback);

    void put(String url, Map<String, String> headers, RequestBody body, TransportCallback callback);

    void delete(String url, Map<String, String> headers, TransportCallback callback);

    String getSessionId();

    void clearSession();

    Object getCookieStore();

    void setUserAgent(String userAgent);
}
