/*
 * Second step of PushNotifications.enablePush, run once a registration id is available. It
 * registers the id with DeviceTokenApi only when GcmRegistrar reports that the server version is
 * not current, and otherwise answers 200 with empty JSON.
 */
package unnamed;

import unnamed.GcmRegistrar.RegistrationCallback;

/**
 * Used by enablePush: it registers the token only when the server lacks the current version.
 */
final class PushRegisterCallback implements RegistrationCallback {
    final ResponseCallback callback;

    PushRegisterCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRegistered(final String registrationId) {

        // register the token unless the server has the current version
        if (!GcmRegistrar.isServerVersionCurrent()) {
            // Local push is enabled before the request, so it stays enabled even when registration
            // fails.
            GcmRegistrar.enablePlayerPush();
            DeviceTokenApi.register(registrationId, new ResponseCallback() {

                @Override
                public void onFailure(int statusCode,
                        String errstr,
                        byte[] response) {
                    callback.onFailure(statusCode, errstr, response);
                }

                @Override
                public void onSuccess(int statusCode,
                        HttpHeader[] headers,
                        byte[] response) {
                    // The server version is stored only after the server accepted the token; on
                    // failure it is left as it was.
                    GcmRegistrar.storeServerVersion();

                    callback.onSuccess(statusCode, headers, response);
                }

                @Override
                public int getUserId() {
                    return callback.getUserId();
                }
            });

        } else {
            // nothing to register
            callback.onSuccess(200,
                    new HttpHeader[] {}, StringCodec.EMPTY_JSON_BYTES);
        }
    }
}
