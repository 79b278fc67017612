/*
 * Defers a recovery run to whatever executes this Runnable, handing PaymentManager's shared
 * helper, the all flag and the callback to PurchaseFlow.runRecoveryProcess.
 */
package unnamed;

final class RecoveryStarter implements Runnable {
    final boolean all;
    final ResponseCallback callback;

    RecoveryStarter(boolean all, ResponseCallback callback) {
        this.all = all;
        this.callback = callback;
    }

    @Override
    public void run() {
        PurchaseFlow.runRecoveryProcess(PaymentManager.instance.helper, all, callback);
    }
}
