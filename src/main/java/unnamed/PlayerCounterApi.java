/*
 * Builds player counter requests: one master's counters for several players, a list of counter
 * masters, and counter updates or reads, single or batched. Each method first checks its arguments
 * with Validator. When a check throws, it reports ILLEGAL_ARGUMENT through ErrorResponder and
 * returns without a request. Read calls put their parameters in the path, while the update and
 * batch calls build a JSON body and send it with method code 2. A JSONException while building a
 * body is reported with the message "System error".
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCounterApi {

    /**
     * Private so the class is used only through its static methods.
     */
    private PlayerCounterApi() {
    }

    /**
     * 指定プレイヤーのプレイヤーカウンターを取得する。
     * <p>
     * API: /v1/player_counter/masters/:player_counter_master_name
     *
     * @param playerCounterMasterName プレイヤーカウンターマスターNAME
     * @param playerIds               プレイヤーID
     * @param callback                レスポンスコールバック
     */
    public static void getMasterCounters(String playerCounterMasterName, int[] playerIds,
                                         ResponseCallback callback) {
        // パラメータのチェック
        try {
            // Both checks share one catch, so the first failing argument stops the call.
            Validator.requireNonEmpty(playerCounterMasterName);
            Validator.requireNonEmptyInts(playerIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // ,(カンマ)で連結
        String externalUserIdValue =
                StringCodec.joinInts(playerIds, ",");

        StringBuilder apiPathBuilder = new StringBuilder();
        // The master name is appended as given. For master coins and ids 3 and 7 the path is
        // /v1/player_counter/masters/coins?player_ids= followed by the comma-joined ids.
        apiPathBuilder.append("/v1/player_counter").append("/masters/")
                .append(playerCounterMasterName)
                .append("?player_ids=")
                .append(externalUserIdValue);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * プレイヤーカウンターの設定のリストを返す。
     * <p>
     * API: /v1/player_counter/masters
     *
     * @param playerCounterMasterLabel プレイヤーカウンターマスターのラベル
     * @param page                     リストの取得ページ
     * @param ipp                      1ページあたりの取得件数
     * @param callback                 レスポンスコールバック
     */
    public static void getMasters(Integer playerCounterMasterLabel, int page, int ipp,
                                  ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        // For page 1, ipp 10 and label 5 the path is
        // /v1/player_counter/masters?page=1&ipp=10&label=5; a null label leaves the label
        // parameter out.
        apiPathBuilder.append("/v1/player_counter").append("/masters?page=").append(page)
                .append("&ipp=").append(ipp);
        if (playerCounterMasterLabel != null) {
            apiPathBuilder.append("&label=").append(playerCounterMasterLabel);
        }

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * プレイヤーカウンターを更新する。
     * <p>
     * API: /v1/player_counter/masters/:player_counter_master_name
     *
     * @param masterName プレイヤーカウンターマスターNAME
     * @param playerId   プレイヤーID
     * @param countDelta 加算値
     * @param callback   レスポンスコールバック
     */
    public static void updateMasterCounter(String masterName, int playerId, int countDelta,
                                           ResponseCallback callback) {
        // パラメータのチェック
        try {
            Validator.requireNonEmpty(masterName);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // api path定義
        StringBuilder apiPathBuilder = new StringBuilder();
        // The player id and delta travel in the body, not the path, so only the master name is
        // validated.
        apiPathBuilder.append("/v1/player_counter").append("/masters/").append(masterName);

        // body型の定義
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("player_id", playerId);
            // The delta is sent as given and may be zero or negative; the body is
            // {"player_id":...,"count_delta":...}.
            requestBody.put("count_delta", countDelta);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // リクエストに必要なパラメータを格納して、リクエストを飛ばす
        new SakashoRequest().setApiPath(apiPathBuilder.toString()).setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(requestBody.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * プレイヤーカウンターを一括更新する。
     * <p>
     * API: /v1/player_counter/multi_update
     *
     * @param counterUpdateInfo カウンター更新の情報
     * @param callback          レスポンスコールバック
     */
    public static void multiUpdateCounters(CounterUpdate[] counterUpdateInfo,
                                           ResponseCallback callback) {
        try {
            // Only the array itself is checked here; each element's fields are read one by one
            // below.
            Validator.requireNonEmptyObjects(counterUpdateInfo);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        // api path定義
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/player_counter").append("/multi_update");

        // body型の定義
        JSONObject requestBody = new JSONObject();
        JSONArray jCounterUpdateInfo = new JSONArray();
        try {
            // Each CounterUpdate becomes one object in counter_update_info, in array order, with
            // its three fields under snake_case keys.
            for (int i = 0; i < counterUpdateInfo.length; i++) {
                JSONObject cui = new JSONObject();
                CounterUpdate counterUpdate = counterUpdateInfo[i];
                cui.put("player_id", counterUpdate.playerId);
                cui.put("player_counter_master_name",
                        counterUpdate.playerCounterMasterName);
                cui.put("count_delta", counterUpdate.countDelta);
                jCounterUpdateInfo.put(cui);
            }
            requestBody.put("counter_update_info", jCounterUpdateInfo);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // リクエストに必要なパラメータを格納して、リクエストを飛ばす
        new SakashoRequest().setApiPath(apiPathBuilder.toString()).setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(requestBody.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * プレイヤーカウンターを複数件取得する。
     * <p>
     * API: /v1/player_counter/multi_get
     *
     * @param targetCounters 取得対象カウンターの情報
     * @param callback       レスポンスコールバック
     */
    public static void multiGetCounters(TargetCounter[] targetCounters,
                                        ResponseCallback callback) {
        // パラメータのチェック
        try {
            Validator.requireNonEmptyObjects(targetCounters);
            for (int i = 0; i < targetCounters.length; i++) {
                // Each target's name list is validated as well, so one bad entry rejects the whole
                // batch before anything is sent.
                Validator.requireNonEmptyAll(targetCounters[i].playerCounterMasterNames);
            }
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // api path定義
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/player_counter").append("/multi_get");

        // body型の定義
        JSONObject requestBody = new JSONObject();
        JSONArray jTargetCounters = new JSONArray();
        try {
            // Each target becomes {"player_id":...,"player_counter_master_names":[...]}, with its
            // names copied in order into a fresh JSONArray.
            for (int i = 0; i < targetCounters.length; i++) {
                JSONObject tc = new JSONObject();
                TargetCounter targetCounter = targetCounters[i];
                tc.put("player_id", targetCounter.playerId);

                JSONArray playerCounterMasterNames = new JSONArray();
                for (int j = 0; j < targetCounter.playerCounterMasterNames.length; j++) {
                    playerCounterMasterNames.put(targetCounter.playerCounterMasterNames[j]);
                }
                tc.put("player_counter_master_names", playerCounterMasterNames);
                jTargetCounters.put(tc);
            }
            requestBody.put("target_counters", jTargetCounters);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // リクエストに必要なパラメータを格納して、リクエストを飛ばす
        new SakashoRequest().setApiPath(apiPathBuilder.toString()).setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(requestBody.toString()))
                .send(new CookedResponseDelegate(callback));
    }
}
