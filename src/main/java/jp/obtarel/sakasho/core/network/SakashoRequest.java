/*
 * Builds and sends one signed API call. Setters fill the per-instance path, method, body, headers
 * and cache settings. send or sendRaw then, on the main thread, sign the raw body and either
 * answer from ResponseCache on a hit or pass the request to the shared HttpTransport. The
 * transport, base URL, Base64 device data and response cache are statics that initialize must set
 * before any send. send wraps the listener in SessionRetryCallback with this request and playerId,
 * while sendRaw hands the listener over directly.
 */
package jp.obtarel.sakasho.core.network;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;

import unnamed.CacheEntry;
import unnamed.CachingResponseDelegate;
import unnamed.CallbackAdapter;
import unnamed.EmptyRequestBody;
import unnamed.HttpClientFactory;
import unnamed.HttpTransport;
import unnamed.JsonUtil;
import unnamed.RequestBody;
import unnamed.ResponseCache;
import unnamed.ResponseCallback;
import unnamed.TransportCallback;
import unnamed.SessionRetryCallback;
import unnamed.StringCodec;
import unnamed.UrlUtil;

/**
 * Builder for one signed API request; the client, base URL, device data and player id are shared
 * statics set by initialize.
 */
public class SakashoRequest {
    private static String baseUrl;
    private static String deviceData;
    private static final RequestBody emptyBody = new EmptyRequestBody();
    private static int playerId;
    /**
     * Stays null until initialize succeeds; send, sendRaw and the session helpers all dereference
     * it.
     */
    private static HttpTransport platformClient = null;
    private String apiPath;
    private boolean cacheEnabled = false;
    private String cacheKey = "_default";
    /**
     * Index into HttpMethod.METHOD_NAMES: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 PATCH. It selects both
     * the signed method name and the transport call in send.
     */
    private int httpMethod = 0;
    /**
     * Per-request headers passed to each transport call; the gameid and UIID headers are instead
     * added once to the transport in initialize.
     */
    private Map<String, String> headers = new HashMap();
    /**
     * Defaults to the shared empty body, so GET and DELETE requests need no setRequestBody call.
     */
    private RequestBody requestBody = emptyBody;

    public static final class HttpMethod {
        public static final String[] METHOD_NAMES = new String[]{"GET", "POST", "PUT", "DELETE", "PATCH"};

        /**
         * Returns null for an index outside 0 to 4, e.g. nameOf(5); send still computes a
         * signature with that null name before its switch rejects the index.
         */
        public static String nameOf(int i) {
            if (i < 0 || i >= METHOD_NAMES.length) {
                return null;
            }
            return METHOD_NAMES[i];
        }
    }

    /**
     * Native signer over method name, API path and raw body. Its Base64 result becomes the
     * signature header and, together with cacheKey, the cache lookup key.
     */
    private native byte[] generateRequestSignature(String method, String path, byte[] body);

    public final SakashoRequest setApiPath(String path) {
        this.apiPath = path;
        return this;
    }

    public final SakashoRequest setHttpMethod(int method) {
        this.httpMethod = method;
        return this;
    }

    public final SakashoRequest setRequestBody(RequestBody body) {
        this.requestBody = body;
        return this;
    }

    public final SakashoRequest setCdrfToken(String token) {
        if (token != null) {
            this.headers.put("X-Sakasho-CDRFToken", token);
        }
        return this;
    }

    /**
     * With caching on, a stored entry under cacheKey and the request signature answers the call
     * without any network traffic.
     */
    public final SakashoRequest enableCache(boolean enable) {
        this.cacheEnabled = enable;
        return this;
    }

    public final SakashoRequest setCacheKey(String key) {
        this.cacheKey = key;
        return this;
    }

    public final SakashoRequest setActiveGameId(String gameId) {
        if (gameId != null) {
            this.headers.put("X-Sakasho-Active-Gameid", gameId);
        }
        return this;
    }

    /**
     * Sends whatever deviceData holds; before initialize runs that is null. The argument is
     * unused.
     */
    public final SakashoRequest addDeviceData(boolean append) {
        this.headers.put("X-Sakasho-Device-Data", deviceData);
        return this;
    }

    public final void send(final ResponseCallback listener) {
        SakashoSystem.runOnMainThread(new Runnable() {
            public final void run() {
                // Created before the cache check, so cached responses also flow through the retry
                // wrapper.
                ResponseCallback retryListener = new SessionRetryCallback(listener, SakashoRequest.this, SakashoRequest.playerId);
                // DELETE requests are sent without a body
                if (SakashoRequest.this.httpMethod == 3 && SakashoRequest.this.requestBody.getRawBody().length > 0) {
                    // Done before signing, so a DELETE is always signed over an empty raw body.
                    SakashoRequest.this.requestBody = emptyBody;
                }
                String requestSignature = UrlUtil.base64Encode(SakashoRequest.this.generateRequestSignature(HttpMethod.nameOf(SakashoRequest.this.httpMethod), SakashoRequest.this.apiPath, SakashoRequest.this.requestBody.getRawBody()));
                if (SakashoRequest.this.cacheEnabled) {
                    CacheEntry cache = ResponseCache.instance.get(SakashoRequest.this.cacheKey, requestSignature);
                    if (cache != null) {
                        // A cache hit returns here, before the signature header is set or the
                        // transport is touched.
                        retryListener.onSuccess(cache.statusCode, cache.headers, cache.body);
                        return;
                    }
                }
                SakashoRequest.this.headers.put("X-Sakasho-Request-Signature", requestSignature);
                // baseUrl and apiPath are concatenated with no separator added, so one of them
                // must supply the slash.
                String url = SakashoRequest.baseUrl + SakashoRequest.this.apiPath;
                CallbackAdapter adapter = new CallbackAdapter(retryListener);
                TransportCallback delegate = adapter;
                if (SakashoRequest.this.cacheEnabled) {
                    // On a miss, the adapter is wrapped with the same key and signature used for
                    // the lookup.
                    delegate = new CachingResponseDelegate(SakashoRequest.this.cacheKey, requestSignature, adapter);
                }
                // Only "https" URLs are sent
                if (url.charAt(4) != 's') {
                    // For an http URL the fifth character is ':', so the method returns here and
                    // the listener is never called.
                    return;
                }
                switch (SakashoRequest.this.httpMethod) {
                    case 0:
                        SakashoRequest.platformClient.get(url, SakashoRequest.this.headers, delegate);
                        return;
                    case 1:
                        SakashoRequest.platformClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody, delegate);
                        return;
                    case 2:
                        SakashoRequest.platformClient.put(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody, delegate);
                        return;
                    case 3:
                        SakashoRequest.platformClient.delete(url, SakashoRequest.this.headers, delegate);
                        return;
                    case 4:
                        // PATCH goes out as a POST with an override header naming PATCH; the
                        // signature was still computed with the PATCH name.
                        SakashoRequest.this.headers.put("X-HTTP-Method-Override", HttpMethod.nameOf(4));
                        SakashoRequest.platformClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody, delegate);
                        return;
                    default:
                        // Reached only for indices outside 0 to 4; the exception is thrown inside
                        // the main-thread runnable, not from send itself.
                        throw new RuntimeException("Unsupported http method: " + SakashoRequest.this.httpMethod);
                }
            }
        });
    }

    /**
     * Same steps as send, but the listener is used directly, so responses, cache hits included,
     * skip the session retry wrapper.
     */
    public final void sendRaw(final ResponseCallback listener) {
        SakashoSystem.runOnMainThread(new Runnable() {
            public final void run() {
                // DELETE requests are sent without a body
                if (SakashoRequest.this.httpMethod == 3 && SakashoRequest.this.requestBody.getRawBody().length > 0) {
                    SakashoRequest.this.requestBody = emptyBody;
                }
                String requestSignature = UrlUtil.base64Encode(SakashoRequest.this.generateRequestSignature(HttpMethod.nameOf(SakashoRequest.this.httpMethod), SakashoRequest.this.apiPath, SakashoRequest.this.requestBody.getRawBody()));
                if (SakashoRequest.this.cacheEnabled) {
                    CacheEntry cache = ResponseCache.instance.get(SakashoRequest.this.cacheKey, requestSignature);
                    if (cache != null) {
                        listener.onSuccess(cache.statusCode, cache.headers, cache.body);
                        return;
                    }
                }
                SakashoRequest.this.headers.put("X-Sakasho-Request-Signature", requestSignature);
                String url = SakashoRequest.baseUrl + SakashoRequest.this.apiPath;
                CallbackAdapter adapter = new CallbackAdapter(listener);
                TransportCallback delegate = adapter;
                if (SakashoRequest.this.cacheEnabled) {
                    delegate = new CachingResponseDelegate(SakashoRequest.this.cacheKey, requestSignature, adapter);
                }
                // Only "https" URLs are sent
                if (url.charAt(4) != 's') {
                    return;
                }
                switch (SakashoRequest.this.httpMethod) {
                    case 0:
                        SakashoRequest.platformClient.get(url, SakashoRequest.this.headers, delegate);
                        return;
                    case 1:
                        SakashoRequest.platformClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody, delegate);
                        return;
                    case 2:
                        SakashoRequest.platformClient.put(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody, delegate);
                        return;
                    case 3:
                        SakashoRequest.platformClient.delete(url, SakashoRequest.this.headers, delegate);
                        return;
                    case 4:
                        SakashoRequest.this.headers.put("X-HTTP-Method-Override", HttpMethod.nameOf(4));
                        SakashoRequest.platformClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody, delegate);
                        return;
                    default:
                        throw new RuntimeException("Unsupported http method: " + SakashoRequest.this.httpMethod);
                }
            }
        });
    }

    public static void initialize(Context context, String gameId, String userAgent, JSONObject deviceInfo, String baseUrl, byte[] emojiMap) {
        try {
            // If no client can be created, initialize returns early and leaves platformClient,
            // baseUrl, deviceData and the cache as they were.
            platformClient = HttpClientFactory.getInstance().createClient(context, emojiMap);
        } catch (Exception e) {
            return;
        }
        platformClient.init(context);
        platformClient.addHeader("X-Sakasho-Gameid", gameId);
        // A missing uiid key gives an empty header value instead of an error.
        platformClient.addHeader("X-Sakasho-UIID", JsonUtil.getStringOr(deviceInfo, "uiid", ""));
        platformClient.setUserAgent(userAgent);
        // The whole deviceInfo object is Base64-encoded as the device data header value.
        deviceData = UrlUtil.base64Encode(StringCodec.stringToBytes(deviceInfo.toString()));
        // The parameter shadows the field, hence the qualified name.
        SakashoRequest.baseUrl = baseUrl;
        // A fresh cache replaces any earlier one, so entries do not survive a second initialize.
        ResponseCache.instance = new ResponseCache();
        // Runs last, so each initialize leaves the new client without a session.
        platformClient.clearSession();
    }

    public static void setPlayerId(int id) {
        // send reads this when its runnable runs, not when the request is built, so a change
        // between building and sending takes effect.
        playerId = id;
    }

    public static int getPlayerId() {
        return playerId;
    }

    /**
     * These delegate to platformClient and throw a NullPointerException if initialize never
     * created it.
     */
    public static String getSessionId() {
        return platformClient.getSessionId();
    }

    public static void clearSession() {
        platformClient.clearSession();
    }

    public static Object getSessionExtra() {
        // Returns the transport's cookie store, typed as Object.
        return platformClient.getCookieStore();
    }
}
