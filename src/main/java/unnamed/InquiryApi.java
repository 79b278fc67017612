/*
 * Builds request paths and JSON bodies for the inquiry endpoints and sends each through a new
 * SakashoRequest, whose response reaches the caller's ResponseCallback through a
 * CookedResponseDelegate. Methods that check their arguments report bad input through
 * ErrorResponder with ILLEGAL_ARGUMENT and return before any request is built. setInquiryFlag and
 * flagInquiry share putInquiryFlag, which writes the flag into a JSON body; only setInquiryFlag
 * limits the value to 0 or 1.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryApi {
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private InquiryApi() {
    }

    /**
     * 問い合わせの一覧をページ単位で取得する。
     * @param page 何ページ目を取得するか
     * @param ipp 1ページ当たり何件取得するか
     * @param callback レスポンスのコールバック
     */
    public static void getInquiries(int page, int ipp, ResponseCallback callback) {
        // page and ipp are appended unchecked as decimal text; page 2 with ipp 20 gives
        // /v1/inquiry?page=2&ipp=20.
        StringBuilder uri = new StringBuilder();
        uri.append("/v1/inquiry");
        uri.append("?page=").append(page);
        uri.append("&ipp=").append(ipp);

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 問い合わせID {@code inquiryId} を指定して問い合わせを取得する。
     * @param inquiryId 取得する問い合わせのID
     * @param callback レスポンスのコールバック
     */
    public static void getInquiry(int inquiryId, ResponseCallback callback) {
        // The id becomes a path segment, so id 15 requests /v1/inquiry/15.
        StringBuilder uri = new StringBuilder();
        uri.append("/v1/inquiry");
        uri.append('/').append(inquiryId);

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 問い合わせのフラグを更新する。
     * 問い合わせID {@code inquiryId} を指定し，フラグ値を0または1に設定する。
     * @param inquiryId 対象問い合わせID
     * @param flag 新しいフラグ値(0または1)
     * @param callback レスポンスのコールバック
     */
    public static void setInquiryFlag(int inquiryId, int flag, ResponseCallback callback) {
        // Only 0 and 1 pass here; the value 2 is reachable only through flagInquiry, which skips
        // this check.
        if (flag != 0 && flag != 1) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        putInquiryFlag(inquiryId, flag, callback);
    }

    /**
     * 問い合わせをフラグする。
     * 問い合わせID {@code inquiryId} を指定して，問い合わせのフラグを2に設定する。
     * @param inquiryId 対象問い合わせID
     * @param callback レスポンスのコールバック
     */
    public static void flagInquiry(int inquiryId, ResponseCallback callback) {
        putInquiryFlag(inquiryId, 2, callback);
    }

    /**
     * Sends {"flag": n} to /v1/inquiry/<id> with HTTP method code 2. JSONException from put is
     * checked, so it is rethrown unchecked instead of going to the callback.
     */
    private static void putInquiryFlag(int inquiryId, int flag, ResponseCallback callback) {
        StringBuilder uri = new StringBuilder();
        uri.append("/v1/inquiry");
        uri.append('/').append(inquiryId);

        JSONObject param = new JSONObject();
        try {
            param.put("flag", flag);
        } catch (JSONException e) {
            throw new RuntimeException("System error", e);
        }

        new SakashoRequest()
                .setApiPath(uri.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(param.toString()))
                .send(new CookedResponseDelegate(callback));
    }


    /**
     * 問い合わせを投稿する。
     * @param title 件名
     * @param body 本文
     * @param uid ユーザーID(nullの場合は送信しない)
     * @param callback レスポンスのコールバック
     */
    public static void postInquiry(String title, String body, Integer uid, ResponseCallback callback) {

        // uid may be null, but a null title or body is reported as ILLEGAL_ARGUMENT and nothing is
        // sent.
        if (title == null || body == null) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject ps = new JSONObject();
        try {
            // The uid key is left out entirely when uid is null; the title travels under the key
            // subject.
            if (uid != null) {
                ps.put("uid", uid.intValue());
            }
            ps.put("subject", title);
            ps.put("body", body);
        } catch (JSONException e) {
            throw new RuntimeException("System error", e);
        }

        new SakashoRequest()
                .setApiPath("/v1/inquiry")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(ps.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 検索クエリを指定して問い合わせの返信数を取得する。
     * @param query 検索クエリ
     * @param callback レスポンスのコールバック
     */
    public static void getInquiryReplyCount(String query, ResponseCallback callback) {
        // The query is checked before the path is built; when requireNonEmpty throws, the failure
        // goes to the callback instead of propagating to the caller.
        try {
            Validator.requireNonEmpty(query);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uri = new StringBuilder();
        uri.append("/v1/inquiry");
        uri.append("/num_replies");
        // The query is URL-encoded because it is placed in the query string.
        uri.append("?search_query=").append(UrlUtil.urlEncode(query));

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }
}
