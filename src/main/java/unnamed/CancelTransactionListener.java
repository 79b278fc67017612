package unnamed;

import com.mobage.android.bank.Debit;

/**
 * The outcome of a cancel is ignored; the caller was already notified by
 * PurchaseDialogListener.
 */
final class CancelTransactionListener implements Debit.OnProcessTransactionComplete {

    final PurchaseTransaction purchase;

    CancelTransactionListener(PurchaseTransaction purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void onSuccess(Debit.Transaction transaction) {
    }

    @Override
    public final void onError(com.mobage.android.Error error) {
    }
}
