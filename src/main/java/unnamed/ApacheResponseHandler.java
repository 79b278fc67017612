/*
 * Adapts loopj's success and failure callbacks to a TransportCallback, converting Apache headers
 * into HttpHeader values. Null headers and bodies become empty arrays, so the callback never gets
 * null for either.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Hands loopj's answer on as a TransportCallback, with non-null headers and body.
 */
final class ApacheResponseHandler extends AsyncHttpResponseHandler {
    private final TransportCallback callback;

    ApacheResponseHandler(TransportCallback callback) {
        this.callback = callback;
    }

    /**
     * A null header array gives an empty array; otherwise each header's name and value are copied
     * in the same order.
     */
    private static HttpHeader[] convert(Header[] headers) {
        if (headers == null) {
            return new HttpHeader[0];
        }
        HttpHeader[] result = new HttpHeader[headers.length];
        for (int i = 0; i < headers.length; i++) {
            result[i] = new HttpHeader(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        // A null body is passed on as an empty byte array.
        callback.onResponse(statusCode, convert(headers), body != null ? body : new byte[0]);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        // The error is passed on unchanged, together with the status code, which the receiver may
        // test for zero.
        callback.onFailure(statusCode, convert(headers), body != null ? body : new byte[0], error);
    }
}
