package cydarex.jrun.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers for configuration properties: {other.key} variable expansion, the dynamic
 * expansion of log formats and file names, and prefix stripping.
 *
 * A value that still holds variables nobody could resolve (such as {date ...} or {log.message},
 * which only exist when an event is logged) keeps them verbatim, and a copy of it is kept
 * under key + "$jrun$dynamic" for expandDynamicVariables.
 */
public class PropertiesUtil {

    /**
     * Suffix of the copy that keeps a value's unresolved variables for expandDynamicVariables.
     * Keys ending in it are skipped by expandVariables.
     */
    private static final String DYNAMIC = "$jrun$dynamic";

    // guards against variables that refer to themselves
    private static final int MAX_DEPTH = 10;

    // date pattern -> SimpleDateFormat
    private static Hashtable dateFormats = new Hashtable();

    /**
     * The entries whose keys start with prefix + ".", with that part of the key removed, in the
     * order of props. getChildren(p, "a.b") turns "a.b.c.d" into "c.d".
     */
    public static OrderedProperties getChildren(Properties props, String prefix) {
        OrderedProperties children = new OrderedProperties();
        // A key equal to prefix itself is not a child. "a.b." under prefix "a.b" becomes the empty
        // key.
        String start = prefix + ".";
        Enumeration e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(start))
                children.put(key.substring(start.length()), props.getProperty(key));
        }
        return children;
    }

    /**
     * Same as getChildren.
     */
    public static Properties trimParent(Properties props, String parentKey) {
        return getChildren(props, parentKey);
    }

    /**
     * "true", "yes", "on" and "1" in any case are true; anything else, null included, is false.
     */
    public static boolean isTrue(String value) {
        if (value == null)
            return false;
        value = value.trim();
        // The value is trimmed first, so " Yes " is true.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
            || value.equalsIgnoreCase("on") || value.equals("1");
    }

    public static String toHex(int value) {
        // Negative values come out as 32-bit two's complement, so -1 gives "ffffffff".
        return Integer.toHexString(value);
    }

    /**
     * Replaces each {name} in the values of props by the value of the key name in the same
     * props, itself expanded. Unknown names are left as they are, so a later call, after more
     * keys were set, can still resolve them; such values are also kept under key +
     * "$jrun$dynamic". Once a value is fully resolved, its "$jrun$dynamic" copy is dropped.
     */
    public static void expandVariables(Properties props) {
        // Keys are copied first because the loop below adds and removes entries of props.
        Vector keys = new Vector();
        Enumeration e = props.keys();
        while (e.hasMoreElements())
            keys.addElement(e.nextElement());

        for (int i = 0; i < keys.size(); i++) {
            if (!(keys.elementAt(i) instanceof String))
                continue;
            String key = (String) keys.elementAt(i);
            String value = props.getProperty(key);
            // getProperty gives null for a non-String value, so such entries are skipped. Copies
            // are skipped so they are never expanded or copied again.
            if (key.endsWith(DYNAMIC) || value == null)
                continue;
            boolean[] unresolved = new boolean[1];
            // No date is passed here, so {date ...} always stays and marks the value unresolved.
            // With dir=/var, "{dir}/x-{date yyyy}" becomes "/var/x-{date yyyy}".
            String expanded = expand(value, null, null, props, 0, unresolved);
            // The expanded value replaces the original, so keys read later in this loop see the
            // resolved text.
            props.put(key, expanded);
            if (unresolved[0])
                props.put(key + DYNAMIC, expanded);
            else if (props.get(key + DYNAMIC) != null)
                props.remove(key + DYNAMIC);
        }
    }

    /**
     * Expands {date pattern} with date (as SimpleDateFormat) and {name} from vars. Unknown names
     * are left as they are. vars may be null.
     */
    public static String expandDynamicVariables(String text, Date date, Properties vars) {
        if (text == null)
            return null;
        return expand(text, date, vars, null, 0, new boolean[1]);
    }

    /**
     * Expands the value of key + "$jrun$dynamic", or else of key, in props as above. Returns null
     * if props has neither.
     */
    public static String expandDynamicVariables(Properties props, String key, Date date, Properties vars) {
        String text = props.getProperty(key + DYNAMIC);
        if (text == null)
            text = props.getProperty(key);
        return expandDynamicVariables(text, date, vars);
    }

    /**
     * Values from vars are taken as they are; values from props are expanded in turn.
     */
    private static String expand(String text, Date date, Properties vars, Properties props,
                                 int depth, boolean[] unresolved) {
        int open = text.indexOf('{');
        if (open < 0)
            return text;
        StringBuffer buf = new StringBuffer(text.length() + 32);
        int pos = 0;
        while (open >= 0) {
            int close = text.indexOf('}', open + 1);
            // An unclosed '{' ends the scan, and the rest from pos is copied as it is, so "a{b"
            // stays "a{b".
            if (close < 0)
                break;
            // The name runs to the first '}', so "{a{b}" asks for the name "a{b".
            String name = text.substring(open + 1, close);
            String value = null;
            // Precedence is date, then vars, then props. Only "date " with a space selects a date
            // pattern.
            if (date != null && name.startsWith("date "))
                value = formatDate(name.substring(5), date);
            if (value == null && vars != null && vars.get(name) != null)
                value = vars.get(name).toString();
            // At MAX_DEPTH props is no longer consulted. So a=x{a} ends in a literal "{a}" after
            // ten nested lookups and is marked unresolved.
            if (value == null && props != null && depth < MAX_DEPTH) {
                value = props.getProperty(name);
                if (value != null)
                    value = expand(value, date, vars, props, depth + 1, unresolved);
            }
            buf.append(text.substring(pos, open));
            if (value == null) {
                buf.append(text.substring(open, close + 1));
                // The flag is shared with the recursive calls, so an unresolved name at any depth
                // marks the whole value.
                unresolved[0] = true;
            } else {
                buf.append(value);
            }
            pos = close + 1;
            // The search resumes after the closing brace, so braces inside a substituted value are
            // not scanned again at this level.
            open = text.indexOf('{', pos);
        }
        buf.append(text.substring(pos));
        return buf.toString();
    }

    private static String formatDate(String pattern, Date date) {
        SimpleDateFormat sdf = (SimpleDateFormat) dateFormats.get(pattern);
        if (sdf == null) {
            sdf = new SimpleDateFormat(pattern);
            dateFormats.put(pattern, sdf);
        }
        // SimpleDateFormat keeps state while formatting, so each cached instance is used by one
        // thread at a time.
        synchronized (sdf) {
            return sdf.format(date);
        }
    }
}
