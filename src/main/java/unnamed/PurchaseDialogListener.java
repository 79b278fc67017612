/*
 * Handles the outcome of the debit dialog started by PurchaseTransaction. On success it sends a
 * completion request for the server transaction. On error or cancel it cancels the debit
 * transaction when an id exists, then reports the failure to the caller's listener.
 */
package unnamed;

import com.mobage.android.bank.Debit;

import jp.obtarel.sakasho.core.network.SakashoRequest;

final class PurchaseDialogListener implements Debit.OnProcessTransactionWithDialogComplete {

    final PurchaseTransaction purchase;

    PurchaseDialogListener(PurchaseTransaction purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void onSuccess(Debit.Transaction transaction) {
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/payment/transaction")
                .append('/').append(purchase.transactionId);

        // sendRaw with a ForwardingResultCallback passes the server's reply straight to the
        // purchase's listener.
        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .sendRaw(new ForwardingResultCallback(purchase));
    }

    @Override
    public final void onError(com.mobage.android.Error error) {
        // The cancel result is not awaited, so the error reaches the listener right away.
        if (purchase.transactionId != null) {
            Debit.cancelTransaction(purchase.transactionId,
                    new CancelTransactionListener(purchase));
        }

        SdkErrorResponder.respondWithSdkErrorType(purchase.listener, SakashoErrorCode.PURCHASING_FAILED, error);
    }

    @Override
    public final void onCancel() {
        if (purchase.transactionId != null) {
            Debit.cancelTransaction(purchase.transactionId,
                    new CancelTransactionListener(purchase));
        }

        ErrorResponder.respondWithError(purchase.listener, SakashoErrorCode.PURCHASING_CANCELLED, null);
    }
}
