/*
 * Links, unlinks and queries an account linkage, all against the same /v1/facebook_linkage path
 * and told apart by HTTP method code. Linking asks SakashoRequest to cache its response under the
 * key "facebook". Unlinking removes that ResponseCache entry before it sends its own request.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLinkApi {
	private FacebookLinkApi() {
		// Not instantiable.
	}

	/**
	 * Link a FB account using the given access token.
	 */
	public static void link(String accessToken, boolean isOverwritable, ResponseCallback callback) {
		// The JSON object is created before validation, but it is filled only once the token
		// passes the check.
		JSONObject json = new JSONObject();
		try {
			Validator.requireNonEmpty(accessToken);
		}
		catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		try {
			json.put("access_token", accessToken);
			json.put("is_overwritable", isOverwritable);
		}
		catch (JSONException e) {
			ErrorResponder.respondWithMessage(callback, "Can't create JSON");
			return;
		}

		// Caching uses the key "facebook", which is the same key unlink removes, so a rename has
		// to change both places.
		new SakashoRequest().setApiPath("/v1/facebook_linkage")
		                    .setHttpMethod(1)
		                    .setRequestBody(new CookedRequestBody(json.toString()))
		                    .enableCache(true)
		                    .setCacheKey("facebook")
		                    .send(new CookedResponseDelegate(callback));
	}

	/**
	 * Unlink the FB account.
	 */
	public static void unlink(ResponseCallback callback) {
		// The cached entry is dropped before the request is sent, so it is gone even if the unlink
		// request then fails.
		ResponseCache.instance.remove("facebook");

		new SakashoRequest().setApiPath("/v1/facebook_linkage")
		                    .setHttpMethod(3)
		                    .send(new CookedResponseDelegate(callback));
	}

	/**
	 * Fetch the linkage status of the FB id with the user.
	 */
	public static void fetchStatus(ResponseCallback callback) {
		// No caching is requested here, unlike in link.
		new SakashoRequest().setApiPath("/v1/facebook_linkage")
		                    .send(new CookedResponseDelegate(callback));
	}
}
