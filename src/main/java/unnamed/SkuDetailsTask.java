/*
 * Fetches store details for a list of SKUs. The static query does the blocking service call and is
 * also used by InventoryRefreshTask; run calls it on the thread running the task, maps each
 * failure to an IabResult code, calls helper.flagEndAsync, then posts the result and the details
 * to the listener through the handler, with details null on failure.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Asks the store for the details of some SKUs, on its own thread, and posts them to the listener.
 */
final class SkuDetailsTask implements Runnable {
    private final BillingListeners helper;
    private final String itemType;
    private final List<String> skus;
    private final BillingListeners.QuerySkuDetailsListener listener;
    private final Handler handler;

    SkuDetailsTask(BillingListeners helper, String itemType, List<String> skus,
                   BillingListeners.QuerySkuDetailsListener listener, Handler handler) {
        this.helper = helper;
        this.itemType = itemType;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * The details of the SKUs, keyed by SKU.
     */
    static Map<String, SkuDetails> query(BillingListeners helper, String itemType, List<String> skus)
            throws RemoteException, JSONException, StoreException {
        Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
        // An empty list returns an empty map without touching helper.service.
        if (skus.isEmpty()) {
            return details;
        }
        Bundle query = new Bundle();
        // Copied because putStringArrayList takes an ArrayList while skus may be any List.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle answer = helper.service.getSkuDetails(3, helper.context.getPackageName(), itemType, query);
        int response = BillingListeners.getResponseCode(answer);
        // A 0 response lacking DETAILS_LIST is reported as -1002, the same code run gives a JSON
        // parse error; a nonzero response takes precedence over that.
        if (response != 0 || !answer.containsKey("DETAILS_LIST")) {
            throw new StoreException(response != 0 ? response : -1002);
        }
        for (String json : answer.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(itemType, json);
            // Keyed by productId from the store's JSON, so a product the store lists twice keeps
            // its last entry and SKUs the store omits are simply absent.
            details.put(d.productId, d);
        }
        return details;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(0, "Sku details query successful.");
        Map<String, SkuDetails> details = null;
        try {
            details = query(helper, itemType, skus);
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while querying sku details.");
        } catch (JSONException e) {
            result = new IabResult(-1002, "Error parsing JSON response while querying sku details.");
        } catch (StoreException e) {
            result = new IabResult(e.response, "Error querying sku details.");
        }
        helper.flagEndAsync();
        final IabResult finalResult = result;
        final Map<String, SkuDetails> finalDetails = details;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsFinished(finalResult, finalDetails);
            }
        });
    }

    /**
     * The store answered with an error response code.
     */
    static final class StoreException extends Exception {
        /**
         * The store's code, copied into the IabResult by both tasks.
         */
        final int response;

        StoreException(int response) {
            super("response " + response);
            this.response = response;
        }
    }
}
