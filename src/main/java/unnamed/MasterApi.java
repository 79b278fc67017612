/*
 * Builds paths for the master data and schedule endpoints and sends each through a new
 * SakashoRequest. Arguments that go into the path are checked first through Validator, and a
 * thrown IllegalArgumentException becomes an ILLEGAL_ARGUMENT callback, with no request sent.
 * getMastersByIds and searchMasters ask for compressed results and pass responses to
 * CompressionResponseHandler; the other methods use CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class MasterApi {
    private MasterApi() {}

    /**
     * 複数のマスターを id を指定して同時に取得し，その結果をまとめたオブジェクトを応答。
     * @param ids 取得するマスターのIDの配列
     * @param callback レスポンスのコールバック
     */
    public static void getMastersByIds(final String[] ids, final ResponseCallback callback) {
        try {
            Validator.requireNonEmptyAll(ids);
        } catch (IllegalArgumentException ignored) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uriBuilder = new StringBuilder();
        // The ids form one comma-separated path segment built by UrlUtil.joinEncoded, and
        // compression is always requested, which is why the response goes to
        // CompressionResponseHandler.
        uriBuilder.append("/v2/master/")
                .append(UrlUtil.joinEncoded(ids, ","))
                .append("?with_compression=true");

        new SakashoRequest()
                .setApiPath(uriBuilder.toString())
                .send(new CompressionResponseHandler(callback));
    }

    /**
     * 単一のマスターを圧縮せずに id を指定して取得し，その結果をJSONのオブジェクトとして応答。
     * @param masterId マスターのID
     * @param id 取得するデータのID
     * @param callback レスポンスのコールバック
     */
    public static void getMaster(String masterId, int id, final ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(masterId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uri = new StringBuilder();
        uri.append("/v2/master");
        // masterId is URL-encoded before it becomes a segment; masterId items with id 7 gives
        // /v2/master/items/7.
        uri.append('/').append(UrlUtil.urlEncode(masterId));
        uri.append('/').append(id);

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 単一のマスターを名前とマスタのid配列を指定して取得する。
     * @param masterId マスターのId
     * @param ids 取得するマスターのidの配列
     * @param callback レスポンスのコールバック
     */
    public static void getMasterItems(String masterId, int[] ids, final ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(masterId);
            Validator.requireNonEmptyInts(ids);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uri = new StringBuilder();
        uri.append("/v3/master");
        // The trailing slash lets the loop put commas only between ids, so items with {3, 5, 8}
        // gives /v3/master/items/3,5,8; plain ints need no encoding.
        uri.append('/').append(UrlUtil.urlEncode(masterId)).append('/');
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                uri.append(',');
            }
            uri.append(ids[i]);
        }

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * スケジュールの一覧を取得する。
     * @param label 絞り込みに使うラベル(nullの場合は指定なし)
     * @param callback レスポンスのコールバック
     */
    public static void getSchedules(Integer label, final ResponseCallback callback) {
        StringBuilder uri = new StringBuilder();
        uri.append("/v1/schedules");

        // The label filter is added only when a label is given; label 4 gives
        // /v1/schedules?label=4.
        if (label != null) {
            uri.append("?label=" + label);
        }

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 圧縮されたマスターをパターンで指定して取得する。
     * @param query 検索パターン
     * @param onlyPermitted 許可されたマスターのみを取得するかどうか
     * @param callback レスポンスのコールバック
     */
    public static void searchMasters(String query, Boolean onlyPermitted, final ResponseCallback callback) {

        try {
            Validator.requireNonEmpty(query);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("/v1/masters_with_glob?")
                .append("q=").append(UrlUtil.urlEncode(query))
                .append("&with_compression=true");
        // only_permitted is sent only when the flag is true; false adds nothing to the query.
        if (onlyPermitted) {
            uriBuilder.append("&only_permitted=true");
        }

        new SakashoRequest()
                .setApiPath(uriBuilder.toString())
                .send(new CompressionResponseHandler(callback));
    }

}
