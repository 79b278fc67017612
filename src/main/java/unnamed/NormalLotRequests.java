/*
 * Sends one request for a normal lot's items, with the lot id as a path segment and the quantity
 * as a query parameter.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class NormalLotRequests {

    private NormalLotRequests() {
    }

    public static void fetchNormalLotItems(int lotId, int quantity, ResponseCallback listener) {
        SakashoRequest request = new SakashoRequest();
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/normal_lot_product/").append("normal_lot_items/").append(lotId);
        // Example: lot 5 with quantity 3 gives
        // /v1/normal_lot_product/normal_lot_items/5?quantity=3.
        apiPath.append("?quantity=").append(quantity);
        request.setApiPath(apiPath.toString()).send(new CookedResponseDelegate(listener));
    }
}
