/*
 * Validates up to ten log entries, wraps them with device information in one JSON body, and sends
 * it with method code 1 to the multi-log path. Validation stops at the first bad entry and reports
 * an error through the callback, so a batch is either sent whole or not at all.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
	private LogUploader() {
		// Not instantiable.
	}

	/**
	 * Upload log data to Sakasho.
	 */
	public static void uploadLogs(HadoopLogEntry[] logEntries, ResponseCallback callback) {
		// A null array is treated as an empty batch, so a body with an empty logs array and device
		// data is still sent.
		if (logEntries == null) {
			logEntries = new HadoopLogEntry[0];
		}

		JSONArray logs = new JSONArray();
		// More than ten entries are rejected before any entry is inspected; exactly ten are
		// allowed.
		if (logEntries.length > 10) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.EXCEEDED_MAX_LOGS, null);
			return;
		}

		for (HadoopLogEntry entry : logEntries) {
			String eventId = entry.eventId;
			// Event ids must be non-empty and must not start with an underscore, so "_boot" is
			// rejected with INVALID_EVENT_ID.
			String jsonData = entry.jsonData;
			// Verify event id
			if (eventId == null || eventId.length() == 0 || eventId.startsWith("_")) {
				ErrorResponder.respondWithError(callback, SakashoErrorCode.INVALID_EVENT_ID, null);
				return;
			}

			// Verify json data
			boolean hasError = (jsonData == null);

			if (!hasError) {
				try {
					// This parse only tests the string. A second parse below builds the object
					// that is actually sent.
					new JSONObject(jsonData);
				}
				catch (JSONException e) {
					hasError = true;
				}
			}

			if (hasError) {
				ErrorResponder.respondWithError(callback, SakashoErrorCode.INVALID_JSON_DATA, null);
				return;
			}

			// Add to log json array
			try {
				JSONObject logEntry = new JSONObject();
				// json_data is nested as a JSON object, not as the original string.
				JSONObject extras = new JSONObject(entry.jsonData);
				logEntry.put("event_id", entry.eventId);
				logEntry.put("json_data", extras);
				logs.put(logEntry);
			}
			catch (JSONException e) {
				// The JSON data was already validated above.
			}
		}

		JSONObject body = new JSONObject();

		// Device info is gathered once per upload, and only after every entry has passed.
		JSONObject deviceData = SakashoSystem.getDeviceInfo();
		try {
			body.put("logs", logs);
			body.put("device_data", deviceData);
		}
		catch (JSONException e) {
			ErrorResponder.respondWithMessage(callback, e.getMessage());
			return;
		}

		new SakashoRequest().setApiPath("/v1/hadoop_log/multi")
		                    .setHttpMethod(1)
		                    .setRequestBody(new CookedRequestBody(body.toString()))
		                    .send(new CookedResponseDelegate(callback));
	}
}
