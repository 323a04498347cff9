package cydarex.jrun.util;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts from per-package resource bundles. The bundle of package a.b is a/b/resource;
 * cydarex/jrun/resource is the default bundle. Texts are MessageFormat patterns when arguments
 * are given. A missing key gives the key itself, followed by the arguments.
 */
public final class RB {

    private static final String DEFAULT_BUNDLE = "cydarex/jrun/resource";

    // bundle name and locale -> ResourceBundle, or NONE when there is no such bundle
    private static final Hashtable bundles = new Hashtable();
    /**
     * Hashtable cannot hold null. This marker records a bundle that failed to load, so it is not
     * searched for again.
     */
    private static final Object NONE = new Object();

    private String bundlePath;

    /**
     * Nothing is loaded here; the bundle is read on first use, so a missing bundle never breaks
     * a static initialiser.
     */
    public RB(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    public String getString(String key) {
        // The default locale is read at each call, not when this RB is made.
        return lookup(bundlePath, Locale.getDefault(), key, null);
    }

    public String getString(String key, Object arg) {
        return lookup(bundlePath, Locale.getDefault(), key, new Object[] { arg });
    }

    /**
     * The owner may be an instance, a Class or null. Its class and then each superclass is tried
     * in turn, so code in a superclass finds its messages while running as a subclass in another
     * package.
     */
    public static String getString(Object owner, String key, Object... args) {
        return getString(owner, Locale.getDefault(), key, args);
    }

    public static String getString(Object owner, Locale locale, String key, Object... args) {
        Class c = null;
        if (owner instanceof Class)
            c = (Class) owner;
        else if (owner != null)
            c = owner.getClass();

        // Classes of the JDK itself (no class loader) have no bundles here.
        for (; c != null && c.getClassLoader() != null; c = c.getSuperclass()) {
            String name = c.getName();
            int dot = name.lastIndexOf('.');
            // A class in the default package has no bundle of its own, so its superclass is tried
            // next.
            if (dot < 0)
                continue;
            // cydarex.jrun.util.StringUtils gives the bundle cydarex/jrun/util/resource.
            ResourceBundle rb = getBundle(name.substring(0, dot).replace('.', '/') + "/resource", locale);
            if (rb != null && rb.containsKey(key))
                return format(rb.getString(key), locale, args);
        }
        return lookup(DEFAULT_BUNDLE, locale, key, args);
    }

    /**
     * Looks in the named bundle, then in the default bundle.
     */
    private static String lookup(String bundlePath, Locale locale, String key, Object[] args) {
        ResourceBundle rb = getBundle(bundlePath, locale);
        if (rb == null || !rb.containsKey(key))
            rb = getBundle(DEFAULT_BUNDLE, locale);
        if (rb != null && rb.containsKey(key))
            return format(rb.getString(key), locale, args);

        // Key "x.y" with arguments "a" and 3 gives "x.y a 3".
        StringBuffer buf = new StringBuffer(key);
        if (args != null) {
            for (int i = 0; i < args.length; i++)
                buf.append(' ').append(args[i]);
        }
        return buf.toString();
    }

    private static String format(String text, Locale locale, Object[] args) {
        // With no arguments the text is returned as it is, so quotes and braces stay literal.
        // getString(key, null) still formats, since its array holds one element.
        if (args == null || args.length == 0)
            return text;
        return new MessageFormat(text, locale).format(args);
    }

    private static ResourceBundle getBundle(String bundlePath, Locale locale) {
        // Locale de_DE gives the id "a/b/resource_de_DE".
        String id = bundlePath + "_" + locale;
        Object rb = bundles.get(id);
        if (rb == null) {
            try {
                // The bundle is loaded through the class loader of RB, not through that of the
                // owner class.
                rb = ResourceBundle.getBundle(bundlePath.replace('/', '.'), locale,
                                              RB.class.getClassLoader());
            } catch (MissingResourceException e) {
                rb = NONE;
            }
            bundles.put(id, rb);
        }
        return (rb == NONE) ? null : (ResourceBundle) rb;
    }
}
