package unnamed;

/**
 * Passes the product list that the billing manager fetched on to the caller's callback.
 */
final class BillingResponseCallback implements ResponseCallback {
    final ResponseCallback callback;

    BillingResponseCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
        // Passes the answer through unchanged.
        callback.onSuccess(statusCode, headers, body);
    }

    @Override
    public void onFailure(int statusCode, String message, byte[] body) {
        callback.onFailure(statusCode, message, body);
    }

    @Override
    public int getUserId() {
        // Reports the wrapped callback's id, so checks by id treat both as the same call.
        return callback.getUserId();
    }
}
