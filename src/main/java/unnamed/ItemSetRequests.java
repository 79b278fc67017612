/*
 * Sends a request for the items of one item set. An empty id is rejected before any network call.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class ItemSetRequests {

    private ItemSetRequests() {
    }

    public static void fetchItems(String itemSetId, ResponseCallback listener) {
        try {
            Validator.requireNonEmpty(itemSetId);
        } catch (IllegalArgumentException e) {
            // The check's failure is reported to the listener as ILLEGAL_ARGUMENT, and the method
            // returns without sending anything.
            ErrorResponder.respondWithError(
                    listener, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        SakashoRequest request = new SakashoRequest();
        StringBuilder path = new StringBuilder();
        path.append("/v1/item_set/").append(UrlUtil.urlEncode(itemSetId)).append("/items");
        request.setApiPath(path.toString())
                .send(new CookedResponseDelegate(listener));
    }
}
