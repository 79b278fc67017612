/*
 * Implements the HTTP transport on top of an AsyncHttpClient and adds a persistent cookie store
 * that carries the player session. init must run first: it creates the store and registers it in
 * the client's HTTP context, and getSessionId, clearSession and getCookieStore all read that
 * store. The store is a static field, so every instance shares the store made by the latest init
 * call. Each request method converts the header map, wraps the caller's TransportCallback in an
 * ApacheResponseHandler and hands the call to the client with a null context.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;

public class CookieHttpClient implements HttpTransport {

    private AsyncHttpClient httpClient;
    /**
     * Static and assigned only in init, so it is null until init has run on some instance.
     */
    private static CookieStore cookieStore;

    public CookieHttpClient(AsyncHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * An empty map yields null rather than an empty array, so requests without extra headers pass
     * null headers to the client.
     */
    private static Header[] toHeaders(Map<String, String> headers) {
        Header[] result = null;

        if (headers.size() > 0) {
            List<Header> headerList = new ArrayList<Header>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                Header header = new BasicHeader(entry.getKey(), entry.getValue());
                headerList.add(header);
            }

            result = headerList.toArray(new Header[0]);
        }

        return result;
    }

    @Override
    public final void init(Context context) {
        // Replaces any store set by an earlier init on this or another instance.
        cookieStore = new PersistentCookieStore(context);
        // Set this in http context
        httpClient.getHttpContext().setAttribute("http.cookie-store", cookieStore);
    }

    @Override
    public final void addHeader(String key, String value) {
        httpClient.addHeader(key, value);
    }

    @Override
    public final void get(String apiPath, Map<String, String> headers, TransportCallback callback) {
        httpClient.get(null, apiPath, toHeaders(headers), null, new ApacheResponseHandler(callback));
    }

    @Override
    public final void post(String apiPath, Map<String, String> headers, RequestBody body, TransportCallback callback) {
        // The body bytes and content type both come from the RequestBody and are sent unchanged.
        httpClient.post(null, apiPath, toHeaders(headers), new ByteArrayEntity(body.getBody()),
                body.getContentType(), new ApacheResponseHandler(callback));
    }

    @Override
    public final void put(String apiPath, Map<String, String> headers, RequestBody body, TransportCallback callback) {
        httpClient.put(null, apiPath, toHeaders(headers), new ByteArrayEntity(body.getBody()),
                body.getContentType(), new ApacheResponseHandler(callback));
    }

    @Override
    public final void delete(String apiPath, Map<String, String> headers, TransportCallback callback) {
        httpClient.delete(null, apiPath, toHeaders(headers), new ApacheResponseHandler(callback));
    }

    @Override
    public final String getSessionId() {
        String result = null;

        // Returns the URL-decoded value of the first cookie named player_session_id, or null when
        // no such cookie is stored; a stored value abc%3D1 gives abc=1.
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie c : cookies) {
            if (!"player_session_id".equals(c.getName())) {
                continue;
            }

            String value = c.getValue();
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // 起こり得ない
                throw new RuntimeException("Can't happen!", e);
            }

            result = value;
            break;
        }

        return result;
    }

    @Override
    public final void clearSession() {
        // The session cookie is overwritten with an empty value that expired at the epoch. The old
        // cookie's domain and path are reused so the new cookie replaces the same entry.
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie c : cookies) {
            if (!"player_session_id".equals(c.getName())) {
                continue;
            }

            // 期限切れの空セッションIDで上書きする
            BasicClientCookie newCookie = new BasicClientCookie("player_session_id", "");
            newCookie.setDomain(c.getDomain());
            newCookie.setPath(c.getPath());
            newCookie.setExpiryDate(new Date(0L));
            cookieStore.addCookie(newCookie);

            break;
        }

        // The login state is reset even when no session cookie was found: the stored session id
        // becomes empty and the player id 0.
        SakashoLogin.updateSessionId("");
        SakashoRequest.setPlayerId(0);
    }

    @Override
    public final Object getCookieStore() {
        return cookieStore;
    }

    @Override
    public final void setUserAgent(String useragent) {
        // The user agent is set on the underlying client's parameters, so it applies to later
        // requests from this client.
        HttpProtocolParams.setUserAgent(httpClient.getHttpClient().getParams(), useragent);
    }
}
