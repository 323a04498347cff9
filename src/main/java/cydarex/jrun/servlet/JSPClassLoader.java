/*
 * Defines the classes of one compiled JSP page: the page class, a companion class named with _js
 * appended, and inner classes of either. Other names, and anything the JRunServletLoader already
 * defined, go through that loader, which also supplies the class bytes and resources.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class JSPClassLoader extends ClassLoader {
    private String[] _classNames;
    private JRunServletLoader _parent;
    private Hashtable _classes;

    JSPClassLoader(String name, JRunServletLoader parent) {
        super();
        _classes = new Hashtable();
        _classNames = new String[2];
        _classNames[0] = name;
        _classNames[1] = name.concat("_js");
        _parent = parent;
    }

    /**
     * For page jrun__x this loader defines jrun__x, jrun__x$1, jrun__x_js and jrun__x_js$A itself,
     * keeping each in _classes; classes the parent already defined or the system loader finds take
     * precedence.
     */
    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {
        Class c = _parent.findLoadedOrSystemClass(name);
        if (c == null) {
            for (int i = 0; i < _classNames.length; i++) {
		String className = _classNames[i];
		String innerClassPrefix = _classNames[i].concat("$");
                if (name.equals(className) || name.startsWith(innerClassPrefix)) {
                    c = (Class) _classes.get(name);
                    if (c == null) {
                        try {
                            byte[] classData = _parent.getClassBytes(name);
                            // Missing bytes end the search with ClassNotFoundException, while an
                            // IOException is only logged and the parent loader is tried next.
                            if (classData != null) {
                                c = defineClass(name, classData, 0, classData.length);
                                _classes.put(name, c);
                            }
                            else {
                                throw new ClassNotFoundException(name);
                            }
                        }
                        catch (IOException ce) {
                            LogManager.getLogger().logError(ce.getMessage(), ce);
                        }
                    }
                }
            }
        }
        if (c == null) {
            c = _parent.loadClass(name);
        }
        if (c != null) {
            if (resolve)
                resolveClass(c);
            return c;
        }
        else {
            throw new ClassNotFoundException(name);
        }
    }

    public URL getResource(String resourceName) {
        return _parent.getResource(resourceName);
    }

    public InputStream getResourceAsStream(String resourceName) {
        return _parent.getResourceAsStream(resourceName);
    }
}
