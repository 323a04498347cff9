package cydarex.jrun.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties that keep their keys in the order they were first put. keys(), propertyNames()
 * and store() follow that order. Comment and blank lines read by load() stay attached to the
 * key that follows them and are written back by store(), so a file can be read, edited and
 * saved in its own layout.
 */
public class OrderedProperties extends Properties {

    /**
     * Holds every key exactly once, in first-put order. put, remove and clear keep it matching the
     * table.
     */
    private Vector order = new Vector();
    // key -> comment lines that precede it, each ending in '\n'
    private Hashtable comments = new Hashtable();
    // comment lines after the last key
    private String trailer = "";

    /**
     * A new key goes last; a key already present keeps its place. A null value removes the key.
     */
    public synchronized Object put(Object key, Object value) {
        // Hashtable rejects null values, so a null removes the key together with its comment.
        if (value == null)
            return remove(key);
        // Checked before super.put, after which every key would look present.
        if (!containsKey(key))
            order.addElement(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        order.removeElement(key);
        // Comments go with their key, so a key put again later starts without them.
        comments.remove(key);
        return super.remove(key);
    }

    public synchronized void clear() {
        order.removeAllElements();
        comments.clear();
        trailer = "";
        super.clear();
    }

    public synchronized Enumeration keys() {
        // A copy, so removing keys while enumerating, as removeProperties does, does not disturb
        // the enumeration.
        return ((Vector) order.clone()).elements();
    }

    public Enumeration propertyNames() {
        // Only this table's own keys are listed; defaults are not included.
        return keys();
    }

    public synchronized Object clone() {
        OrderedProperties copy = (OrderedProperties) super.clone();
        copy.order = (Vector) order.clone();
        // Hashtable.clone copies the fields, so order and comments get their own copies. The
        // String trailer can be shared.
        copy.comments = (Hashtable) comments.clone();
        return copy;
    }

    public void putProperty(String key, String value) {
        put(key, value);
    }

    /**
     * Puts the value and adds comment (one or more lines) before the key.
     */
    public synchronized void putProperty(String comment, String key, String value) {
        put(key, value);
        // A null value has removed the key, and a comment needs a key to go before.
        if (comment != null && containsKey(key))
            addComment(key, comment);
    }

    /**
     * Changes the value of a key in place.
     */
    public void replaceProperty(String key, String value) {
        // A key that is absent is added last.
        put(key, value);
    }

    /**
     * Removes every key that matches pattern, where '*' stands for any run of characters.
     */
    public synchronized void removeProperties(String pattern) {
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (StringUtils.matchString(pattern, key.toString()))
                remove(key);
        }
    }

    /**
     * The entries whose keys match pattern ('*' stands for any run of characters), with their
     * full keys, in this object's order.
     */
    public synchronized OrderedProperties getProperties(String pattern) {
        OrderedProperties matches = new OrderedProperties();
        for (int i = 0; i < order.size(); i++) {
            Object key = order.elementAt(i);
            if (StringUtils.matchString(pattern, key.toString()))
                matches.put(key, get(key));
        }
        return matches;
    }

    /**
     * Copies all properties of other into this object, overwriting values of keys already
     * present.
     */
    public synchronized void setProperties(Properties other) {
        Enumeration e = other.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // For a plain Properties, propertyNames and getProperty include its defaults, so those
            // are copied too.
            put(key, other.getProperty(key));
        }
    }

    public synchronized void load(InputStream in) throws IOException {
        // ISO-8859-1, the encoding that Properties.load(InputStream) uses.
        load(new InputStreamReader(in, "8859_1"));
    }

    /**
     * Reads properties in the usual format, keeping their order and the comment lines before
     * each of them.
     */
    public synchronized void load(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        StringBuffer comment = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            // Blank and comment lines collect until the next entry. They are tested trimmed but
            // kept as written.
            if (trimmed.length() == 0 || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
                comment.append(line).append('\n');
                continue;
            }
            // Join continuation lines, then let Properties parse the one entry.
            StringBuffer entry = new StringBuffer(line);
            // This tests the last line read. At end of input the entry ends with what was read,
            // and a '#' line inside a continuation is part of the value.
            while (continues(line) && (line = in.readLine()) != null)
                entry.append('\n').append(line);
            Properties one = new Properties();
            // Properties does the unescaping and splits the key from the value.
            one.load(new StringReader(entry.toString()));
            Enumeration e = one.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                put(key, one.getProperty(key));
                // Collected comments go to the first key only. A key read twice keeps its first
                // place and gathers both comments.
                if (comment.length() > 0) {
                    addComment(key, comment.toString());
                    comment.setLength(0);
                }
            }
        }
        // Lines after the last entry. It uses += so that a second load adds to the trailer.
        trailer += comment.toString();
    }

    /**
     * Writes comments and entries in order, escaped so that load() reads them back, and
     * flushes the writer.
     */
    public synchronized void store(PrintWriter out) {
        for (int i = 0; i < order.size(); i++) {
            Object key = order.elementAt(i);
            writeComment(out, (String) comments.get(key));
            // String.valueOf, because put accepts values that are not Strings.
            out.println(escape(key.toString(), true) + "=" + escape(String.valueOf(get(key)), false));
        }
        writeComment(out, trailer);
        out.flush();
    }

    private void addComment(Object key, String comment) {
        // Ensures that appended comments never run together into one line.
        if (!comment.endsWith("\n"))
            comment += "\n";
        String old = (String) comments.get(key);
        comments.put(key, (old == null) ? comment : old + comment);
    }

    /**
     * A line ending in an odd number of backslashes continues on the next line.
     */
    private static boolean continues(String line) {
        // For example, "a=b\" (one backslash) continues, while "a=b\\" ends with an escaped
        // backslash and does not.
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
            count++;
        return (count % 2) == 1;
    }

    /**
     * Lines not already marked as comments get a '#', so a comment given as plain text stays a
     * comment.
     */
    private static void writeComment(PrintWriter out, String comment) {
        if (comment == null)
            return;
        int start = 0;
        while (start < comment.length()) {
            // A final '\n' leaves start equal to the length, so it adds no empty line: "x\n"
            // writes just "# x".
            int end = comment.indexOf('\n', start);
            if (end < 0)
                end = comment.length();
            String line = comment.substring(start, end);
            String trimmed = line.trim();
            if (trimmed.length() == 0)
                out.println();
            else if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!')
                out.println(line);
            else
                out.println("# " + line);
            start = end + 1;
        }
    }

    private static String escape(String s, boolean isKey) {
        StringBuffer buf = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': buf.append("\\\\"); break;
            case '\t': buf.append("\\t"); break;
            case '\n': buf.append("\\n"); break;
            case '\r': buf.append("\\r"); break;
            case '\f': buf.append("\\f"); break;
            // Spaces are escaped throughout keys, where a space would end the key, but in values
            // only the first, since load drops leading white space.
            case ' ':
                if (isKey || i == 0)
                    buf.append('\\');
                buf.append(c);
                break;
            // Only keys need these escaped. In a value, separators after the first one and '#' or
            // '!' are plain text.
            case '=': case ':': case '#': case '!':
                if (isKey)
                    buf.append('\\');
                buf.append(c);
                break;
            default:
                if (c < 0x20 || c > 0x7e) {
                    String hex = Integer.toHexString(c);
                    buf.append("\\u");
                    for (int j = hex.length(); j < 4; j++)
                        buf.append('0');
                    buf.append(hex);
                } else {
                    buf.append(c);
                }
            }
        }
        return buf.toString();
    }
}
