/*
 * Parses one product-detail JSON string into public fields, keeping the raw JSON text and its
 * source tag alongside them.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    String productId;
    String type;
    public String price;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String title;
    public String description;

    String json;
    String source;

    public SkuDetails(String source, String json) throws JSONException {
        this.source = source;
        this.json = json;

        // Only text that is not a JSON object throws. Missing keys fall back to "" through
        // optString and 0 through optLong.
        JSONObject o = new JSONObject(this.json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public String toString() {
        // Shows the raw JSON, not the parsed fields, so changes made later to the public fields
        // are not reflected here.
        return "SkuDetails:" + json;
    }
}
