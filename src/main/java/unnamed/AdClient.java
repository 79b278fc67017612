/*
 * An HTTP client that POSTs JSON bodies with a fixed user agent and turns each reply into one
 * AdClient.Callback call through AdClientResponseHandler.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class AdClient extends BaseHttpClient {

    public AdClient() {
        setUserAgent("sakasho-ad-android/1.15.0");
    }

    /**
     * POSTs the JSON to baseUrl; the answer reaches the callback through AdClientResponseHandler.
     */
    public void sendJson(String json, Callback callback) {
        HttpRequestData req = new HttpRequestData();
        req.setMethod("POST");
        // If building the JSON entity fails, onFailure is reported and the method returns before
        // any request is executed.
        try {
            req.setEntity(new JsonBodyEntity(json));
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(e);
            return;
        }
        execute(req, new AdClientResponseHandler(this, callback));
    }

    /**
     * onSuccess and onError come from the parsed reply, and onFailure covers transport or encoding
     * errors.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(Throwable e);

        void onError(ServiceError error);
    }
}
