/*
 * Stand-in for the store's in-app billing service, which can't be had here. It sells the
 * products of its catalogue, but a buy ends as not paid (the user cancels) and nothing is owned,
 * unless a test's own call to payNextPurchase lets the next buy complete: its purchase data is
 * then signed with the test's key and owned until consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by token: {data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey payingKey;
    private Intent result;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** Adds a product the store sells, with its price as the store shows it. */
    public synchronized void addProduct(String sku, String price, long priceAmountMicros, String currencyCode)
            throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
    }

    /** For a test only: the next buy completes as paid, its purchase data signed with the key. */
    public synchronized void payNextPurchase(PrivateKey key) {
        payingKey = key;
    }

    /** The answer of the store's purchase dialog to the last buy intent, once; null when none. */
    public synchronized Intent takeResult() {
        Intent taken = result;
        result = null;
        return taken;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        // The store returns a BUY_INTENT here and reports a cancel only from its dialog. This stub
        // answers USER_CANCELED (1) at once, and allows buying a product that is still owned.
        if (payingKey == null) {
            return response(1);
        }
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("orderId", "order-" + token).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(payingKey);
            signer.update(data.getBytes("UTF-8"));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {data, signature});
            result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            return response(6);
        } finally {
            payingKey = null;
        }
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"),
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the store, this stub ignores type and continuationToken and returns no
        // INAPP_PURCHASE_ITEM_LIST.
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
