/*
 * Wraps a transport callback so that a response carrying a Cache-Control max-age is stored in the
 * shared ResponseCache under the given group and key. The response is then passed on unchanged.
 * Failures go straight to the wrapped callback.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachingResponseDelegate implements TransportCallback {
	private String cacheGroup;
	private String cacheKey;
	private TransportCallback delegate;

	public CachingResponseDelegate(String cacheGroup, String cacheKey, TransportCallback delegate) {
		this.cacheGroup = cacheGroup;
		this.cacheKey = cacheKey;
		this.delegate = delegate;
	}

	private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

	@Override
	public final void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
		// A null key disables caching, and only the first header named exactly Cache-Control
		// (case-sensitive) is examined; for example, a value of max-age=60 stores an entry that
		// expires 60000 ms from now.
		if (cacheKey != null) {
			for (HttpHeader header : headers) {
				if ("Cache-Control".equals(header.name)) {
					String value = header.value;
					Long maxAge;
					try {
						Matcher m = MAX_AGE_PATTERN.matcher(value);
						if (m.find()) {
							// A digit run too long for a Long throws NumberFormatException, which
							// skips caching but still forwards the response below.
							maxAge = Long.valueOf(m.group(1));
						}
						else {
							maxAge = null;
						}
						if (maxAge != null) {
							long expiresAt = System.currentTimeMillis() + maxAge * 1000;
							ResponseCache.instance.put(this.cacheGroup, this.cacheKey, statusCode, headers, body, expiresAt);
						}
					} catch (NumberFormatException e) {
					}
					// Scanning stops at the first Cache-Control header even when it has no
					// max-age, so a later one is never consulted.
					break;
				}
			}
		}
		delegate.onResponse(statusCode, headers, body);
	}

	@Override
	public final void onFailure(int statusCode, HttpHeader[] headers, byte[] body, Throwable error) {
		delegate.onFailure(statusCode, headers, body, error);
	}
}
