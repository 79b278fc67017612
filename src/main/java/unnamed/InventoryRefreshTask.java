/*
 * Builds an Inventory from the billing service on the thread that calls run, then posts the
 * outcome to the listener through the handler. query pages through the owned in-app purchases,
 * rejects the whole refresh if any one fails helper.verify, and may add store details for the
 * owned SKUs plus moreSkus via SkuDetailsTask.query. run maps each thrown failure to an IabResult
 * code and calls helper.flagEndAsync before posting.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Reads the owned purchases from the store, each checked against the public key, and the details
 * of their SKUs, on its own thread, and posts the inventory to the listener.
 */
final class InventoryRefreshTask implements Runnable {
    private final BillingListeners helper;
    private final boolean querySkuDetails;
    private final List<String> moreSkus;
    private final BillingListeners.InventoryListener listener;
    private final Handler handler;

    InventoryRefreshTask(BillingListeners helper, boolean querySkuDetails, List<String> moreSkus,
                         BillingListeners.InventoryListener listener, Handler handler) {
        this.helper = helper;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    private Inventory query() throws RemoteException, JSONException, SkuDetailsTask.StoreException {
        Inventory inventory = new Inventory();
        // Null asks for the first page; each later call passes the token the previous page
        // returned, until that token comes back null or empty.
        String continuationToken = null;
        do {
            Bundle owned = helper.service.getPurchases(3, helper.context.getPackageName(), "inapp", continuationToken);
            int response = BillingListeners.getResponseCode(owned);
            if (response != 0) {
                throw new SkuDetailsTask.StoreException(response);
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A page without a data list adds nothing; signatures are read at the same index, so
            // entry i of both lists is one purchase.
            for (int i = 0; data != null && i < data.size(); i++) {
                if (!helper.verify(data.get(i), signatures.get(i))) {
                    throw new SkuDetailsTask.StoreException(-1003);
                }
                // Keyed by SKU, so a second purchase of the same SKU replaces the first; a receipt
                // that is not JSON throws here and run reports -1002.
                Purchase purchase = new Purchase("inapp", data.get(i), signatures.get(i));
                inventory.purchases.put(purchase.sku, purchase);
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());

        if (querySkuDetails) {
            // A SKU both owned and in moreSkus is asked for twice, but the result map is keyed by
            // productId, so it ends as one entry.
            List<String> skus = new ArrayList<String>(inventory.purchases.keySet());
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            inventory.skuDetailsMap.putAll(SkuDetailsTask.query(helper, "inapp", skus));
        }
        return inventory;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = query();
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
        } catch (SkuDetailsTask.StoreException e) {
            result = new IabResult(e.response, "Error refreshing inventory (querying owned items).");
        }
        helper.flagEndAsync();
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryFinished(finalResult, finalInventory);
            }
        });
    }
}
