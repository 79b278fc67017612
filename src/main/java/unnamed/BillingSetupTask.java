/*
 * Runnable that PaymentManager.ensureSetup posts to the main thread; it turns auto-refresh on only
 * for debug builds, then starts billing setup with a BillingSetupListener that reports to the same
 * callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

final class BillingSetupTask implements Runnable {
    final PaymentManager manager;
    final ResponseCallback callback;

    BillingSetupTask(PaymentManager manager, ResponseCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.helper.setAutoRefresh(SakashoSystem.isDebugBuild());
        manager.helper.startSetup(new BillingSetupListener(manager, callback));
    }
}
