/*
 * Turns an error into a failure callback. The status comes from the SakashoErrorCode, the second
 * argument is always null, and the body is the UTF-8 bytes of JSON built by ErrorJson. A null
 * callback makes each method return without doing anything.
 */
package unnamed;

import org.json.JSONObject;

/**
 * APIのエラーレスポンスをコールバックに通知する。
 *
 */
public final class ErrorResponder {
    public static void respondWithMessage(final ResponseCallback callback, final String message) {
        respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, message);
    }

    public static void respondWithError(final ResponseCallback callback, final SakashoErrorCode error, final String message) {
        if (callback != null) {
            String errorCode = error.getName();
            callback.onFailure(
                    error.getHttpStatus(),
                    null,
                    StringCodec.stringToBytes(ErrorJson.buildMessageJson(errorCode, message)));
        }
    }

    /**
     * Unlike respondWithError, keys from errorRes are merged into the body, with type's name and
     * errorDetail replacing any keys of the same name.
     */
    public static void respondWithDetail(ResponseCallback callback, SakashoErrorCode type, JSONObject errorDetail, JSONObject errorRes) {
        if (callback != null) {
            String errorCode = type.getName();
            callback.onFailure(
                    type.getHttpStatus(),
                    null,
                    StringCodec.stringToBytes(
                            ErrorJson.buildErrorJson(errorCode, errorDetail, errorRes)));
        }
    }

}
