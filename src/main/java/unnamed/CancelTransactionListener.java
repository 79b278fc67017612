package unnamed;

import com.mobage.android.bank.Debit;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * The outcome of a cancel is only logged; the caller was already notified by
 * PurchaseDialogListener.
 */
final class CancelTransactionListener implements Debit.OnProcessTransactionComplete {

    final PurchaseTransaction purchase;

    CancelTransactionListener(PurchaseTransaction purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void onSuccess(Debit.Transaction transaction) {
        SakashoSystem.getLogger();
    }

    @Override
    public final void onError(com.mobage.android.Error error) {
        SakashoSystem.getLogger();
    }
}
