/*
 * Holds JsonHandler, a callback that receives a JSONObject and may throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallbacks {
    private JsonCallbacks() {}

    public static interface JsonHandler {
        void handle(JSONObject object) throws JSONException;
    }
}
