/*
 * Turns the inherited flat table into a lossy cache where each key owns exactly one slot, a
 * colliding key evicts the occupant, and rehash drops entries not looked up since the previous
 * rehash.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.util.FlatHashtable;

import java.util.BitSet;

public class FlatCache extends FlatHashtable
{
    protected static final Object REMOVED = null; // NULL is removed

    protected BitSet used;


    public FlatCache()
    {
	super();
	used = new BitSet();
    }

    protected synchronized int find(Object key)
    {
	// Masking the sign bit keeps the index non-negative: with 11 slots, a hash of 25 lands in slot
	// 3.
	int num = (key.hashCode() & 0x7fffffff) % keys.length;
	Object nth = keys[num];
	if (nth != null) {
	    if ((nth == key) || (nth.equals(key))) {
		used.set(num);
	    } else {
		values[num] = null;
		keys[num] = null;
		removed++;
		size--;
	    }
	}
	return num;
    }

    protected synchronized void rehash()
    {
	for (int i = 0; i < keys.length; i++) {
	    if ((used.get(i) == false) && (keys[i] != null)) {
		values[i] = null;
		keys[i] = null;
		removed++;
		size--;
	    } else {
		used.clear(i);
	    }
	}
	super.rehash();
    }
}
