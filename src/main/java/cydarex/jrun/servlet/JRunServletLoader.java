/*
 * Loads servlet classes from the web application's servlet paths, creates and initializes servlet
 * instances, and keeps them in a name-keyed table that loaders made by createServletLoader share.
 * The constructor builds the path list, adding .zip and .jar entries found inside each path, and
 * may set up a MethodTimer that rewrites class bytes as they are read. Class lookups go to a local
 * cache, then the parent loader, then the servlet paths through getClassBytes, which also records
 * each class file's last-modified time for isClassModified. Names starting with jrun__ get a fresh
 * JSPClassLoader per load, and SingleThreadModel servlets are wrapped in a JRunServletPool.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.NameSpace;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletService;
import cydarex.jrun.methodTimer.MethodTimer;
import cydarex.jrun.util.FlatHashtable;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

/**
 * ClassLoader for loading Servlets along the class path. 
 */
public class JRunServletLoader extends ClassLoader implements NameSpace {
    /**
     * Class names with this prefix are treated as compiled JSP pages and are loaded through a
     * separate JSPClassLoader.
     */
    private static final String JSP_CLASSNAME_PREFIX =
        "jrun__";

    private ClassLoader parent;
    private JRunSE jrun;
    private String[] classpath;
    private String[] servletPaths;
    /**
     * Maps a class name to the Long last-modified time read when its bytes were loaded;
     * isClassModified compares the current file time against it.
     */
    private Hashtable dates;
    /**
     * Classes this loader defined itself, keyed by name; consulted first by loadClass and by
     * findLoadedOrSystemClass.
     */
    private Hashtable classes;
    /**
     * Null when timing is disabled or its setup failed, in which case class bytes are used
     * unchanged.
     */
    private MethodTimer methodTimer;
    /**
     * Holds loaded servlets by name and also backs the NameSpace methods at the end;
     * createServletLoader hands this same table to the new loader.
     */
    private HashtableNS servlets;
    private ServletConfig contextConfig;
    /**
     * Initial number of instances for a SingleThreadModel pool, read from
     * webapp.singlethread.initpoolsize with a default of 1.
     */
    private int initpoolsize;

    public JRunServletLoader(JRunSE jrun, ClassLoader parent, String[] classpath) {
        this.parent = parent;
        this.classpath = classpath;
	servlets = new HashtableNS();
        dates = new FlatHashtable();
        classes = new FlatHashtable();
        this.jrun = jrun;
        contextConfig = jrun.getProps();
        Vector v = new Vector();
        // A JvmContext gets no servlet paths, so servletPaths stays null; loadClass, getResource
        // and getResourceAsStream check for that, but isClassModified would throw
        // NullPointerException.
        if (!(jrun instanceof JvmContext)) {
            for (int i = 0; i < classpath.length; i++) {
                if (((ServletService) jrun).getLogger().isDebugEnabled())
                    ((ServletService) jrun).getLogger().logDebug(RB.getString(this, "JRunServletLoader.AddingToClasspath", classpath[i]));
                v.addElement(classpath[i]);
                // When the entry resolves to a container, each .zip or .jar inside it becomes an
                // extra path; for example entry /WEB-INF/lib holding a.jar adds /WEB-INF/lib/a.jar
                // right after /WEB-INF/lib itself.
                Resource res = getPathResource(classpath[i]);
                if (res != null && res instanceof ResourceContainer) {
                    Enumeration eRes = ((ResourceContainer)res).getResourceNames();
                    while (eRes.hasMoreElements()) {
                        String resName = (String) eRes.nextElement();
                        String lowerName = resName.toLowerCase();
                        if (lowerName.endsWith(".zip") || lowerName.endsWith(".jar")) {
                            v.addElement(classpath[i] + '/' + resName);
                            if (((ServletService) jrun).getLogger().isDebugEnabled())
                                ((ServletService) jrun).getLogger().logDebug(RB.getString(this, "JRunServletLoader.AddingToClasspath", resName));
                        }
                    }
                }
            }
    
            // Each path is translated to a real file path and joined with the platform separator,
            // leaving a separator after the last one too.
            StringBuffer sb = new StringBuffer();
            servletPaths = new String[v.size()];
            for (int i = 0; i < servletPaths.length; i++) {
                servletPaths[i] = (String)v.elementAt(i);
                sb.append(jrun.getRealPath(servletPaths[i]));
                sb.append(File.pathSeparator);
            }
    
            // The attribute is set before the JVM class path is appended, so it lists only the
            // application's paths, while the classpath name bound below carries both.
            jrun.setAttribute("cydarex.jrun.ServletLoader.CLASSPATH", sb.toString());
    
            String cp = System.getProperty("java.class.path");
            if (cp != null) {
                sb.append(cp);
            }
    
            jrun.bindName("classpath", sb.toString());
        }

        // Timing is on unless timing.enabled is set to a value that PropertiesUtil does not treat
        // as true.
        String timingEnabled = contextConfig.getInitParameter("timing.enabled");
        if (timingEnabled == null)
            timingEnabled = "true";

        if (PropertiesUtil.isTrue(timingEnabled)) {
            Properties props = new Properties();
            Enumeration f = contextConfig.getInitParameterNames();
            while (f.hasMoreElements()) {
                String name = (String) f.nextElement();
                // Every timing.* init parameter is handed to MethodTimer with the seven-character
                // prefix removed, so timing.foo becomes foo.
                if (name.startsWith("timing."))
	            props.put(name.substring(7), contextConfig.getInitParameter(name));
            }
 
            // An IOException from the timer setup is only logged, leaving methodTimer null.
            try {
                methodTimer = new MethodTimer(props);
            }
            catch (IOException e) {
                ((ServletService) jrun).getLogger().logError(e.getMessage(), e);
            }
        }

        initpoolsize = ((ServletService) jrun).getIntegerParameter("webapp.singlethread.initpoolsize", 1);
    }

    /**
     * The new loader has fresh class and date caches, so classes are read again from the servlet
     * paths, while servlets already loaded stay registered because the servlets table is shared.
     */
    public JRunServletLoader createServletLoader() {
	JRunServletLoader cl = new JRunServletLoader(jrun, parent, classpath);
	// reuse the existing servlets hashtable
	cl.servlets = servlets;
	return cl;
    }

    /**
     * unloadServlet throws ServletException when the name is not loaded, so reloading a servlet
     * that was never loaded fails before any load is tried.
     */
    public synchronized Servlet reloadServlet(String servletName) throws ServletException {
	unloadServlet(servletName);
        return loadServlet(servletName);
    }

    /**
     * Returns the stored instance if there is one; otherwise creates, initializes and stores a new
     * one. Holding this loader's lock makes lookup and store a single step for callers of the same
     * loader.
     */
    public synchronized Servlet loadServlet(String servletName) throws ServletException {
	// Already loaded?
        Servlet s = (Servlet) servlets.get(servletName);

        if (s == null) {
            s = loadServletInstance(servletName);
            addServlet(servletName, s);
        }
	
	return s;
    }

    /**
     * Loads a servlet and calls its <code>init()</code> method.
     * The name passed in is sent to the ServletConfig assigned to the
     * servlet instance instead of the real servlet name.
     *
     * @throws ServletException if a problem occurs loading, instantiating, or initializing the servlet, or an exception is thrown from the servlet's <code>init()</code> method
     */
    public synchronized Servlet loadServletInstance(String servletName) throws ServletException {
        // The alias is resolved to a class name for loading, while the config keeps the name
        // exactly as passed.
        return loadServletInstance(jrun.getNameFromAlias(servletName), new JRunServletConfig(servletName, jrun, contextConfig));
    }

    /**
     * Loads the servlet class with the given name and calls its
     * <code>init()</code> method with the given config.
     *
     * @throws ServletException if a problem occurs loading, instantiating, or initializing the servlet, or an exception is thrown from the servlet's <code>init()</code> method
     */
    public synchronized Servlet loadServletInstance(String servletName, ServletConfig config) throws ServletException {
        Servlet s = null;
        // A ServletException, including one thrown by init, passes through unchanged; any other
        // exception is wrapped with the class name in the message.
        try {
            if (((ServletService) jrun).getLogger().isDebugEnabled())
                ((ServletService) jrun).getLogger().logDebug(
                    RB.getString(
                        this, 
                        "JRunServletLoader.Instantiating",
                        servletName,
                        config.getServletName(),
                        ((ServletService) jrun).getServletName()));

	    Class c = null;
            // A new JSPClassLoader is created for every load of such a name rather than reusing
            // one.
            if (servletName.startsWith(JSP_CLASSNAME_PREFIX)) {
		// Load JSP classes through their own JSPClassLoader
		c = (new JSPClassLoader(servletName, this)).loadClass(servletName);
            }
	    else {
		c = loadClass(servletName);
	    }

            s = (Servlet) c.newInstance();
            // A SingleThreadModel servlet is replaced by a pool seeded with this instance; the
            // pool's init then initializes every instance it holds with the same config.
            if (s instanceof SingleThreadModel) {
	        s = new JRunServletPool(initpoolsize, s, c);
	    }
            s.init(config);
        }
        catch (ServletException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ServletException(RB.getString(this, "JRunServletLoader.ErrorInstantiating", servletName), e);
        }

	return s;
    }

    public void destroyAll() {
	destroyAll(false);
    }

    /**
     * By operator precedence the test skips a servlet that jrun reports as a service even when
     * forceDestroy is set; without force, servlets whose class came from another loader are
     * skipped as well. Skipped servlets stay in the table.
     */
    public void destroyAll(boolean forceDestroy) {
        Hashtable hs = getServletsHash();
        Enumeration e = hs.keys();
        while (e.hasMoreElements()) {
            String sname = (String) e.nextElement();
            Servlet s = (Servlet) hs.get(sname);
            if (! forceDestroy &&
		   s.getClass().getClassLoader() != this ||
		       (jrun != null && jrun.isService(s))
    	    )
        		continue;

            s.destroy();
            hs.remove(sname);
        }
    }

    public void releaseServletReference(Servlet s) {
    }

    protected void addServlet(String servletName, Servlet servlet) {
        servlets.put(servletName, servlet);
    }

    /**
     * Returns an Enumeration of Servlet objects that have been created so far.
     */
    public Enumeration getServlets() {
        return servlets.elements();
    }

    protected Hashtable getServletsHash() {
        return servlets;
    }

    /**
     * One entry per stored servlet, so a servlet stored under several names is listed several
     * times, and a pooled servlet is listed under the pool's class name.
     */
    protected Enumeration getServletClassNames() {
        Vector v = new Vector();
        Enumeration e = servlets.elements();
        while (e.hasMoreElements()) {
            Servlet s = (Servlet) e.nextElement();
            v.addElement(s.getClass().getName());
        }

        return v.elements();
    }

    /**
     * Null when the name is not loaded or its config is not a JRunServletConfig; otherwise the
     * stored load time as a Calendar in the default time zone.
     */
    protected Calendar getTimeLoaded(String servletName) {
	Servlet servlet = (Servlet)servlets.get(servletName);
	if (servlet != null && servlet.getServletConfig() instanceof JRunServletConfig) {
	    JRunServletConfig config = (JRunServletConfig)servlet.getServletConfig();
	    Date date = new Date(config.getLoadTime());
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    return cal;
	}
	else {
	    return null;
	}
    }

    /**
     * Same rules as getTimeLoaded, using the request time recorded in the config instead.
     */
    protected Calendar getLastRequestTime(String servletName) {
	Servlet servlet = (Servlet)servlets.get(servletName);
	if (servlet != null && servlet.getServletConfig() instanceof JRunServletConfig) {
	    JRunServletConfig config = (JRunServletConfig)servlet.getServletConfig();
	    Date date = new Date(config.getReqTime());
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    return cal;
	}
	else {
	    return null;
	}
    }

    /**
     * Removes a servlet from memory. The servlet's destroy() method is called before unloading it.
     */
    protected void unloadServlet(String servletName) throws ServletException {
        // Looked up by the given key; the key removed below is the one holding that servlet.
        Servlet s = (Servlet) servlets.get(servletName);
        if (s == null)
            throw new ServletException(RB.getString(this, "JRunServletLoader.ServletNotLoaded"));

        // destroy runs before the entry is removed, so an exception from it leaves the servlet in
        // the table.
        s.destroy();

        // remove the key that holds the servlet
        Enumeration e = servlets.keys();
        // Only the first key found holding this exact instance is removed; other names mapped to
        // the same instance remain.
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (servlets.get(key) == s) {
                servlets.remove(key);
                break;
            }
        }

        dates.remove(servletName);
    }

    /**
     * Search order is this loader's own cache, then the parent, then the servlet paths, and
     * finally the parent again, whose ClassNotFoundException ends the search. Any
     * ClassNotFoundException leaves this method with the class name appended in brackets.
     */
    protected synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
	try {
	    Class c = null;
	    c = (Class) classes.get(className);
	    // A cached class is returned at once, resolved first if asked.
	    if (c != null) {
		if (resolve)
		    super.resolveClass(c);
		return c;
	    }

	    try {
		c = parent.loadClass(className);

		// if the class is defined, the parent was successful
		if (c != null && resolve)
		    super.resolveClass(c);

		return c;
	    }
	    catch (Exception e) {
		// parent could not find the class
	    }

	    // if we didn't find the class in the parent, try to load it ourself
	    if (servletPaths != null && servletPaths.length > 0) {

		// With a security manager installed, defining classes in the target package must be
		// permitted before any bytes are defined.
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
		    int i = className.lastIndexOf('.');
		    if (i >= 0) {
			security.checkPackageDefinition(className.substring(0, i));
		    }
		}

		Logger logger = ((ServletService) jrun).getLogger();
		if (logger.isDebugEnabled())
		    logger.logDebug("in loadCLass");

		// The first non-null result ends the loop.
		for (int i = 0; i < servletPaths.length; i++) {
		    c = loadClass(className, servletPaths[i]);
		    if (c != null)
			break;
		}
	    }

	    if (c != null) {
		if (!className.equals(c.getName())) {
		    // thrown when the case of className doesn't match
		    // the case of c.getName()
		    throw new ClassFormatError(RB.getString(this, "JRunServletLoader.CaseMismatch", c.getName(), className));
		}
		else {
		    // Only classes defined here are cached, not those the parent returned. A failure while
		    // resolving is logged and the class is still returned.
		    classes.put(className, c);
		    try {
			if (resolve)
			    super.resolveClass(c);
		    }
		    catch (Throwable t) {
			((ServletService) jrun).getLogger().logError(RB.getString(this, "JRunServletLoader.ErrorResolving", t.getMessage()), t);
		    }
		}
	    }
	    else {
		// fall back to the parent once more
		c = parent.loadClass(className);
	    }

	    return c;
	}
	catch (ClassNotFoundException ce) {
	    throw new ClassNotFoundException(ce.getMessage() + " [" + className + "]");
	}
    }
	

    /**
     * Returns the Resource behind the URL for path, or null when no URL exists or connecting
     * throws IOException; the opened connection is cast to JRunURLConnection.
     */
    private Resource getPathResource(String path) {
        URL url = jrun.getResource(path);
        if (url == null)
            return null;

        JRunURLConnection conn = null;
        try {
            conn = (JRunURLConnection) url.openConnection();
            conn.connect();
            Resource res = conn.getTargetResource();
            return res;
        }
        catch (java.io.IOException ignore) {
        }

        return null;
    }

    /**
     * For class a.b.C this opens path/a/b/C.class without connecting; returns null when no URL is
     * found or opening fails.
     */
    private URLConnection getClassResource(String className, String path) {
        try {
            URL u = null;
            u = jrun.getResource(path + '/' + className.replace('.', '/') + ".class");
            if (u != null) {
                URLConnection uc = u.openConnection();
                return uc;
            }
        }
        catch (java.io.IOException ce) {
        }

        return null;
    }

    /**
     * Helper function that loads and defines a class found along the servlet paths.
     * The path argument is not used; getClassBytes searches all servlet paths.
     */
    private Class loadClass(String className, String path) {
        Logger logger = ((ServletService) jrun).getLogger();
        byte[] classData = null;
        try {
            classData = getClassBytes(className);
            if (classData == null) {
                // class file does not exist
                return null;
            }
        }
        catch (java.io.IOException ce) {
            if (logger.isDebugEnabled()) {
                logger.logDebug("loadClass", ce);
            }

            // class was not found
            return null;
        }

        // The bytes come from getClassBytes, so they may already have been rewritten by the
        // MethodTimer.
        return defineClass(className, classData, 0, classData.length);
    }

    /**
     * The alias is resolved first, and the first servlet path holding the class file decides:
     * modified when no time was recorded or the file's time differs from the recorded one,
     * unmodified when no path has the file.
     */
    protected synchronized boolean isClassModified(String className) {
        URLConnection uc = null;
        String alias = jrun.getNameFromAlias(className);
        Long datel = (Long) dates.get(alias);
        String classPath = alias.replace('.', '/').concat(".class");
        for (int i = 0; i < servletPaths.length; i++) {
            uc = getClassResource(alias, servletPaths[i]);
            if (uc != null) {
                long lastModified = uc.getLastModified();
                if (datel == null || lastModified != datel.longValue())
                return true;
                else
                return false;
            }
        }

        return false;
    }

    /**
     * Looks in the parent first, then under each servlet path in order as path/name; null when
     * none has it.
     */
    public InputStream getResourceAsStream(String name) {
        InputStream is = null;
        String path = null;

        is = parent.getResourceAsStream(name);
        if (is != null)
            return is;

        for (int i = 0; servletPaths != null && i < servletPaths.length; i++) {
            path = servletPaths[i];

            is = jrun.getResourceAsStream(path + '/' + name);

            if (is != null)
                return is;
        }

        return null;
    }

    /**
     * Same lookup order as getResourceAsStream, returning a URL instead of a stream.
     */
    public URL getResource(String resourceName) {
        URL url = null;
        String path;

        url = parent.getResource(resourceName);
        if (url != null)
            return url;

        for (int i = 0; servletPaths != null && i < servletPaths.length; i++) {
            path = servletPaths[i];

            url = jrun.getResource(path + '/' + resourceName);
            if (url != null)
                return url;
        }

        return null;
    }

    /**
     * Finds the first servlet path holding the class file (for a.b.C, path + /a/b/C.class), reads
     * all its bytes, records its last-modified time under className and returns the bytes after
     * instrumentation; null when no path has the file.
     */
    byte[] getClassBytes(String className) throws java.io.IOException {
        String classPath = '/' + className.replace('.', '/') + ".class";
        URLConnection c = null;
        URL url = null;
        String path = null;

        for (int i = 0; url == null && i < servletPaths.length; i++) {
            path = servletPaths[i];
            url = jrun.getResource(path + classPath);
        }

        if (url == null)
            return null;

        c = url.openConnection();

        InputStream  in = null;
        byte[]       classData = null;
        try {
            int classBytes = c.getContentLength();

            // A content length of -1 means the length is unknown, so the stream is read to its end
            // in 255-byte chunks.
            if (classBytes == -1) {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                in = c.getInputStream();
                byte[] scratch = new byte[255];
                int i;
                for (i = in.read(scratch); i != -1; i = in.read(scratch)) {
                    bOut.write(scratch, 0, i);
                }
                classData = bOut.toByteArray();
            }
            else {
                classData = new byte[classBytes];
                in = c.getInputStream();
                // a single read may return fewer bytes than requested
                int off = 0;
                int n;
                while (off < classData.length && (n = in.read(classData, off, classData.length - off)) != -1) {
                    off += n;
                }
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }

        // The time is stored before instrumentation and keyed by the name passed in, which is the
        // key isClassModified looks up.
        Long datel = new Long(c.getLastModified());
        dates.put(className, datel);

        return instrumentClassBytes(className, classData);
    }

    /**
     * If instrumenting throws, the error is logged and the bytes as read are returned.
     */
    private byte[] instrumentClassBytes(String className, byte[] classData) {
        if (methodTimer != null) {
            try {
                classData = methodTimer.modifyLoadedClass(className, classData);
            }
            catch (Exception e) {
                LogManager.getLogger().logError(className + ": " + e.getMessage(), e);
            }
        }

        return classData;
    }

    /**
     * Used by JSPClassLoader.  The normal findLoadedClass and findSystemClass
     * methods are protected within ClassLoader.
     */
    Class findLoadedOrSystemClass(String className) {
        // Checks only classes this loader defined, then the system class loader, and returns null
        // instead of throwing when neither has the class.
        Class c = (Class) classes.get(className);
        if (c == null) {
            try {
                c = findSystemClass(className);
            }
            catch (ClassNotFoundException ignore) {}
        }

        return c;
    }

    /**
     * These NameSpace methods delegate to the servlets table, so bound names live in the same
     * table that loaders made by createServletLoader share.
     */
    public void bindName(String key, Object value) {
	servlets.bindName(key, value);
    }

    public void unbindName(String key) {
	servlets.unbindName(key);
    }

    public Object resolveName(String key) {
	return servlets.resolveName(key);
    }

    public int getNameCount() {
	return servlets.getNameCount();
    }

    public Enumeration getNames() {
	return servlets.getNames();
    }
    
    public boolean containsName(String key) {
	return servlets.containsName(key);
    }
    
}
