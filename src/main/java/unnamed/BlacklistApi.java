/*
 * Builds and sends the player blacklist requests: a paged list, one player's entry, a blacklisted
 * check, and bulk add or remove. The read calls only assemble a path with query parameters and
 * send it. Add and remove share sendPlayerIds, which validates the id array, wraps it in a JSON
 * body and sends it with a method code. Every request goes through SakashoRequest with a
 * CookedResponseDelegate around the caller's callback. When validation fails, the error goes to
 * the callback through ErrorResponder and no request is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistApi {

    /**
     * Private so the class is used only through its static methods.
     */
    private BlacklistApi() {
    }

    /**
     * ブラックリストリストの取得を行う。
     * <p>
     * API: /v1/player_blacklist
     *
     * @param page     リストの取得ページ
     * @param ipp      1ページあたりの取得件数
     * @param callback レスポンスコールバック
     */
    public static void getBlacklist(int page, int ipp, ResponseCallback callback) {
        // For page 2 and ipp 20 the path becomes /v1/player_blacklist?page=2&ipp=20; both values
        // are appended as given, with no range check.
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/player_blacklist");
        apiPathBuilder.append("?page=").append(page);
        apiPathBuilder.append("&ipp=").append(ipp);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定プレイヤーのブラックリスト登録の取得を行う。
     * <p>
     * API: /v1/player_blacklist/:player_id
     *
     * @param playerId ブラックリストの詳細を取得したいプレイヤーのID
     * @param callback レスポンスコールバック
     */
    public static void getBlacklistEntry(int playerId, ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        // The id is appended as a decimal number, so player 15 gives /v1/player_blacklist/15.
        apiPathBuilder.append("/v1/player_blacklist/").append(playerId);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 引数で渡されたプレイヤーのブラックリスト判定をする。
     * <p>
     * API: /v1/player_blacklist/blacklist/:player_id/blacklisted
     *
     * @param playerId 判別を行うプレイヤーID
     * @param callback レスポンスコールバック
     */
    public static void checkBlacklisted(int playerId, ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/player_blacklist/blacklist/").append(playerId)
                .append("/blacklisted");

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ブラックリストにプレイヤーを登録する。
     * <p>
     * API: /v1/player_blacklist
     *
     * @param playerIds ブラックリストに登録したいプレイヤーIDの配列。１回の使用は最大30件までです
     * @param callback  レスポンスコールバック
     */
    public static void addToBlacklist(int[] playerIds, ResponseCallback callback) {
        // Adding uses method code 1 and removing uses 2; otherwise both go through the same
        // validation and body building.
        sendPlayerIds(playerIds, "/v1/player_blacklist", 1, callback);
    }

    /**
     * ブラックリストからプレイヤーを解除する。
     * <p>
     * API: /v1/player_blacklist/remove
     *
     * @param playerIds ブラックリストから解除したいプレイヤーIDの配列。１回の使用は最大30件までです
     * @param callback  レスポンスコールバック
     */
    public static void removeFromBlacklist(int[] playerIds, ResponseCallback callback) {
        sendPlayerIds(playerIds, "/v1/player_blacklist/remove", 2, callback);
    }

    /**
     * The body has the form {"player_ids":[...]}, with ids in the caller's order; duplicates are
     * sent as given.
     */
    private static void sendPlayerIds(int[] playerIds, String apiPath, int httpMethod,
                                      ResponseCallback callback) {
        try {
            Validator.requireNonEmptyInts(playerIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        // This limit check runs only after the validator accepts the array. An array of 31 ids is
        // rejected here with ILLEGAL_ARGUMENT and nothing is sent, while 30 ids pass.
        if (playerIds.length > 30) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // JSON形式で送信できる様に必要な値を格納する
        JSONArray jPlayerIds = new JSONArray();
        for (int playerId : playerIds) {
            jPlayerIds.put(playerId);
        }

        // body型の定義
        JSONObject requestBody = new JSONObject();
        // A JSONException while storing the array is reported as INTERNAL_CLIENT_ERROR rather than
        // as an argument error.
        try {
            requestBody.put("player_ids", jPlayerIds);
        } catch (JSONException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
            return;
        }

        // リクエストに必要なパラメータを格納して、リクエストを飛ばす
        new SakashoRequest().setApiPath(apiPath)
                .setRequestBody(new CookedRequestBody(requestBody.toString()))
                .setHttpMethod(httpMethod)
                .send(new CookedResponseDelegate(callback));
    }
}
