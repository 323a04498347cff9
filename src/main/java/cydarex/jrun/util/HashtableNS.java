package cydarex.jrun.util;

import cydarex.jrun.NameSpace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A flat NameSpace kept in a Hashtable: each name is a key. Putting a null object removes the
 * name, so a null reads back as null.
 */
public class HashtableNS extends Hashtable implements NameSpace {

    public synchronized Object put(Object key, Object value) {
        // Hashtable rejects null values, so a null value removes the key instead, and the previous
        // value is returned.
        return value == null ? remove(key) : super.put(key, value);
    }

    public void bindName(String name, Object object) {
        // Binding null unbinds the name.
        put(name, object);
    }

    public void unbindName(String name) {
        remove(name);
    }

    public Object resolveName(String name) {
        return get(name);
    }

    public boolean containsName(String name) {
        return containsKey(name);
    }

    public int getNameCount() {
        return size();
    }

    public Enumeration getNames() {
        return keys();
    }
}
