/*
 * Registers and unregisters a push-notification device token with the server. Both methods first
 * check the token and report DEVICE_TOKEN_NOT_READY to the callback when it is rejected. They then
 * send a request whose response reaches the callback through CookedResponseDelegate. Registration
 * sends the token in a JSON body; unregistration puts the URL-encoded token in the path instead
 * and uses a different HTTP method code.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceTokenApi {

    public static void register(String deviceToken, ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(deviceToken);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.DEVICE_TOKEN_NOT_READY, null);
            return;

        }

        StringBuilder path = new StringBuilder()
                .append("/v1/push_notification/device_token");
        JSONObject json = new JSONObject();
        try {
            json.put("device_token", deviceToken);

        } catch (JSONException e) {
            // The callback gets a plain message here instead of an error code, unlike the
            // validation failure above.
            ErrorResponder.respondWithMessage(callback, "Can't make JSON.");
            return;

        }

        (new SakashoRequest())
                .setApiPath(path.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(json.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    public static void unregister(String deviceToken,ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(deviceToken);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.DEVICE_TOKEN_NOT_READY, null);
            return;

        }

        StringBuilder path = new StringBuilder();
        // The token becomes a path segment, so it is URL-encoded, and no request body is sent.
        path.append("/v1/push_notification/device_token")
                .append('/')
                .append(UrlUtil.urlEncode(deviceToken));

        (new SakashoRequest())
                .setApiPath(path.toString())
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(callback));
    }
}
