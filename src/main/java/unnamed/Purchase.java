/*
 * Parses the store's purchase JSON once in the constructor, keeping SKU, token and developer
 * payload beside the unparsed receipt and signature; a receipt that is not JSON makes construction
 * throw.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the signed purchase data (the receipt) and its signature.
 */
final class Purchase {
    final String itemType;
    final String sku;
    final String token;
    final String developerPayload;
    final String receipt;
    final String signature;

    Purchase(String itemType, String receipt, String signature) throws JSONException {
        JSONObject o = new JSONObject(receipt);
        this.itemType = itemType;
        this.sku = o.optString("productId");
        // Falls back to purchaseToken when token is absent; with neither key, optString yields an
        // empty string, not null.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.developerPayload = o.optString("developerPayload");
        this.receipt = receipt;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + receipt;
    }
}
