/*
 * Wraps the in-app billing service for one purchase at a time. A string flag allows only one async
 * operation at once: launchPurchaseFlow sets it, and it is cleared on every early failure or by
 * handleActivityResult. A purchase is only reported as successful after its data parses and its
 * signature checks against the public key.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;

/**
 * The billing helper: its state, the store service it is bound to, one async operation at a time,
 * and the buy-intent purchase with its activity result. Purchases are checked against the public
 * key.
 */
final class BillingListeners {
    private static final String TAG = BillingListeners.class.getSimpleName();

    /**
     * Callback interfaces for setup, purchase, consume, inventory and SKU detail results.
     */
    interface OnIabSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    interface InventoryListener {
        void onInventoryFinished(IabResult result, Inventory inventory);
    }

    interface QuerySkuDetailsListener {
        void onSkuDetailsFinished(IabResult result, Map<String, SkuDetails> skuDetailsMap);
    }

    boolean autoRefresh;
    boolean setupDone;
    boolean disposed;
    Context context;
    ServiceConnection serviceConnection;
    /**
     * Must be bound before launchPurchaseFlow, which calls it without a null check.
     */
    IInAppBillingService service;
    OnIabPurchaseFinishedListener pendingListener;
    String publicKey;
    /**
     * Name of the running async operation, or null when none is running; guarded by the instance
     * lock.
     */
    private String asyncOperation;
    /**
     * Request code and item type of the purchase that is waiting for its activity result;
     * pendingListener is non-null only while one is waiting.
     */
    private int pendingRequestCode;
    private String pendingItemType;

    BillingListeners(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IAB helper was disposed of.");
        }
    }

    /**
     * Throws unless setupDone is true.
     */
    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void logDebug(String msg) {
        SakashoSystem.getLogger().d(TAG, msg);
    }

    /**
     * Throws when any operation is running, and the message names both operations.
     */
    synchronized void checkNoAsyncInProgress(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
    }

    /**
     * Checks and sets the flag under the same lock, so two callers cannot both start.
     */
    synchronized void flagStartAsync(String operation) {
        checkNoAsyncInProgress(operation);
        asyncOperation = operation;
    }

    /**
     * Clearing when nothing is running is harmless.
     */
    synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * True when the purchase data carries a valid signature for the public key; a malformed key
     * counts as not verified.
     */
    boolean verify(String purchaseData, String signature) {
        try {
            return SignatureVerifier.verifySignature(publicKey, purchaseData, signature);
        } catch (IllegalArgumentException e) {
            logDebug("Invalid public key: " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing RESPONSE_CODE means success.
     */
    static int getResponseCode(Bundle bundle) {
        // A null bundle also gives 0.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        // The value must be a Number, such as Integer or Long; any other type throws
        // ClassCastException.
        return ((Number) code).intValue();
    }

    /**
     * Requires the helper to be set up and not disposed, and no other operation to be running. The
     * flag stays set until handleActivityResult receives the same request code.
     */
    void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A non-zero code clears the flag before telling the listener, so the listener can
            // start a new operation.
            if (response != 0) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the intent starts so handleActivityResult can match the result and
            // build the Purchase.
            pendingRequestCode = requestCode;
            pendingListener = listener;
            pendingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            pendingListener = null;
            listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            pendingListener = null;
            listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Ends the pending purchase with the activity's result; false when the request code is not the
     * purchase's.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results that belong to other requests. Because pendingListener is cleared below,
        // a repeated result for the same code also returns false.
        if (requestCode != pendingRequestCode || pendingListener == null) {
            return false;
        }
        checkNotDisposed();
        // Cleared before any listener call, so the listener may start another operation.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        // The response code comes from the intent extras; a missing code counts as 0.
        int responseCode = getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Both extras are required; if either is missing the result is -1008 and no purchase
            // is reported.
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Unparseable data reports -1002, the same code as null data.
                purchase = new Purchase(pendingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verify(purchaseData, signature)) {
                // The parsed purchase is still passed on with -1003, so the listener can see the
                // SKU.
                listener.onIabPurchaseFinished(new IabResult(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(-1006, "Unknown purchase response."), null);
        }
        // True whenever the result matched the pending purchase, whatever the outcome.
        return true;
    }
}
