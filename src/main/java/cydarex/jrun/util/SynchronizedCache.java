/*
 * Wraps another LRUCache so that each put, get, remove and size query runs under this wrapper's
 * lock and is forwarded to the wrapped cache.
 */
package cydarex.jrun.util;

class SynchronizedCache extends LRUCache {
    private final LRUCache cache;

    SynchronizedCache(final LRUCache c) {
        // The overridden methods read and write only the wrapped cache; the superclass just
        // receives the same maximum size.
        super(c.getMaxSize());
	cache = c;
    }
    
    public final synchronized Object put(Object key, Object value) {
	return cache.put(key, value);
    }
    public final synchronized Object get(Object key) {
	return cache.get(key);
    }
    public final synchronized Object remove(Object key) {
	return cache.remove(key);
    }
    public final synchronized int size() {
        return cache.size();
    }
    public final synchronized int getMaxSize() {
	return cache.getMaxSize();
    }
    public final synchronized int getPurgeSize() {
        return cache.getPurgeSize();
    }
}
