package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that remembers the order in which keys were first put. elements() follows that
 * order, and get(int) returns the value at a position in it.
 */
public class OrderedHashtable extends Hashtable {

    /**
     * Only elements() and get(int) follow this order; keys() and the other views keep Hashtable's
     * order.
     */
    private Vector order = new Vector();

    /**
     * A new key goes last; a key already present keeps its place.
     */
    public synchronized Object put(Object key, Object value) {
        Object old = super.put(key, value);
        // Hashtable forbids null values, so a null old value means the key was new.
        if (old == null) {
            order.addElement(key);
        }
        return old;
    }

    public synchronized Object remove(Object key) {
        Object old = super.remove(key);
        if (old != null) {
            order.removeElement(key);
        }
        return old;
    }

    /**
     * Returns the value at the given position in insertion order.
     */
    public synchronized Object get(int index) {
        // index runs from 0 to size()-1; outside that range Vector throws
        // ArrayIndexOutOfBoundsException.
        return super.get(order.elementAt(index));
    }

    public synchronized Enumeration elements() {
        Vector values = new Vector(order.size());
        for (int i = 0; i < order.size(); i++) {
            values.addElement(super.get(order.elementAt(i)));
        }
        return values.elements();
    }

    public synchronized Object clone() {
        OrderedHashtable copy = (OrderedHashtable) super.clone();
        // super.clone copies the field, so without this line both tables would share one order.
        copy.order = (Vector) order.clone();
        return copy;
    }
}
