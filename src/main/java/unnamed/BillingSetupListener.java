/*
 * Receives the in-app billing setup result. On success it marks the shared PaymentManager as set
 * up, so ensureSetup answers at once on later calls, and reports 200 with empty JSON. On failure
 * it reports STORE_SERVER_ERROR with the result text.
 */
package unnamed;

final class BillingSetupListener implements BillingListeners.OnIabSetupFinishedListener {
    final PaymentManager manager;
    final ResponseCallback callback;

    BillingSetupListener(PaymentManager manager, ResponseCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            manager.setupDone = true;

            if (callback != null) {
                callback.onSuccess(200,
                        new HttpHeader[] {},
                        StringCodec.EMPTY_JSON_BYTES);
            }
        } else {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.STORE_SERVER_ERROR,
                    "Failed to setup IAB: " + result);

        }
    }
}
