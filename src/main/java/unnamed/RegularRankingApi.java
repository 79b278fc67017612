/*
 * Builds regular ranking requests: the category list, one category's ranking summaries in a chosen
 * sort order, a target's ranking within a category, and the ranks around that target. Category and
 * target ids must be non-empty and pass through UrlUtil.urlEncode before they enter the path.
 * Paging values and rank bounds go into the query as given. Rejected arguments are reported as
 * ILLEGAL_ARGUMENT through ErrorResponder without sending. Every other call goes through
 * SakashoRequest with a CookedResponseDelegate around the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class RegularRankingApi {

    /**
     * Private so the class is used only through its static methods.
     */
    private RegularRankingApi() {
    }

    /**
     * カテゴリリストの取得を行う。
     * <p>
     * API: /v1/regular_ranking/categories
     *
     * @param page     リストの取得ページ
     * @param ipp      1ページあたりの取得件数
     * @param callback レスポンスコールバック
     */
    public static void getCategories(int page, int ipp, ResponseCallback callback) {
        StringBuilder apiPathBuilder = new StringBuilder();
        // For page 1 and ipp 20 the path is /v1/regular_ranking/categories?page=1&ipp=20.
        apiPathBuilder.append("/v1/regular_ranking/categories");
        apiPathBuilder.append("?page=").append(page);
        apiPathBuilder.append("&ipp=").append(ipp);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * カテゴリごとのランキングサマリーリストの取得を行う。
     * <p>
     * API: /v1/regular_ranking/categories/:ranking_category_id
     *
     * @param rankingCategoryId 取得ランキングカテゴリID
     * @param sortBy            ソート方式(0: default, 1: asc, 2: desc)
     * @param page              リストの取得ページ
     * @param ipp               1ページあたりの取得件数
     * @param callback          レスポンスコールバック
     */
    public static void getCategoryRanking(String rankingCategoryId, int sortBy, int page, int ipp,
                                          ResponseCallback callback) {
        // パラメータの確認
        try {
            // The category is checked before sortBy, so a call with both a bad category and a bad
            // sortBy fails on the category check; both give the same error code.
            Validator.requireNonEmpty(rankingCategoryId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/regular_ranking/categories/")
                .append(UrlUtil.urlEncode(rankingCategoryId));

        String sort_by;

        // sortBy 0, 1 and 2 map to default, asc and desc for the sort_by_target_id parameter. Any
        // other value, such as 3, is rejected with ILLEGAL_ARGUMENT after the path is started but
        // before anything is sent.
        if (sortBy == 1) {
            sort_by = "asc";
        } else if (sortBy == 2) {
            sort_by = "desc";
        } else if (sortBy == 0) {
            sort_by = "default";
        } else {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        apiPathBuilder.append("?page=").append(page);
        apiPathBuilder.append("&ipp=").append(ipp);
        // For sortBy 2, page 1 and ipp 10 the query ends ?page=1&ipp=10&sort_by_target_id=desc.
        apiPathBuilder.append("&sort_by_target_id=").append(sort_by);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * カテゴリ内特定ランキングデータ取得を行う。
     * <p>
     * API: /v1/regular_ranking/categories/:ranking_category_id/:ranking_target_id
     *
     * @param rankingCategoryId 取得ランキングカテゴリID
     * @param rankingTargethId  取得対象となるID
     * @param page              リストの取得ページ
     * @param ipp               1ページあたりの取得件数
     * @param callback          レスポンスコールバック
     */
    public static void getCategoryTargetRanking(String rankingCategoryId,
                                                String rankingTargethId, int page, int ipp,
                                                ResponseCallback callback) {
        // パラメータの確認
        try {
            // Both ids must pass, and either one failing rejects the call.
            Validator.requireNonEmpty(rankingCategoryId);
            Validator.requireNonEmpty(rankingTargethId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/regular_ranking/categories/")
                .append(UrlUtil.urlEncode(rankingCategoryId)).append("/")
                .append(UrlUtil.urlEncode(rankingTargethId));
        apiPathBuilder.append("?page=").append(page);
        apiPathBuilder.append("&ipp=").append(ipp);

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * カテゴリ内特定ランキングデータを基準とした周辺ランキングデータ取得を行う。
     * <p>
     * API: /v1/regular_ranking/categories/:ranking_category_id/:ranking_target_id/around
     *
     * @param rankingCategoryId 取得ランキングカテゴリID
     * @param rankingTargethId  取得対象となるID
     * @param fromRank          取得開始順位
     * @param toRank            取得終了順位
     * @param playerId          対象playerId
     * @param callback          レスポンスコールバック
     */
    public static void getCategoryTargetAround(String rankingCategoryId,
                                               String rankingTargethId, int fromRank, int toRank,
                                               Integer playerId, ResponseCallback callback) {
        // パラメータの確認
        try {
            // Same checks as getCategoryTargetRanking, made before any part of the path is built.
            Validator.requireNonEmpty(rankingCategoryId);
            Validator.requireNonEmpty(rankingTargethId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/regular_ranking/categories/")
                .append(UrlUtil.urlEncode(rankingCategoryId)).append("/")
                .append(UrlUtil.urlEncode(rankingTargethId))
                .append("/around");
        apiPathBuilder.append("?from=").append(fromRank);
        apiPathBuilder.append("&to=").append(toRank);
        // A null playerId leaves the player_id parameter out; for from 1, to 10 and player 42 the
        // query is ?from=1&to=10&player_id=42.
        if (playerId != null) {
            apiPathBuilder.append("&player_id=").append(playerId);
        }

        new SakashoRequest().setApiPath(apiPathBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }
}
