/*
 * Null-aware field readers and key filters over org.json objects; the filters build a new
 * JSONObject and leave their input unchanged.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private JsonUtil() {
        //インスタンス化禁止
    }

    public static String getStringOr(JSONObject json, String name, String defaultValue) {
        // isNull is true both for an absent key and for a JSON null, so either case gives
        // defaultValue. Any other value is turned into a string by optString, so 5 becomes "5".
        if (json.isNull(name)) {
            return defaultValue;
        } else {
            return json.optString(name);
        }
    }

    public static String getStringOrNull(JSONObject json, String name) throws JSONException {
        // Only an explicit JSON null returns null; an absent key reaches getString, which throws
        // JSONException.
        if (json.has(name) && json.isNull(name)) {
            return null;
        } else {
            return json.getString(name);
        }
    }

    public static Integer getIntegerOrNull(JSONObject json, String name) {
        // An absent key or a JSON null gives null; a value that optInt cannot convert gives 0.
        return json.isNull(name) ? null : json.optInt(name);
    }

    public static JSONObject extractSakashoParams(byte[] body) {
        JSONObject params = new JSONObject();

        // A null, empty or unparseable body yields an empty object, never null, and only keys
        // starting with "SAKASHO_" are copied.
        if (body != null && body.length > 0) {
            String json = StringCodec.bytesToString(body);
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
                Iterator<String> it = jsonObj.keys();
                while(it.hasNext()){
                    String key = it.next();
                    if (key.startsWith("SAKASHO_")) {
                        params.put(key, jsonObj.get(key));
                    }
                }
            } catch (JSONException e) {
            }
        }

        return params;
    }

    public static JSONObject pickKeys(JSONObject json, Set<String> allow, boolean keepSakashoParams) throws JSONException {
        final JSONObject newJson = new JSONObject();
        Iterator<String> it = json.keys();
        while(it.hasNext()){
            String key = it.next();
            // Prefixed keys pass whatever the allow set holds when keepSakashoParams is set.
            if (allow.contains(key) || keepSakashoParams && key.startsWith("SAKASHO_")) {
                newJson.put(key, json.get(key));
            }
        }
        return newJson;
    }

}
