/*
 * Runs as a Runnable, consuming each purchase in list order through the billing helper's service.
 * Every result is posted through the given Handler, so listener calls run on that Handler's thread
 * and not on the thread doing the consuming. It clears the helper's async flag before posting the
 * final result.
 */
package unnamed;

import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

/**
 * Consumes purchases at the store, on its own thread, and posts the first one's result to the
 * listener; the multi-listener, when given, is told of each.
 */
final class ConsumeTask implements Runnable {
    private final BillingListeners helper;
    private final List<Purchase> purchases;
    private final BillingListeners.OnConsumeFinishedListener listener;
    private final Handler handler;
    /**
     * Optional; when null, only the single final result is reported.
     */
    private final BillingListeners.OnConsumeFinishedListener multiListener;

    ConsumeTask(BillingListeners helper, List<Purchase> purchases, BillingListeners.OnConsumeFinishedListener listener,
                Handler handler, BillingListeners.OnConsumeFinishedListener multiListener) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
        this.multiListener = multiListener;
    }

    private IabResult consume(Purchase purchase) {
        // A null or empty token gives -1007 without calling the store.
        if (purchase.token == null || purchase.token.isEmpty()) {
            return new IabResult(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku);
        }
        try {
            int response = helper.service.consumePurchase(3, helper.context.getPackageName(), purchase.token);
            // Zero from the store means consumed; any other code is passed on as the result's
            // code.
            return response == 0
                    ? new IabResult(0, "Successful consume of sku " + purchase.sku)
                    : new IabResult(response, "Error consuming sku " + purchase.sku);
        } catch (RemoteException e) {
            // Returned rather than thrown, so one failed purchase does not stop the rest of the
            // loop.
            return new IabResult(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    @Override
    public void run() {
        IabResult first = null;
        for (final Purchase purchase : purchases) {
            final IabResult result = consume(purchase);
            // Keeps only the first purchase's result, whatever later purchases return.
            if (first == null) {
                first = result;
            }
            if (multiListener != null) {
                // The loop variables are final, so each posted task reports its own purchase and
                // result.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        multiListener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }
        // Cleared on this worker thread before the final post, so the listener may start another
        // operation when it runs.
        helper.flagEndAsync();
        final IabResult finalResult = first;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reports the first purchase and its result. For example, with two purchases where
                // the first succeeds and the second fails, the listener hears success; only the
                // multi-listener learns of the failure.
                listener.onConsumeFinished(purchases.get(0), finalResult);
            }
        });
    }
}
