/*
 * Runs an in-app store purchase and the recovery of earlier, unfinished purchases, with only one
 * of the two active at a time. A purchase moves through a chain of asynchronous steps:
 * startPurchase claims the shared static slot, looks up the store product id on the server, makes
 * sure billing is set up, reads the store price, registers a transaction on the server, and opens
 * the purchasing activity. continuePurchaseFlow then launches the store purchase, and on success
 * closeTransaction reports the receipt and consumes the purchase. runRecoveryProcess claims the
 * same slot with no flow, queries the store inventory, and runs a chain of RecoveryTask objects
 * whose results are folded into one JSON reply. The static fields inProgress, current, handled and
 * activity are read and written under the class lock, and every path that ends must call
 * releaseFlow.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only by startPurchase, and each one holds the data of a single purchase
 * attempt; the static fields record which instance, if any, the activity callbacks should act on.
 */
public class PurchaseFlow {

    /**
     * Prefix for every log line written by this class.
     */
    static String tag = PurchaseFlow.class.getSimpleName();

    /**
     * Filled in step by step as the flow advances: productId in the constructor, platformProductId
     * after the server lookup, the three price fields after the store query, and transactionId
     * after submit. This same object is what saveTransaction stores.
     */
    final BillingManager.Transaction purchase = new BillingManager.Transaction();
    BillingManager iabHelper;
    /**
     * Used only in the body sent by submitTransaction.
     */
    final int quantity;
    /**
     * May be null; direct calls check for null first, and error paths pass it to ErrorResponder.
     */
    final ResponseCallback callback;

    /**
     * Private, so the only way to create a flow is startPurchase, which claims the slot straight
     * away.
     */
    private PurchaseFlow(BillingManager iabHelper, int productId, int quantity, ResponseCallback callback) {
        this.iabHelper = iabHelper;
        this.purchase.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
    }

    /**
     * True from a successful claim until releaseFlow, for both purchases and recovery.
     */
    private static boolean inProgress = false;
    /**
     * The flow that continuePurchaseFlow, isReady and handlePurchasingResult act on; it stays null
     * while recovery holds the slot.
     */
    private static PurchaseFlow current = null;
    /**
     * Set by the first tryFinish after a claim and cleared by claim; the watchdog thread in
     * submitTransaction polls it through isFinished.
     */
    private static boolean handled = false;
    /**
     * Recorded by continuePurchaseFlow so that releaseFlow can finish the purchasing activity.
     */
    private static Activity activity = null;

    /**
     * Clears the slot without finishing the recorded activity and without touching handled, and
     * unlike claim and releaseFlow it does not take the class lock.
     */
    static void reset() {
        inProgress = false;
        current = null;
        activity = null;
    }

    /**
     * Returns as soon as the first request is sent; the outcome reaches the caller only through
     * the callback, on success or on any failure along the chain.
     */
    public static void startPurchase(BillingManager billing, final int productId, final int quantity, final ResponseCallback callback) {
        final PurchaseFlow flow = new PurchaseFlow(billing, productId, quantity, callback);
        // すでに進行中の場合はエラーにする
        if (!claim(flow)) {
            ErrorResponder.respondWithError(flow.callback, SakashoErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
            return;
        }
        // First link of the chain; each later step is started from the success branch of the step
        // before it.
        flow.getPlatformProductId();
    }

    /**
     * Asks the server for the product and expects a body shaped like
     * {"product":{"platform_product_id":...}}. For productId 42 the path is
     * "/v2/payment/product/42?currency_id=3".
     */
    private void getPlatformProductId() {
        BillingManager.fetchTransaction("/v2/payment/product/" + this.purchase.productId + "?currency_id=3", new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                String body = StringCodec.bytesToString(data);
                SakashoSystem.getLogger().d(tag, "getPlatformProductId() succeed: body=" + body);

                JSONObject json = null;
                try {
                    // Throws both when the body is not JSON and when it has no "product" object;
                    // either case ends the flow with INTERNAL_CLIENT_ERROR.
                    json = new JSONObject(body).getJSONObject("product");
                } catch (JSONException e) {
                    SakashoSystem.getLogger().d(tag, "Can't parse response json: " + body);
                    releaseFlow();
                    ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
                    return;
                }

                PurchaseFlow.this.purchase.platformProductId = JsonUtil.getStringOr(json, "platform_product_id", null);
                // A blank value such as "  " counts as not registered, the same as a missing key.
                if (PurchaseFlow.this.purchase.platformProductId == null || PurchaseFlow.this.purchase.platformProductId.trim().length() == 0) {
                    releaseFlow();
                    ErrorResponder.respondWithError(callback, SakashoErrorCode.PLATFORM_PRODUCT_ID_NOT_REGISTERED, null);
                    return;
                }

                // init
                PaymentManager.ensureSetup(new ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                        // The public key is checked only after setup has succeeded, so a setup
                        // failure is reported first through onFailure.
                        if (iabHelper.getPublicKey() == null) {
                            releaseFlow();
                            ErrorResponder.respondWithError(callback, SakashoErrorCode.IAB_APP_PUBLIC_KEY_NOT_FOUND, null);
                            return;
                        }
                        getPriceFromIabServer();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorCode, byte[] data) {
                        releaseFlow();
                        // Passes the setup failure to the caller unchanged, after the slot has
                        // been released.
                        if (PurchaseFlow.this.callback != null) {
                            PurchaseFlow.this.callback.onFailure(statusCode, errorCode, data);
                        }
                    }

                    @Override
                    public int getUserId() {
                        // Lets the request layer read the caller's user id; 0 when there is no
                        // callback.
                        return PurchaseFlow.this.callback != null ? PurchaseFlow.this.callback.getUserId() : 0;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] data) {
                // A failed product lookup is forwarded with its original status, code and body.
                SakashoSystem.getLogger().d(tag, "getPlatformProductId() failed: responseCode=" + statusCode + ", errorCode=" + errorCode + ", body=" + StringCodec.bytesToString(data));
                releaseFlow();
                if (PurchaseFlow.this.callback != null) {
                    PurchaseFlow.this.callback.onFailure(statusCode, errorCode, data);
                }
            }

            @Override
            public int getUserId() {
                return PurchaseFlow.this.callback != null ? PurchaseFlow.this.callback.getUserId() : 0;
            }
        });
    }

    private void getPriceFromIabServer() {
        // Third step: reads the price of the single store SKU from the store.
        SakashoSystem.getLogger().d(tag, "begin getPriceFromIabServer: " + this.purchase);

        // A false return means the query could not be started; that case is handled in the block
        // below by releasing the slot and reporting STORE_SERVER_ERROR.
        if (!this.iabHelper.querySkuDetails(createSkuList(this), new BillingListeners.QuerySkuDetailsListener() {
            @Override
            public void onSkuDetailsFinished(IabResult result, Map<String, SkuDetails> skuDetailsMap) {
                // On a failed query skuDetails stays null and is still passed to parsePrice, so
                // the nonzero-price check below is the only gate that lets the flow continue.
                SkuDetails skuDetails = null;
                if (result.isFailure()) {
                    SakashoSystem.getLogger().d(tag, "querySkuDetails error: " + result);
                } else {
                    // The map is keyed by store product id, so a SKU the store did not return
                    // gives null here.
                    skuDetails = skuDetailsMap.get(purchase.platformProductId);
                }
                SakashoSystem.getLogger().d(tag, "skuDetails: " + skuDetails);

                int price = iabHelper.parsePrice(skuDetails);
                if (price == 0) {
                    releaseFlow();
                    ErrorResponder.respondWithError(callback, SakashoErrorCode.STORE_SERVER_ERROR, "Failed to get price: " + result);
                    return;
                }
                // The price fields are copied only after a nonzero price, so submitTransaction
                // always sends values taken from this query.
                purchase.platformPrice = price;
                purchase.platformPriceAmountMicros = skuDetails.priceAmountMicros;
                purchase.platformCurrencyCode = skuDetails.priceCurrencyCode;

                submitTransaction();
            }
        })) {
            SakashoSystem.getLogger().d(tag, "Failed to begin querying sku details");
            releaseFlow();
            ErrorResponder.respondWithError(callback, SakashoErrorCode.STORE_SERVER_ERROR, "Failed to begin querying sku details");
        }
    }

    /**
     * Builds a one-element list holding the flow's store product id, the only SKU this flow asks
     * about.
     */
    private static ArrayList<String> createSkuList(PurchaseFlow thiz) {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(thiz.purchase.platformProductId);
        return skuList;
    }

    // Launches the purchase flow on the purchasing activity
    public static synchronized void continuePurchaseFlow(final Activity purchasingActivity) {
        // Holds the class lock, the same lock used by claim and releaseFlow, and does nothing when
        // no purchase flow is current, which includes the time recovery is running.
        SakashoSystem.getLogger().d(tag, "begin continuePurchaseFlow(" + purchasingActivity + ")");

        final PurchaseFlow thiz = current;
        if (thiz != null) {
            SakashoSystem.getLogger().d(tag, "begin launchPurchaseFlow(" + purchasingActivity + ")");

            // Recorded before launching so that any later end of the flow, through releaseFlow,
            // finishes this activity.
            activity = purchasingActivity;
            // The last argument joins productId, transactionId, price, micros and currency with
            // colons; for example 42, "abc", 120, 120000000 and "JPY" give
            // "42:abc:120:120000000:JPY".
            if (!thiz.iabHelper.launchPurchaseFlow(purchasingActivity, thiz.purchase.platformProductId, new BillingListeners.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // Runs once the store reports the result of the purchase that was started
                    // below.
                    SakashoSystem.getLogger().d(tag, "Purchase finished: " + result + ", purchase: " + purchase);

                    // On success the receipt goes to the server through closeTransaction with
                    // recovery false, and that call's callback releases the slot.
                    if (result.isSuccess()) {
                        // set iab data and consume
                        closeTransaction(thiz.iabHelper, thiz.purchase.productId, thiz.purchase.transactionId, thiz.purchase.platformPrice, thiz.purchase.platformPriceAmountMicros, thiz.purchase.platformCurrencyCode, purchase, false, new ResponseCallback() {
                            @Override
                            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                                // release purchase flow
                                releaseFlow();
                                // The slot is released before the caller is told, so the caller's
                                // callback can start a new purchase.
                                if (thiz.callback != null) {
                                    thiz.callback.onSuccess(statusCode, headers, data);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String errorCode, byte[] data) {
                                // release purchase flow
                                releaseFlow();
                                if (thiz.callback != null) {
                                    thiz.callback.onFailure(statusCode, errorCode, data);
                                }
                            }

                            @Override
                            public int getUserId() {
                                return thiz.callback != null ? thiz.callback.getUserId() : 0;
                            }
                        });
                        return;
                    }
                    SakashoSystem.getLogger().d(tag, "Error purchasing: " + result);
                    int response = result.response;
                    // Response codes 1 and -1005 take the cancellation branch; every other failure
                    // releases the slot and reports STORE_SERVER_ERROR without telling the server.
                    boolean sendCancellationError = response == 1 || response == -1005;

                    if (sendCancellationError) {
                        // canceled: store the transaction state and report the cancellation to the server
                        thiz.purchase.recoveryAction = 0;
                        thiz.iabHelper.saveTransaction(true, thiz.purchase);

                        // Whether or not the server takes the update, the caller receives
                        // PURCHASING_CANCELLED.
                        thiz.finishTransaction(0, SakashoErrorCode.PURCHASING_CANCELLED, null);
                    } else {
                        releaseFlow();
                        ErrorResponder.respondWithError(thiz.callback, SakashoErrorCode.STORE_SERVER_ERROR, "Purchase flow failed: " + result);
                    }
                }
            }, thiz.purchase.productId + ":" + thiz.purchase.transactionId + ":" + thiz.purchase.platformPrice + ":" + thiz.purchase.platformPriceAmountMicros + ":" + thiz.purchase.platformCurrencyCode)) {
                // The store purchase could not be started, so action 1 is sent to the server and
                // the caller gets STORE_SERVER_ERROR.
                thiz.finishTransaction(1, SakashoErrorCode.STORE_SERVER_ERROR, "Failed to begin launching purchase flow");
            }
        }
    }

    public static synchronized boolean isReady() {
        // Returns the current flow's simulatePurchaseError result, and false when no purchase flow
        // is current.
        SakashoSystem.getLogger().d(tag, "begin isReady");

        PurchaseFlow thiz = current;
        if (thiz != null) {
            return thiz.iabHelper.simulatePurchaseError();
        }
        return false;
    }

    // Passes the activity result to the running purchase flow
    public static synchronized boolean handlePurchasingResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no purchase flow is current, so the caller can tell that the result
        // was not taken.
        SakashoSystem.getLogger().d(tag, "begin handlePurchasingResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        PurchaseFlow thiz = current;
        if (thiz != null) {
            return thiz.iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Sends the action for this flow's transaction to the server and then always releases the slot
     * and reports code and message. The stored record is removed only when updateTransaction
     * reports it handled, that is on success or on an abort error.
     */
    private void finishTransaction(int action, final SakashoErrorCode code, final String message) {
        updateTransaction(this.iabHelper, this.purchase.productId, this.purchase.transactionId, action, new BillingManager.OnResult() {
            @Override
            public void onResult(boolean handled) {
                if (handled) {
                    iabHelper.removeTransaction(purchase.productId);
                }
                releaseFlow();
                ErrorResponder.respondWithError(callback, code, message);
            }
        });
    }

    private void submitTransaction() {
        SakashoSystem.getLogger().d(tag, "submitTransaction()");

        // For example
        // {"product_id":42,"quantity":1,"price":120,"price_amount_micros":120000000,"currency_code":"JPY"}.
        JSONObject json = new JSONObject();
        try {
            json.put("product_id", this.purchase.productId);
            json.put("quantity", this.quantity);
            json.put("price", this.purchase.platformPrice);
            json.put("price_amount_micros", this.purchase.platformPriceAmountMicros);
            json.put("currency_code", this.purchase.platformCurrencyCode);
        } catch (JSONException e) {
            SakashoSystem.getLogger().d(tag, "Can't build json object");
            releaseFlow();
            ErrorResponder.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
            return;
        }
        String body = json.toString();

        // Action 1 is stored with the record before the server has seen the transaction.
        this.purchase.recoveryAction = 1;

        // A false return from saving is mapped to PRODUCT_TRANSACTION_EXISTS, and nothing is sent
        // to the server.
        if (!this.iabHelper.saveTransaction(false, this.purchase)) {
            releaseFlow();
            ErrorResponder.respondWithError(callback, SakashoErrorCode.PRODUCT_TRANSACTION_EXISTS, null);
            return;
        }
        // Fourth step: creates the transaction on the server and, on success, hands control to the
        // purchasing activity.
        this.iabHelper.submitTransaction(body, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                String body = StringCodec.bytesToString(data);
                SakashoSystem.getLogger().d(tag, "createTransaction: response: " + body);

                // Null when the body is not JSON or has no transaction_id; that case reports
                // action 1 to the server and ends with INTERNAL_CLIENT_ERROR.
                String transactionId = transactionIdFrom(body);
                if (transactionId == null) {
                    SakashoSystem.getLogger().d(tag, "Response JSON is invalid: " + body);
                    finishTransaction(1, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
                    return;
                }
                PurchaseFlow.this.purchase.transactionId = transactionId;

                // Saves again, now with the transactionId filled in; the return value is not
                // checked.
                iabHelper.saveTransaction(true, PurchaseFlow.this.purchase);

                SakashoSystem.getLogger().d(tag, "submitTransaction() succeeded: Sending IabPurchaseActivatorHelper...");

                // bring purchase activity front
                Activity activity = SakashoSystem.getActivity();
                // Starts the purchasing activity from the host activity's application context;
                // continuePurchaseFlow receives that activity and launches the store from it.
                activity.startActivity(new Intent(activity.getApplicationContext(), SakashoIabPurchasingActivity.class));

                // 5s timeout
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Watchdog run on its own thread, so the wait does not block the thread
                        // that delivered the response.
                        long start = System.currentTimeMillis();
                        // Polls every 100 ms and stops once handled is set or 5000 ms have passed.
                        // For example, if tryFinish is called at 1.2 s, the loop stops at the next
                        // check, about 1.3 s.
                        while (!isFinished() && System.currentTimeMillis() - start < 5000L) {
                            try {
                                // An interrupt is ignored, and the loop keeps waiting until the
                                // deadline or until handled is set.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        // if not finished by onActivityResult
                        if (tryFinish()) {
                            SakashoSystem.getLogger().d(tag, "onDestroy: Purchasing activity was destroyed.");
                            releaseFlow();
                            // The error is delivered on the main thread because this code runs on
                            // the watchdog thread.
                            SakashoSystem.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ErrorResponder.respondWithError(callback, SakashoErrorCode.PURCHASING_FAILED, null);
                                }
                            });
                        } else {
                            SakashoSystem.getLogger().d(tag, "onDestroy: already finished.");
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] data) {
                // Takes the error code from errorCode or from the response body through ErrorJson.
                String code = ErrorJson.errorCodeOrDefault(errorCode, data);
                // dispose
                if (isRecoverableError(code)) {
                    // The stored record is removed for every code except NETWORK_ERROR and
                    // INTERNAL_SERVER_ERROR; for those two the saved transaction is kept.
                    iabHelper.removeTransaction(purchase.productId);
                }
                releaseFlow();
                if (callback != null) {
                    callback.onFailure(statusCode, code, data);
                }
            }

            @Override
            public int getUserId() {
                return callback != null ? callback.getUserId() : 0;
            }
        });
    }

    @SuppressWarnings("static-method")
    private String transactionIdFrom(String transactionSubmitResponseBody) {
        // Returns null when the body is not JSON or has no transaction_id key.
        String transactionId = null;
        try {
            JSONObject object = new JSONObject(transactionSubmitResponseBody);
            transactionId = object.getString("transaction_id");
        } catch (JSONException e) {
        }
        return transactionId;
    }

    /**
     * True for every code other than the two named here, including a null code, because
     * equals(null) is false.
     */
    static boolean isRecoverableError(final String code) {
        return !SakashoErrorCode.NETWORK_ERROR.getName().equals(code) &&
                !SakashoErrorCode.INTERNAL_SERVER_ERROR.getName().equals(code);
    }

    /**
     * True only for the three codes named here; a null code gives false.
     */
    static boolean isAbortError(final String code) {
        return SakashoErrorCode.PLATFORM_RECEIPT_INVALID.getName().equals(code) ||
                SakashoErrorCode.TRANSACTION_NOT_FOUND.getName().equals(code) ||
                SakashoErrorCode.TRANSACTION_INVALID.getName().equals(code);
    }

    /**
     * Sends the receipt to the server for transactionId and, on success or an abort error, removes
     * the stored record and consumes the purchase before calling back. The boxed parameters may be
     * null and are then sent as JSON null.
     */
    static void closeTransaction(final BillingManager billing, final int productId, String transactionId, Integer platformPrice, Long platformCost, String currencyId, Purchase purchase, final boolean recovery, final ResponseCallback callback) {
        SakashoSystem.getLogger().d(tag, "closeTransaction()");

        JSONObject body = new JSONObject();
        try {
            JSONObject iabObj = new JSONObject();
            iabObj.put("signature", purchase.signature);
            iabObj.put("receipt", purchase.receipt);
            // JSON null is put first and replaced only when a value exists, so all five iab keys
            // are always present in the body.
            iabObj.put("platform_price", JSONObject.NULL);
            if (platformPrice != null) {
                iabObj.put("platform_price", platformPrice.longValue());
            }
            iabObj.put("platform_price_amount_micros", JSONObject.NULL);
            if (platformCost != null) {
                iabObj.put("platform_price_amount_micros", platformCost.longValue());
            }
            iabObj.put("platform_currency_code", JSONObject.NULL);
            if (currencyId != null) {
                iabObj.put("platform_currency_code", currencyId);
            }
            body.put("iab", iabObj);

            // The recovery key is added only when true and is left out otherwise.
            if (recovery) {
                body.put("recovery", true);
            }

        } catch (JSONException e) {
            // If the body cannot be built, no server call is made, and the caller receives only a
            // message.
            SakashoSystem.getLogger().d(tag, "Can't happen!: purchase json=" + purchase.receipt);
            ErrorResponder.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        BillingManager.updateTransaction(transactionId, body.toString(), new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                SakashoSystem.getLogger().d(tag, "closeTransaction() succeeded.");
                // The record is removed before the consume is attempted, and success is reported
                // after consume with status 200 and no headers, whatever the consume result.
                BillingManager.removeTransaction(productId);

                consumePurchase(billing, purchase, new BillingManager.ConsumeListener() {
                    @Override
                    public void onDone() {
                        if (callback != null) {
                            callback.onSuccess(200, new HttpHeader[0], data);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] data) {
                String code = ErrorJson.errorCodeOrDefault(errorCode, data);
                SakashoSystem.getLogger().d(tag, "Error occured while closing transaction: (" + statusCode + ") " + code);
                // 領収書またはトランザクションに問題あり
                if (isAbortError(code)) {
                    // On an abort error the record is removed and the purchase consumed as well,
                    // and only then is the failure reported.
                    BillingManager.removeTransaction(productId);
                    consumePurchase(billing, purchase, new BillingManager.ConsumeListener() {
                        @Override
                        public void onDone() {
                            if (callback != null) {
                                callback.onFailure(statusCode, code, data);
                            }
                        }
                    });
                    return;
                }
                // サーバー側更新処理に失敗。終了処理し終了
                if (callback != null) {
                    // Any other error keeps the stored record and leaves the purchase unconsumed,
                    // and the caller receives the resolved code.
                    callback.onFailure(statusCode, code, data);
                }
            }

            @Override
            public int getUserId() {
                return callback != null ? callback.getUserId() : 0;
            }
        });
    }

    static void consumePurchase(final BillingManager billing, Purchase purchase, final BillingManager.ConsumeListener listener) {
        // The listener is called in all three cases: consume succeeded, consume failed, or consume
        // could not be started. The outcome is only logged, and callers proceed the same way.
        SakashoSystem.getLogger().d(tag, "consume(" + purchase + ")");

        if (!billing.consumePurchase(purchase, new BillingListeners.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                SakashoSystem.getLogger().d(tag, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                // A response of 8 is logged as success together with isSuccess, but both branches
                // call onDone the same way.
                if (result.isSuccess() || result.response == 8) {
                    SakashoSystem.getLogger().d(tag, "Consume succeeded.");
                    listener.onDone();
                } else {
                    SakashoSystem.getLogger().d(tag, "Consume failed.");
                    listener.onDone();
                }
            }
        })) {
            SakashoSystem.getLogger().d(tag, "Failed to begin consume");
            listener.onDone();
        }
    }

    static void updateTransaction(final BillingManager billing, final Integer productId, final String transactionId, final int action, final BillingManager.OnResult listener) {
        // Sends the action for the transaction to the server and reports true to the listener when
        // the stored record should be removed. That is on success or on an abort error; any other
        // failure gives false, and the record is kept.
        SakashoSystem.getLogger().d(tag, "calling updateTransaction(" + productId + ", " + transactionId + ", " + action + ")");

        BillingManager.sendTransactionAction(productId.intValue(), transactionId, action, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                SakashoSystem.getLogger().d(tag, "updateTransaction(" + action + ") successed");
                // requires transaction dispose
                listener.onResult(true);
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] data) {
                String code = ErrorJson.errorCodeOrDefault(errorCode, data);
                SakashoSystem.getLogger().d(tag, "updateTransaction(" + action + ") failed: (" + statusCode + ", " + code + ")");
                if (isAbortError(code)) {
                    // requires transaction dispose
                    listener.onResult(true);
                } else {
                    // else incompleted process. transaction not disposed
                    listener.onResult(false);
                }
            }

            @Override
            public int getUserId() {
                // Returns 0 for the user id, since this request is not tied to a caller's
                // callback.
                return 0;
            }
        });
    }

    /**
     * Single gate for both purchase and recovery: only one flow may hold the static state at a
     * time. A null flow is claimed by recovery, so continuePurchaseFlow, isReady and
     * handlePurchasingResult see no current flow and do nothing while recovery runs. Resets
     * handled so the next tryFinish succeeds.
     */
    private static synchronized boolean claim(PurchaseFlow flow) {
        if (inProgress) {
            SakashoSystem.getLogger().d(tag, "Another process in progress.");
            return false;
        }
        SakashoSystem.getLogger().d(tag, "claiming purchase flow");
        inProgress = true;
        current = flow;
        handled = false;
        return true;
    }

    /**
     * Every terminal path of a purchase or recovery must call this exactly when the flow ends,
     * otherwise inProgress stays true and every later request fails with
     * ANOTHER_PROCESS_IN_PROGRESS. Also finishes the purchasing activity recorded by
     * continuePurchaseFlow so it does not stay on screen.
     */
    static synchronized void releaseFlow() {
        SakashoSystem.getLogger().d(tag, "releasing any purchase flow");
        inProgress = false;
        current = null;
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    // Returns true only for the first caller after the flow was claimed
    public static synchronized boolean tryFinish() {
        if (handled) {
            SakashoSystem.getLogger().d(tag, "Already purchase flow ended");
            return false;
        } else {
            SakashoSystem.getLogger().d(tag, "Trying to finish purchase flow");
            handled = true;
            return true;
        }
    }

    /**
     * Reads handled under the class lock so the watchdog thread sees the value set by tryFinish.
     */
    static synchronized boolean isFinished() {
        return handled;
    }

    // Queries the inventory and recovers transactions left over from earlier purchase flows
    public static void runRecoveryProcess(final BillingManager billing, final boolean recover, final ResponseCallback callback) {
        // Claims the slot with a null flow, so a purchase and a recovery can never run at the same
        // time.
        SakashoSystem.getLogger().d(tag, "runRecoveryProcess(" + recover + ")");
        // 購入またはリカバリの処理中にリカバリ要求は許されない
        if (!claim(null)) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
            return;
        }
        // init
        PaymentManager.ensureSetup(new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] data) {
                // As in a purchase, the public key is checked only after setup succeeds.
                if (billing.getPublicKey() == null) {
                    releaseFlow();
                    ErrorResponder.respondWithError(callback, SakashoErrorCode.IAB_APP_PUBLIC_KEY_NOT_FOUND, null);
                    return;
                }
                // Stored transactions are loaded before the inventory query and are matched
                // against the inventory afterwards.
                final List<BillingManager.Transaction> transactions = BillingManager.loadTransactions();
                SakashoSystem.getLogger().d(tag, "Inventory queried.");
                // A false return means the inventory query could not be started; that is handled
                // at the end of this block.
                if (!billing.queryInventory(new BillingListeners.InventoryListener() {
                    @Override
                    public void onInventoryFinished(IabResult result, final Inventory inventory) {
                        if (result.isFailure()) {
                            SakashoSystem.getLogger().d(tag, "Failed to query inventory: " + result);
                            releaseFlow();
                            ErrorResponder.respondWithError(callback, SakashoErrorCode.STORE_SERVER_ERROR, "Failed to query inventory: " + result);
                            return;
                        }
                        SakashoSystem.getLogger().d(tag, "Query inventory was successful.");

                        // from here main thread
                        SakashoSystem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The recovery chain is started through the main handler, so the
                                // task chain and the final callback begin on the main thread.
                                recoverIncompletedTransactions(billing, recover, transactions, inventory, new RecoveryTask.RecoveryListener() {
                                    @Override
                                    public void onRecoveryComplete(List<RecoveryTask> tasks) {
                                        JSONArray okJson = new JSONArray();
                                        JSONArray ngJson = new JSONArray();
                                        for (RecoveryTask task : tasks) {
                                            BillingManager.Transaction transaction = task.getTransaction();
                                            // Tasks built from inventory SKUs without a stored
                                            // record have no transaction and appear in neither
                                            // array, yet they still count in tasks.size() below.
                                            if (transaction == null) {
                                                continue;
                                            }
                                            if (task.isSuccess()) {
                                                if (recover) {
                                                    SakashoSystem.getLogger().d(tag, "Recovery was successful.");
                                                } else {
                                                    SakashoSystem.getLogger().d(tag, "Recovery ended successfully");
                                                    // Only when recover is false is the stored record
                                                    // removed after a successful task; with recover true
                                                    // it is kept.
                                                    billing.removeTransaction(transaction.productId);
                                                }
                                                String response = task.getResponseJson();
                                                // A successful task with no response JSON is logged
                                                // and left out of okJson.
                                                if (response != null) {
                                                    try {
                                                        JSONObject json = new JSONObject();
                                                        json.put("product_id", transaction.productId);
                                                        if (!recover) {
                                                            // The response text must parse as a JSON object;
                                                            // otherwise the entry is skipped and logged.
                                                            json.put("response", new JSONObject(response));
                                                        }
                                                        okJson.put(json);
                                                    } catch (JSONException e) {
                                                        SakashoSystem.getLogger().d(tag, "[SKIP] Can't put into successed json: product_id=" + transaction.productId + ", platform_product_id=" + task.getPlatformProductId() + ", responseJson=" + response);
                                                    }
                                                } else {
                                                    SakashoSystem.getLogger().d(tag, "responseJson is null: product_id=" + transaction.productId);
                                                }
                                            } else {
                                                try {
                                                    JSONObject json = new JSONObject();
                                                    json.put("product_id", transaction.productId);
                                                    json.put("recovery_error_code", task.getErrorCode());
                                                    ngJson.put(json);
                                                } catch (JSONException e) {
                                                    SakashoSystem.getLogger().d(tag, "[SKIP] Can't put into failed json: product_id=" + transaction.productId + ", platform_product_id=" + task.getPlatformProductId() + ", error_code=" + task.getErrorCode());
                                                }
                                            }
                                        }
                                        // The slot is released before the callback, so the
                                        // callback can start a new purchase or recovery.
                                        releaseFlow();
                                        if (callback != null) {
                                            try {
                                                JSONObject json = new JSONObject();
                                                if (recover) {
                                                    // True whenever any task was built, for example two
                                                    // SKU-only tasks with no transactions;
                                                    // recoverable_products holds only product_id
                                                    // entries.
                                                    json.put("aborted_transaction_exists", tasks.size() > 0);
                                                    json.put("recoverable_products", okJson);
                                                } else {
                                                    // For example
                                                    // {"success":[{"product_id":42,"response":{...}}],"error":[{"product_id":7,"recovery_error_code":...}]}.
                                                    json.put("success", okJson);
                                                    json.put("error", ngJson);
                                                }
                                                callback.onSuccess(200, new HttpHeader[0], StringCodec.stringToBytes(json.toString()));
                                            } catch (JSONException e) {
                                                SakashoSystem.getLogger().d(tag, "Can't build response json: success = [ " + okJson + " ], error = [ " + ngJson + " ]");
                                                ErrorResponder.respondWithError(callback, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                })) {
                    // The inventory query did not start, so the slot is released and
                    // STORE_SERVER_ERROR reported.
                    releaseFlow();
                    ErrorResponder.respondWithError(callback, SakashoErrorCode.STORE_SERVER_ERROR, "Failed to begin querying inventory");
                }
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] data) {
                // A setup failure is forwarded unchanged after the slot is released.
                releaseFlow();
                if (callback != null) {
                    callback.onFailure(statusCode, errorCode, data);
                }
            }

            @Override
            public int getUserId() {
                return callback != null ? callback.getUserId() : 0;
            }
        });
    }

    private static void recoverIncompletedTransactions(final BillingManager billing, final boolean recover, final List<BillingManager.Transaction> transactions, Inventory inventory, final RecoveryTask.RecoveryListener listener) {
        // Builds one RecoveryTask for each stored transaction and one for each remaining inventory
        // SKU. Each new task receives the previously built task in its constructor, and only the
        // last one built is started here.
        SakashoSystem.getLogger().d(tag, "recoverIncompletedTransactions(" + recover + ")");

        // A separate set of the inventory's SKU keys, so the removals below leave the inventory
        // map unchanged.
        Set<String> skuDetailsSet = new HashSet<String>(new ArrayList<String>(inventory.skuDetailsMap
                .keySet()));

        RecoveryTask nextProcess = null;
        SakashoSystem.getLogger().d(tag, "Creating transaction tasks...");
        for (BillingManager.Transaction transaction : transactions) {
            // The stored transaction's store product id is looked up in the inventory, and the
            // task is built with whatever that lookup returns.
            Purchase purchase = inventory.getPurchase(transaction.platformProductId);
            SakashoSystem.getLogger().d(tag, "Transaction: " + transaction + ", purchase: " + purchase);
            nextProcess = new RecoveryTask(billing, recover, transaction, purchase, listener, nextProcess);
            // Removing the SKU leaves only SKUs without a stored transaction for the second loop.
            skuDetailsSet.remove(transaction.platformProductId);
        }

        SakashoSystem.getLogger().d(tag, "Creating purchase tasks...");
        // remaining SKUs have no stored transaction
        for (String sku : skuDetailsSet) {
            SakashoSystem.getLogger().d(tag, "SKU: " + sku);
            // These tasks have a null transaction, so the result loop in runRecoveryProcess skips
            // them.
            nextProcess = new RecoveryTask(billing, recover, null, inventory.getPurchase(sku), listener, nextProcess);
        }

        // With no stored transactions and no inventory SKUs, the listener gets an empty list at
        // once, which yields false or empty arrays in the reply.
        if (nextProcess == null) {
            listener.onRecoveryComplete(Collections.<RecoveryTask>emptyList());
            return;
        }
        nextProcess.run();
    }
}
