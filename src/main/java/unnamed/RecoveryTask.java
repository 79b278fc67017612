/*
 * Tasks are chained through next and share one list. run() starts an empty list, and each task
 * appends itself and finishes its step, either at once or in a request callback. It then hands the
 * same list to the next task, and the tail calls the listener once with every task in run order.
 * Results are kept in the success, responseJson and errorCode fields for the listener to read
 * through the getters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of the payment recovery chain: a stored transaction, an owned purchase, or both. Each
 * task runs its step, then the task it holds; the last one reports every task to the listener.
 * <p>
 * In status mode (recover) a task only tells whether its transaction can be recovered: it has a
 * purchase. Otherwise a task with a purchase closes it at the server as a recovery and consumes it,
 * and a transaction without one sends its stored recovery action.
 */
final class RecoveryTask implements Runnable {
    interface RecoveryListener {
        void onRecoveryComplete(List<RecoveryTask> tasks);
    }

    private final BillingManager billing;
    private final boolean recover;
    private final BillingManager.Transaction transaction;
    private final Purchase purchase;
    private final RecoveryListener listener;
    private final RecoveryTask next;
    /**
     * Starts false, so any path that does not set it reports failure; errorCode is set only on
     * failing paths.
     */
    private boolean success;
    private String responseJson;
    private String errorCode;

    RecoveryTask(BillingManager billing, boolean recover, BillingManager.Transaction transaction,
                 Purchase purchase, RecoveryListener listener, RecoveryTask next) {
        this.billing = billing;
        this.recover = recover;
        this.transaction = transaction;
        this.purchase = purchase;
        this.listener = listener;
        this.next = next;
    }

    @Override
    public void run() {
        run(new ArrayList<RecoveryTask>());
    }

    private void run(final List<RecoveryTask> done) {
        done.add(this);
        // A task with neither a transaction nor a purchase takes this branch even outside status
        // mode, and so ends with RECOVERY_ERROR. In status mode success needs both, and the
        // purchase receipt becomes the response.
        if (recover || (purchase == null && transaction == null)) {
            success = transaction != null && purchase != null;
            responseJson = success ? purchase.receipt : null;
            if (!success) {
                errorCode = SakashoErrorCode.RECOVERY_ERROR.getName();
            }
            proceed(done);
        } else if (purchase != null) {
            // A purchase without a stored transaction gets one decoded from its developer payload;
            // if that yields null, the task fails without any request.
            BillingManager.Transaction t = transaction != null ? transaction
                    : BillingManager.Transaction.decode(purchase.developerPayload);
            if (t == null) {
                errorCode = SakashoErrorCode.RECOVERY_ERROR.getName();
                proceed(done);
                return;
            }
            PurchaseFlow.closeTransaction(billing, t.productId, t.transactionId, t.platformPrice,
                    t.platformPriceAmountMicros, t.platformCurrencyCode, purchase, true, new ResponseCallback() {
                        @Override
                        public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
                            success = true;
                            responseJson = StringCodec.bytesToString(body);
                            proceed(done);
                        }

                        @Override
                        public void onFailure(int statusCode, String message, byte[] body) {
                            // ErrorJson.errorCodeOrDefault derives the code from the failure
                            // message and body; success stays false.
                            errorCode = ErrorJson.errorCodeOrDefault(message, body);
                            proceed(done);
                        }

                        @Override
                        public int getUserId() {
                            return 0;
                        }
                    });
        } else {
            // Reached only with a transaction and no purchase; the stored recovery action is sent,
            // and the handled flag becomes the result.
            PurchaseFlow.updateTransaction(billing, transaction.productId, transaction.transactionId,
                    transaction.recoveryAction, new BillingManager.OnResult() {
                        @Override
                        public void onResult(boolean handled) {
                            success = handled;
                            if (!handled) {
                                errorCode = SakashoErrorCode.RECOVERY_ERROR.getName();
                            }
                            proceed(done);
                        }
                    });
        }
    }

    private void proceed(List<RecoveryTask> done) {
        if (next != null) {
            next.run(done);
        } else {
            // Only the tail reaches the listener, so it is called once per chain, after every
            // earlier step has completed.
            listener.onRecoveryComplete(done);
        }
    }

    BillingManager.Transaction getTransaction() {
        return transaction;
    }

    boolean isSuccess() {
        return success;
    }

    String getResponseJson() {
        return responseJson;
    }

    String getPlatformProductId() {
        // Prefers the stored transaction's platform product id and falls back to the purchase sku.
        return transaction != null ? transaction.platformProductId : purchase.sku;
    }

    String getErrorCode() {
        return errorCode;
    }
}
