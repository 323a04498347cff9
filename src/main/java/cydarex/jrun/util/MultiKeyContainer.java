package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ordered table of names that each hold one or more String values, such as request
 * parameters or HTTP headers. Names keep the order and spelling in which they were first added.
 */
public class MultiKeyContainer {

    /** normalized name -> Entry */
    private Hashtable entries = new Hashtable();
    /** Entries in the order their names were first added. */
    Vector order = new Vector();

    /**
     * The values of one name.
     */
    static class Entry {
        /**
         * This is the spelling of the first add. Later adds under another spelling of the same
         * normalized name join this entry.
         */
        String name;
        /**
         * Never empty once the entry is stored, since add and put always leave a value.
         */
        Vector values = new Vector(1);

        Entry(String name) {
            this.name = name;
        }
    }

    /**
     * Maps a name to the key it is stored under; names are compared exactly here.
     */
    protected String normalize(String name) {
        return name;
    }

    /**
     * Returns the first value of the name, or null.
     */
    public Object get(String name) {
        Entry e = (Entry) entries.get(normalize(name));
        // elementAt(0) cannot fail, because an entry is stored only together with its first value.
        return e == null ? null : e.values.elementAt(0);
    }

    /**
     * Returns all values of the name in the order added, or null.
     */
    public String[] getAll(String name) {
        Entry e = (Entry) entries.get(normalize(name));
        if (e == null) {
            return null;
        }
        String[] all = new String[e.values.size()];
        // The result is a copy, so changing the array does not change the stored values.
        e.values.copyInto(all);
        return all;
    }

    /**
     * Adds a value after those the name already has.
     */
    public void add(String name, String value) {
        String key = normalize(name);
        Entry e = (Entry) entries.get(key);
        if (e == null) {
            // The entry keeps the caller's spelling, while the map key is the normalized one.
            e = new Entry(name);
            entries.put(key, e);
            order.addElement(e);
        }
        e.values.addElement(value);
    }

    /**
     * Adds every value of a table whose values are String arrays, as made by
     * HttpUtils.parsePostData.
     */
    public void add(Hashtable table) {
        // Hashtable keys come in no set order, so names new here are appended in that order, not
        // in the order of the query.
        Enumeration names = table.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // Values must be String arrays; any other value type throws ClassCastException.
            String[] values = (String[]) table.get(name);
            for (int i = 0; i < values.length; i++) {
                add(name, values[i]);
            }
        }
    }

    /**
     * Adds the URL-decoded parameters of a query string "a=1&b=2".
     */
    public void addQueryString(String query) {
        add(HTMLTools.parseQueryString(query));
    }

    /**
     * Replaces all values of the name with one value; a new name goes last.
     */
    public void put(String name, String value) {
        Entry e = (Entry) entries.get(normalize(name));
        if (e == null) {
            add(name, value);
        } else {
            // An existing name keeps its place and its first spelling.
            e.values.removeAllElements();
            e.values.addElement(value);
        }
    }

    public void remove(String name) {
        Entry e = (Entry) entries.remove(normalize(name));
        if (e != null) {
            // A linear search in order. The other names keep their places.
            order.removeElement(e);
        }
    }

    public boolean containsKey(String name) {
        return entries.containsKey(normalize(name));
    }

    /**
     * Returns the distinct names in the order first added.
     */
    public Enumeration keys() {
        // Built as a copy, so callers can change the container while enumerating.
        Vector names = new Vector(order.size());
        for (int i = 0; i < order.size(); i++) {
            names.addElement(((Entry) order.elementAt(i)).name);
        }
        return names.elements();
    }

    /**
     * Returns the number of distinct names.
     */
    public int size() {
        return order.size();
    }

    public void clear() {
        entries.clear();
        order.removeAllElements();
    }
}
