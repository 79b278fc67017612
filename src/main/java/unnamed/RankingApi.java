/*
 * Builds ranking requests: the list of rankings, one ranking, ranks around a position or from the
 * top for all players or for friends, score posting, rewards and ranking masters by name. Each
 * call assembles a path, adds a JSON body where needed, and sends it through SakashoRequest with a
 * CookedResponseDelegate wrapping the caller's callback. Bad type values and argument errors go
 * straight to the callback through ErrorResponder, and no request is sent for them.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingApi {

    /**
     * Private so the class is used only through its static methods.
     */
    private RankingApi() {
    }

    /**
     * ランキングの一覧を取得する。
     * <p>
     * API: /v1/rankings
     *
     * @param callback レスポンスコールバック
     */
    public static void getRankings(ResponseCallback callback) {
        // Takes no parameters, so the fixed path is sent with the request's default method.
        new SakashoRequest().setApiPath("/v1/rankings").send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキングを取得する。
     * <p>
     * API: /v1/rankings/:unique_ranking_id
     *
     * @param ranking_unique_id ランキングのユニークID
     * @param callback          レスポンスコールバック
     */
    public static void getRanking(int ranking_unique_id, ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/rankings/").append(ranking_unique_id);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキングの指定順位前後のランキングデータを取得する。
     * <p>
     * API: /v1/rankings/:unique_ranking_id/rank/around
     * <p>
     * API: /v1/rankings/:unique_ranking_id/rank/friend_around
     *
     * @param ranking_unique_id ランキングのユニークID
     * @param type              呼び出しタイプ(0: all, 1: friend)
     * @param fromRank          取得開始位置
     * @param toRank            取得終了位置
     * @param callback          レスポンスコールバック
     */
    public static void getRankingAround(int ranking_unique_id, int type, int fromRank, int toRank,
                                        ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/rankings/").append(ranking_unique_id).append("/rank");
        // Type 0 selects /around and 1 selects /friend_around. Any other value, such as 2, is
        // reported with the message "Type is not allowed: 2" and nothing is sent.
        if (type == 0) {
            apiPathBuilder.append("/around");
        } else if (type == 1) {
            apiPathBuilder.append("/friend_around");
        } else {
            ErrorResponder.respondWithMessage(callback, "Type is not allowed: " + type);
            return;
        }

        // fromRank and toRank go into the query as given; for ranking 8, type 1, from 5 and to 15
        // the path is /v1/rankings/8/rank/friend_around?from=5&to=15.
        apiPathBuilder.append("?from=").append(fromRank);
        apiPathBuilder.append("&to=").append(toRank);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキングの上位ランキングデータを取得する。
     * <p>
     * API: /v1/rankings/:unique_ranking_id/rank/top
     * <p>
     * API: /v1/rankings/:unique_ranking_id/rank/friend_top
     *
     * @param ranking_unique_id ランキングのユニークID
     * @param type              呼び出しタイプ(0: all, 1: friend)
     * @param page              リストの取得ページ
     * @param ipp               1ページあたりの取得件数
     * @param callback          レスポンスコールバック
     */
    public static void getRankingTop(int ranking_unique_id, int type, int page, int ipp,
                                     ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/rankings/").append(ranking_unique_id).append("/rank");
        // Uses the same type mapping as getRankingAround, here choosing /top or /friend_top.
        if (type == 0) {
            apiPathBuilder.append("/top");
        } else if (type == 1) {
            apiPathBuilder.append("/friend_top");
        } else {
            ErrorResponder.respondWithMessage(callback, "Type is not allowed: " + type);
            return;
        }
        // For ranking 8, type 0, page 1 and ipp 50 the path is
        // /v1/rankings/8/rank/top?page=1&ipp=50.
        apiPathBuilder.append("?page=").append(page);
        apiPathBuilder.append("&ipp=").append(ipp);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * スコアを設定する。
     * <p>
     * API: /v1/rankings/:unique_ranking_id
     *
     * @param ranking_unique_id ランキングのユニークID
     * @param score             スコア
     * @param extra             スコアと一緒に送る任意の文字列(nullの場合は送らない)
     * @param callback          レスポンスコールバック
     */
    public static void postScore(int ranking_unique_id, double score, String extra,
                                 ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/rankings/").append(ranking_unique_id);

        // body型の定義
        JSONObject requestBody = new JSONObject();
        try {
            // The score is stored as a JSON number. extra is added only when non-null, so a null
            // extra gives a body holding only the score.
            requestBody.put("score", score);
            if (extra != null) {
                requestBody.put("extra", extra);
            }
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // Posting a score uses method code 1 with the JSON body.
        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(requestBody.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキング報酬を取得する。
     * <p>
     * API: /v1/rankings/:unique_ranking_id/rewards
     *
     * @param ranking_unique_id ランキングユニークID
     * @param callback          レスポンスコールバック
     */
    public static void getRankingRewards(int ranking_unique_id,
                                         ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/rankings/").append(ranking_unique_id).append("/rewards");

        // Sent with method code 2 and no request body.
        new SakashoRequest().setApiPath(apiPathBuilder.toString()).setHttpMethod(2)
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキングのマスター情報を取得する。
     * <p>
     * API: /v1/ranking_masters/:ranking_master_names
     *
     * @param masterNames ランキングマスターNAME
     * @param callback    レスポンスコールバック
     */
    public static void getRankingMasters(String[] masterNames,
                                         ResponseCallback callback) {
        // パラメータの確認
        try {
            // A failing name check reports ILLEGAL_ARGUMENT and sends nothing.
            Validator.requireNonEmptyAll(masterNames);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // ,(カンマ)で連結
        String masters = UrlUtil.joinEncoded(masterNames, ",");

        // The comma-joined names form the final path segment, so every master in the array is
        // requested in one call.
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/ranking_masters/").append(masters);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }
}
