/*
 * Keeps cached responses in named groups, each an insertion-ordered map capped at 100 entries, and
 * every public method is synchronized on the instance. Bodies are copied both when stored and when
 * returned, while header arrays are shared as they are. Entries found expired on lookup are
 * removed and reported as absent.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class ResponseCache {
	public static ResponseCache instance;

	private Map<String /* group */, Map<String /* key */, CacheEntry>> cache = new HashMap<String, Map<String, CacheEntry>>();

	public final synchronized CacheEntry get(String group, String key) {
		CacheEntry e = null;
		// A null key or an unknown group returns null without creating the group.
		if (key != null && this.cache.containsKey(group)) {
			Map<String, CacheEntry> map = getOrCreateGroup(group);
			e = map.get(key);
			// Expiry is inclusive: an entry whose expiresAt equals the current time counts as
			// expired.
			if (e != null && e.expiresAt <= System.currentTimeMillis()) {
				map.remove(key);
				e = null;
			}
		}
		if (e != null) {
			byte[] clonedBody = new byte[e.body.length];
			System.arraycopy(e.body, 0, clonedBody, 0, e.body.length);
			e = new CacheEntry(e.statusCode, e.headers, clonedBody, e.expiresAt);
		}
		return e;
	}

	public final synchronized void put(String group, String key, int statusCode, HttpHeader[] headers, byte[] body, long expiresAt) {
		byte[] clonedBody = new byte[body.length];
		System.arraycopy(body, 0, clonedBody, 0, body.length);
		getOrCreateGroup(group).put(key, new CacheEntry(statusCode, headers, clonedBody, expiresAt));
	}

	public final synchronized void remove(String group) {
		this.cache.remove(group);
	}

	public final synchronized void clear() {
		this.cache.clear();
	}

	private Map<String, CacheEntry> getOrCreateGroup(String group) {
		Map<String, CacheEntry> map = this.cache.get(group);
		if (map == null) {
			map = new LruCache<String, CacheEntry>(100);
			this.cache.put(group, map);
		}
		return map;
	}
}
