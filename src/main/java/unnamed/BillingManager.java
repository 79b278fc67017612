/*
 * Wraps a billing helper that binds to the in-app billing service and runs setup, purchase flows,
 * consumption, inventory queries and SKU-detail queries. The consume and query calls each start a
 * new thread, which is given a Handler made on the calling thread. dispose unbinds the service and
 * drops the helper, which ends the instance. Static methods keep one pending Transaction per
 * product as JSON in device storage, and send payment requests through SakashoRequest with a
 * CookedResponseDelegate wrapped around the given ResponseCallback. parsePrice turns SKU details
 * into a whole-number price.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    /**
     * Holds all billing state for this instance. dispose sets it to null; after that, the
     * null-guarded methods return early and the try-wrapped methods return false.
     */
    private BillingListeners helper;

    public BillingManager(Context context) {
        helper = new BillingListeners(context, null);
    }

    public final void setAutoRefresh(boolean value) {
        if (helper == null) {
            return;
        }
        helper.checkNotDisposed();
        helper.autoRefresh = value;
    }

    public final void startSetup(BillingListeners.OnIabSetupFinishedListener listener) {
        if(helper == null) {
            return;
        }

        helper.checkNotDisposed();

        // A second setup on the same helper throws instead of binding twice.
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        helper.logDebug("Starting in-app billing setup.");
        // The connection is stored on the helper before binding so that dispose can unbind it
        // later.
        helper.serviceConnection = new SetupServiceConnection(helper, listener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits intent resolution to that one package, so the query below only finds
        // its billing service.
        serviceIntent.setPackage("com.android.vending");
        // Binding only when a service resolves the intent; otherwise the listener gets result code
        // 3 synchronously and the connection is dropped, so dispose() has nothing to unbind.
        if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // service available to handle that Intent
            helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // no service available to handle that Intent
            helper.serviceConnection = null;
            if (listener != null) {
                listener.onSetupFinished(new IabResult(3,
                        "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Unlike setAutoRefresh, this does not check for disposal, so the key can be set before setup.
     */
    public final void setPublicKey(String publicKey) {
        if (helper == null) {
            return;
        }
        helper.publicKey = publicKey;
    }

    public final String getPublicKey() {
        if (helper == null) {
            return null;
        }
        return helper.publicKey;
    }

    /**
     * Top-level key of the stored JSON document. Its object maps each product id, as a string, to
     * one saved transaction.
     */
    private static final String KEY_TRANSACTIONS = "transactions";

    /**
     * One pending purchase for a product, written to device storage by saveTransaction and rebuilt
     * by loadTransactions.
     */
    public static final class Transaction {
        public int productId;
        public String transactionId;
        public String platformProductId;
        public int platformPrice;
        public long platformPriceAmountMicros;
        public String platformCurrencyCode;
        public int recoveryAction;

        private static final String KEY_TRANSACTION_ID = "transactionId";
        private static final String KEY_PLATFORM_PRODUCT_ID = "platformProductId";
        private static final String KEY_PLATFORM_PRICE = "platformPrice";
        private static final String KEY_PLATFORM_PRICE_AMOUNT_MICROS = "platformPriceAmountMicros";
        private static final String KEY_PLATFORM_PRICE_CURRENCY_CODE = "platformCurrencyCode";
        private static final String KEY_RECOVERY_ACTION = "recoveryAction";

        /**
         * The prices are boxed so loadTransactions can pass null for absent keys; null leaves the
         * field at 0.
         */
        public Transaction(int productId, String transactionId,
                    String platformProductId, Integer platformPrice, Long platformPriceAmountMicros,
                    String platformCurrencyCode, int recoveryAction) {
            this.productId = productId;
            this.transactionId = transactionId;
            this.platformProductId = platformProductId;
            if (platformPrice != null) {
                this.platformPrice = platformPrice;
            }
            if (platformPriceAmountMicros != null) {
                this.platformPriceAmountMicros = platformPriceAmountMicros;
            }
            this.platformCurrencyCode = platformCurrencyCode;
            this.recoveryAction = recoveryAction;
        }

        public Transaction() { } // Default constructor

        // Deserialize colon-separated encoded string to Transaction object.
        // Returns null on most errors; a missing separator after the micros field
        // yields a partially filled object.
        public static Transaction decode(String encodedString) {
            if (encodedString == null) {
                return null;
            }

            // Expects productId:transactionId:platformPrice:micros:currency. platformProductId and
            // recoveryAction are not part of this layout and keep their defaults.
            Transaction ret = new Transaction();

            int begin = 0;
            int end = encodedString.indexOf(":");
            if (end < 0) {
                return null;
            }
            try {
                // Example: "7:abc:120:1200000:JPY" gives productId 7, transactionId abc, price
                // 120, micros 1200000 and currency JPY.
                ret.productId = Integer.parseInt(encodedString.substring(begin, end));
                begin = end + 1;
            } catch (Throwable th) {
                return null;
            }

            end = encodedString.indexOf(":", begin);
            if (end < 0) {
                return null;
            } else {
                String tmp = encodedString.substring(begin, end);
                // The literal text null leaves the field unset instead of storing the word.
                if (!tmp.equals("null")) {
                    ret.transactionId = tmp;
                }
                begin = end + 1;
            }

            end = encodedString.indexOf(":", begin);
            if (end < 0) {
                return null;
            } else {
                String tmp = encodedString.substring(begin, end);
                if (!tmp.equals("null")) {
                    try {
                        ret.platformPrice = Integer.parseInt(tmp);
                    } catch (Throwable th) {
                        return null;
                    }
                }
                begin = end + 1;
            }

            end = encodedString.indexOf(":", begin);
            if (end >= 0) {
                String tmp = encodedString.substring(begin, end);
                try {
                    // This field has no check for the literal null, so "null" here fails parsing
                    // and the method returns null.
                    ret.platformPriceAmountMicros = Long.parseLong(tmp);
                } catch (Throwable th) {
                    return null;
                }
                begin = end + 1;

                if (end < 0) {
                    return null;
                } else {
                    // The currency is everything after the fourth separator, so it may itself
                    // contain colons.
                    tmp = encodedString.substring(begin);
                    if (!tmp.equals("null")) {
                        ret.platformCurrencyCode = tmp;
                    }
                }
            }

            return ret;
        }

        @Override
        public final String toString() {
            return "Transaction [" + "productId=" + productId + "," + "transactionId="
                    + transactionId + "," + "platformProductId=" + platformProductId + ","
                    + "platformPrice=" + platformPrice + "," + "platformPriceAmountMicros="
                    + platformPriceAmountMicros + "," + "platformCurrencyCode="
                    + platformCurrencyCode + "," + "recoveryAction=" + recoveryAction + "]";
        }
    }

    public static boolean saveTransaction(boolean overwrite, Transaction transaction) {
        JSONObject json = null;
        String jsonStr = SakashoSystem.loadDeviceValue("SAKASHO_PAYMENT_TRANSACTION");
        if (jsonStr != null) {
            try {
                // Unparsable stored text is dropped and a fresh object replaces it, so earlier
                // entries are lost when this saves.
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
            }
        }
        if (json == null) {
            json = new JSONObject();
        }

        JSONObject transactions = json.optJSONObject(KEY_TRANSACTIONS);
        if (transactions == null) {
            transactions = new JSONObject();
            try {
                json.put(KEY_TRANSACTIONS, transactions);
            } catch (JSONException e) {
                return false;
            }
        }

        try {
            // convert to JSON
            JSONObject value = new JSONObject();
            // Null ids are left out, and loadTransactions reads them back as null through its
            // default.
            if (transaction.transactionId != null) {
                value.put(Transaction.KEY_TRANSACTION_ID, transaction.transactionId);
            }
            if (transaction.platformProductId != null) {
                value.put(Transaction.KEY_PLATFORM_PRODUCT_ID, transaction.platformProductId);
            }
            // Both prices are always written, as 0 when unknown, so entries saved here always pass
            // the has checks in loadTransactions.
            value.put(Transaction.KEY_PLATFORM_PRICE, transaction.platformPrice);
            value.put(Transaction.KEY_PLATFORM_PRICE_AMOUNT_MICROS, transaction.platformPriceAmountMicros);
            value.put(Transaction.KEY_PLATFORM_PRICE_CURRENCY_CODE, transaction.platformCurrencyCode);
            value.put(Transaction.KEY_RECOVERY_ACTION, transaction.recoveryAction);

            // insert
            String key = String.valueOf(transaction.productId);
            // Without overwrite, an existing entry wins and nothing is persisted.
            if (!overwrite && transactions.has(key)) {
                return false;
            }
            transactions.put(key, value);
        } catch (JSONException e) {
            return false;
        }

        // The whole document is rewritten, including the entries for other products.
        SakashoSystem.saveDeviceValue("SAKASHO_PAYMENT_TRANSACTION", json.toString());
        return true;
    }

    public static boolean removeTransaction(int productId) {
        String jsonStr = SakashoSystem.loadDeviceValue("SAKASHO_PAYMENT_TRANSACTION");
        if (jsonStr == null) {
            return true; // none in device ==> success
        }
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            // Corrupt stored data is left untouched and reported as failure.
            return false;
        }

        JSONObject transactions = json.optJSONObject(KEY_TRANSACTIONS);
        if (transactions == null) {
            // no more transactions ==> clean finish
            return true;
        }

        // Removing an absent key does nothing; the unchanged document is still written back and
        // true is returned.
        transactions.remove(String.valueOf(productId));
        SakashoSystem.saveDeviceValue("SAKASHO_PAYMENT_TRANSACTION", json.toString());
        return true;
    }

    public static List<Transaction> loadTransactions() {
        String jsonText = SakashoSystem.loadDeviceValue("SAKASHO_PAYMENT_TRANSACTION");

        if (jsonText == null) {
            // Missing data, unreadable data and a missing transactions object all give an
            // immutable empty list.
            return Collections.emptyList();
        }

        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException e) {
            return Collections.emptyList();
        }

        JSONObject transactions = json.optJSONObject(KEY_TRANSACTIONS);
        if (transactions == null) {
            return Collections.emptyList();
        }

        List<Transaction> ret = new ArrayList<>();
        Iterator<?> iter = transactions.keys();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            JSONObject value = transactions.optJSONObject(key);
            // Entries that are not JSON objects are skipped.
            if (value == null) {
                continue;
            }

            // has separates an absent price, passed as null and left at 0, from a stored one.
            Integer platformPrice = value.has(Transaction.KEY_PLATFORM_PRICE) ?
                    value.optInt(Transaction.KEY_PLATFORM_PRICE) :
                    null;
            Long platformPriceAmountMicros = value.has(Transaction.KEY_PLATFORM_PRICE_AMOUNT_MICROS) ?
                    value.optLong(Transaction.KEY_PLATFORM_PRICE_AMOUNT_MICROS) :
                    null;

            // The key is parsed back into the product id, and a missing recoveryAction defaults to
            // 1.
            ret.add(new Transaction(
                    Integer.parseInt(key),
                    JsonUtil.getStringOr(value, Transaction.KEY_TRANSACTION_ID, null),
                    JsonUtil.getStringOr(value, Transaction.KEY_PLATFORM_PRODUCT_ID, null),
                    platformPrice,
                    platformPriceAmountMicros,
                    JsonUtil.getStringOr(value, Transaction.KEY_PLATFORM_PRICE_CURRENCY_CODE, null),
                    value.optInt(Transaction.KEY_RECOVERY_ACTION, 1
            )));
        }
        return ret;
    }

    public static void fetchTransaction(
            String apiPath, ResponseCallback listener
    ) {
        // apiPath is used as given, with no method or body set, so the request keeps
        // SakashoRequest's defaults.
        SakashoRequest request = new SakashoRequest();
        request.setApiPath(apiPath)
                .send(new CookedResponseDelegate(listener));
    }

    public static void submitTransaction(
            final String jsonStr, ResponseCallback listener
    ) {
        new SakashoRequest()
                .setApiPath("/v2/payment/transaction")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(jsonStr))
                .send(new CookedResponseDelegate(listener));
    }


    public final boolean launchPurchaseFlow(Activity activity, String productId,
            BillingListeners.OnIabPurchaseFinishedListener listener, String extraData) {
        // Always buys the inapp type with request code 10001, the same code simulatePurchaseError
        // replays. Any exception, including one after dispose, becomes false.
        try {
            helper.launchPurchaseFlow(activity, productId, "inapp",
                    10001, listener, extraData);
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Exceptions are swallowed, so false covers both a result that was not handled and a
            // failure.
            return helper.handleActivityResult(requestCode, resultCode, data);
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Simulate failure case.
     * Feeds a result with response code -1012 to the activity result handler.
     * @return the result of the activity result handler.
     */
    public final boolean simulatePurchaseError() {
        Intent data = new Intent();
        data.putExtra(
                "RESPONSE_CODE",
                -1012);
        // Reusing request code 10001 with RESULT_OK sends the fake result down the same path as a
        // real purchase result.
        return handleActivityResult(10001, Activity.RESULT_OK, data);
    }


    public static void updateTransaction(String platformTransactionId,
                                         String transactionState, ResponseCallback listener) {
        // The id is URL-encoded so it stays a single path segment.
        StringBuilder sb = new StringBuilder().append("/v2/payment/transaction/")
                .append(UrlUtil.urlEncode(platformTransactionId));

        new SakashoRequest().setApiPath(sb.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(transactionState))
                .send(new CookedResponseDelegate(listener));
    }

    public static void sendTransactionAction(
            int productId,
            String platformTransactionId, int action, ResponseCallback listener
    ) {
        String path;
        // Method 3 is kept for the product-based path; a platform id switches it to 2.
        int httpMethod = 3;

        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
        } catch (JSONException e) {
            ErrorResponder.respondWithError(listener, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
        }

        // Example: productId 42 with no platform id targets /v2/payment/product_transaction/42
        // with method 3. With platform id abc, the request targets /v2/payment/transaction/abc
        // with method 2.
        if (platformTransactionId != null) {
            StringBuilder sb = new StringBuilder()
                    .append("/v2/payment/transaction/")
                    .append(UrlUtil.urlEncode(platformTransactionId));
            path = sb.toString();
            httpMethod = 2;
        } else {
            path = new StringBuilder()
                    .append("/v2/payment/product_transaction/")
                    .append(productId)
                    .toString();
        }

        // Both paths send the body {"action": action}.
        new SakashoRequest().setApiPath(path)
                .setHttpMethod(httpMethod)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(listener));
    }

    public interface ConsumeListener {
        void onDone();
    }

    public final boolean consumePurchase(
            final Purchase purchase,
            final BillingListeners.OnConsumeFinishedListener listener
    ) {
        try {
            helper.checkNotDisposed();
            // The in-progress check runs before the flag is set. A throw from either step is
            // caught below and returns false.
            helper.checkNoAsyncInProgress("consume");
            List<Purchase> list = new ArrayList<Purchase>();
            list.add(purchase);
            // Handler binds to the calling thread's Looper so the worker can post back to that
            // thread. On a thread without a Looper it throws, and the method returns false.
            Handler handler = new Handler();
            String tag = "consume";
            helper.flagStartAsync(tag);
            // The single purchase is wrapped in a list for ConsumeTask.
            Runnable task = new ConsumeTask(helper, list, listener, handler, null);
            Thread th = new Thread(task);
            th.start();
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    public interface OnResult {
        void onResult(boolean result);
    }

    public final boolean queryInventory(
            final BillingListeners.InventoryListener listener
    ) {
        // Follows the same order as consumePurchase: check, flag, then run on a new thread. False
        // means the work never started.
        try {
            Handler handler = new Handler();
            helper.checkNotDisposed();
            helper.checkNoAsyncInProgress("queryInventory");
            String tag = "refresh inventory";
            helper.flagStartAsync(tag);
            Runnable task = new InventoryRefreshTask(helper, true, null, listener, handler);
            new Thread(task).start();
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    public final boolean querySkuDetails(
            final java.util.ArrayList<String> skuList,
            final BillingListeners.QuerySkuDetailsListener listener) {
        try {
            Handler handler = new Handler();
            helper.checkNotDisposed();
            helper.checkNoAsyncInProgress("querySkuDetails");
            String tag = "querySkuDetails";
            helper.flagStartAsync(tag);
            Runnable task =
                    new SkuDetailsTask(helper, "inapp", skuList, listener, handler);
            new Thread(task).start();
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    public static void fetchRequest(
            String billingRequestBody, ResponseCallback listener
    ) {
        SakashoRequest request = new SakashoRequest();
        request
                .setApiPath(billingRequestBody)
                .send(new CookedResponseDelegate(listener));
    }

    /**
     * Removes the whole stored transaction document for that game, not a single product's entry.
     */
    static boolean clearPendingTransaction(String gameId) {
        return SakashoSystem.removeValueForGame(gameId, "SAKASHO_PAYMENT_TRANSACTION");
    }

    public static int parsePrice(SkuDetails skuDetails) {
        if (skuDetails == null) {
            // No details gives a price of 0.
            return 0;
        }

        int ret;
        if (skuDetails.price != null) {
            // keep only the digits of the formatted price
            StringBuilder sb = new StringBuilder(skuDetails.price.length());
            // Example: "¥1,200" keeps 1200, and "$1.99" keeps 199 because the decimal point is
            // dropped too.
            for (int i = 0, num = skuDetails.price.length(); i < num; ++i) {
                char ch = skuDetails.price.charAt(i);
                if ('0' <= ch && ch <= '9') {
                    sb.append(ch);
                }
            }

            try {
                // No digits gives an empty string and too many digits overflow int; both throw
                // here and fall back to 0.
                ret = Integer.parseInt(sb.toString());
            } catch (Throwable th) {
                ret = 0;
            }
        } else {
            ret = 0;
        }

        // A result of 0 falls back to whole units from micros, truncated: 1990000 micros gives 1.
        if (ret == 0 && skuDetails.priceAmountMicros > 0) {
            ret = (int) (skuDetails.priceAmountMicros / 1000000);
        }

        return ret;
    }

    public final void dispose() {
        helper.logDebug("Disposing.");
        // setupDone is cleared first, so the helper reads as not set up.
        helper.setupDone = false;
        // The connection is null when setup found no service, and then nothing is unbound.
        if (helper.serviceConnection != null) {
            helper.logDebug("Unbinding from service.");
            if (helper.context != null) {
                helper.context.unbindService(helper.serviceConnection);
            }
        }
        helper.disposed = true;
        helper.context = null;
        helper.serviceConnection = null;
        helper.service = null;
        helper.pendingListener = null;
        // Once the helper is dropped, later null-guarded calls do nothing and try-wrapped calls
        // return false.
        helper = null;
    }
}
