/*
 * Maps the outcome of an HTTP request onto one AdClient.Callback call. A body like
 * {"success":true} gives onSuccess, {"success":false} gives onError with SERVER_ERROR, and
 * anything unparsable gives SERVER_UNEXPECTED_RESPONSE.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdClientResponseHandler extends ResponseHandler {
    final AdClient adClient;
    final AdClient.Callback callback;

    public AdClientResponseHandler(AdClient adClient, AdClient.Callback callback) {
        this.adClient = adClient;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String responseBody) {
        try {
            JSONObject result = new JSONObject(responseBody);
            // getBoolean throws JSONException when the key is missing or not a boolean. A body of
            // "ok" or {} therefore ends in the catch below rather than as SERVER_ERROR.
            boolean success = result.getBoolean("success");
            if (success) {
                callback.onSuccess();
            } else {
                callback.onError(new ServiceError(ErrorCode.SERVER_ERROR));
            }
        } catch (JSONException e) {
            callback.onError(new ServiceError(ErrorCode.SERVER_UNEXPECTED_RESPONSE));
        }
    }

    @Override
    public void onFailure(Throwable e, String responseBody) {
        // Transport failures pass the Throwable through unchanged. The response body is dropped.
        callback.onFailure(e);
    }
}
