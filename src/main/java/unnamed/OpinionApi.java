/*
 * Lists the categories an opinion can be filed under and submits an opinion as a JSON body holding
 * message and category_id, passing each response to the callback through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionApi {
    private OpinionApi(){}

    /**
     * 意見を提出できるカテゴリの一覧を取得する。
     * @param callback レスポンスのコールバック
     */
    public static void getOpinionCategories(ResponseCallback callback){
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder
                .append("/v1/opinion/categories");
        new SakashoRequest()
                .setApiPath(uriBuilder.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 意見を提出する。
     * @param categoryId カテゴリID
     * @param message 意見の本文
     * @param callback レスポンスのコールバック
     */
    public static void postOpinion(Integer categoryId, String message, ResponseCallback callback){
        // No argument is checked here; with org.json, putting a null value removes the key, so a
        // null message or categoryId is simply absent from the body.
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
            body.put("category_id", categoryId);
        } catch (JSONException e) {
            // A JSON failure is reported to the callback as a message, and no request is sent.
            ErrorResponder.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("/v1/opinion/messages");

        new SakashoRequest()
                .setApiPath(uriBuilder.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(callback));
    }
}
