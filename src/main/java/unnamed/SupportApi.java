/*
 * Requests short-lived session tokens and turns them into URLs for web support pages such as
 * information, inquiries, templates and saved data. Each public page method checks its input,
 * builds a relative path and calls requestUrlWithToken. That method gets a token through
 * requestTokenWithFallback and adds a url_with_token field built from the base URL, the path, the
 * token parameter and the device query string cached by buildAppInfoParams. buildAppInfoParams has
 * to run first; until then the cached string is null and is appended as the text "null". Only
 * getTemplate allows falling back to a game-temporary token.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportApi {
    /**
     * Each parameter starts with '&' because this string is appended after the token parameter,
     * which already opened the query.
     */
    private static String appInfoParams = null;

    private SupportApi() {
    }

    /**
     * Produces a string of the form &_app_version=…&_os=android&_os_version=…&_model_name=…, with
     * each value URL-encoded; it always returns true.
     */
    public static boolean buildAppInfoParams(Activity activity) {
        String appVersion = SakashoSystem.getVersionName(activity);
        String androidVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        StringBuilder params = new StringBuilder()
                .append('&').append("_app_version").append('=').append(UrlUtil.urlEncode(appVersion))
                .append('&').append("_os").append('=').append("android")
                .append('&').append("_os_version").append('=').append(UrlUtil.urlEncode(androidVersion))
                .append('&').append("_model_name").append('=').append(UrlUtil.urlEncode(model));
        appInfoParams = params.toString();

        return true;
    }

    public static void requestToken(ResponseCallback callback) {
        requestTokenWithFallback(false, callback);
    }

    /**
     * With fallback off, the temporary token response goes straight to the callback. With it on, a
     * failure whose code is SESSION_NOT_FOUND and whose detail message equals the PLAYER_NOT_FOUND
     * name is retried once against the game-temporary token endpoint; any other failure is passed
     * on unchanged.
     */
    private static void requestTokenWithFallback(final boolean temporaryTokenFallback, final ResponseCallback callback) {
        // This check comes first, so an error is returned and no request is sent whichever
        // fallback mode was chosen.
        if (SakashoSystem.dependsOnMobage()) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.MOBAGE_NOT_AVAILABLE, null);

        } else if (temporaryTokenFallback) {
            (new SakashoRequest())
                    .setApiPath("/v1/sss_token/temporary_token")
                    .setHttpMethod(1)
                    .send(new CookedResponseDelegate(new ResponseCallback() {
                        public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
                            if (callback != null) {
                                callback.onSuccess(statusCode, headers, body);
                            }
                        }

                        public void onFailure(int statusCode, String error, byte[] body) {
                            final String errorCode = ErrorJson.errorCodeOrDefault(error, body);
                            final JSONObject detail = ErrorJson.extractErrorDetail(body);
                            final String errorMessage = JsonUtil.getStringOr(detail, "message", null);

                            // split errors by the "message" field
                            boolean temporaryTokenAvailable = false;
                            if (errorCode.equals(SakashoErrorCode.SESSION_NOT_FOUND.getName()) &&
                                    SakashoErrorCode.PLAYER_NOT_FOUND.getName().equals(errorMessage)) {
                                temporaryTokenAvailable = true;
                            }

                            // The retry uses sendRaw and goes to the original callback directly,
                            // so its own failure is not checked for a further fallback.
                            if (temporaryTokenAvailable) {
                                // retry with game-temporary token API
                                (new SakashoRequest())
                                        .setApiPath("/v1/sss_token/game_temporary_token")
                                        .setHttpMethod(1)
                                        .sendRaw(new CookedResponseDelegate(callback));
                            } else {
                                // unknown error
                                if (callback != null) {
                                    callback.onFailure(statusCode, error, body);
                                }
                            }
                        }

                        public int getUserId() {
                            // Reports user id 0 when no callback was given.
                            return callback != null ? callback.getUserId() : 0;
                        }
                    }));

        } else {
            (new SakashoRequest())
                    .setApiPath("/v1/sss_token/temporary_token")
                    .setHttpMethod(1)
                    .send(new CookedResponseDelegate(callback));
        }

    }

    /**
     * On success the same token JSON comes back to the callback with an added url_with_token
     * field; an unparsable body becomes INTERNAL_CLIENT_ERROR.
     */
    private static void requestUrlWithToken(final String url, final boolean temporaryTokenFallback, final ResponseCallback callback) {
        requestTokenWithFallback(temporaryTokenFallback, new ResponseCallback() {
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
                final String raw = StringCodec.bytesToString(body);
                try {
                    JSONObject json = new JSONObject(raw);

                    String tokenParamName = "sss_temporary_token";
                    // Only in fallback mode does a missing sss_temporary_token mean the body came
                    // from the game-temporary token endpoint.
                    if (temporaryTokenFallback && ! json.has("sss_temporary_token")) {
                        // failed to grant temporary token. But we got game-temporary token
                        tokenParamName = "game_temporary_token";
                    }

                    // Paths that already carry a query, such as the violation report path, get
                    // '&'. For "/information" the URL becomes the base URL +
                    // "/information?sss_temporary_token=" + the encoded token, followed by the app
                    // info parameters.
                    char delimiter = url.indexOf('?') != -1 ? '&' : '?';
                    StringBuilder urlWithToken = new StringBuilder()
                            .append(SakashoSystem.getSssBaseUrl())
                            .append(url)
                            .append(delimiter)
                            .append(tokenParamName)
                            .append('=')
                            .append(UrlUtil.urlEncode(JsonUtil.getStringOrNull(json, tokenParamName)))
                            .append(appInfoParams);
                    // The token fields stay in the JSON next to the new URL.
                    json.put("url_with_token", urlWithToken.toString());

                    if (callback != null) {
                        callback.onSuccess(statusCode, headers, StringCodec.stringToBytes(json.toString()));
                    }

                } catch (JSONException e) {
                    ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
                }
            }
            public void onFailure(int statusCode, String error, byte[] body){
                if (callback != null) {
                    callback.onFailure(statusCode, error, body);
                }
            }
            public int getUserId() {
                return callback != null ? callback.getUserId() : 0;
            }
        });
    }

    public static void getInformation(ResponseCallback callback) {
        requestUrlWithToken("/information", false, callback);
    }

    public static void getCustomizedInformation(ResponseCallback callback) {
        requestUrlWithToken("/customized_information", false, callback);
    }

    public static void getInquiries(ResponseCallback callback) {
        requestUrlWithToken("/inquiries", false, callback);
    }

    public static void createOpinion(ResponseCallback callback) {
        requestUrlWithToken("/opinions/new", false, callback);
    }

    public static void getCampaigns(ResponseCallback callback) {
        requestUrlWithToken("/campaigns", false, callback);
    }

    public static void createInviteCode(ResponseCallback callback) {
        requestUrlWithToken("/invite_codes/new", false, callback);
    }

    public static void getInviteCodes(ResponseCallback callback) {
        requestUrlWithToken("/invite_codes", false, callback);
    }

    /**
     * The only page that passes true, so a player who is not found can still open a template with
     * a game-temporary token.
     */
    public static void getTemplate(String templateId, ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(templateId);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/templates/")
                .append(UrlUtil.urlEncode(templateId));

        requestUrlWithToken(path.toString(), true, callback);
    }

    /**
     * Same checks as getTemplate, but without the game-temporary token fallback.
     */
    public static void getOriginalTemplate(String templateId, ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(templateId);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/original_templates/")
                .append(UrlUtil.urlEncode(templateId));

        requestUrlWithToken(path.toString(), false, callback);
    }

    public static void reportViolation(int offenderPlayerId, String offenderPlayerName, String violationContent, ResponseCallback callback) {
        // Zero or negative ids are rejected; the name and the content are optional and left out
        // when null or empty.
        if (offenderPlayerId <= 0) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder params = new StringBuilder();
        // The path gets its own '?', so requestUrlWithToken adds the token with '&'. Example: id
        // 42 with no name or content gives /violation_reports?offender_player_id=42.
        params.append('?').append("offender_player_id").append('=').append(offenderPlayerId);

        if (offenderPlayerName != null && offenderPlayerName.length() > 0) {
            params.append('&').append("offender_player_name").append('=').append(UrlUtil.urlEncode(offenderPlayerName));
        }
        if (violationContent != null && violationContent.length() > 0) {
            params.append('&').append("violation_content_extra").append('=').append(UrlUtil.urlEncode(violationContent));
        }

        requestUrlWithToken("/violation_reports"+params.toString(), false, callback);
    }

    public static void getVirtualCurrencyBalances(int[] virtualCurrencyIds, ResponseCallback callback) {
        try {
            // When Validator.requireNonEmptyInts rejects the array, the callback gets
            // ILLEGAL_ARGUMENT. Otherwise the ids are joined with commas; for example, ids 1 and 3
            // give /payment/virtual_currencies/1,3/balances.
            Validator.requireNonEmptyInts(virtualCurrencyIds);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder()
                .append("/payment/")
                .append("virtual_currencies").append('/')
                .append(StringCodec.joinInts(virtualCurrencyIds, ","))
                .append('/').append("balances");

        requestUrlWithToken(path.toString(), false, callback);
    }

    public static void getPlayerSavedData(ResponseCallback callback) {
        requestUrlWithToken("/player_saved_data", false, callback);
    }

    public static void editPlayerSavedData(String key, ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(key);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // The key is URL-encoded as a single path segment; for example, key "slot1" gives
        // /player_saved_data/slot1/edit.
        StringBuilder path = new StringBuilder()
                .append("/player_saved_data")
                .append('/')
                .append(UrlUtil.urlEncode(key))
                .append("/edit");
        requestUrlWithToken(path.toString(), false, callback);
    }
}
