/*
 * Builds requests for a server message queue: creating, sending to players, deleting and receiving
 * messages. Message and player data arrive as JSON text and must parse as JSON objects, so they
 * are nested as objects in the request body. Parse and argument errors are reported on the
 * delegate with specific error codes, and no request is sent. Player and message ids go into the
 * path as comma-joined lists, with player ids URL-encoded. Sending and receiving add
 * dont_delete=true and pass cdrfToken to the request.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageQueueApi {

	/**
	 * A null playerIds is sent as an empty player_ids array, and a null optionalLabel leaves out
	 * the label key. expiredAt is put as given; org.json removes a key whose value is null, so a
	 * null expiredAt leaves expired_at out.
	 */
	public static void createMessage(int[] playerIds, String message, Integer optionalLabel,
			String expiredAt, boolean serverDeleteFlag, ResponseCallback delegate) {
        if (playerIds == null) {
            playerIds = new int[0];
        }
        JSONObject bodyJson = new JSONObject();
        JSONArray playerIdArray = new JSONArray();
        
        JSONObject messageJson;
        try {
			// A malformed message fails here as MESSAGE_JSON_PARSE_ERROR, before any of the body
			// is built.
			messageJson = new JSONObject(message);
		} catch (JSONException jse) {
			ErrorResponder.respondWithError(delegate, SakashoErrorCode.MESSAGE_JSON_PARSE_ERROR, null);
			return ;
		}
        
        try {
            for (int i = 0; i < playerIds.length; i++) {
                playerIdArray.put(playerIds[i]);
            }
            bodyJson.put(PLAYER_IDS, playerIdArray);
            bodyJson.put(MESSAGE, messageJson);
            if (optionalLabel != null) {
                bodyJson.put(LABEL, optionalLabel.intValue());
            }
            bodyJson.put(EXPIRED_AT, expiredAt);
            bodyJson.put(SERVER_DELETE_FLAG, serverDeleteFlag);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(delegate, "Can't build json object: " + e.getMessage());
            return;
        }
        new SakashoRequest().setApiPath("/v1/message_queues").setHttpMethod(1).setRequestBody(new CookedRequestBody(bodyJson.toString())).send(new CookedResponseDelegate(delegate));
	}

	/**
	 * Builds the same body as createMessage plus player_save_data, but targets the listed players'
	 * send path. For example, targets {"a","b"} give
	 * /v1/player/a,b/message_queues/send?dont_delete=true.
	 */
	public static void sendToPlayers(int[] playerIds, String message, Integer label,
			String expiredAt, boolean serverDeleteFlag, String[] sendTargetPlayerIds,
			String playerData, String cdrfToken, ResponseCallback delegate) {
        if (playerIds == null) {
            playerIds = new int[0];
        }
        try {
            // Targets are checked before any JSON parsing, so a bad target list reports
            // ILLEGAL_ARGUMENT even when message is also malformed.
            Validator.requireNonEmptyAll(sendTargetPlayerIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        JSONObject bodyJson = new JSONObject();
        JSONArray playerIdArray = new JSONArray();
        
        JSONObject messageJson;
        try {
			messageJson = new JSONObject(message);
		} catch (JSONException jse) {
			ErrorResponder.respondWithError(delegate, SakashoErrorCode.MESSAGE_JSON_PARSE_ERROR, null);
			return ;
		}
        
        JSONObject playerDataObj = null;
        try {
            playerDataObj = new JSONObject(playerData);
        } catch (JSONException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.PLAYER_DATA_JSON_PARSE_ERROR, null);
            return;
        }
        try {
            for (int i = 0; i < playerIds.length; i++) {
                playerIdArray.put(playerIds[i]);
            }
            bodyJson.put(PLAYER_IDS, playerIdArray);
            bodyJson.put(MESSAGE, messageJson);
            if (label != null) {
                bodyJson.put(LABEL, label.intValue());
            }
            bodyJson.put(EXPIRED_AT, expiredAt);
            bodyJson.put(SERVER_DELETE_FLAG, serverDeleteFlag);
            bodyJson.put(PLAYER_SAVE_DATA, playerDataObj);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(delegate, "Can't build json object: " + e.getMessage());
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/").append(PLAYER);
        // Each target is URL-encoded on its own and then joined with a literal comma.
        for (int i = 0; i < sendTargetPlayerIds.length; i++) {
            if (i == 0) {
                sb.append("/").append(UrlUtil.urlEncode(sendTargetPlayerIds[i]));
            } else {
                sb.append(",").append(UrlUtil.urlEncode(sendTargetPlayerIds[i]));
            }
        }
        sb.append("/").append(MESSAGE_QUEUES).append("/").append(String.valueOf(SEND));
        sb.append("?").append("dont_delete").append("=").append(String.valueOf(true));
        
        new SakashoRequest().setApiPath(sb.toString()).setCdrfToken(cdrfToken).setHttpMethod(2).setRequestBody(new CookedRequestBody(bodyJson.toString())).send(new CookedResponseDelegate(delegate));
	}

	/**
	 * Deletes by a comma-joined id path with no body, so {4, 9} gives /v1/message_queues/4,9.
	 */
	public static void deleteMessages(int[] messageIds, ResponseCallback delegate) {
        try {
            Validator.requireNonEmptyInts(messageIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/").append(MESSAGE_QUEUES);
        for (int i = 0; i < messageIds.length; i++) {
            if (i == 0) {
                sb.append("/").append(String.valueOf(messageIds[i]));
            } else {
                sb.append(",").append(String.valueOf(messageIds[i]));
            }
        }
        new SakashoRequest().setApiPath(sb.toString()).setHttpMethod(3).send(new CookedResponseDelegate(delegate));
	}

	/**
	 * Both id lists must pass validation, and playerData must parse as a JSON object, which alone
	 * forms the request body.
	 */
	public static void receiveMessages(int[] messageIds, String[] receivePlayerIds,
			String playerData, String cdrfToken, ResponseCallback delegate) {
        try {
            Validator.requireNonEmptyInts(messageIds);
            Validator.requireNonEmptyAll(receivePlayerIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        JSONObject playerDataObj = null;
        try {
            playerDataObj = new JSONObject(playerData);
        } catch (JSONException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.PLAYER_DATA_JSON_PARSE_ERROR, null);
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/").append(PLAYER);
        // Path example: players {"p1"} and messages {4, 9} give
        // /v1/player/p1/message_queues/4,9?dont_delete=true.
        for (int i = 0; i < receivePlayerIds.length; i++) {
            if (i == 0) {
                sb.append("/").append(UrlUtil.urlEncode(receivePlayerIds[i]));
            } else {
                sb.append(",").append(UrlUtil.urlEncode(receivePlayerIds[i]));
            }
        }
        
        sb.append("/").append(MESSAGE_QUEUES);
        for (int i = 0; i < messageIds.length; i++) {
            if (i == 0) {
                sb.append("/").append(String.valueOf(messageIds[i]));
            } else {
                sb.append(",").append(String.valueOf(messageIds[i]));
            }
        }
        sb.append("?").append("dont_delete").append("=").append(String.valueOf(true));
        new SakashoRequest().setApiPath(sb.toString()).setCdrfToken(cdrfToken).setHttpMethod(2).setRequestBody(new CookedRequestBody(playerDataObj.toString())).send(new CookedResponseDelegate(delegate));
	}
	
    /**
     * Key names and path segments shared by the request builders above.
     */
    public static final String MESSAGE_QUEUES = "message_queues";
    public static final String PLAYER = "player";
    public static final String PLAYER_IDS = "player_ids";
    public static final String MESSAGE = "message";
    public static final String LABEL = "label";
    public static final String EXPIRED_AT = "expired_at";
    public static final String SERVER_DELETE_FLAG = "server_delete_flag";
    public static final String PLAYER_SAVE_DATA = "player_save_data";
    public static final String SEND = "send";
}
