/*
 * Second step of PushNotifications.disablePush, which has already turned local push off before
 * asking for the registration id.
 */
package unnamed;

import unnamed.GcmRegistrar.RegistrationCallback;

/**
 * Used by disablePush: it always unregisters the token from the server.
 */
final class PushUnregisterCallback implements RegistrationCallback {
    final ResponseCallback callback;

    PushUnregisterCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRegistered(final String registrationId) {
        // unregister the token from the server
        DeviceTokenApi.unregister(registrationId, new ResponseCallback() {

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
                // The stored server version is cleared only once the unregister succeeds; a
                // failure is passed on with the version kept, so the local flag and the server
                // record can differ afterwards.
                GcmRegistrar.clearServerVersion();

                callback.onSuccess(statusCode, headers, response);
            }

            @Override
            public int getUserId() {
                return callback.getUserId();
            }
        });
    }
}
