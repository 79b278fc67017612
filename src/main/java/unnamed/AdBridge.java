/*
 * Forwards game-side calls to the ad platform. getDuid reports the device id to a ResponseCallback
 * as a JSON body, and any failure goes through ErrorResponder instead. Each send method first
 * needs an activity from SakashoSystem and does nothing without one. It then builds a new
 * AdTracker for that activity and the current player id, attaches an optional string payload,
 * fires one event, and finally asks the tracker to resend its queued events.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBridge {
    // hide constructor
    private AdBridge() {
    }

    /**
     * On success the callback gets status 200, no headers and the bytes of a body such as
     * {"duid":"<device id>"}. Each earlier failure reports INTERNAL_CLIENT_ERROR with its own
     * message and returns, so onSuccess is not reached after an error.
     */
    public static void getDuid(ResponseCallback callback) {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.INTERNAL_CLIENT_ERROR,
                    "Can't get activity");
            return;
        }

        // The application context is passed rather than the activity itself. A null manager is
        // treated as a failed setup of the ad platform.
        AdSdkManager sdkManager = AdSdkManager.getInstance(activity.getApplicationContext());
        if (sdkManager == null) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.INTERNAL_CLIENT_ERROR,
                    "Can't initialize ad-platform");
            return;
        }

        String deviceId = sdkManager.getDeviceId();
        // debug messages are built but never written out

        JSONObject json = new JSONObject();
        try {
            json.put("duid", deviceId);
        } catch (JSONException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.INTERNAL_CLIENT_ERROR,
                    "Can't make json");
            return;
        }
        callback.onSuccess(200, new HttpHeader[0], StringCodec.stringToBytes(json.toString()));
    }

    /**
     * A positive player id becomes its decimal string and anything else becomes empty, so 42 gives
     * "42" while 0 or -1 gives "".
     */
    private static String getUserId() {
        int playerId = SakashoRequest.getPlayerId();
        String flacoUserId = "";
        if (playerId > 0) {
            flacoUserId = String.valueOf(playerId);
        }
        return flacoUserId;
    }

    /**
     * payloadJson must not be null, because length() runs outside the try. An empty string counts
     * as success and leaves the tracker untouched. "{}", text that is not JSON, or any non-string
     * value returns false. For {"a":"x","b":"y"} the tracker gets the map a→x, b→y. For
     * {"a":"x","b":1} the exception comes before setPayload, so no partial map is ever set.
     */
    private static boolean parsePayload(String payloadJson, AdTracker tracker) {
        if (payloadJson.length() == 0) {
            return true;
        }
        try {
            JSONObject payloadJsonObject = new JSONObject(payloadJson);
            if (payloadJsonObject.length() == 0) {
                return false;
            }

            HashMap<String, String> params = new HashMap<>();
            Iterator<String> iterator = payloadJsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object object = payloadJsonObject.get(key);
                if (object instanceof String) {
                    params.put(key, JsonUtil.getStringOrNull(payloadJsonObject, key));
                } else {
                    throw new IllegalArgumentException("value is not String");
                }
            }
            tracker.setPayload(params);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void setLaunchUrl(String url) {
        AdTracker.setLaunchUrl(url);
    }

    public static void setLaunchUrlWithFox(String url) {
        AdTracker.setLaunchUrl(url);
    }

    /**
     * The tracker is created for each call, so no payload or user id carries over between events.
     */
    public static void sendLaunchEvent(String payloadJson) {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        String userId = getUserId();
        AdTracker tracker = new AdTracker(activity, userId);
        // A bad payload is ignored. The event is still sent without a payload.
        parsePayload(payloadJson, tracker);

        tracker.launch();
        // Queued events are resent only after the new event has been handed to the tracker.
        tracker.resendQueuedEvents();
    }

    /**
     * The only difference from sendLaunchEvent is that launchSilently is called instead of launch.
     */
    public static void sendLaunchEventWithoutBrowserTracking(String payloadJson) {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        String userId = getUserId();
        AdTracker tracker = new AdTracker(activity, userId);
        parsePayload(payloadJson, tracker);

        tracker.launchSilently();
        tracker.resendQueuedEvents();
    }

    /**
     * Instead of a launch, this reports a conversion and then resends the queue.
     */
    public static void sendLaunchEventWithFox(String payloadJson) {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        String userId = getUserId();
        AdTracker tracker = new AdTracker(activity, userId);
        parsePayload(payloadJson, tracker);

        tracker.reportConversion();
        tracker.resendQueuedEvents();
    }

    public static void sendResumeEvent(String payloadJson) {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        String userId = getUserId();
        AdTracker tracker = new AdTracker(activity, userId);
        parsePayload(payloadJson, tracker);

        tracker.sendResumeEvent();
        tracker.resendQueuedEvents();
    }

    /**
     * If trackEvent rejects eventId with IllegalArgumentException, the event is retried once under
     * the fixed name SAKASHO_FALLBACK_EVENT.
     */
    public static void sendAnalyticsEvent(String eventId, String payloadJson) {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        String userId = getUserId();
        AdTracker tracker = new AdTracker(activity, userId);
        parsePayload(payloadJson, tracker);

        try {
            tracker.trackEvent(eventId);
        } catch (IllegalArgumentException e) {
            try {
                tracker.trackEvent("SAKASHO_FALLBACK_EVENT");
            } catch (IllegalArgumentException ex) {
                // When the fallback name is also rejected, the method returns here, and queued
                // events are not resent on this call.
                return;
            }
        }
        tracker.resendQueuedEvents();
    }
}
