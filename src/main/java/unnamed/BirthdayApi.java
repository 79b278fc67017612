/*
 * Static calls to the birthday and age endpoints through SakashoRequest, with
 * CookedResponseDelegate wrapping the caller's callback. Bad input is reported to the callback and
 * no request is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the birthday and age endpoints; argument errors reach the callback
 * rather than throwing.
 */
public class BirthdayApi {

    /**
     * Private constructor, so only the static methods are used.
     */
    private BirthdayApi() {
    }

    /**
     * API: PUT /v1/birthday with {"year":..,"month":..}
     */
    public static void setBirthday(int year, int month, ResponseCallback callback) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("year", year);
            requestBody.put("month", month);
        } catch (JSONException e) {
            // Building the body fails only if JSON rejects a value; the callback then gets
            // INTERNAL_CLIENT_ERROR and no request is sent.
            ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
            return;
        }

        // Sends the body as text with HTTP method code 2.
        new SakashoRequest().setApiPath("/v1/birthday")
                .setRequestBody(new CookedRequestBody(requestBody.toString()))
                .setHttpMethod(2)
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * API: GET /v1/birthday/age_zone
     */
    public static void getAgeZone(ResponseCallback callback) {
        new SakashoRequest().setApiPath("/v1/birthday/age_zone")
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * API: GET /v1/birthday/age_matching?player_ids=1,2
     */
    public static void judgeAgeMatching(int[] playerIds, ResponseCallback callback) {
        try {
            // Rejects input by throwing IllegalArgumentException; the callback then gets
            // ILLEGAL_ARGUMENT and nothing is sent.
            Validator.requireNonEmptyInts(playerIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // Joins the ids with commas, so {1, 2} gives "player_ids=1,2".
        new SakashoRequest().setApiPath("/v1/birthday/age_matching?player_ids=" + StringCodec.joinInts(playerIds, ","))
                .send(new CookedResponseDelegate(callback));
    }
}
