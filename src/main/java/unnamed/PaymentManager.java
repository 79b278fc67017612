package unnamed;

import android.content.Context;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import unnamed.JsonCallbacks.JsonHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over one shared instance. Every call except init and destroy reads
 * PaymentManager.instance, so init must run first and destroy makes later calls fail until init
 * runs again.
 */
public class PaymentManager {

    /**
     * Set by init and cleared by destroy; calling init again replaces it without disposing of the
     * previous helper.
     */
    static PaymentManager instance;

    static String tag = PaymentManager.class.getSimpleName();

    BillingManager helper;

    /**
     * Becomes true only through BillingSetupListener on a successful setup and is never reset, so
     * a failed setup is retried on the next ensureSetup.
     */
    boolean setupDone;

    private PaymentManager(Context context) {
        helper = new BillingManager(context);

    }

    /**
     * Disposes of the billing manager and drops the instance.
     */
    public static void destroy() {
        // Does nothing when init has not run or destroy already ran, so a repeated call is
        // harmless.
        if (instance != null) {
            final PaymentManager manager = instance;

            // The helper is disposed of and nulled before the instance is dropped, so a stale
            // reference to this manager cannot reuse a disposed helper.
            if (manager.helper != null) {
                manager.helper.dispose();
                manager.helper = null;
            }

            instance = null;
        }

    }

    /**
     * Inits the payment manager.
     *
     * @param context Android context
     * @return always true
     */
    public static boolean init(Context context) {
        // Reset the purchase flow
        PurchaseFlow.reset();

        // PurchaseFlow is reset and a previous helper disposed of before the new instance exists,
        // so no purchase state or service connection carries over from the previous helper.
        destroy();
        instance = new PaymentManager(context);
        return true;
    }

    /**
     * Creates a handler that reads the Android public key from a server
     * response.
     *
     * @return JsonHandler, or null on Mobage
     */
    public static JsonHandler createPublicKeyCallback() {
        // On Mobage no handler is returned and the public key is never set on the helper.
        if (SakashoSystem.dependsOnMobage()) {
            return null;
        } else {
            return new JsonHandler() {
                @Override
                public void handle(JSONObject object) throws JSONException {
                    // The base64 encoded public key to verify purchase
                    String key = JsonUtil
                            .getStringOrNull(
                                    object,
                                    "android_game_base64_encoded_public_key");


                    // The key may be null when the field is absent and is passed on as is;
                    // instance must exist when the response arrives.
                    instance.helper.setPublicKey(key);
                }
            };
        }
    }

    /**
     * Sets up in-app billing unless it has already been done.
     *
     * @param callback the callback to invoke when the billing has been set up.
     * If it couldn't be set up, an error will be responded.
     */
    public static void ensureSetup(final ResponseCallback callback) {
        // Throws if init has not been called, since instance is read without a null check.
        final PaymentManager manager = PaymentManager.instance;

        // if it's already done, respond success
        if (manager.setupDone) {
            // A null callback is allowed on both the fast path and the error path.
            if (callback != null) {
                callback.onSuccess(200,
                        new HttpHeader[] {},
                        StringCodec.EMPTY_JSON_BYTES);
            }
            return;
        }

        // the setup is run on the main thread
        BillingSetupTask task = new BillingSetupTask(manager, callback);
        // Setup is posted, so the callback arrives later; two calls made before setup finishes
        // each start their own setup.
        SakashoSystem.runOnMainThread(task);
    }

    /**
     * Returns the billing helper.
     */
    /* package */
    static BillingManager getHelper() {
        return PaymentManager.instance.helper;
    }

    /**
     * Gets a product list.
     *
     * @param currencyId Required. The currency id used for this product list
     * @param label Optional. If the value is not null, the label id is sent out
     * as a query parameter.
     * @param productType Type of the product.
     * @param masterGroupName Valid if {@code  productType} is set to 3.
     * @param page The page number of the api
     * @param ipp The page size of the api
     * @param callback the callback to be invoked.
     */
    public static void getProducts(int currencyId, Integer label,
            int productType, String masterGroupName, int page, int ipp,
            ResponseCallback callback) {
        // Zero means no currency was chosen and is rejected before any platform check.
        if (currencyId == 0) {
            ErrorResponder
            .respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT,
                    "currencyId not specified");
            return;
        }

        // On Mobage only currency 1 is served, through the v1 API; elsewhere 1 is rejected and 3
        // is reported as unknown.
        if (SakashoSystem.dependsOnMobage()) {
            if (currencyId != 1) {
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.NOT_SUPPORTED, null);
                return;
            }

            StringBuilder apiPath = new StringBuilder();
            apiPath.append("/v1/payment/").append("products");
            apiPath.append("?page=").append(page);
            apiPath.append("&ipp=").append(ipp);

            // Add label to api path if label is not null
            if (label != null) {
                apiPath.append("&label=").append(label);
            }

            // lot is boolean value for normal (0) or lot (1) product
            switch (productType) {
            case 0:
                apiPath.append("&lot=false");
                break;

            case 1:
                apiPath.append("&lot=true");
                break;

            default:
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.ILLEGAL_ARGUMENT,
                        "Unsupported productType: " + productType);
                return;
            }

            // send request
            new SakashoRequest().setApiPath(apiPath.toString()).send(
                    new CookedResponseDelegate(callback));
        } else {
            if (currencyId == 1) {
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.NOT_SUPPORTED, null);
                return;
            }

            // Currency 3 is refused as input because v2 uses 3 internally for currency 2 (see the
            // mapping below).
            if (currencyId == 3) {
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.CURRENCY_ID_NOT_FOUND, null);
                return;
            }

            StringBuilder apiPath = new StringBuilder();
            apiPath.append("/v2/payment/").append("products");
            apiPath.append("?page=").append(page);
            apiPath.append("&ipp=").append(ipp);

            // note:the currency type in v2 is not the same as v1.
            // for google play (2), we use 3 in v2, others are kept as is.
            apiPath.append("&currency_id=")
            .append(currencyId == 2 ? 3
                    : currencyId);

            // Add label to api path if label is not null
            if (label != null) {
                apiPath.append("&label=").append(label);
            }

            // masterGroupName is checked before the type switch, so a name with type 0 to 2 is an
            // argument error rather than being dropped.
            if (masterGroupName != null
                    && productType != 3) {
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.ILLEGAL_ARGUMENT,
                        "Unsupported productType with masterGroupName: "
                                + productType);
                return;
            }

            switch (productType) {
            case 0:
            case 1:
            case 2:
                apiPath.append("&type=").append(productType);
                break;

            case 3:
                try {
                    // Type 3 requires a non-empty name, which is URL-encoded because it goes into
                    // the query string.
                    Validator.requireNonEmpty(masterGroupName);
                } catch (IllegalArgumentException e) {
                    ErrorResponder.respondWithError(callback,
                            SakashoErrorCode.ILLEGAL_ARGUMENT,
                            "masterGroupName required");
                    return;
                }

                apiPath.append("&type=")
                .append(productType)
                .append("&master_group_name=")
                .append(UrlUtil.urlEncode(masterGroupName));
                break;

            default:
                ErrorResponder.respondWithError(callback,
                        SakashoErrorCode.ILLEGAL_ARGUMENT,
                        "Unsupported productType: " + productType);
                return;
            }

            // for google play, the request goes through the billing manager
            if (currencyId == 2) {
                instance.helper.fetchRequest(
                        apiPath.toString(),
                        new BillingResponseCallback(callback));
            } else {
                // send request
                new SakashoRequest().setApiPath(apiPath.toString()).send(
                        new CookedResponseDelegate(callback));
            }
        }
    }

    /**
     * Purchases the product.
     *
     * @param productId The id of the product.
     * @param quantity The quantity of items to be bought out.
     * @param productType id of the currency used for the purchase
     * @param callback the callback to be invoked after purchase
     */
    public static void purchaseCurrency(final int productId,
            final int quantity,
            final int productType,
            final ResponseCallback callback) {

        // The whole check and purchase run on the main thread, so errors also reach the callback
        // from there.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (SakashoSystem.dependsOnMobage()) {
                    // productType here acts as the currency id: 1 is Mobage only, 2 is in-app
                    // billing, and 100 or above is virtual currency.
                    if (productType != 1) {
                        ErrorResponder.respondWithError(callback,
                                SakashoErrorCode.NOT_SUPPORTED, null);
                        return;
                    }

                    PurchaseTransaction transaction = new PurchaseTransaction(
                            productId, quantity, callback);
                    transaction.start();

                } else {

                    if (productType == 1) {
                        ErrorResponder.respondWithError(callback,
                                SakashoErrorCode.NOT_SUPPORTED, null);
                        return;
                    }
                    // Store purchases are limited to one item per call.
                    if (productType == 2) {
                        if (quantity != 1) {
                            ErrorResponder.respondWithError(callback,
                                    SakashoErrorCode.ILLEGAL_ARGUMENT, null);
                            return;
                        }
                        // use in-app billing
                        PurchaseFlow.startPurchase(PaymentManager.instance.helper,
                                productId,
                                quantity,
                                callback);
                    } else if (productType != 3
                            && productType >= 100) {
                        new CurrencyPurchase(productId, quantity, productType, callback).purchase();
                    } else {
                        ErrorResponder.respondWithError(callback,
                                SakashoErrorCode.CURRENCY_ID_NOT_FOUND, null);
                    }
                }
            }
        };

        SakashoSystem.runOnMainThread(runnable);
    }

    /**
     * Purchases a product using player saved data for in-game currency.
     *
     * @param productId The id of the product.
     * @param quantity The quantity of items to be bought out.
     * @param currencyId ID of the currency to be purchased, 100 or above.
     * @param ids virtual ids
     * @param savedData saved data of the player
     * @param usePost selects the http method of the request
     * @param callback the callback to be invoked.
     */
    public static void purchaseWithSavedData(final int productId,
            final int quantity,
            final int currencyId,
            final String[] ids,
            final String savedData,
            final boolean usePost,
            final ResponseCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (SakashoSystem.dependsOnMobage()) {
                    ErrorResponder.respondWithError(callback,
                            SakashoErrorCode.NOT_SUPPORTED,
                            null);
                } else {
                    // Saved-data purchases apply only to virtual currencies, which are 100 or
                    // above.
                    if (currencyId < 100) {
                        ErrorResponder.respondWithError(callback,
                                SakashoErrorCode.ILLEGAL_ARGUMENT, null);
                        return;
                    }

                    new CurrencyPurchase(productId, quantity, currencyId, callback)
                            .purchaseWithData(ids, savedData, usePost);
                }
            }
        };

        SakashoSystem.runOnMainThread(runnable);
    }

    /**
     * Retrieves the LOT box master information.
     *
     * @param lotProductId lot product id
     * @param round the round to query
     * @param callback the callback to be invoked.
     */
    public static void getLotBoxMaster(int lotProductId, int round,
            ResponseCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/payment/").append("lot_products/")
        .append(lotProductId)
        .append("/box_master");
        apiPath.append("?round=").append(round);

        new SakashoRequest().setApiPath(apiPath.toString()).send(
                new CookedResponseDelegate(callback));
    }

    /**
     * Retrieves player LOT box information.
     *
     * @param lotProductId lot product id
     * @param callback the callback to be invoked.
     */
    public static void getPlayerBox(int lotProductId,
            ResponseCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/payment/").append("lot_products/")
        .append(lotProductId)
        .append("/player_box");

        new SakashoRequest().setApiPath(apiPath.toString()).send(
                new CookedResponseDelegate(callback));
    }

    /**
     * Sends the request to upgrade the player's LOT box to the next grade.
     *
     * @param lotProductId lot product id
     * @param callback the callback to be invoked.
     */
    public static void upgradePlayerBox(int lotProductId,
            ResponseCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/payment/").append("lot_products/")
        .append(lotProductId)
        .append("/player_box/upgrade");

        // Uses method code 2 instead of the default; the meaning of the codes is defined by
        // SakashoRequest.
        new SakashoRequest().setApiPath(apiPath.toString())
        .setHttpMethod(2)
        .send(new CookedResponseDelegate(callback));
    }

    /**
     * Retrieves game's virtual currency balances.
     *
     * @param clientVirtualCurrencyIds array of the client virtual currency ids
     * @param callback the callback to be invoked.
     */
    public static void getVirtualCurrencyBalances(
            int[] clientVirtualCurrencyIds,
            ResponseCallback callback) {

        // An empty or null id array is rejected before any path is built.
        try {
            Validator.requireNonEmptyInts(clientVirtualCurrencyIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v2/virtual_currency/balances/");

        for (int i = 0;
                i < clientVirtualCurrencyIds.length;
                i++) {
            if (i > 0) {
                apiPath.append(',');
            }
            apiPath.append(clientVirtualCurrencyIds[i]);
        }

        new SakashoRequest().setApiPath(apiPath.toString()).send(
                new CookedResponseDelegate(callback));
    }

    /**
     * Recovers the transaction.
     *
     * @param callback The callback to be invoked after recover the transaction
     */
    public static void recover(final ResponseCallback callback) {
        runRecovery(false, false, callback);
    }

    /**
     * Recovers all the transactions.
     *
     * @param callback The callback to be invoked after recover the transaction
     */
    public static void recoverAll(ResponseCallback callback) {
        runRecovery(true, false, callback);
    }

    /**
     * Recovers the transactions with the label 1 products.
     *
     * @param callback The callback to be invoked after recover the transaction
     */
    public static void recoverSaved(ResponseCallback callback) {
        runRecovery(false, true, callback);
    }

    /**
     * Runs the recovery process
     */
    private static void runRecovery(final boolean all,
            final boolean saved,
            final ResponseCallback callback) {
        // Call GetProducts first, the recovery runs after it succeeded
        final int currencyId = all
                ? 99
                : 98;

        // Label 1 limits the product fetch to saved products.
        final Integer label = saved ? Integer.valueOf(1) : null;

        ResponseCallback runCallback = new ResponseCallback() {
            @Override
            public void onSuccess(int status,
                    HttpHeader[] headers,
                    byte[] data) {
                // Recovery starts only after the product list succeeds; the list data itself is
                // discarded.
                Runnable task = new RecoveryStarter(all, callback);
                SakashoSystem.runOnMainThread(task);
            }

            @Override
            public void onFailure(int status, String errstr, byte[] body) {
                if (callback != null) {
                    callback.onFailure(status, errstr, body);
                }
            }

            @Override
            public int getUserId() {
                // With no callback the user id falls back to 0.
                return callback != null ? callback.getUserId() : 0;
            }
        };
        // Fixed arguments: product type 1, page 1 and ipp 0.
        PaymentManager.getProducts(currencyId, label,
                1, null, 1, 0, runCallback);
    }

    /**
     * Removes the game's stored pending transaction.
     *
     * @param gameId the game whose stored values are cleared
     * @return true if the removal succeeded
     */
    public static boolean clearPendingTransaction(String gameId) {
        if (SakashoSystem.dependsOnMobage()) {
            // always true on Mobage
            return true;
        } else {
            return BillingManager.clearPendingTransaction(gameId);
        }
    }

    /**
     * Retrieves bought quantity of each product in the group specified in
     * request argument
     *
     * @param groupIds IDs of product groups
     * @param callback the callback to be invoked.
     */
    public static void getBoughtQuantityByGroup(int[] groupIds,
            ResponseCallback callback) {
        try {
            Validator.requireNonEmptyInts(groupIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        // Example: groups {1,2} give /v2/payment/products_bought_quantity_by_group/1,2.
        apiPath.append("/v2/payment/").append("products_bought_quantity_by_group")
        .append("/")
        .append(StringCodec.joinInts(groupIds, ","));

        new SakashoRequest().setApiPath(apiPath.toString()).send(
                new CookedResponseDelegate(callback));
    }

}
