package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PurchaseFlow;

/**
 * Carries the store's purchase dialog for the running purchase flow and hands its result back.
 * Losing the activity before a result ends the flow with the simulated purchase error.
 */
public class SakashoIabPurchasingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is up, so the flow's start-up watchdog stands down.
        PurchaseFlow.tryFinish();
        // Runs only after tryFinish, once the activity exists to carry the store's dialog.
        PurchaseFlow.continuePurchaseFlow(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the purchase flow does not claim fall back to the default handling.
        if (!PurchaseFlow.handlePurchasingResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the activity is still alive.
        PurchaseFlow.isReady();
        super.onDestroy();
    }
}
