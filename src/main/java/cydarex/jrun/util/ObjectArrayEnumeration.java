package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an Object array in order.
 */
public class ObjectArrayEnumeration implements Enumeration {

    private Object[] array;
    private int pos;

    /**
     * An enumeration with no elements.
     */
    public ObjectArrayEnumeration() {
        this(new Object[0]);
    }

    /**
     * A null array enumerates nothing.
     */
    public ObjectArrayEnumeration(Object[] array) {
        // The array is kept, not copied, so changes to it show through until they are enumerated.
        this.array = array == null ? new Object[0] : array;
    }

    public boolean hasMoreElements() {
        return pos < array.length;
    }

    public Object nextElement() {
        // Reading past the end throws NoSuchElementException, as Enumeration requires, rather than
        // ArrayIndexOutOfBoundsException.
        if (pos >= array.length) {
            throw new NoSuchElementException();
        }
        return array[pos++];
    }
}
