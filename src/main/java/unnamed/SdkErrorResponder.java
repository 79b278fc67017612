/*
 * Reports an SDK error object to a callback as NETWORK_ERROR when its code is 500 or 10002, and as
 * INTERNAL_SERVER_ERROR otherwise, with "(code) description" as the message. A null error gives no
 * message and so no error_detail.
 */
package unnamed;

public final class SdkErrorResponder {

    public static void respondWithSdkError(ResponseCallback callback, com.mobage.android.Error error) {
        SakashoErrorCode type = SakashoErrorCode.INTERNAL_SERVER_ERROR;
        if (error != null && (error.getCode() == 500 || error.getCode() == 10002)) {
            type = SakashoErrorCode.NETWORK_ERROR;
        }
        respondWithSdkErrorType(callback, type, error);
    }

    public static void respondWithSdkErrorType(ResponseCallback callback, SakashoErrorCode type, com.mobage.android.Error error) {
        String errorMsg = error == null ? null : "(" + error.getCode() + ") " + error.getDescription();
        ErrorResponder.respondWithError(callback, type, errorMsg);
    }

}
