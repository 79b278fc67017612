/*
 * Relays each response callback and the user id query, unchanged, to the listener held by the
 * given PurchaseTransaction, so the completion request sent by PurchaseDialogListener reports
 * straight to the original caller.
 */
package unnamed;

final class ForwardingResultCallback implements ResponseCallback {

    final PurchaseTransaction purchase;

    ForwardingResultCallback(PurchaseTransaction purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void onSuccess(int responseCode, HttpHeader[] headers,
                          byte[] body) {
        purchase.listener.onSuccess(responseCode, headers, body);
    }

    @Override
    public final void onFailure(int responseCode, final String msg,
                          byte[] responseBody) {
        purchase.listener.onFailure(responseCode, msg, responseBody);
    }

    @Override
    public final int getUserId() {
        return purchase.listener.getUserId();
    }
}
