package cydarex.jrun.jsp;

import cydarex.jrun.ServletLoader;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.ResourceContainerManager;
import cydarex.jrun.servlet.JRunResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The ServletContext the batch compiler (JSPServlet.main) translates pages in:
 * a document root on disk and nothing else.  Its resources are bound in the
 * global name space like a web application's, so getResource returns
 * jrun: URLs, which the jrun: handler (servlet.ResourceURLHandlerProvider)
 * opens as JRunURLConnections, as the taglib lookup expects.  As a
 * ServletLoader it loads tag classes from WEB-INF/classes and WEB-INF/lib;
 * it runs no servlets.
 */
public class JSPCServletContext implements ServletContext, ServletLoader {
    /** Where this context and its resources are bound in the global name space */
    private static final String NS_PATH = "/apps/jspc";
    private static final String RESOURCES_PATH = NS_PATH + "/resources";

    private String docRoot;
    private JRunResourceManager resources;
    private Hashtable attributes = new Hashtable();
    private ClassLoader loader;

    /**
     * @param docRoot the directory the page paths are relative to
     */
    public JSPCServletContext(String docRoot) {
        this.docRoot = docRoot;
        resources = new JRunResourceManager(RESOURCES_PATH,
            new ResourceContainerManager(new LocalDirectory(new File(docRoot))));
        // Both names are fixed, so the jrun: URLs from getResource resolve through the global name
        // space to this instance's resources.
        GlobalNameSpace.getNameSpace().bindName(NS_PATH, this);
        GlobalNameSpace.getNameSpace().bindName(RESOURCES_PATH, resources);
        // The parent is this class's loader, and URLClassLoader asks the parent first, so a tag
        // class visible to the compiler itself wins over a copy in WEB-INF.
        loader = new URLClassLoader(getClassPath(), getClass().getClassLoader());
    }

    /**
     * WEB-INF/classes and the archives in WEB-INF/lib of the document root.
     */
    private URL[] getClassPath() {
        Vector urls = new Vector();
        try {
            // WEB-INF/classes is added whether or not it exists. For an existing directory, toURI
            // gives a URL ending in '/', which URLClassLoader reads as a directory.
            urls.addElement(new File(docRoot, "WEB-INF" + File.separator + "classes").toURI().toURL());
            File lib = new File(docRoot, "WEB-INF" + File.separator + "lib");
            // list() returns null when WEB-INF/lib is missing or not a directory; then only
            // WEB-INF/classes is on the path. The archive order is whatever list() returns.
            String[] names = lib.list();
            for (int i = 0; names != null && i < names.length; i++) {
                // The suffix test is case sensitive, so "TAGS.JAR" is skipped.
                if (names[i].endsWith(".jar") || names[i].endsWith(".zip"))
                    urls.addElement(new File(lib, names[i]).toURI().toURL());
            }
        } catch (MalformedURLException e) {
        }
        // If a URL could not be built, the URLs gathered up to that point are still used.
        URL[] result = new URL[urls.size()];
        urls.copyInto(result);
        return result;
    }

    // Resources

    public URL getResource(String path) throws MalformedURLException {
        return resources.getResourceURL(path);
    }

    public InputStream getResourceAsStream(String path) {
        try {
            return resources.getResourceAsStream(path);
        } catch (IOException e) {
            // A read failure looks the same as a missing resource: null.
            return null;
        }
    }

    public String getRealPath(String path) {
        return resources.getRealPath(path);
    }

    public String getMimeType(String file) {
        // There is no MIME mapping, so every file gives null.
        return null;
    }

    // Parameters and attributes

    public String getInitParameter(String name) {
        return null;
    }

    public Enumeration getInitParameterNames() {
        return new Vector().elements();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    // Container

    public ServletContext getContext(String uripath) {
        return null;
    }

    public int getMajorVersion() {
        // Reports Servlet API 2.2.
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    public String getServerInfo() {
        return "JSP batch compiler";
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        // Nothing runs at compile time, so there is nothing to dispatch to.
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration getServlets() {
        return new Vector().elements();
    }

    public Enumeration getServletNames() {
        return new Vector().elements();
    }

    public void log(String msg) {
        System.err.println(msg);
    }

    public void log(Exception e, String msg) {
        log(msg, e);
    }

    public void log(String msg, Throwable t) {
        System.err.println(msg);
        t.printStackTrace();
    }

    // ServletLoader: classes only

    public Class loadClass(String name) throws ClassNotFoundException {
        // Only tag and helper classes come through here; the servlet methods below load nothing.
        return loader.loadClass(name);
    }

    public Enumeration getLoadedServletNames() {
        return new Vector().elements();
    }

    public Calendar getTimeLoaded(String key) {
        return null;
    }

    public Calendar getLastRequestTime(String key) {
        return null;
    }

    public void unloadServlet(String key) {
    }

    public Servlet loadServlet(String name) {
        return null;
    }

    public Servlet reloadServlet(String name) {
        return null;
    }

    public Servlet getServletReference(String name) {
        return null;
    }

    public void destroyAll() {
    }
}
