/*
 * Holds one cached HTTP response: status, headers, body, and the epoch-millisecond time it
 * expires.
 */
package unnamed;

public final class CacheEntry {
	public int statusCode;
	public HttpHeader[] headers;
	public byte[] body;
	long expiresAt;

	public CacheEntry(int statusCode, HttpHeader[] headers, byte[] body, long expiresAt) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
		this.expiresAt = expiresAt;
	}
}
