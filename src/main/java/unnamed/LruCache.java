/*
 * A LinkedHashMap in insertion order that evicts its oldest-inserted entry whenever a put leaves
 * more than maxSize entries.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private int maxSize = 100;

	public LruCache(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
