/*
 * Parses a response body as JSON and sends it to onError or onJsonObject. A JSON object is first
 * tested for an API error marker. Arrays and bare values become INVALID_DATA errors, and bodies
 * that fail to parse go to onFailure. onFailure also receives transport failures and maps them to
 * SERVER_ERROR or NETWORK_UNAVAILABLE. Subclasses implement onError and override onJsonObject,
 * whose default reports INVALID_DATA.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonResponseHandler extends ResponseHandler {

	@Override
	public final void onSuccess(final String responseBody) {
		try {
			Object data = parseJson(responseBody);
			if (data instanceof JSONObject) {
				JSONObject json = (JSONObject) data;
				
				if (isApiError(json)) {
					if (json.has("error")) {
						// A boolean "error" gives code 0; "error_msg" must be a string, otherwise
						// the JSONException goes to onFailure.
						int code = json.optInt("error");
						String msg = json.getString("error_msg");
						onError(new ServiceError(code, msg), json);
					} else if (json.has("Error")) {
						// alternative error format
						JSONObject error = json.getJSONObject("Error");
						// A non-numeric Code throws JSONException, which goes to onFailure.
						int code = error.getInt("Code");	
						String msg = error.getString("Message");
						onError(new ServiceError(code, msg), json);
					} else {
						// For example, {"success":false} lands here with code 0 and the whole
						// object text as the message.
						onError(new ServiceError(0, json.toString()), json);
					}
				} else {
					onJsonObject(json);
				}
			} else if (data instanceof JSONArray) {
				JSONArray json = (JSONArray) data;
				try {
					JSONObject wrapper = new JSONObject();
					// The array is wrapped as {"array":[...]} so onError still receives an object.
					wrapper.put("array", json);
					onError(new ServiceError(ErrorCode.INVALID_DATA), wrapper);
				} catch (JSONException ex) {
					onError(new ServiceError(ErrorCode.INVALID_DATA), new JSONObject());
				}
			} else {
				// A bare string, number, boolean or null is not a reply either.
				onError(new ServiceError(ErrorCode.INVALID_DATA), new JSONObject());
			}
			
		} catch (JSONException e) {
			// Parse failures, including a null body, reach onFailure with the original text.
			onFailure(e, responseBody);
		}
	}
	
	public abstract void onError(ServiceError error, JSONObject json);

	public void onJsonObject(JSONObject data) {
		onError(new ServiceError(ErrorCode.INVALID_DATA), data);
	}

	@Override
	public void onFailure(final Throwable error, final String responseBody) {		

		// A null body means no response arrived. Any body, even one that is not JSON, means the
		// server answered with an error status.
		if (responseBody != null) {
			try {
				Object data = parseJson(responseBody);
				if (data instanceof JSONObject) {
					JSONObject json = (JSONObject) data;
					onError(new ServiceError(ErrorCode.SERVER_ERROR), json);
				} else {
					onError(new ServiceError(ErrorCode.SERVER_ERROR), new JSONObject());
				}
			} catch (JSONException e) {
				onError(new ServiceError(ErrorCode.SERVER_ERROR), new JSONObject());
			}

		} else {
			onError(new ServiceError(ErrorCode.NETWORK_UNAVAILABLE), new JSONObject());
		}
	}
	
	/**
	 * "success" takes precedence, then a boolean "error", then the mere presence of "Error". A
	 * value that getBoolean cannot read throws, and the catch treats the reply as not an error.
	 */
	private static boolean isApiError(final JSONObject json) {
		try {
			if (json.has("success")) {
				return !json.getBoolean("success");
			}
			
			if (json.has("error")) {
				return json.getBoolean("error"); 
			}
			
			if (json.has("Error")) {
				return true;
			}		
		} catch (JSONException e) {
			return false;			
		}
		return false;
	}
	
	private static Object parseJson(final String responseBody) throws JSONException {
		try {
			// nextValue returns only the first value: an object, array, string, number, boolean or
			// JSONObject.NULL.
			return new JSONTokener(responseBody).nextValue();
		} catch (NullPointerException nullPointerException) {
			// Turns the NullPointerException raised for a null body into a JSONException, so
			// callers handle it as a parse failure.
			throw new JSONException(responseBody);
		}
	}
}
