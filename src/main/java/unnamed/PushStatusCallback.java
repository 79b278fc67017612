/*
 * Second step of PushNotifications.getPushStatus: it brings the server in line with the local push
 * flag, using the stored server version as the record of whether the token is registered. Success
 * from any branch reaches the internal callback of getPushStatus, which drops the body and answers
 * with is_accepted taken from the local flag.
 */
package unnamed;

import unnamed.GcmRegistrar.RegistrationCallback;

final class PushStatusCallback implements RegistrationCallback {
    final ResponseCallback callback;

    PushStatusCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRegistered(final String registrationId) {
        // Only the two mismatched cases send a request: enabled locally with no current server
        // version registers, and disabled locally with a current server version unregisters; the
        // two matching cases fall to the last branch.
        if (GcmRegistrar.isPlayerPushEnabled()
                && !GcmRegistrar.isServerVersionCurrent()) {

            // enabled locally but not on the server: register the token
            ResponseCallback registerTokenCallback = new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode,
                        HttpHeader[] headers,
                        byte[] body) {
                    // Recording the version only after success keeps a failed registration from
                    // marking the server as current.
                    GcmRegistrar.storeServerVersion();

                    callback.onSuccess(statusCode, headers, body);
                }

                @Override
                public void onFailure(int statusCode,
                        String errstr,
                        byte[] body) {
                    callback.onFailure(statusCode, errstr, body);
                }

                @Override
                public int getUserId() {
                    return callback.getUserId();
                }
            };

            DeviceTokenApi.register(registrationId, registerTokenCallback);
        } else if (!GcmRegistrar.isPlayerPushEnabled()
                && GcmRegistrar.isServerVersionCurrent()) {

            // disabled locally but still on the server: unregister the token
            ResponseCallback unregisterTokenCallback = new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode,
                        HttpHeader[] headers,
                        byte[] body) {
                    // Cleared only after the server confirms, mirroring the register branch.
                    GcmRegistrar.clearServerVersion();

                    callback.onSuccess(statusCode, headers, body);
                }

                @Override
                public void onFailure(int statusCode,
                        String errstr,
                        byte[] body) {
                    callback.onFailure(statusCode, errstr, body);
                }

                @Override
                public int getUserId() {
                    return callback.getUserId();
                }
            };

            DeviceTokenApi.unregister(registrationId, unregisterTokenCallback);
        } else {
            // already in sync
            callback.onSuccess(200,
                    new HttpHeader[] {}, StringCodec.EMPTY_JSON_BYTES);
        }
    }
}
