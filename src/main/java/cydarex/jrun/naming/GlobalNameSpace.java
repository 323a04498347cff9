package cydarex.jrun.naming;

import cydarex.jrun.NameSpace;
import cydarex.jrun.util.HashtableNS;

/**
 * The JVM-wide name space. Names are full paths such as "/localfs", "/system/properties",
 * "/metrics", "/threads/web-12", "/jvms/default" or "/apps/default-app". A path below a bound
 * name is handed on to the bound object when that is itself a NameSpace, so
 * "/apps/default-app/resources/index.html" reaches the application's resources and
 * "/localfs//opt/root/local.properties" reaches the local file system.
 */
public class GlobalNameSpace extends HashtableNS {

    /**
     * Created when the class is loaded, so getNameSpace never returns null and needs no locking.
     */
    private static final GlobalNameSpace nameSpace = new GlobalNameSpace();

    /**
     * Returns the one name space of this JVM.
     */
    public static GlobalNameSpace getNameSpace() {
        return nameSpace;
    }

    /**
     * Returns the object bound to the exact name, or else resolves the rest of the path in the
     * object bound to its longest prefix; null when nothing is found.
     */
    public Object resolveName(String name) {
        Object o = get(name);
        if (o != null) {
            return o;
        }
        // try prefixes ending before each '/', longest first
        for (int i = name.lastIndexOf('/'); i > 0; i = name.lastIndexOf('/', i - 1)) {
            // Prefixes shorter than the first segment are never tried, as the loop stops before
            // index 0. For "/localfs//opt/root/local.properties", "/localfs" matches at i = 8 and
            // the rest, "/opt/root/local.properties", keeps its leading slash.
            o = get(name.substring(0, i));
            if (o != null) {
                return resolveIn(o, name.substring(i + 1));
            }
        }
        return null;
    }

    /**
     * Resolves a path relative to a bound object. The whole path is tried first (resource
     * containers take paths); otherwise the first segment is resolved and the rest is looked up
     * in what it names.
     */
    private static Object resolveIn(Object o, String path) {
        if (!(o instanceof NameSpace)) {
            return null;
        }
        NameSpace ns = (NameSpace) o;
        Object result = ns.resolveName(path);
        if (result != null) {
            return result;
        }
        int slash = path.indexOf('/');
        // With no slash, or a leading one that leaves an empty first segment, there is nothing
        // left to split, so the search ends.
        if (slash <= 0) {
            return null;
        }
        return resolveIn(ns.resolveName(path.substring(0, slash)), path.substring(slash + 1));
    }
}
