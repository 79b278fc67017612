/*
 * Runs a purchase in three steps. A request creates a server transaction for a product and
 * quantity, the returned id starts a debit transaction with a dialog, and PurchaseDialogListener
 * completes or cancels it. transactionId is written by the response callback and read by that
 * listener, so it stays null until the first request succeeds. Failures at each step go to the
 * listener passed in.
 */
package unnamed;

import com.mobage.android.bank.Debit;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseTransaction {
    // Create debit transaction (call transaction api)
    // start debit transaction (call debit module)
    // complete debit transaction (call transaction api)

    static String TAG = PurchaseTransaction.class.getSimpleName();

    /**
     * Null until the creation response is parsed; PurchaseDialogListener cancels only when it is
     * set.
     */
    String transactionId;

    private final int productId;
    private final int quantity;
    final ResponseCallback listener;

    public PurchaseTransaction(int productId, int quantity, ResponseCallback listener) {
        this.productId = productId;
        this.quantity = quantity;
        this.listener = listener;
    }

    public final void start() {
        String apiPath = "/v1/payment/transaction";

        JSONObject json = new JSONObject();
        try {
            json.put("product_id", productId);
            json.put("quantity", quantity);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(listener, "Can't build json object: " + e.getMessage());
            return;
        }
        String jsonStr = json.toString();

        new SakashoRequest().setApiPath(apiPath)
                .setHttpMethod(1)
                .setRequestBody(new JsonRequestBody(jsonStr))
                .send(new ResponseCallback() {
                    @Override
                    public final void onSuccess(int responseCode, HttpHeader[] headers, byte[] body) {
                        String jsonStr = StringCodec.bytesToString(body);
                        JSONObject json;
                        try {
                            json = new JSONObject(jsonStr);
                            // getString throws when the key is missing, so a response without
                            // transaction_id is reported as a parse failure and the debit step
                            // never starts.
                            transactionId = json.getString("transaction_id");
                        } catch (JSONException e) {
                            ErrorResponder.respondWithMessage(
                                    listener, "Can't parse response JSON: " + jsonStr);
                            return;
                        }

                        // Passing this object lets the dialog listener read transactionId and
                        // listener later.
                        Debit.continueTransaction(transactionId,
                                new PurchaseDialogListener(PurchaseTransaction.this));


                    }

                    @Override
                    public final void onFailure(int responseCode, String msg, byte[] responseBody) {
                        // Server failures at the creation step are forwarded to the caller
                        // unchanged.
                        listener.onFailure(responseCode, msg, responseBody);
                    }

                    @Override
                    public final int getUserId() {
                        return listener.getUserId();
                    }
                });
    }
}
