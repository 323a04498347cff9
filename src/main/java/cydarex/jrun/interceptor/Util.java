/*
 * Returns the Utf8 text at a 1-based index in a constant pool Vector.
 */
package cydarex.jrun.interceptor;

import java.util.Vector;

public class Util {
    public static String getConstantUtf8(Vector constantPool, short ndx) {
        ConstantUtf8 ci = (ConstantUtf8)constantPool.elementAt(ndx-1);
        return ci.getString();
    }
}
