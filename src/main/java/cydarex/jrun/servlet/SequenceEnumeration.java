package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration that combines two enumerations sequentially.
 *
 */
class SequenceEnumeration implements Enumeration
{
    private Enumeration[] enumerations = new Enumeration[2];
    private int pos;

    /**
     * Slots are filled from the end so pos starts at the first one in use. If both are null the
     * result is empty.
     */
    public SequenceEnumeration(Enumeration enum1, Enumeration enum2) {
        if (enum1 != null && enum2 != null) {
            enumerations[0] = enum1;
            enumerations[1] = enum2;
            pos = 0;
        } else if (enum1 != null) {
            enumerations[1] = enum1;
            pos = 1;
        } else if (enum2 != null) {
            enumerations[1] = enum2;
            pos = 1;
        } else {
            pos = 2;
        }
    }

    public boolean hasMoreElements() {
        // Exhausted enumerations are skipped, so nextElement() always reads from one that still
        // has elements.
        while (pos < enumerations.length && !enumerations[pos].hasMoreElements())
            pos++;
        return pos < enumerations.length;
    }

    public Object nextElement() {
        if (!hasMoreElements())
          throw new NoSuchElementException();

        return enumerations[pos].nextElement();
    }
}
