/*
 * Fetches the NG word list and submits text for NG word validation. The list request enables
 * caching under the key ngwords, and validation wraps the caller's map in a targets object.
 */
package unnamed;

import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class NgWordApi {
    private NgWordApi() {}

    public static void getNgWords(ResponseCallback callback) {
        new SakashoRequest()
                .setApiPath("/v1/ng_words")
                .enableCache(true)
                .setCacheKey("ngwords")
                .send(new CookedResponseDelegate(callback));
    }

    public static void validateNgWords(Map<String, String> targets, ResponseCallback callback) {
        // A null or empty map is rejected before any JSON is built.
        if (targets == null || targets.size() == 0) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // The body takes the form {"targets": {key: text, ...}}, keeping the caller's keys.
        JSONObject jsonTargets = new JSONObject(targets);

        try {
            jsonObject.put("targets", jsonTargets);
        } catch (JSONException e) {
            // A JSON failure here goes to the callback as a message instead of being thrown, and
            // no request is sent.
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        new SakashoRequest()
                .setApiPath("/v1/ng_word_validation")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(jsonObject.toString()))
                .send(new CookedResponseDelegate(callback));
    }
}
