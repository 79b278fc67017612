package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses response bodies as JSON and routes them to onJsonObject or onError.
 */
public abstract class JsonResponseHandler extends ResponseHandler {

	private Object requestTask;

	@Override
	public final void onSuccess(final String responseBody) {
		SakashoSystem.isDebugBuild();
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
						onError(new ServiceError(0, json.toString()), json);
					}
				} else {
					onJsonObject((JSONObject) data);
				}
			} else if (data instanceof JSONArray) {
				JSONArray json = (JSONArray) data;
				SakashoSystem.isDebugBuild();
				String msg = "Unexpectedly received an object response";
				try {
					JSONObject wrapper = new JSONObject();
					wrapper.put("array", json);
					new RuntimeException(msg);
					onError(new ServiceError(ErrorCode.INVALID_DATA, (byte) 0), wrapper);
				} catch (JSONException ex) {
					new RuntimeException(msg);
					onError(new ServiceError(ErrorCode.INVALID_DATA, (byte) 0), new JSONObject());
				}
			} else {
				// A bare string, number, boolean or null is not a reply either.
				onError(new ServiceError(ErrorCode.INVALID_DATA, (byte) 0), new JSONObject());
			}
			
		} catch (JSONException e) {
			String msg = "fail to parse the response to JSON Object from the server response: " + responseBody;
			SakashoSystem.isDebugBuild();
			onFailure(e, responseBody);
		}
	}
	
	public abstract void onError(ServiceError error, JSONObject json);

	/**
	 * Subclasses that expect objects must override this; the default reports INVALID_DATA.
	 */
	public void onJsonObject(JSONObject data) {
		SakashoSystem.isDebugBuild();
		String msg = "Unexpectedly received an object response";
		new RuntimeException(msg);
		onError(new ServiceError(ErrorCode.INVALID_DATA, (byte) 0), data);
	}

	@Override
	public void onFailure(final Throwable error, final String responseBody) {		
		String msg = "onFailure called with responseBody: " + responseBody;
		SakashoSystem.isDebugBuild();

		// A null body means no response was read, so it is reported as the network being
		// unavailable.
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
				String msg2 = "fail to parse the response to JSON Object from the server response: " + responseBody;
				SakashoSystem.isDebugBuild();
				onError(new ServiceError(ErrorCode.SERVER_ERROR, (byte) 0), new JSONObject());
			}

		} else {
			onError(new ServiceError(ErrorCode.NETWORK_UNAVAILABLE, (byte) 0), new JSONObject());
		}
	}
	
	@Override
	public void onFinish() {
		if (requestTask instanceof RetryingRequestTask) {
			Object task = requestTask;
		}
	}
	
	
	/**
	 * success false, error true, or any "Error" key marks an API error; a non-boolean value counts
	 * as no error.
	 */
	private static boolean isApiError(final JSONObject json) {
		try {
			if (json.has("success")) {
				return !json.getBoolean("success");
			}
			
			if (json.has("error")) {
				// A numeric "error" field is not a boolean, so it throws and the reply is treated
				// as no error.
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
			return new JSONTokener(responseBody).nextValue();
		} catch (NullPointerException nullPointerException) {
			throw new JSONException(responseBody);
		}
	}
}
