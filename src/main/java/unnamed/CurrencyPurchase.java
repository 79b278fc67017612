/*
 * Builds and sends virtual currency purchase requests for the product, quantity and currency id
 * fixed at construction, either plainly or together with player saved data. Every failure before
 * sending goes to the callback through ErrorResponder and stops the request. The server reply
 * reaches the callback through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Currency purchase process
 *
 */
public class CurrencyPurchase {

    private final int productId;
    private final int quantity;
    private final ResponseCallback callback;
    private final int currencyId;

    public CurrencyPurchase(int productId, int quantity, int currencyId, ResponseCallback callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
        this.currencyId = currencyId;
    }


    /**
     * Sends the virtual currency purchase request.
     *
     */
    public final void purchase() {
        JSONObject json = new JSONObject();
        try {
            json.put("product_id", productId);
            json.put("quantity", quantity);
            json.put("client_virtual_currency_id", this.currencyId);

        } catch (JSONException e) {
            // A JSON build error goes back as a plain message, and nothing is sent.
            ErrorResponder.respondWithMessage(callback, e.getMessage());
            return;
        }

        SakashoRequest request = new SakashoRequest()
                .setApiPath("/v2/virtual_currency")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(json.toString()));

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Purchases the product using player saved data.
     * @param ids ids of the player saved data
     * @param savedData serialized saved data
     * @param usePost selects the http method of the request
     */
    public final void purchaseWithData(String[] ids,
            String savedData,
            boolean usePost) {
        try {
            // Any IllegalArgumentException from the id check ends the call with ILLEGAL_ARGUMENT
            // before savedData is parsed.
            Validator.requireNonEmptyAll(ids);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.ILLEGAL_ARGUMENT,
                    null);
            return;
        }

        JSONObject savedDataObj;
        try {
            // Both a JSONException and a NullPointerException map to INVALID_JSON_DATA, so a null
            // savedData string is answered the same way as malformed JSON.
            savedDataObj = new JSONObject(savedData);
        } catch (JSONException | NullPointerException e) {
            ErrorResponder.respondWithError(callback,
                    SakashoErrorCode.INVALID_JSON_DATA,
                    null);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("product_id", productId);
            json.put("quantity", quantity);
            json.put("client_virtual_currency_id", this.currencyId);
            // The saved data goes in as a nested JSON object, not as the raw string.
            json.put("player_saved_data", savedDataObj);

        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, e.getMessage());
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v2/virtual_currency/")
        .append(UrlUtil.joinEncoded(ids, ","));
        // The path is the prefix, then the ids joined through UrlUtil.joinEncoded with a comma,
        // then the dont_delete=true query; the body carries the same fields as purchase plus
        // player_saved_data.
        apiPath.append("?dont_delete=true");

        // usePost true picks method 1, the same as purchase, and false picks method 4.
        SakashoRequest request = new SakashoRequest()
                .setApiPath(apiPath.toString())
                .setHttpMethod(usePost
                        ? 1
                                : 4)
                                .setRequestBody(new CookedRequestBody(json.toString()));

        request.send(new CookedResponseDelegate(callback));
    }

}
