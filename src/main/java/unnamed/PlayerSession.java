/*
 * Manages the player account against the server: fetching status, creating a player token,
 * refreshing the session, logging in with a passphrase or an access token, logging out, and
 * reading or writing per-game stored values. Token creation and both logins end in
 * PlayerTokenHandler. It stores the returned token and device name and then calls refreshSession.
 * refreshSession clears the current session and posts every stored game token; on success it
 * records the player id and game id, updates the session id, and empties ResponseCache. Every
 * public entry point except backupPlayerData first checks for an unsupported platform: callback
 * methods report an error, and void methods just return.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSession {
	private PlayerSession() {
	}

	/**
	 * Failures are rewritten by StatusResponseHandler; with keepPreviousData false, an
	 * invalid-token reply also clears stored data for the game it names.
	 */
	public static void getStatus(ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		new SakashoRequest()
				.setApiPath("/v1/status")
				.send(new CookedResponseDelegate(new StatusResponseHandler(callback, false)));
	}

	/**
	 * Same request as getStatus, but stored game data is left in place when the token is reported
	 * invalid.
	 */
	public static void getStatusKeepingPrevious(ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		new SakashoRequest()
				.setApiPath("/v1/status")
				.send(new CookedResponseDelegate(new StatusResponseHandler(callback, true)));
	}

	public static void createPlayerToken(ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		// 新しい端末名を生成して使う
		String deviceName = SakashoSystem.generateUuid();
		JSONObject json = new JSONObject();
		try {
			json.put("device_name", deviceName);
			// player_tokens lists the stored token and device name for each game of the current
			// app. previous_game_version_info is built the same way but with an empty app id
			// passed to the lookup.
			json.put("player_tokens", buildPlayerTokens(SakashoSystem.getAppId()));
			json.put("previous_game_version_info", buildPlayerTokens(""));
		}
		catch (JSONException e) {
			ErrorResponder.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
			return;
		}

		// The reply goes to PlayerTokenHandler together with the device name generated above, so
		// that name is the one saved if the token is accepted.
		new SakashoRequest()
				.setApiPath("/v1/token/player")
				.setActiveGameId(SakashoSystem.getSessionGameId())
				.setHttpMethod(1)
				.setRequestBody(new JsonRequestBody(json.toString()))
				.sendRaw(new PlayerTokenHandler(callback, deviceName));
	}

	/**
	 * Reads player_token and active_game_id from a token reply, makes that game current, clears
	 * its old data, and saves the token and device name. It then refreshes the session and passes
	 * the caller only the kept player keys.
	 */
	static final class PlayerTokenHandler implements ResponseCallback {
		/**
		 * The caller only ever sees these two fields from the refresh reply.
		 */
		private static final Set<String> keptPlayerKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList( //
				new String[] { "player_id", "player_account_status" } //
		)));

		private ResponseCallback callback;
		private String deviceName;

		public PlayerTokenHandler(ResponseCallback callback, String deviceName) {
			this.callback = callback;
			this.deviceName = deviceName;
		}

		@Override
		public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
			String text = StringCodec.bytesToString(body);
			String playerToken;
			String activeGameId;
			try {
				JSONObject object = new JSONObject(text);
				playerToken = object.getString("player_token");
				activeGameId = object.getString("active_game_id");
			}
			catch (JSONException e) {
				ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_SERVER_ERROR, "Can't parse response JSON: " + text);
				return;
			}

			SakashoSystem.setFinalGameId(activeGameId);

			// Clear any other old player values
			if( !SakashoSystem.clearGameData(activeGameId) ) {
				ErrorResponder.respondWithMessage(callback, "Can't clear old player values");
				return;
			}
			else {
				// Both values must save. If either fails, both are removed, so this path leaves no
				// token without its device name; the error message includes both values.
				if (SakashoSystem.saveDeviceValue("SAKASHO_TOKEN_KEY", playerToken) &&
					 SakashoSystem.saveDeviceValue("sakasho_random_uuid", deviceName)) {
					// the insertion was successful
					PlayerSession.refreshSession(new ResponseCallback() {
						@Override
						public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
							if (callback != null) {
								String text = StringCodec.bytesToString(body);
								try {
									JSONObject json = JsonUtil.pickKeys(new JSONObject(text), keptPlayerKeys, true);
									callback.onSuccess(statusCode, headers, StringCodec.stringToBytes(json.toString()));
								} catch (JSONException e) {
									ErrorResponder.respondWithMessage(callback, "Can't parse response json: " + text);
								}
							}
						}
						@Override
						public final void onFailure(int statusCode, String error, byte[] body) {
							if (callback != null) {
								callback.onFailure(statusCode, error, body);
							}
						}
						@Override
						public final int getUserId() {
							return (callback != null) ? callback.getUserId() : 0;
						}
					});
				}
				else {
					// the insertion failed
					SakashoSystem.removeDeviceValue("SAKASHO_TOKEN_KEY");
					SakashoSystem.removeDeviceValue("sakasho_random_uuid");
					ErrorResponder.respondWithMessage(callback, "Can't store player token or device name: " + playerToken + ", " + deviceName);
				}
			}
		}

		@Override
		public final void onFailure(int statusCode, String error, byte[] body) {
			if (callback != null) {
				callback.onFailure(statusCode, error, body);
			}
		}

		@Override
		public final int getUserId() {
			return (callback != null) ? callback.getUserId() : 0;
		}
	}


	/**
	 * Passes successes through unchanged but rewrites failures. A session-not-found error is
	 * refined by its detail message. Invalid-token and player-not-found errors become a successful
	 * reply holding only the prefixed fields plus is_created.
	 */
	static final class StatusResponseHandler implements ResponseCallback {
		private ResponseCallback delegate;
		private boolean keepPreviousData;

		public StatusResponseHandler(ResponseCallback delegate, boolean keepPreviousData) {
			this.delegate = delegate;
			this.keepPreviousData = keepPreviousData;
		}

		@Override
		public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
			if (delegate != null) {
				delegate.onSuccess(statusCode, headers, body);
			}
		}

		@Override
		public final void onFailure(int statusCode, String error, byte[] body) {
			if (delegate != null) {
				String result = ErrorJson.errorCodeOrDefault(error, body);
				JSONObject errorObject = ErrorJson.extractErrorDetail(body);

				// A session-not-found code is replaced by the code whose name equals the detail
				// message, along with that code's HTTP status. For example, a message naming
				// INVALID_PLAYER_TOKEN yields its name and status; any other message becomes
				// NETWORK_ERROR.
				if (result.equals(SakashoErrorCode.SESSION_NOT_FOUND.getName())) {
					String message = JsonUtil.getStringOr(errorObject, "message", null);
					if (SakashoErrorCode.INVALID_PLAYER_TOKEN.getName().equals(message)) {
						statusCode = SakashoErrorCode.INVALID_PLAYER_TOKEN.getHttpStatus();
						result = SakashoErrorCode.INVALID_PLAYER_TOKEN.getName();
					}
					else if (SakashoErrorCode.PLAYER_NOT_FOUND.getName().equals(message)) {
						statusCode = SakashoErrorCode.PLAYER_NOT_FOUND.getHttpStatus();
						result = SakashoErrorCode.PLAYER_NOT_FOUND.getName();
					}
					else if (SakashoErrorCode.ACTIVE_GAME_NOT_FOUND.getName().equals(message)) {
						statusCode = SakashoErrorCode.ACTIVE_GAME_NOT_FOUND.getHttpStatus();
						result = SakashoErrorCode.ACTIVE_GAME_NOT_FOUND.getName();
					}
					else {
						statusCode = SakashoErrorCode.NETWORK_ERROR.getHttpStatus();
						result = SakashoErrorCode.NETWORK_ERROR.getName();
					}
				}

				// These two cases are reported as success rather than failure: is_created is 2 for
				// an invalid token and 0 for a missing player.
				if (result.equals(SakashoErrorCode.INVALID_PLAYER_TOKEN.getName()) || result.equals(SakashoErrorCode.PLAYER_NOT_FOUND.getName())) {
					int created;
					if (result.equals(SakashoErrorCode.INVALID_PLAYER_TOKEN.getName())) {
						created = PlayerSession.newPlayerState;
						// An invalid-token reply must name the active game; otherwise the body is
						// reported back as an internal error.
						String activeGameId = JsonUtil.getStringOr(errorObject, "active_game_id", null);
						if (activeGameId == null) {
							ErrorResponder.respondWithError(delegate, SakashoErrorCode.INTERNAL_SERVER_ERROR, "Illegal JSON response: " + StringCodec.bytesToString(body));
							return;
						}
						// Unless asked to keep it, the previous player's data must be cleared
						if( !keepPreviousData && !SakashoSystem.clearGameData(activeGameId) ) {
							ErrorResponder.respondWithMessage(delegate, "Unable to delete previous user's data");
							return;
						}
					}
					else {
						created = PlayerSession.existingPlayerState;
					}
					sendFilteredResponse(body, created);
				}
				else {
					// others
					delegate.onFailure(statusCode, result, body);
				}
			}
		}

		@Override
		public final int getUserId() {
			return (delegate != null) ? delegate.getUserId() : 0;
		}

		/**
		 * Turns the failure body into the success body. Every top-level key without the tested
		 * prefix is removed and is_created is added, and the reply always uses status 200 with no
		 * headers.
		 */
		private void sendFilteredResponse(byte[] body, int created) {
			String text = StringCodec.bytesToString(body);
			try {
				JSONObject json = new JSONObject(text);
				JSONArray names = json.names();
				// The loop walks the array returned by names(), so removing keys from json inside
				// it does not disturb the iteration.
				for (int i = 0; i < names.length(); i++) {
					String key = names.getString(i);
					if (!key.startsWith("SAKASHO_")) {
						json.remove(key);
					}
				}
				json.put("is_created", created);
				delegate.onSuccess(200, new HttpHeader[0], StringCodec.stringToBytes(json.toString()));
			} catch (JSONException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.INTERNAL_SERVER_ERROR, "Can't create JSON: " + text);
			}
		}
	}

	/**
	 * These are the is_created values chosen in StatusResponseHandler.onFailure.
	 */
	private static int newPlayerState = 2;
	private static int existingPlayerState = 0;

	/**
	 * Runs three steps in order: clear the current session, post every stored game token with
	 * device data, then apply the reply. Applying it sets the player id and final game id, records
	 * the new session id with the login helper, empties ResponseCache, and notifies listeners with
	 * the setting object. Any failure along the way is forwarded to callback when it is not null.
	 */
	public static void refreshSession(final ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		SakashoLogin.clearSession(new ResponseCallback() {
			@Override
			public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
				JSONObject json = new JSONObject();
				try {
					json.put("player_tokens", buildPlayerTokens(SakashoSystem.getAppId()));
				} catch (JSONException e) {
					ErrorResponder.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
					return;
				}

				new SakashoRequest()
						.setApiPath("/v2/token/session")
						.setActiveGameId(SakashoSystem.getSessionGameId())
						.addDeviceData(true)
						.setHttpMethod(1)
						.setRequestBody(new JsonRequestBody(json.toString()))
						.sendRaw(new ResponseCallback() {
							@Override
							public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
								String text = StringCodec.bytesToString(body);
								int playerId;
								String activeGameId;
								JSONObject settings;
								try {
									JSONObject object = new JSONObject(text);
									playerId = object.getInt("player_id");
									activeGameId = object.getString("active_game_id");
									settings = object.getJSONObject("setting");
								} catch (JSONException e) {
									// A reply missing player_id, active_game_id or setting stops
									// here, before any state is changed.
									ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_SERVER_ERROR, "Can't parse response JSON: " + text);
									return;
								}
								SakashoRequest.setPlayerId(playerId);

								SakashoSystem.setFinalGameId(activeGameId);

								String sessionId = SakashoRequest.getSessionId();
								// A missing session id after a successful request is reported as
								// an internal error and skips the cache clearing, the listener
								// notification and the caller's success.
								if (sessionId == null) {
									ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_SERVER_ERROR, "Can't get session id");
								} else {
									SakashoLogin.updateSessionId(sessionId);
									// Cached responses from before the refresh are dropped so none
									// are served under the new session.
									ResponseCache.instance.clear();
									try {
										// A settings error is ignored and does not block the
										// caller's success.
										SakashoSystem.notifyListeners(settings);
									} catch (JSONException e) {
									}
									if (callback != null) {
										callback.onSuccess(statusCode, headers, body);
									}
								}
							}
							@Override
							public final void onFailure(int statusCode, String error, byte[] body) {
								if (callback != null) {
									callback.onFailure(statusCode, error, body);
								}
							}
							@Override
							public final int getUserId() {
								return (callback != null) ? callback.getUserId() : 0;
							}
						});
			}
			@Override
			public final void onFailure(int statusCode, String error, byte[] body) {
				if (callback != null) {
					callback.onFailure(statusCode, error, body);
				}
			}
			@Override
			public final int getUserId() {
				return (callback != null) ? callback.getUserId() : 0;
			}
		});
	}

	public static void loginWithPassphrase(final String passphrase, final ResponseCallback callback) {
		loginWithToken("passphrase", passphrase, "/v1/token/passphrase", callback);
	}

	public static void loginWithFacebook(final String accessToken, final ResponseCallback callback) {
		loginWithToken("access_token", accessToken, "/v1/token/facebook", callback);
	}

	/**
	 * Shared body of both logins. It validates the value, fetches status, then picks the device
	 * name: the stored one when a final game id exists, otherwise a fresh one. It posts the
	 * credential with the stored tokens to path and hands the reply to PlayerTokenHandler.
	 */
	private static void loginWithToken(final String key,
	                                   final String value,
	                                   final String path,
	                                   final ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		try {
			// Any value the validator rejects is reported as ILLEGAL_ARGUMENT before any request
			// is sent.
			Validator.requireNonEmpty(value);
		} catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// 新しいプレイヤーを生成するためにプレイヤーステータスを取得する
		getStatus(new ResponseCallback() {
			@Override
			public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
				// プレイヤーステータスから取得したゲーム ID をもとに sakasho_random_uuid をストレージから取得し、あればそれを、なければ新規に利用する
				String deviceName = null;
				if (SakashoSystem.getFinalGameId() != null) {
					deviceName = SakashoSystem.loadDeviceValue("sakasho_random_uuid");
				}
				// A fresh name is also generated when a game id exists but no device name was
				// stored for it.
				if (deviceName == null) {
					deviceName = SakashoSystem.generateUuid();
				}

				JSONObject json = new JSONObject();
				try {
					json.put("device_name", deviceName);
					// The credential goes under the caller's key, for example passphrase or
					// access_token, next to the device name.
					json.put(key, value);
					json.put("player_tokens", buildPlayerTokens(SakashoSystem.getAppId()));
				} catch (JSONException e) {
					ErrorResponder.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
					return;
				}

				new SakashoRequest()
						.setApiPath(path)
						.setActiveGameId(SakashoSystem.getSessionGameId())
						.setHttpMethod(2)
						.setRequestBody(new JsonRequestBody(json.toString()))
						.sendRaw(new PlayerTokenHandler(callback, deviceName));
			}

			@Override
			public final void onFailure(int statusCode, String error, byte[] body) {
				// A status failure ends the login; no token request is sent.
				if (callback != null) {
					callback.onFailure(statusCode, error, body);
				}
			}

			@Override
			public final int getUserId() {
				return (callback != null) ? callback.getUserId() : 0;
			}
		});
	}

	/**
	 * Collects game_id, player_token and device_name for each game of appId that has both values
	 * stored. Games missing either value are skipped, so the array may be empty.
	 */
	private static JSONArray buildPlayerTokens(String appId) throws JSONException {
		JSONArray array = new JSONArray();

		for (String gameId : SakashoSystem.getGameIds(appId)) {
			String playerToken = SakashoSystem.loadValueForGame(gameId, "SAKASHO_TOKEN_KEY");
			String deviceName = SakashoSystem.loadValueForGame(gameId, "sakasho_random_uuid");
			if (playerToken != null && deviceName != null) {
				JSONObject json = new JSONObject();
				json.put("game_id", gameId);
				json.put("player_token", playerToken);
				json.put("device_name", deviceName);
				array.put(json);
			}
		}

		return array;
	}

	/**
	 * Backup token and deviceName, then remove them.
	 * @return true for success
	 */
	public static boolean backupPlayerData(String gameId) {
		boolean result = true;

		// Backups are written only when neither backup key exists yet, so an earlier backup is not
		// overwritten. For example, if only the token backup exists, nothing is copied, yet both
		// live values are still removed.
		if (SakashoSystem.loadValueForGame(gameId, "SAKASHO_TOKEN_KEY.backup") == null && //
				SakashoSystem.loadValueForGame(gameId, "sakasho_random_uuid.backup") == null) {
			if (!SakashoSystem.saveValueForGame(gameId, "SAKASHO_TOKEN_KEY.backup", SakashoSystem.loadValueForGame(gameId, "SAKASHO_TOKEN_KEY"))) {
				result = false;
			}
			if (!SakashoSystem.saveValueForGame(gameId, "sakasho_random_uuid.backup", SakashoSystem.loadValueForGame(gameId, "sakasho_random_uuid"))) {
				result = false;
			}
		}

		// The live values are removed only when no backup write failed, so a failed copy keeps the
		// originals.
		if (result) {
			if (!SakashoSystem.removeValueForGame(gameId, "SAKASHO_TOKEN_KEY")) {
				result = false;
			}
			if (!SakashoSystem.removeValueForGame(gameId, "sakasho_random_uuid")) {
				result = false;
			}
		}
		return result;
	}

	public static void logout() {
		if (SakashoSystem.dependsOnMobage()) {
			return;
		}

		// Stored data for every game is cleared before the session is cleared; the outcome of the
		// clear-session call is ignored.
		SakashoSystem.clearAllGameData();

		SakashoLogin.clearSession(new ResponseCallback() {
			@Override
			public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
			}
			@Override
			public final void onFailure(int statusCode, String error, byte[] body) {
			}
			@Override
			public final int getUserId() {
				return 0;
			}
		});
	}

	/** Fetch device name by game Id. If not found, return JSONObject.NULL. */
	public static void fetchDeviceName(final String gameId, ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		// フォーマットがおかしくても、値があればそのまま返す
		Object deviceName = SakashoSystem.loadValueForGame(gameId, "sakasho_random_uuid");
		// The stored value is returned as is, without format checks, and a missing one becomes
		// JSON null so the key is always present.
		if( deviceName == null ) {
			deviceName = JSONObject.NULL;
		}

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("device_name", deviceName);
			callback.onSuccess(200, new HttpHeader[0], StringCodec.stringToBytes(jsonObject.toString()));
		} catch (JSONException e) {
			// Only building the JSON can throw here, and that is reported as
			// INTERNAL_CLIENT_ERROR.
			ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
		}
	}

	/**  Fetch user token by game Id. If not found, return JSONObject.NULL. */
	public static void fetchUserToken(final String gameId, ResponseCallback callback) {
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_SUPPORTED, null);
			return;
		}

		// Same shape as fetchDeviceName, but the result goes under the user_token key.
		Object userToken = SakashoSystem.loadValueForGame(gameId, "SAKASHO_TOKEN_KEY");
		if( userToken == null ) {
			userToken = JSONObject.NULL;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("user_token", userToken);
			callback.onSuccess(200, new HttpHeader[0], StringCodec.stringToBytes(json.toString()));
		} catch (JSONException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
		}
	}

	/** Store device name with game Id. */
	public static void storeDeviceName(String deviceValue, String gameId) {
		if (SakashoSystem.dependsOnMobage()) {
			return;
		}
		// The save result is ignored, so the caller cannot tell whether the value was written.
		SakashoSystem.saveValueForGame(gameId, "sakasho_random_uuid", deviceValue);
	}

	/** Store user token with game Id. */
	public static void storeUserToken(String tokenValue, String gameId) {
		if (SakashoSystem.dependsOnMobage()) {
			return;
		}
		// As with storeDeviceName, the save result is not reported.
		SakashoSystem.saveValueForGame(gameId, "SAKASHO_TOKEN_KEY", tokenValue);
	}
}
