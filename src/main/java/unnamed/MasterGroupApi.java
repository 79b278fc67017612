/*
 * Fetches master groups, either the full list or a chosen set by id, through SakashoRequest, with
 * CookedResponseDelegate passing results to the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class MasterGroupApi {
    private MasterGroupApi() {}

    /**
     * マスターグループの一覧を取得し，その結果を配列として応答。
     * @param callback レスポンスのコールバック
     */
    public static void getMasterGroups(ResponseCallback callback) {
        new SakashoRequest()
                .setApiPath("/v1/master_groups")
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 複数のマスターグループをIDを指定して同時に取得する。
     * @param ids ユニークなマスターグループのID
     * @param callback レスポンスのコールバック
     */
    public static void getMasterGroupsByIds(final String[] ids, final ResponseCallback callback) {
        try {
            // Every id is checked before the path is built; a rejected array is reported as
            // ILLEGAL_ARGUMENT and nothing is sent.
            Validator.requireNonEmptyAll(ids);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uri = new StringBuilder();
        uri.append("/v1/master_groups");
        // The ids form one comma-separated segment after encoding, as in /v1/master_groups/a,b.
        uri.append('/').append(UrlUtil.joinEncoded(ids, ","));

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }

}
