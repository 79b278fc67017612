package unnamed;

import android.content.Intent;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import unnamed.JsonCallbacks.JsonHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle Android PN.
 */
public class PushNotifications {

    private PushNotifications() {
        // Constructor is private since all methods are static and there
        // is no reason to instantiate it.
    }

    /**
     * Tells whether push notifications are supported.
     * @return always true; play services are checked before sending requests
     */
    public static boolean isSupported() {
        // Always true; Play Services availability is checked separately in each send or toggle
        // call.
        return true;
    }

    /**
     * Creates a handler that reads the GMS sender id from a server response.
     * @return prepared handler, or null on Mobage
     */
    public static JsonHandler createSenderIdCallback() {
        // On Mobage no handler is returned, so no sender id is stored.
        if (SakashoSystem.dependsOnMobage()) {
            return null;
        } else {
            return new JsonHandler() {
                @Override
                public void handle(JSONObject object) throws JSONException {
                    // Get the android GMS sender ID
                    String senderId = JsonUtil.getStringOrNull(object,
                            "android_gms_sender_id");

                    // A missing sender id leaves the saved id and the registrar unchanged.
                    if (senderId != null) {
                        GcmRegistrar.saveSenderId(senderId);

                        // initialize the registrar with the new sender id
                        GcmRegistrar.initialize();
                    }
                }
            };
        }
    }

    /**
     * Removes the special "collapse_key" value "do_not_collapse"
     * @return the collapse key, null if it is "do_not_collapse"
     */
    public static String filterCollapseKey(String collapseKey) {

        // Only the exact value "do_not_collapse" is removed; null passes through.
        if ("do_not_collapse".equals(collapseKey)) {
            return null;
        }

        return collapseKey;
    }

    /**
     * Sets Android-specific Push Notification launched MessageListener
     * for the session.
     *
     * @param listener callback listener
     */
    public static void setListener(SakashoPushNotificationReceiver.Listener listener) {
        // On Mobage the listener is dropped without any error.
        if (SakashoSystem.dependsOnMobage()) {
            // Not supported on Mobage
        } else {
            SakashoPushNotificationReceiver.setListener(listener);
        }
    }

    /**
     * Passes a new intent of the activity on to the push notification
     * receiver.
     * @param intent new intent
     */
    public static void onNewIntent(Intent intent) {
        // On Mobage the intent is ignored.
        if (!SakashoSystem.dependsOnMobage()) {
            SakashoPushNotificationReceiver.onNewIntent(intent);
        }
    }

    /**
     * Gets the player status; if "is_created" is 1, player push is disabled
     * locally and the registration id is requested and unregistered from the
     * server.
     *
     * Not supported on Mobage.
     *
     * @param callback the callback to be invoked
     */
    public static void disablePush(final ResponseCallback callback) {
        if (SakashoSystem.dependsOnMobage()) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.NOT_SUPPORTED,
                    null);
        } else if (!GcmRegistrar.checkPlayServices()) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.GCM_NOT_SUPPORTED,
                    null);
        } else {
            ResponseCallback internalCallback = new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode,
                        HttpHeader[] headers, byte[] responseBody) {
                    String str = StringCodec.bytesToString(responseBody);
                    JSONObject jsonObj;

                    try {
                        jsonObj = new JSONObject(str);

                    } catch (JSONException e) {
                        ErrorResponder.respondWithError(callback,
                                SakashoErrorCode.INTERNAL_CLIENT_ERROR,
                                null);
                        return;
                    }

                    // Unboxed into an int, so a missing "is_created" field throws a
                    // NullPointerException.
                    int isAlreadyAccepted = JsonUtil.getIntegerOrNull(
                            jsonObj, "is_created");

                    // Any value other than 1 answers with an empty object and leaves the local
                    // state unchanged.
                    if (isAlreadyAccepted != 1) {
                        // nothing to change, respond with an empty object
                        callback.onSuccess(statusCode, headers, StringCodec.stringToBytes("{}"));

                    } else {
                        // Local push is disabled before the token is unregistered, so a failed
                        // unregister still leaves it disabled locally.
                        GcmRegistrar.disablePlayerPush();

                        GcmRegistrar.requestRegistrationId(new PushUnregisterCallback(callback));
                    }
                }

                @Override
                public void onFailure(int statusCode,
                        String className,
                        byte[] responseBody) {
                    callback.onFailure(statusCode, className, responseBody);
                }

                @Override
                public int getUserId() {
                    return callback.getUserId();
                }
            };

            // first step, get player status
            PlayerSession.getStatusKeepingPrevious(internalCallback);
        }
    }

    /**
     * Gets the player status; if "is_created" is 1, the registration id is
     * requested and registered on the server unless the server already has
     * the current version.
     *
     * Not supported on Mobage.
     *
     * @param callback process lifecycle callback
     */
    public static void enablePush(ResponseCallback callback) {
        if (SakashoSystem.dependsOnMobage()) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.NOT_SUPPORTED,
                    null);
        } else if (!GcmRegistrar.checkPlayServices()) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.GCM_NOT_SUPPORTED,
                    null);
        } else {
            ResponseCallback internalCallback = new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode,
                        HttpHeader[] headers, byte[] responseBody) {
                    String str = StringCodec.bytesToString(responseBody);
                    JSONObject jsonObj;

                    try {
                        jsonObj = new JSONObject(str);

                    } catch (JSONException e) {
                        ErrorResponder.respondWithError(callback,
                                SakashoErrorCode.INTERNAL_CLIENT_ERROR,
                                null);
                        return;
                    }

                    // Same unboxing as in disablePush: a missing "is_created" field throws.
                    int isAlreadyAccepted = JsonUtil.getIntegerOrNull(
                            jsonObj, "is_created");

                    if (isAlreadyAccepted != 1) {
                        // nothing to change, respond with an empty object
                        callback.onSuccess(statusCode, headers, StringCodec.stringToBytes("{}"));
                    } else {
                        // Unlike disablePush, local push is not changed here; PushRegisterCallback
                        // enables it only when it registers.
                        GcmRegistrar.requestRegistrationId(new PushRegisterCallback(callback));
                    }
                }

                @Override
                public void onFailure(int statusCode,
                        String className,
                        byte[] responseBody) {
                    callback.onFailure(statusCode, className, responseBody);
                }

                @Override
                public int getUserId() {
                    return callback.getUserId();
                }
            };

            // first step, get player status
            PlayerSession.getStatusKeepingPrevious(internalCallback);
        }
    }

    /**
     * Syncs the local push state with the server and responds with
     * "is_accepted".
     * @param callback the callback to be invoked
     */
    public static void getPushStatus(ResponseCallback callback) {
        if (SakashoSystem.dependsOnMobage()) {
            ErrorResponder.respondWithError(
                    callback,
                    SakashoErrorCode.NOT_SUPPORTED,
                    null);
        } else if (!GcmRegistrar.checkPlayServices()) {
            ErrorResponder.respondWithError(
                    callback,
                    SakashoErrorCode.GCM_NOT_SUPPORTED,
                    null);
        } else {
            // Wraps the sync result; it always responds with the local state, never with the
            // server body.
            final ResponseCallback internalCallback = new ResponseCallback() {
                @Override
                public void onSuccess(int statusCode,
                        HttpHeader[] headers,
                        byte[] responseBody) {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // Example: with push enabled locally the response is {"is_accepted":1}.
                        if (GcmRegistrar.isPlayerPushEnabled()) {
                            jsonObj.put("is_accepted", 1);
                        } else {
                            jsonObj.put("is_accepted", 0);
                        }
                    } catch (JSONException e) {
                        ErrorResponder.respondWithMessage(callback,
                                "Can't create json when check status");

                        return;
                    }

                    callback.onSuccess(statusCode,
                            headers,
                            StringCodec.stringToBytes(jsonObj.toString()));
                }

                @Override
                public void onFailure(int statusCode,
                        String className,
                        byte[] responseBody) {
                    callback.onFailure(statusCode, className, responseBody);
                }

                @Override
                public int getUserId() {
                    return callback.getUserId();
                }
            };

            // The local and server state are reconciled first, then internalCallback reports the
            // result.
            GcmRegistrar.requestRegistrationId(new PushStatusCallback(internalCallback));
        }
    }

    /**
     * Removes the stored push registration and the game's push values.
     *
     * @param gameId the game whose stored values are cleared
     * @return true if every removal succeeded
     */
    public static boolean clearPushState(String gameId) {
        return GcmRegistrar.clearPushState(gameId);
    }

    /**
     * Does nothing.
     */
    public static void clearState() {
    }

    /**
     * Does nothing.
     */
    public static void releaseResources() {
    }

    /**
     * sendToUsers: Send push notifications to targeted users
     *
     * @param targetUserIds The user ids who you want to send push notification
     * to. Up to 1,000 user ids are allowed per send.
     * @param message The main message of push notification.
     * @param timeToLive time to live of the notification
     * @param category category of the notification
     * @param badge The badge number.
     * @param sound sound of the notification.
     * @param messageTitle The message title of push notification.
     * @param collapseKey The key for collapsing of push messages.
     * @param largeIconName resource name to use as the large icon
     * @param largeIconUrl URL of the large icon
     * @param smallIconName resource name to use as the small icon
     * @param extras Extra parameters as a JSON object string.
     * @param callback the callback to be invoked.
     */
    public static void sendToUsers(int[] targetUserIds,
            String message,
            Integer timeToLive,
            String category,
            Integer badge,
            String sound,
            String messageTitle,
            String collapseKey,
            String largeIconName,
            String largeIconUrl,
            String smallIconName,
            String extras,
            ResponseCallback callback) {
        try {
            Validator.requireNonEmptyInts(targetUserIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.ILLEGAL_ARGUMENT,
                    null);
            return;
        }

        // More than 1000 ids are rejected before the request is sent.
        if (targetUserIds.length > 1000) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.REQUEST_PARAMETER_NOT_ALLOWED,
                    null);
            return;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0;
                i < targetUserIds.length;
                i++) {
            if (i > 0) {
                builder.append(',');
            }

            builder.append(targetUserIds[i]);
        }

        String recipientId = builder.toString();

        // After building recipient ID(user id csv), invoke private sendPush()
        sendPush(recipientId,
                message,
                timeToLive,
                category,
                badge,
                sound,
                messageTitle,
                collapseKey,
                largeIconName,
                largeIconUrl,
                smallIconName,
                extras,
                callback);
    }

    /**
     * Send push notifications to friends
     *
     * @param message The main message of push notification.
     * @param timeToLive time to live of the notification
     * @param category category of the notification
     * @param badge The badge number.
     * @param sound sound of the notification.
     * @param messageTitle The message title of push notification.
     * @param collapseKey The key for collapsing of push messages.
     * @param largeIconName resource name to use as the large icon
     * @param largeIconUrl URL of the large icon
     * @param smallIconName resource name to use as the small icon
     * @param extras Extra parameters as a JSON object string.
     * @param callback the callback to be invoked.
     */
    public static void sendToFriends(String message,
            Integer timeToLive,
            String category,
            Integer badge,
            String sound,
            String messageTitle,
            String collapseKey,
            String largeIconName,
            String largeIconUrl,
            String smallIconName,
            String extras,
            ResponseCallback callback) {
        // "@friends" as recipientId sends to friends
        sendPush("@friends",
                message,
                timeToLive,
                category,
                badge,
                sound,
                messageTitle,
                collapseKey,
                largeIconName,
                largeIconUrl,
                smallIconName,
                extras,
                callback);
    }

    /**
     * Send push notifications to all users of the game
     *
     * @param message The main message of push notification.
     * @param timeToLive time to live of the notification
     * @param category category of the notification
     * @param badge The badge number.
     * @param sound sound of the notification.
     * @param messageTitle The message title of push notification.
     * @param collapseKey The key for collapsing of push messages.
     * @param largeIconName resource name to use as the large icon
     * @param largeIconUrl URL of the large icon
     * @param smallIconName resource name to use as the small icon
     * @param extras Extra parameters as a JSON object string.
     * @param callback the callback to be invoked.
     */
    public static void sendToAll(String message,
            Integer timeToLive,
            String category,
            Integer badge,
            String sound,
            String messageTitle,
            String collapseKey,
            String largeIconName,
            String largeIconUrl,
            String smallIconName,
            String extras,
            ResponseCallback callback) {
        // "@all" as recipientId sends to all users of this game
        sendPush("@all",
                message,
                timeToLive,
                category,
                badge,
                sound,
                messageTitle,
                collapseKey,
                largeIconName,
                largeIconUrl,
                smallIconName,
                extras,
                callback);
    }

    /**
     * sendPush: Private implementation for sending push notification.
     * This is called by individual (public) API methods.
     *
     * @param recipientId The target to send push notifications to.
     * @param message The main message of push notification.
     * @param timeToLive time to live of the notification
     * @param category category of the notification
     * @param badge The badge number.
     * @param sound sound of the notification.
     * @param messageTitle The message title of push notification.
     * @param collapseKey The key for collapsing of push messages.
     * @param largeIconName resource name to use as the large icon
     * @param largeIconUrl URL of the large icon
     * @param smallIconName resource name to use as the small icon
     * @param extras Extra parameters as a JSON object string.
     * @param callback the callback to be invoked.
     */
    private static void sendPush(String recipientId,
            String message,
            Integer timeToLive,
            String category,
            Integer badge,
            String sound,
            String messageTitle,
            String collapseKey,
            String largeIconName,
            String largeIconUrl,
            String smallIconName,
            String extras,
            ResponseCallback callback) {
        // The platform and Play Services are checked here as well, so all three send entry points
        // get them.
        if (SakashoSystem.dependsOnMobage()) {
            // Not supported on Mobage
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.NOT_SUPPORTED,
                    null);

        } else if (!GcmRegistrar.checkPlayServices()) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.GCM_NOT_SUPPORTED,
                    null);

        } else {
            JSONObject extrasJson = null;

            try {
                // Pre-parse "extras"
                if (extras != null && extras.length() > 0) {
                    // Validate the extras by making JSONObject
                    extrasJson = new JSONObject(extras);
                }

                JSONObject json = new JSONObject();

                json.put("recipient_id", recipientId);
                json.put("message", message);

                // Optional parameters
                if (timeToLive != null) {
                    json.put("time_to_live", timeToLive);
                }

                if (extrasJson != null) {
                    json.put("extras", extrasJson);
                }

                if (category != null) {
                    json.put("category", category);
                }

                if (badge != null) {
                    json.put("badge", badge);
                }

                if (sound != null && sound.length() > 0) {
                    json.put("sound", sound);
                }

                if (messageTitle != null && messageTitle.length() > 0) {
                    json.put("message_title", messageTitle);
                }

                if (collapseKey != null && collapseKey.length() > 0) {
                    json.put("collapse_key", collapseKey);
                }

                if (largeIconUrl != null && largeIconUrl.length() > 0) {
                    json.put("large_icon_url", largeIconUrl);
                }

                if (largeIconName != null && largeIconName.length() > 0) {
                    json.put("large_icon_name", largeIconName);
                }

                if (smallIconName != null && smallIconName.length() > 0) {
                    json.put("small_icon_name", smallIconName);
                }

                // Convert JSON object to String for request body
                String requestStrBody = json.toString();

                // Posted with method code 1 to the v1 push API.
                SakashoRequest request = new SakashoRequest()
                .setApiPath("/v1/push_notification")
                .setRequestBody(new CookedRequestBody(requestStrBody))
                .setHttpMethod(1);
                // send out the prepared request
                request.send(new CookedResponseDelegate(callback));

            } catch (JSONException e) {
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.ILLEGAL_ARGUMENT,
                        null);
            }
        }
    }

}
