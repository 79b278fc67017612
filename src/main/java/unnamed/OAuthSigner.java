/*
 * Produces OAuth 1.0 HMAC-SHA1 signatures from its own Credentials instance. getAuthHeader
 * percent-encodes the request parameters and the standard oauth_* fields and adds a Base64 SHA-1
 * hash of the body. It then builds the base string from the sorted parameters, signs it with the
 * consumer and token secrets, and caches the resulting "OAuth ..." header. sign instead writes the
 * oauth fields and the signature straight into an HttpRequestData. Both methods reset the shared
 * params map, so an instance carries one request's state at a time. sign also clears the cached
 * header.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public final class OAuthSigner {

	/**
	 * A single SecureRandom is shared by all instances and supplies the nonce characters.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();

	/**
	 * A TreeMap keeps keys sorted, which gives the base string its required lexicographic
	 * parameter order.
	 */
	private TreeMap<String, String> params;

	private Credentials credentials;

	private String authHeader;

	private String timestampOverride;

	public OAuthSigner() {
		reset();
	}

	public OAuthSigner(Credentials c) {
		reset();
		// c is wrapped in a new Credentials through its copy constructor, after reset has prepared
		// a fresh map.
		credentials = new Credentials(c);
	}

	private void reset() {
		authHeader = null;
		params = new TreeMap<String, String>();
	}

	/**
	 * Fills params with the encoded request parameters, the oauth_* fields and the body hash, then
	 * adds oauth_signature last. Because the signature is computed before it is added, it is not
	 * part of its own base string.
	 */
	private void collectParams(String method, String url, TreeMap<String, String> encodedParams, String body) {
		try {
			// Apply standard parameters first.
			for (String key : encodedParams.keySet()) {
				String value = encodedParams.get(key);
				// Both keys and values are encoded here, so callers pass raw pairs.
				params.put(percentEncode(key), percentEncode(value));
			}

			// Then OAuth parameters.
			params.put("oauth_consumer_key", percentEncode(credentials.consumerKey));
			params.put("oauth_nonce", percentEncode(generateNonce()));
			params.put("oauth_signature_method", percentEncode("HMAC-SHA1"));
			params.put("oauth_timestamp", percentEncode(currentTimestamp()));

			if (!TextUtils.isEmpty(credentials.token)) {
				params.put("oauth_token", percentEncode(credentials.token));
			}

			params.put("oauth_version", percentEncode("1.0"));

			// Hash the body.
			String encodedBody = Digests.sha1Base64(body);
			// The body hash goes into params before signing, so the signature covers it. An empty
			// body is still hashed.
			params.put("oauth_body_hash", percentEncode(encodedBody));

			// Generate the signature.
			String base = buildBaseString(method, url, params);
			String sig = hmacSign(base);
			params.put("oauth_signature", percentEncode(sig));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this catch is not expected to
			// run.
			e.printStackTrace();
		}
	}

	public final void sign(String urlIn, HttpRequestData request) {
		try {
			// reset also sets authHeader to null, so the next getAuthHeader call rebuilds the
			// header instead of returning an old one.
			reset();

			// Add the OAuth parameters to the request.
			request.addParam("oauth_consumer_key", credentials.consumerKey);
			request.addParam("oauth_nonce", generateNonce());
			request.addParam("oauth_signature_method", "HMAC-SHA1");
			request.addParam("oauth_timestamp", currentTimestamp());
			// As in collectParams, a null or empty token is left out.
			if (credentials.token != null && credentials.token.length() > 0) {
				request.addParam("oauth_token", credentials.token);
			}
			request.addParam("oauth_version", "1.0");

			// Keys are copied as given and only values are encoded, unlike collectParams, which
			// encodes both.
			for (Pair<String, String> param : request.getParams()) {
				params.put(param.first, percentEncode(param.second));
			}

			// Generate the signature.
			String base = buildBaseString(request.getMethod(), urlIn, params);
			String sig = hmacSign(base);

			// The raw Base64 signature is added to the request after signing, unencoded, and it
			// never enters params.
			request.addParam("oauth_signature", sig);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public final String getAuthHeader(String method, String url, ArrayList<Pair<String, String>> requestParams,
	        HttpEntity body) {

		// Once built, the header is returned unchanged for any later arguments until sign clears
		// it.
		if (authHeader == null) {

			reset();

			TreeMap<String, String> encodedParams = new TreeMap<String, String>();
			for (Pair<String, String> pair : requestParams) {
				encodedParams.put(pair.first, pair.second);
			}

			String bodyStr = "";
			try {
				// A read failure is ignored and leaves bodyStr empty, so the hash is taken over an
				// empty string.
				bodyStr = EntityUtils.toString(body);

			} catch (ParseException e) {
			} catch (IOException e) {
			}
			collectParams(method, url, encodedParams, bodyStr);

			StringBuilder allAuthParams = new StringBuilder();
			allAuthParams.append("OAuth ");
			boolean first = true;
			for (Map.Entry<String, String> param : params.entrySet()) {
				String key = param.getKey();
				String value = param.getValue();

				// Only add OAuth parameters, not additional ones.
				if (!key.startsWith("oauth_") && !key.startsWith("xoauth_")) {
					continue;
				}

				if (!first) {
					allAuthParams.append(",");
				}
				allAuthParams.append(key).append("=\"").append(value).append("\"");
				first = false;
			}

			authHeader = allAuthParams.toString();
		}
		return authHeader;
	}

	/**
	 * Joins the sorted key=value pairs with '&'. It then percent-encodes the method, the URL and
	 * that query, and joins the three with '&'. The values in params are already encoded, so the
	 * query part ends up encoded twice.
	 */
	private static String buildBaseString(String method, String url, TreeMap<String, String> params) {
		String base = "";

		StringBuilder query = new StringBuilder();
		{
			boolean first = true;
			for (String key : params.keySet()) {
				if (!first) {
					query.append("&");
				}
				query.append(key).append("=").append(params.get(key));
				first = false;
			}
		}

		try {
			base = percentEncode(method) + "&";
			base += percentEncode(url) + "&";
			base += percentEncode(query.toString());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}

	private String hmacSign(String base) {
		// The signing key is the consumer secret and the token secret joined by '&', which is the
		// OAuth 1.0 HMAC key form.
		String key = credentials.consumerSecret + "&" + credentials.tokenSecret;
		return Digests.hmacSha1Base64(key, base);
	}

	/**
	 * Six characters drawn from 62 letters and digits give 62^6, about 5.7e10, possible nonces.
	 */
	private static String generateNonce() {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		int k = 6;

		StringBuffer nonce = new StringBuffer(k);
		for (int i = 0; i < k; i++) {
			char c = chars.charAt(NONCE_RANDOM.nextInt(chars.length()));
			nonce.append(c);
		}

		return new String(nonce);
	}

	private String currentTimestamp() {
		if (timestampOverride != null) {
			return timestampOverride;
		} else {
			Date nowDate = new Date();
			long nowMillis = nowDate.getTime();

			// The conversion truncates to whole seconds, so 12345678 ms becomes "12345".
			long nowSeconds = TimeUnit.SECONDS.convert(nowMillis, TimeUnit.MILLISECONDS);
			String nowSecondsStr = Long.toString(nowSeconds);
			return nowSecondsStr;
		}
	}

	private static String percentEncode(String toEncode) throws UnsupportedEncodingException {
		// A null input passes through as null, so a null consumer key becomes a null map value.
		if (toEncode == null) {
			return null;
		}
		
		// OAuth's percent-encoding: URLEncoder's "+" for a space, bare "*" and "%7E" become "%20",
		// "%2A" and "~".
		return URLEncoder.encode(toEncode, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

}
