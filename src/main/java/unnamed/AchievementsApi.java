/*
 * Builds and sends achievement requests through SakashoRequest, and wraps the caller's callback in
 * a CookedResponseDelegate for each one. Methods that take key or player-id arrays check them with
 * Validator first. On a validation or JSON failure they report through ErrorResponder and return,
 * so no request is sent after an error. Keys travel either in the URL path as one encoded list
 * joined by commas, or in a JSON body under "keys".
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsApi {
	private AchievementsApi() {
		// Not instantiable.
	}

	/**
	 * Fetch the player's achievements.
	 */
	public static void fetchAll(ResponseCallback callback) {
		// No HTTP method or body is set here, so the request goes out with SakashoRequest's own
		// settings.
		new SakashoRequest().setApiPath("/v1/achievements").send(new CookedResponseDelegate(callback));
	}

	/**
	 * Fetch designated achievements.
	 */
	public static void fetchByKeys(String[] keys, ResponseCallback callback) {
		try {
			Validator.requireNonEmptyAll(keys);
		}
		catch (IllegalArgumentException e) {
			// A failed check reaches the callback as ILLEGAL_ARGUMENT instead of escaping as an
			// exception, and the method stops before building a path.
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		StringBuilder path = new StringBuilder();
		// Each key is encoded by UrlUtil and the keys are joined with ','. For keys {"a","b"} the
		// path is /v1/achievements/ followed by the two encoded keys separated by a comma.
		path.append("/v1/achievements/").append(UrlUtil.joinEncoded(keys, ","));

		new SakashoRequest().setApiPath(path.toString()).send(new CookedResponseDelegate(callback));
	}

	/**
	 * Unlock designated achievements.
	 */
	public static void unlock(String[] keys, ResponseCallback callback) {
		try {
			Validator.requireNonEmptyAll(keys);
		}
		catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// Unlike fetchByKeys, the keys go in the body as {"keys":[...]} in array order, not in the
		// path.
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonKeys = new JSONArray();
			for (int i = 0; i < keys.length; i++) {
				jsonKeys.put(keys[i]);
			}
			json.put("keys", jsonKeys);
		}
		catch (JSONException e) {
			ErrorResponder.respondWithMessage(callback, "Can't make JSON.");
			return;
		}

		// This uses the same path as fetchAll but sends method code 1 with the JSON body.
		new SakashoRequest().setApiPath("/v1/achievements")
		                    .setHttpMethod(1)
		                    .setRequestBody(new CookedRequestBody(json.toString()))
		                    .send(new CookedResponseDelegate(callback));
	}

	/**
	 * Save achievements data for the given players.
	 */
	public static void saveData(String[] keys, String[] playerIds, String savedDataJson, boolean asReceived,
		ResponseCallback callback) {

		// Both arrays and the JSON text are checked before anything is built. An unparsable
		// savedDataJson is reported as ILLEGAL_ARGUMENT, the same as an invalid array.
		JSONObject data;
		try {
			Validator.requireNonEmptyAll(keys);
			Validator.requireNonEmptyAll(playerIds);
			data = new JSONObject(savedDataJson);
		}
		catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		catch (JSONException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		StringBuilder path = new StringBuilder();
		path.append("/v1/player/")
		    .append(UrlUtil.joinEncoded(playerIds, ","))
		    .append('/')
		    .append("achievements");

		// The query string is appended after the encoded player ids and the "achievements"
		// segment.
		path.append("?dont_delete=true");

		JSONObject json = new JSONObject();
		try {
			JSONArray jsonKeys = new JSONArray();
			for (int i = 0; i < keys.length; i++) {
				jsonKeys.put(keys[i]);
			}
			json.put("keys", jsonKeys);
			// The parsed object is embedded, not the raw string, so the saved data is nested as
			// JSON rather than as an escaped string.
			json.put("player_saved_data", data);
			json.put("as_received", asReceived);
		}
		catch (JSONException e) {
			ErrorResponder.respondWithMessage(callback, "Can't make JSON.");
			return;
		}

		new SakashoRequest().setApiPath(path.toString())
		                    .setHttpMethod(2)
		                    .setRequestBody(new CookedRequestBody(json.toString()))
		                    .send(new CookedResponseDelegate(callback));
	}
}
