/*
 * Sends client log entries to the server after filtering them against server-side verbosity
 * settings. sendLogs checks the entry array, then fetches the log settings, cached under a fixed
 * key. In the settings callback it keeps each entry whose label level passes the player's
 * verbosity. Surviving entries go singly to the log endpoint or together to the multi endpoint,
 * depending on batch. If none survive, the caller gets a success with an empty JSON body and no
 * log request is made. Errors are reported through the caller's delegate rather than thrown.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogApi {

    private LogApi() {
    }

    public static void sendLogs(final LogEntry[] entries, final boolean batch, final ResponseCallback delegate) {
        try {
            Validator.requireNonEmptyObjects(entries);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        // Eleven or more entries fail here, before any network call.
        if (entries.length > 10) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.EXCEEDED_MAX_LOGS, null);
            return;
        }
        ResponseCallback settingsCallback = new ResponseCallback() {
            @Override
            public void onSuccess(int status, HttpHeader[] httpHeaders, byte[] bodyContents) {
                // The settings response must hold an integer verbosity and a verbosity_map object
                // from label to integer level; a missing key or a non-integer value falls through
                // to the outer catch.
                String result = StringCodec.bytesToString(bodyContents);
                try {
                    JSONObject response = new JSONObject(result);
                    int verbosity = response.getInt("verbosity");
                    JSONObject verbosityMap = response.getJSONObject("verbosity_map");
                    List<LogEntry> filteredEntries = new ArrayList<>();
                    // One bad entry aborts the whole send. A blank label or data, or a label
                    // absent from the map, reports an error and returns without sending any entry,
                    // even ones already accepted.
                    for (LogEntry entry : entries) {
                        String label = entry.label;
                        String jsonData = entry.jsonData;
                        try {
                            Validator.requireNonEmpty(label);
                            Validator.requireNonEmpty(jsonData);
                        } catch (IllegalArgumentException e) {
                            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
                            return;
                        }
                        if (!verbosityMap.has(label)) {
                            ErrorResponder.respondWithError(delegate, SakashoErrorCode.LABEL_NOT_FOUND, null);
                            return;
                        }
                        // With player verbosity 3, a label at level 2 or 3 passes, level 5 is
                        // dropped, and level 100 passes by the rule below.
                        int labelVerbosity = verbosityMap.getInt(label);
                        // A label verbosity of 100 is always sent, regardless of the player's verbosity
                        if (labelVerbosity == 100 || verbosity >= labelVerbosity) {
                            filteredEntries.add(entry);
                        }
                    }
                    if (filteredEntries.size() > 0) {
                        // Without batch only the first surviving entry is sent; later entries that
                        // passed the filter are not sent.
                        if (!batch) {
                            LogEntry entry = filteredEntries.get(0);
                            String jsonData = entry.jsonData;
                            try {
                                // The entry's jsonData must parse as a JSON object, which is
                                // embedded as an object, not as a string, under json_data.
                                JSONObject logData = new JSONObject(jsonData);
                                JSONObject request = new JSONObject();
                                try {
                                    request.put(LogApi.LABEL, entry.label);
                                    request.put(LogApi.JSON_DATA, logData);
                                    new SakashoRequest().setApiPath("/v1/log").setHttpMethod(1).setRequestBody(new CookedRequestBody(request.toString())).send(new CookedResponseDelegate(delegate));
                                } catch (JSONException e) {
                                    ErrorResponder.respondWithMessage(delegate, "System error");
                                }
                            } catch (JSONException e) {
                                ErrorResponder.respondWithError(delegate, SakashoErrorCode.LOG_JSON_PARSE_ERROR, null);
                            }
                        } else {
                            JSONArray array = new JSONArray();
                            for (LogEntry entry : filteredEntries) {
                                String jsonStr = entry.jsonData;
                                // The size limit is counted in encoded bytes, not characters, and
                                // is checked only in batch mode; one entry over 65536 bytes
                                // rejects the whole batch.
                                if (StringCodec.stringToBytes(jsonStr).length > 65536) {
                                    ErrorResponder.respondWithError(delegate, SakashoErrorCode.EXCEEDED_MAX_JSON_DATA_SIZE, null);
                                    return;
                                }
                                try {
                                    JSONObject logEntry = new JSONObject();
                                    JSONObject logData = new JSONObject(entry.jsonData);
                                    logEntry.put(LogApi.LABEL, entry.label);
                                    logEntry.put(LogApi.JSON_DATA, logData);
                                    array.put(logEntry);
                                } catch (JSONException e) {
                                    ErrorResponder.respondWithError(delegate, SakashoErrorCode.LOG_JSON_PARSE_ERROR, null);
                                    return;
                                }
                            }
                            JSONObject request = new JSONObject();
                            try {
                                request.put(LogApi.LOGS, array);
                                new SakashoRequest().setApiPath("/v1/log/multi").setHttpMethod(1).setRequestBody(new CookedRequestBody(request.toString())).send(new CookedResponseDelegate(delegate));
                            } catch (JSONException e) {
                                ErrorResponder.respondWithMessage(delegate, e.getMessage());
                            }
                        }
                    } else {
                        // Nothing passed the filter, so the caller sees success with the status
                        // and headers of the settings response and an empty JSON body.
                        delegate.onSuccess(status, httpHeaders, StringCodec.EMPTY_JSON_BYTES);
                    }
                } catch (JSONException e) {
                    ErrorResponder.respondWithMessage(delegate, "Can't parse response JSON or Label value not integer: " + result);
                }
            }

            @Override
            public void onFailure(int status, String errorMessage, byte[] bodyContents) {
                // Settings failures pass straight through to the caller's delegate, and the user
                // id comes from it too.
                delegate.onFailure(status, errorMessage, bodyContents);
            }

            @Override
            public int getUserId() {
                return delegate.getUserId();
            }
        };
        // Settings are cached under the key log, so repeated sends can reuse an earlier settings
        // response.
        new SakashoRequest().setApiPath("/v1/log/settings").enableCache(true).setCacheKey(CACHE_KEY).send(new CookedResponseDelegate(settingsCallback));
    }

   private static final String CACHE_KEY = "log";
    private static final String LABEL = "label";
    private static final String JSON_DATA = "json_data";
    private static final String LOGS = "logs";
}
