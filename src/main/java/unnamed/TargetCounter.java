/*
 * Names one player's counters to read in a batch; parseJson fills it from a JSON object, requiring
 * playerId and leaving the name list null when the key is absent.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * カウンター取得対象の情報
 */
public final class TargetCounter {

	public int playerId;

	public String[] playerCounterMasterNames;

	public final void parseJson(JSONObject baseJson) throws JSONException {
		playerId = baseJson.getInt("playerId");

		String[] tp = null;
		// optJSONArray yields null for a missing key, so playerCounterMasterNames becomes null
		// rather than an empty array.
		JSONArray playerCounterMasterNames = baseJson.optJSONArray("playerCounterMasterNames");
		if (playerCounterMasterNames != null) {
			tp = new String[playerCounterMasterNames.length()];
			for (int i = 0; i < tp.length; i++) {
				tp[i] = playerCounterMasterNames.getString(i);
			}
		}
		this.playerCounterMasterNames = tp;
	}
}
