package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Turns the transport's answer into a ResponseCallback result. A call the game cancelled answers
 * API_CALL_CANCELLED, and a failure with no answer from the server answers NETWORK_ERROR.
 */
public final class CallbackAdapter implements TransportCallback {
    private final ResponseCallback callback;

    public CallbackAdapter(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
        // If removePendingId returns true for this call, the answer is dropped. The callback gets
        // API_CALL_CANCELLED even for a successful response.
        if (SakashoSystem.removePendingId(callback.getUserId())) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.API_CALL_CANCELLED, null);
            return;
        }
        callback.onSuccess(statusCode, headers, body);
    }

    @Override
    public void onFailure(int statusCode, HttpHeader[] headers, byte[] body, Throwable error) {
        if (SakashoSystem.removePendingId(callback.getUserId())) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.API_CALL_CANCELLED, null);
        } else if (statusCode == 0) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.NETWORK_ERROR, error != null ? error.getMessage() : null);
        } else {
            // The server's status and body are kept. The headers and error are dropped, and the
            // message is null.
            callback.onFailure(statusCode, null, body);
        }
    }
}
