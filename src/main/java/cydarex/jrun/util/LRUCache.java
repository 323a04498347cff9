package cydarex.jrun.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A cache of at most maxSize entries. Reading an entry makes it the most recently used; when the
 * cache grows past its size the least recently used entries are dropped, purgeSize at a time.
 * Null values are kept like any other value. Not synchronized: wrap a shared cache with
 * synchronizedCache.
 */
public class LRUCache {

    private int maxSize;
    private int purgeSize;
    private LinkedHashMap map;

    public LRUCache(int maxSize) {
        this.maxSize = maxSize;
        // For example, maxSize 100 purges 10 at a time and maxSize 5 purges 1. It is at least one,
        // so a put past the limit always shrinks the cache.
        this.purgeSize = Math.max(1, maxSize / 10);
        // Access order: get and put move an entry to the end, so iteration starts at the least
        // recently used entry.
        this.map = new LinkedHashMap(16, 0.75f, true);
    }

    /**
     * Returns a cache whose calls all go through the given cache under one lock.
     */
    public static LRUCache synchronizedCache(LRUCache cache) {
        return new SynchronizedCache(cache);
    }

    public Object put(Object key, Object value) {
        Object old = map.put(key, value);
        // At maxSize 100 this triggers at 101 entries and cuts the cache to 91.
        if (map.size() > maxSize) {
            Iterator eldest = map.keySet().iterator();
            for (int i = 0; i < purgeSize && eldest.hasNext(); i++) {
                eldest.next();
                eldest.remove();
            }
        }
        return old;
    }

    /**
     * Returns the value, or null if the key is absent (or its value is null).
     */
    public Object get(Object key) {
        return map.get(key);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Returns the number of entries dropped at once when the cache is full.
     */
    public int getPurgeSize() {
        return purgeSize;
    }
}
