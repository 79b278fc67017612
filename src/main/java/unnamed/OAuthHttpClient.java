/*
 * Adds authorization to BaseHttpClient. Validated Credentials feed an OAuthSigner, and execute
 * adds either a signed OAuth 1 header or a bearer header, plus Accept-Language, before handing off
 * to the base class. callMethod wraps a method name and params in a JSON-RPC 2.0 POST. It then
 * turns the JSON-RPC result or error into calls on the caller's JsonResponseHandler.
 * addAuthHeaders adds the session and store-visit ids as headers when they are set.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the backend APIs, with OAuth signing and JSON-RPC calls.
 */
public final class OAuthHttpClient extends BaseHttpClient {
	
	private String accessToken;
	private String sessionId;
	private Credentials credentials;
	private boolean oauthEnabled = true;
	private OAuthSigner signer;
	private int oauthVersion;
	private String storeVisitId;
	private String carrier;
	
	public OAuthHttpClient(
			final Credentials credentials, final CookieStore cookieStore, final int oauthVersion, final String accessToken, 
			final String sessionId, final String host, final String clientName, final String clientVersion, final String carrier) throws InvalidCredentialsException {
		// Validation happens before any field is set, so a failed check leaves nothing half-built.
		if (isValidCredentials(credentials)) {
			this.credentials = credentials;
			this.signer = new OAuthSigner(this.credentials);
			this.sessionId = null;
			// The user agent is built from Config.appId and Config.SDK_VERSION.
			String userAgent = Config.appId + "-android/" + Config.SDK_VERSION;
			setUserAgent(userAgent);
			this.oauthVersion = 1;
			this.storeVisitId = null;
			this.carrier = carrier;
		} else {
			throw new InvalidCredentialsException();
		}
	}

	/**
	 * Returns false for null credentials or a null or empty consumer key or secret. The token
	 * fields never change the result, because the first clause needs a null key, which
	 * TextUtils.isEmpty already rejects.
	 */
	private boolean isValidCredentials(final Credentials credentials) {
		boolean result = true;
		if (credentials != null) {
			// A null or empty consumer key or secret is invalid.
			if (credentials.consumerKey == null && credentials.consumerSecret == null
					&& (credentials.token == null || credentials.token.length() == 0)
					&& (credentials.tokenSecret == null || credentials.tokenSecret.length() == 0)
					|| TextUtils.isEmpty(credentials.consumerKey) || TextUtils.isEmpty(credentials.consumerSecret)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	private String signRequest(final HttpRequestData req) {
		// A copy, so the carrier and form pairs added for signing never reach the request's own
		// query list.
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>(req.getParams());
		
		try {
			// The carrier is URL-encoded before signing and must be non-null, or URLEncoder
			// throws.
			params.add(new Pair<String, String>("xoauth_mobile_carrier", URLEncoder.encode(carrier, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			//ignore
		}
		
		HttpEntity requestEntity =  req.getEntity();
		// Only form-encoded bodies add their pairs to the signature; a JSON body adds none. A null
		// form value is signed as "".
		if (requestEntity != null && requestEntity instanceof UrlEncodedFormEntity) { 
			final UrlEncodedFormEntity entity = (UrlEncodedFormEntity) requestEntity;
			try {
				final List<NameValuePair> pairs = URLEncodedUtils.parse(entity);
				for (NameValuePair pair : pairs) {
					params.add(new Pair<String, String>(pair.getName(), 
							(pair.getValue() == null) ? "" : (pair.getValue())));
				}
			} catch (IOException ioe) {
				throw new RuntimeException("Unable to read request body", ioe);
			}
		}
		// The signature covers the method, baseUrl plus the path suffix, the combined params and
		// the entity.
		return signer.getAuthHeader(req.getMethod(), baseUrl + req.getBody(), params, requestEntity);
	}
	
	@Override
	final void addAuthHeaders(final HttpUriRequest request) {
		// The base class's headers go first, then the optional session and store-visit headers.
		super.addAuthHeaders(request);		
		if (sessionId != null) {
			request.addHeader("X-Stat-Session", sessionId);
		}
		if (storeVisitId != null) {
			request.addHeader("X-Bank-StoreVisitId", storeVisitId);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void execute(final HttpRequestData req, final ResponseHandler responseHandler) {
		String authHeader;
		// The signer is rebuilt from the current credentials on every call.
		signer = new OAuthSigner(credentials);
		if (oauthEnabled) {
			// Version 2 sends "bearer: " plus the access token. Any other version is reset to 1
			// and signed.
			if (oauthVersion == 2) {
				authHeader = "bearer: " + accessToken;
			} else {
				if (oauthVersion != 1) {
					oauthVersion = 1;
				}
				authHeader = signRequest(req);
			}
			req.addHeader("Authorization", authHeader);
			String lang = Locale.getDefault().getLanguage();
			// An empty default language falls back to "en".
			if (lang.length() == 0) {
				lang = "en";
			}
			req.addHeader("Accept-Language", lang);		
		} else {
			signer.sign(baseUrl + req.getBody(), req);
		}
		super.execute(req, responseHandler);
	}
	
	public final void callMethod(final String method, final JSONObject params, final JsonResponseHandler handler) {
		// The offline check runs only when a context is set. When offline, it reports
		// NETWORK_UNAVAILABLE without sending anything.
		if (context != null) {
			final boolean offline = !SessionFactory.isNetworkConnected(context);
			if (offline) {
				handler.onError(new ServiceError(ErrorCode.NETWORK_UNAVAILABLE), new JSONObject());
				return;
			}
		}

		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("jsonrpc", "2.0");
			requestBody.put("method", method);
			// The id is the current time in whole seconds, so 1234567 ms gives "1234". Two calls
			// in the same second share an id.
			String id = Long.toString(new Date().getTime() / 1000);
			requestBody.put("id", id);
			requestBody.put("params", params);

			final HttpRequestData request = new HttpRequestData();
			request.setEntity(new JsonBodyEntity(requestBody.toString()));
			request.setMethod("POST");
		
			execute(request, new JsonResponseHandler() {

				@Override
				public void onJsonObject(final JSONObject response) {

					// A null result gives onJsonObject(null), and an object result is passed on as
					// is. Any other result type, such as a number, string or array, passes the
					// whole response.
					if (response.has("result")) {
						// JSON-RPC success response
						if (response.isNull("result")) {
							handler.onJsonObject(null);
						} else {
							JSONObject result = response.optJSONObject("result");
							if (result != null) {
								handler.onJsonObject(result);
							} else {
								handler.onJsonObject(response);
							}
						}
					} else if (response.has("error")) {
						// JSON-RPC error response
						if (response != null) {
							int code = 0;
							String message = null;

							// A missing or non-object error leaves code 0 and a null message.
							JSONObject errorJson = response.optJSONObject("error");
							if (errorJson != null) {
								code = errorJson.optInt("code");
								message = errorJson.optString("message");
								// Maps the code: -32603 becomes 500, any other negative such as
								// -32601 becomes 400, and 0 becomes 200. Positive codes are kept.
								if (code <= 0) {
									if (code < 0) {
										// JSON-RPC internal error maps to 500, other JSON-RPC errors to 400
										if (code == -32603) {
											code = 500;
										} else {
											code = 400;
										}
									} else {
										// Invalid code. Pass as OK.
										code = 200;
									}
								}
							}
							// The caller gets a null JSON object on this path.
							handler.onError(new ServiceError(code, message), null);
						}
					} else {
						handler.onError(new ServiceError(0, "no result"), null);
					}

				}

				@Override
				public void onError(final ServiceError error, final JSONObject response) {
					handler.onError(error, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					handler.onFinish();
				}
				
			});
		} catch (JSONException e) {
			// Both catches report BAD_REQUEST before any request is sent: JSONException from
			// building the body, UnsupportedEncodingException from JsonBodyEntity.
			handler.onError(new ServiceError(ErrorCode.BAD_REQUEST), null);
		} catch (UnsupportedEncodingException e) {
			handler.onError(new ServiceError(ErrorCode.BAD_REQUEST), null);
		}
	}
}
