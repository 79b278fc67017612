/*
 * Holds an analytics request made of a user id, a random request id, a launch URL and a string
 * payload map, and renders it as one flat JSON object. The rendered object also carries app,
 * device, locale and time fields, read from AdSdkManager, the platform and the context.
 * readFromJson and writeToJson store the request's own state under "m"-prefixed keys, after the
 * parent's fields, so a request can be saved and restored. toJson throws IllegalArgumentException
 * unless both the app id and the device id are non-blank. Subclasses override isPc to set the
 * source type.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRequest extends AnalyticsEvent {
    /**
     * Defaults to empty, so uid renders as "" when never set; setUserId accepts null, which toJson
     * also turns into "".
     */
    private String userId = "";
    /**
     * Set to a fresh random UUID per constructed request, so each instance gets its own req_id;
     * readFromJson leaves it null when the stored key is absent.
     */
    private String requestId;
    private String launchUrl = "";

    /**
     * Only the eventId constructor and readFromJson create this map; putPayload and clearPayload
     * need one of them to have run first.
     */
    private HashMap<String, String> payload;

    /**
     * Leaves payload and requestId unset.
     */
    protected AppRequest() {
        // nop
    }

    public AppRequest(String eventId) {
        super(eventId);

        payload = new HashMap<>();

        requestId = UUID.randomUUID().toString();
    }

    /**
     * Restores all state through readFromJson, which reads the parent's fields before this
     * class's.
     */
    protected AppRequest(JSONObject obj) throws JSONException {
        readFromJson(obj);
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Rejecting null keys and values keeps the payload string-only; a repeated key overwrites the
     * earlier value.
     */
    public final void putPayload(String key, String value) {
        if (key == null) {
            throw new NullPointerException("key is null");
        }
        if (value == null) {
            throw new NullPointerException("value is null");
        }

        payload.put(key, value);
    }

    public final void clearPayload() {
        payload.clear();
    }

    /**
     * Null is stored as "", so launch_url is never null.
     */
    public final void setLaunchUrl(String launchUrl) {
        if (launchUrl != null) {
            this.launchUrl = launchUrl;
        } else {
            this.launchUrl = "";
        }
    }

    /* package */ final JSONObject toJson(Context context) throws JSONException {
        // Passes no forced timestamp, so client_ts becomes the current time.
        return toJson(context, null);
    }

    /* package */ final JSONObject toJson(Context context, Long forceClientTs) throws JSONException {
        // Blank means empty after trimming, so an id of "  " fails just like null.
        final String appId = AdSdkManager.getInstance(context).getAppId();
        final String duid = AdSdkManager.getInstance(context).getDeviceId();

        if ((appId == null) || (appId.trim().length() == 0)) {
            throw new IllegalArgumentException("AppId must no be null.");
        }
        if ((duid == null) || (duid.trim().length() == 0)) {
            throw new IllegalArgumentException("Duid must not be null.");
        }

        final String adId = AdvertisingIdHelper.getAdvertisingId();

        JSONObject json = new JSONObject();
        // Concatenating with "" renders the version code as a string.
        json.put("app_ver", "" + AdSdkManager.getInstance(context).getAppVersionCode());
        json.put("app_id", AdSdkManager.getInstance(context).getAppId());
        json.put("duid", AdSdkManager.getInstance(context).getDeviceId());
        json.put("uiid", AdSdkManager.getInstance(context).getDeviceId());
        json.put("idfa", adId != null ? adId : "");
        json.put("bundle_id", context.getPackageName());
        json.put("sdk_type", Config.SDK_TYPE);
        json.put("sdk_ver", Config.SDK_VERSION);
        json.put("carrier", AdSdkManager.getInstance(context).getNetworkOperator());
        json.put("event_id", eventId);
        // "0" on first launch as reported by TrackingState, "1" otherwise.
        json.put("launched", !TrackingState.isFirstLaunch(context) ? "1" : "0");
        json.put("device", AdSdkManager.getCpuAbi());
        json.put("model", Build.MODEL);
        json.put("locale", context.getResources().getConfiguration().locale.toString());
        json.put("tz", TimeZone.getDefault().getID());
        json.put("os", "A");
        json.put("os_ver", AdSdkManager.getAndroidVersion());
        // "PC" when a subclass's isPc returns true, else "GC".
        json.put("src_type", isPc() ? "PC" : "GC");
        json.put("uid", (userId != null ? userId : ""));
        json.put("req_id", requestId);
        json.put("payload", mapToJson(payload));
        // (ex.)en-us
        json.put("accept_lang", context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH).replace("_", "-"));

        // A caller-supplied timestamp wins; created_ts likewise falls back to now when the
        // inherited createdTs is null.
        if (forceClientTs != null) {
            json.put("client_ts", forceClientTs.longValue());
        } else {
            json.put("client_ts", System.currentTimeMillis());
        }

        if (createdTs != null) {
            json.put("created_ts", createdTs.longValue());
        } else {
            json.put("created_ts", System.currentTimeMillis());
        }

        json.put("launch_url", launchUrl);

        return json;
    }

    protected boolean isPc() {
        return false;
    }

    /**
     * Entry order follows the HashMap, which keeps no fixed order.
     */
    private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        return json;
    }

    @Override
    protected final void readFromJson(JSONObject obj) throws JSONException {
        super.readFromJson(obj);

        // Missing keys give "" for user id and launch URL but null for request id.
        userId = obj.optString("mUserId", "");
        requestId = obj.optString("mRequestId", null);
        launchUrl = obj.optString("mLaunchUrl", "");

        // Replaces the map, dropping earlier entries; getString coerces non-string stored values
        // to text.
        payload = new HashMap<>();
        JSONObject payload = obj.optJSONObject("mPayload");
        if (payload != null) {
            Iterator<String> it = payload.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = payload.getString(key);
                this.payload.put(key, value);
            }
        }
    }

    @Override
    protected final void writeToJson(JSONObject obj) throws JSONException {
        // Null fields are omitted, and readFromJson then supplies its defaults for them.
        super.writeToJson(obj);

        if (userId != null) {
            obj.put("mUserId", userId);
        }
        if (requestId != null) {
            obj.put("mRequestId", requestId);
        }
        if (launchUrl != null) {
            obj.put("mLaunchUrl", launchUrl);
        }

        if (payload != null) {
            JSONObject json = new JSONObject();
            for (String key : payload.keySet()) {
                json.put(key, payload.get(key));
            }
            obj.put("mPayload", json);
        }
    }

    private static final long serialVersionUID = 450257055731126264L;

}
