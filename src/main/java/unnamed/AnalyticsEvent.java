/*
 * Holds one named analytics event with a retry count and two optional timestamps, and converts it
 * to and from a JSONObject using the keys mEventId, mRetryCount, mOriginalClientTS and mCreatedTS.
 * The public constructor validates the id and stamps the creation time. The protected JSON
 * constructor rebuilds an event through readFromJson, which subclasses can override along with
 * writeToJson.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements Serializable {

    private static final long serialVersionUID = 6941192720495724535L;

    /**
     * Leaves every field at its default: eventId null and no timestamps.
     */
    protected AnalyticsEvent() {

    }

    public AnalyticsEvent(final String eventId) {
        if(TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        // Ids beginning with an underscore are rejected, so "_open" throws while "open" is
        // accepted.
        if(eventId.startsWith("_")) {
            throw new IllegalArgumentException("eventId which starts with '_' is reserved by SDK");
        }

        this.eventId = eventId;
        // Creation time is in epoch milliseconds, and originalClientTs stays null until it is set.
        this.createdTs = System.currentTimeMillis();
    }

    protected AnalyticsEvent(final JSONObject jsonObject) throws JSONException {
        this.readFromJson(jsonObject);
    }

    public final String getEventId() { return this.eventId; }

    public final Long getOriginalClientTs() {
        return originalClientTs;
    }
    public final void setOriginalClientTs(final Long originalClientTs) {
        this.originalClientTs = originalClientTs;
    }

    /**
     * mEventId and mRetryCount are required and throw if missing. A missing timestamp is
     * skipped and leaves the field as it was.
     */
    protected void readFromJson(final JSONObject jsonObject) throws JSONException {
        this.eventId = jsonObject.getString("mEventId");
        this.retryCount = jsonObject.getInt("mRetryCount");
        try {
            this.originalClientTs = jsonObject.getLong("mOriginalClientTS");
        } catch (final JSONException e) {
        }
        try {
            this.createdTs = jsonObject.getLong("mCreatedTS");
        } catch (final JSONException e) {
        }

    }

    protected void writeToJson(final JSONObject jsonObject) throws JSONException {
        jsonObject.put("mEventId", this.eventId);
        jsonObject.put("mRetryCount", this.retryCount);
        // Null timestamps are left out of the JSON, and readFromJson then leaves them null, so a
        // round trip keeps them absent.
        if (this.originalClientTs != null) {
            jsonObject.put("mOriginalClientTS", this.originalClientTs.longValue());
        }
        if (this.createdTs != null) {
            jsonObject.put("mCreatedTS", this.createdTs.longValue());
        }
    }

    /**
     * Starts at 0 for new events and is restored from mRetryCount when read from JSON.
     */
    int retryCount = 0;

    String eventId;

    Long originalClientTs = null;
    Long createdTs = null;
}
