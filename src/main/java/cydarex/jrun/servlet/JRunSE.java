package cydarex.jrun.servlet;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.Logger;
import cydarex.jrun.NameSpace;
import cydarex.jrun.PageTranslator;
import cydarex.jrun.RequestEventListener;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.ServletInvoker;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.SessionManager;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.LocalFile;
import cydarex.jrun.resource.ResourceContainerManager;
import cydarex.jrun.resource.VirtualResourceContainer;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.Utils;
import cydarex.jrun.util.WebAppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet context that loads the web application configuration,
 * its services and its servlets.
 */
public class JRunSE
        extends ServletService
        implements ServletContext, ServletLoader, NameSpace, ServletInvoker {
    public String getServletInfo() {
        return RB.getString(this, "JRunSE.ServletInfo");
    }

    private final static String JNDI_ENV_CONTEXT = "java:comp/env/";

    private NameSpace _naming;

    /** Unless plugged in by a ServletService, the default invoker is myself */
    ServletInvoker invoker;

    /** object to synchronize on when reloading possibly changed servlets */
    private Object servletLoaderLock;

    private JRunProperties props;
    OrderedProperties webProps;
    OrderedProperties contextProps;  // context-params as properties
    private SessionManager sessionContext;
    protected long reloadCheckTime;
    protected long reloadCheckInterval;
    protected HashtableNS attributes;
    protected JRunResourceManager resourceMgr;
    protected ResourceAuthenticator authenticator;

    /** Web application classpath entries */
    private String appClasspath[] = new String[0];

    /** Parent classloader for the servlet loaders. */
    private static ClassLoader serverClassLoader = SystemClassLoader.instance();

    /** Array of servlet mappings, sorted by specifity
     * @see Mapping#sort
     */
    private Mapping[] servletMaps;

    /** Servlet called for requests that don't match servletMaps */
    private String defaultServlet;

    /** The portion of the request URI that should be ignored */
    private String contextPath;

    /** attribute name for host mapping vector */
    private String contextHostAttr;

    /** Prefix of the attribute names that hold host mappings */
    protected static final String HOST_PREFIX = "webapp.host.";

    /** Object used to translate JSP pages. Always null if the translator is not installed. */
    private PageTranslator jspTranslator;

    /** List of services loaded at startup */
    private Vector loadedServices;

    /** true after destroy() has been called */
    private boolean destroyed;

    /** listener objects called every time a servlet starts and stops */
    private Vector requestEventListeners;

    /** components responsible for loading and caching servlets */
    private JRunServletLoader servletLoader;

    /** RequestDispatcher instance cache for getNamedDispatcher() */
    public FlatCache ndCache;

    /** RequestDispatcher instance cache for getRequestDispatcher() */
    public FlatCache rdCache;

    /**
     * Default constructor - initialize fields
     */
    public JRunSE() {
        _naming = new HashtableNS();
        attributes = new HashtableNS();
        bindName("attributes", attributes);
        // The context is its own invoker until initServices stacks invoker services on top of it.
        invoker = this;
        // The context path stays empty until loadMappings finds this application in the enclosing
        // context.
        contextPath = "";
        ndCache = new FlatCache();
        rdCache = new FlatCache();
    }

    /**
     * Cached Class object for java.lang.Object, used by getCustomErrorHandler().
     */
    static Class objectClass;

    /**
     * Load objects used to manage web resources, servlets and sessions
     * Initialize built-in services defined as servlets.
     */
    public void init() throws ServletException {
        // create the resource manager and bind it to the server/context
        resourceMgr = initResourceManager();
        // The resource manager must be ready before loadConfig, which reads web.xml through
        // getResourceAsStream and binds path mappings into its root container.
        bindName("resources", resourceMgr);

        props = loadConfig();
        setAttribute("jrun.props", props);
        bindName("properties", props);

        String rootdir = getInitParameter("jrun.rootdir");
        if (rootdir != null)
            setAttribute("jrun.rootdir", rootdir);

        String s = getInitParameter("tempdir");
        // The temp directory is only set up for web applications. A failed mkdirs is logged, and
        // the attribute is still published.
        if ((s != null) && isWebApp()) {
            File tempDir = new File(s);

            // Make sure the directory exist
            if (!tempDir.exists())
                if (!tempDir.mkdirs())
                    getLogger().logError(RB.getString(this, "JRunSE.mkTempDirError", tempDir.getAbsolutePath()));

            // publish the directory as the context temp dir
            setAttribute("javax.servlet.context.tempdir", tempDir);
        }
        ServletService servletService;
        // Climbs the enclosing contexts up to the JVM-level context, so a nested web application
        // publishes the top-level server's name. Every enclosing context is assumed to be a
        // JRunSE.
        for (servletService = this; !(servletService instanceof JvmContext); servletService = (JRunSE) servletService.getServletContext())
            ;
        setAttribute("jrun.server.name", servletService.getServletName());

        Vector mappings = loadMappings();
        servletMaps = new Mapping[mappings.size()];
        mappings.copyInto(servletMaps);
        // Sorted by specificity so that the most specific pattern is tried first when requests are
        // matched.
        Mapping.sort(servletMaps);
        defaultServlet = getStringParameter("webapp.defaultservlet", null);

        // The order matters. Services are loaded through the servlet loader, so it must exist
        // first. The session manager, authenticator and translator are looked up only after
        // initServices, because they are services. Preloading comes last so preloaded servlets can
        // use them.
        initServletLoader();

        initServices();
        sessionContext = (SessionManager) findService("webapp.SessionManager");
        if (sessionContext != null)
            sessionContext.setClassLoader(servletLoader);
        authenticator = (ResourceAuthenticator) findService("webapp.ResourceAuthenticator");
        jspTranslator = (PageTranslator) findService("webapp.PageTranslator");
        preloadServlets();


        getLogger().logInfo(RB.getString(this, "JRunSE.Ready", getServletName()));
        getLogger().flush();
    }

    protected boolean isWebApp() {
        boolean result = false;
        if (getInitParameter("webapp.name") != null) {
            result = true;
        }

        return result;
    }

    /**
     * Load JRun-specific properties stored in the web application.
     * The default name of this file is "/WEB-INF/webapp.properties".
     */
    protected JRunProperties loadJRunProperties(String path) {
        InputStream stream = null;
        try {
            stream = getResourceAsStream(path);
            // A missing file and an unreadable file both yield properties built from the servlet
            // config alone.
            if (stream != null)
                return new JRunProperties(getServletConfig(), stream);
        } catch (IOException ex) {
            // error looking for file
            if (getLogger().isDebugEnabled())
                getLogger().logDebug(RB.getString(this, "JRunSE.ErrorLoadingProps", path), ex);
        }

        // file was not found
        return new JRunProperties(getServletConfig());
    }
    /**
     * Initialize the resource manager. This method does not look for
     * the resources directory in the config file.
     */
    protected JRunResourceManager initResourceManager() throws ServletException {
        VirtualResourceContainer rootContainer;
        String rootdir = getStringParameter("rootdir", ".");

        // In webserver-root mode, documents come from the web server's root. Only WEB-INF is
        // served from the local rootdir, which must exist.
        if (getBooleanParameter("use-webserver-root", false)) {
            // The webserver root container, with the web application's WEB-INF folder bound into it
            RequestRealPathResolver rrpr = new RequestRealPathResolver(this);
            rootContainer = new WebserverResourceContainer(rrpr);
            ResourceContainer webappContainer; // The local file system container for the WEB-INF directory

            webappContainer = (ResourceContainer) GlobalNameSpace.getNameSpace().resolveName("/localfs/" + rootdir + "/WEB-INF");
            if (webappContainer == null) {
                // rootdir not found
                throw new ServletException(RB.getString(this, "JRunSE.NoRootdir", rootdir));
            }
            rootContainer.bindResource("WEB-INF", webappContainer);
        } else {
            ResourceContainer webappContainer = (ResourceContainer) GlobalNameSpace.getNameSpace().resolveName("/localfs/" + rootdir);
            if (webappContainer == null) {
                // rootdir not found
                throw new ServletException(RB.getString(this, "JRunSE.NoRootdir", rootdir));
            }
            rootContainer = new VirtualResourceContainer("webapp", webappContainer);
        }
        // bind this context to the global namespace
        String komodoPath = "/apps/" + getServletName();
        // The context is bound under "/apps/<name>", and its resources live under
        // "/apps/<name>/resources".
        GlobalNameSpace.getNameSpace().bindName(komodoPath, this);
        return new JRunResourceManager(komodoPath // root path
                + "/resources",                    // resources path
                                                   // resources installed in the container
        new ResourceContainerManager(rootContainer));
    }

    /**
     * Load properties for this web application. This method is called from <code>init()</code>
     * <ol>
     * <li> Copy the dtd-mapping parameters of the enclosing servlet context
     * <li> Load properties from the <code>/WEB-INF/web.xml</code> file
     * <li> Load JRun properties from <code>/WEB-INF/webapp.properties</code>
     * </ol>
     * The web.xml properties are saved with <code>setAttribute()</code>
     * and with <code>bindName()</code>
     *
     * @return JRunProperties properties stored in <code>/WEB-INF/webapp.properties</code>
     */
    protected JRunProperties loadConfig() throws ServletException {
        // A check needs to be added here to see if there is an application
        // context that needs to update the dtd-mapping properties
        webProps = new OrderedProperties();
        // Dtd-mapping parameters of the enclosing context are put into webProps before the
        // descriptor is parsed into the same object.
        ServletContext servConText = getServletContext();
        if (servConText != null) {
            Enumeration e1 = servConText.getInitParameterNames();
            while (e1.hasMoreElements()) {
                String name = (String) e1.nextElement();
                if (name.startsWith("webapp.dtd-mapping.")) {
                    webProps.put(name, servConText.getInitParameter(name));
                }
            }
        }

        InputStream in = null;
        Vector[] parseWarnings = null;

        try {
            in = this.getResourceAsStream("/WEB-INF/web.xml");

            // A web application without /WEB-INF/web.xml fails to start. This exception, like any
            // parse error, reaches the caller wrapped in a ServletException by the catch below.
            if (in == null) {
                String msg = RB.getString(this, "JRunSE.NoWebApp");
                throw new ServletException(msg);
            }
            parseWarnings = WebAppUtil.deploymentDescriptorToProperties(in, webProps);
        } catch (Exception ex) {
            throw new ServletException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        bindJNDIRefs(webProps);

        // Slot 0 of the parse result holds warnings and slot 1 holds errors. Both are only logged,
        // so startup goes on after them.
        if (parseWarnings[0].size() > 0) {
            for (int j = 0; j < parseWarnings[0].size(); j++)
                getLogger().logWarning(((Exception) parseWarnings[0].elementAt(j)).getMessage());
        }

        if (parseWarnings[1].size() > 0) {
            for (int j = 0; j < parseWarnings[1].size(); j++)
                getLogger().logError(((Exception) parseWarnings[1].elementAt(j)).getMessage());
        }

        setAttribute("jrun.webprops", webProps);
        bindName("web.xml-properties", webProps);
        contextProps = WebAppUtil.getContextParams(webProps);

        String webAppName = webProps.getProperty("web-app.display-name");
        String webAppDesc = webProps.getProperty("web-app.description");

        if (webAppName != null) {
            getLogger().logInfo(RB.getString(this, "JRunSE.StartingWebApp", getServletName(), webAppName, webAppDesc));
        }

        JRunProperties jprops = this.loadJRunProperties("/WEB-INF/webapp.properties");

        // initServices reads the "services" key, so the list from webapp.properties is copied
        // under that name.
        jprops.setProperty("services", jprops.getInitParameter("webapp.services"));

        String webappTmpDir = jprops.getInitParameter("webapp.tempdir");
        // Without an explicit webapp.tempdir, the temp directory is WEB-INF/tmp resolved to a real
        // file system path.
        if (webappTmpDir == null)
            webappTmpDir = this.getRealPath("/WEB-INF/tmp");

        jprops.setProperty("tempdir", webappTmpDir);
        jprops.setProperty("webapp.name", getServletName());

        String tmpStr;

        // The root container is a VirtualResourceContainer
        VirtualResourceContainer vContainer = (VirtualResourceContainer)resourceMgr.getRootResourceContainer();
        Enumeration propEnum = jprops.keys();
        while (propEnum.hasMoreElements()) {
            String propertyKey = (String) propEnum.nextElement();
            String prefix = "webapp.path-mapping.";

            if (propertyKey.startsWith(prefix)) {
                String name = propertyKey.substring(prefix.length());
                String path = jprops.getProperty(propertyKey);

                File out = new File(path);
                String virtualResPath;
                try {
                    // The canonical path, or the absolute one if that fails, is used only in log
                    // messages. The binding itself uses the File as given.
                    virtualResPath = out.getCanonicalPath();
                } catch (IOException e) {
                    virtualResPath = out.getAbsolutePath();
                }
                // A mapping to a path that does not exist is skipped with a warning and does not
                // stop startup.
                if (out.exists()) {

                    if (getLogger().isDebugEnabled())
                        getLogger().logDebug("adding virtual resource binding: " + name + "=" + virtualResPath);
                    // bind the mapped file or directory into the root container
                    if (out.isDirectory())
                        vContainer.bindResource(name, new LocalDirectory(out));
                    else
                        vContainer.bindResource(name, new LocalFile(out));
                } else {
                    getLogger().logWarning(RB.getString(this, "JRunSE.VirtualResourceBindingFailed", name, virtualResPath));
                }
            }
        }




        // The props field is still null during loadConfig, so this lookup goes through the context
        // params, the web.xml properties and then the superclass parameters.
        tmpStr = this.getInitParameter(getServletName() + ".rootdir");
        jprops.setProperty("webapp.rootdir", tmpStr);
        // Variables are expanded after every setProperty above, so references to tempdir,
        // webapp.name and webapp.rootdir resolve.
        jprops.expandVariables();

        return jprops;
    }

    /**
     * Bind the ejb-ref and env-entry elements of the deployment descriptor
     * into the JNDI environment context.
     *
     * @param props Properties to take EJB ref info from
     */
    private void bindJNDIRefs(OrderedProperties props) {
        // begin binding JNDI items to where the servlet spec dicates
        // first for ejb-ref
        InitialContext ic;
        ic = null;

        try {
            ic = new InitialContext();
        } catch (NamingException e) {
            if (getLogger().isErrorEnabled())
                getLogger().logError(RB.getString(this, "JRunSE.JNDINamingException", e, getServletName()));
        }

        // first bind the EJBRef's to the proper place
        Enumeration ejbJndiEnum = props.getProperties("web-app.ejb-ref.*.ejb-ref-type").propertyNames();
        while (ejbJndiEnum.hasMoreElements()) {
            String key = (String) ejbJndiEnum.nextElement();
            String tempKey = key.substring(0, key.lastIndexOf('.'));
            // Only the last dot-separated segment becomes the ref name, so a dotted ref name keeps
            // just its final part.
            String ejbRefName = tempKey.substring(tempKey.lastIndexOf('.') + 1);
            String tmpEJBKey = props.getProperty(tempKey + ".ejb-link");

            // An ejb-ref with a missing or empty ejb-link is not bound. It only produces a
            // warning.
            if (tmpEJBKey != null && !tmpEJBKey.equals("")) {
                String ejbJNDIRefName = JNDI_ENV_CONTEXT + ejbRefName;
                // now create the binding
                try {
                    String referredTo = "java:comp/env/ejb/" + tmpEJBKey;
                    if (ic.lookup(referredTo) != null) {
                        ic.bind(ejbJNDIRefName, ic.lookup(referredTo));
                        if (getLogger().isDebugEnabled())
                            getLogger().logDebug(RB.getString(this, "JRunSE.EJBRefBound", referredTo, ejbJNDIRefName));
                    }
                } catch (NamingException e) {
                    if (getLogger().isErrorEnabled())
                        getLogger().logError(RB.getString(this, "JRunSE.JNDINamingException", e, getServletName()));
                }
            } else {        // ejb-ref and no ejb-link, bad....
                if (getLogger().isWarningEnabled())
                    getLogger().logWarning(RB.getString(this, "JRunSE.NoEJBLinkElement", ejbRefName, getServletName()));
            }
        }


        // also bind env-entry types to the proper place
        Enumeration envEntryEnum = props.getProperties("web-app.env-entry.*.env-entry-type").propertyNames();
        while (envEntryEnum.hasMoreElements()) {
            String key = (String) envEntryEnum.nextElement();
            String type = props.getProperty(key);
            String tempKey = key.substring(0, key.lastIndexOf('.'));
            String envEntryName = JNDI_ENV_CONTEXT + tempKey.substring(tempKey.lastIndexOf('.') + 1);
            // The entry value is stored under the entry prefix itself, for example
            // "web-app.env-entry.Bar", not under a sub-key.
            String entryValue = props.getProperty(tempKey);

            try {
                // Types other than Boolean, Integer, Double and Float are bound as the plain
                // string.
                Object entryData = entryValue;
                if (type.equals("java.lang.Boolean"))
                    entryData = Boolean.valueOf(entryValue);
                else if (type.equals("java.lang.Integer"))
                    entryData = Integer.valueOf(entryValue);
                else if (type.equals("java.lang.Double"))
                    entryData = Double.valueOf(entryValue);
                else if (type.equals("java.lang.Float"))
                    entryData = Float.valueOf(entryValue);
                ic.bind(envEntryName, entryData);
                if (getLogger().isDebugEnabled())
                    getLogger().logDebug(RB.getString(this, "JRunSE.ENVRefBound", envEntryName, entryValue));
            } catch (NamingException e) {
                if (getLogger().isErrorEnabled())
                    getLogger().logError(RB.getString(this, "JRunSE.JNDINamingException", e, getServletName()));
            }
        }
        // end bind JNDI ITEMS
    }


    protected void initServletLoader() {
        servletLoaderLock = new Object();
        String classpathProperty = getInitParameter("webapp.classpath");
        // Default classpath when webapp.classpath is not set. Entries are web application paths.
        if (classpathProperty == null)
            classpathProperty = "/WEB-INF/classes;/WEB-INF/lib;/WEB-INF/jsp";

        // Check the classpath separator
        String sp = ";";
        // ';' is the separator whenever it appears. Otherwise ':' is used, so "/a:/b" gives two
        // entries and a single entry with neither character stays whole.
        if (classpathProperty.indexOf(sp) == -1) {
            sp = ":";
        }

        StringTokenizer izer = new StringTokenizer(classpathProperty, sp);
        appClasspath = new String[izer.countTokens()];
        for (int i = 0; i < appClasspath.length; i++)
            appClasspath[i] = izer.nextToken();

        servletLoader = new JRunServletLoader(this, serverClassLoader, appClasspath);

        bindName("servlets", servletLoader);
        // The parameter is in seconds and the field in milliseconds: the default 1 becomes 1000. A
        // negative value disables reload checks.
        reloadCheckInterval = 1000 * getIntegerParameter("reload.checkInterval", 1);
        // Starting at zero makes the first servlet lookup perform a reload check.
        reloadCheckTime = 0;


    }

    /**
     * Servlet mappings come from three sources: webapp.servlet-mapping.* in the JRun properties,
     * the web.xml mappings, and the enclosing context's mappings that point at this application.
     */
    protected Vector loadMappings()
            throws ServletException {
        Vector mappings = new Vector();

        ServletConfig props = getProps();
        Enumeration keys = props.getInitParameterNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String prefix = "webapp.servlet-mapping.";

            if (key.startsWith(prefix)) {
                String pattern = key.substring(prefix.length());
                mappings.addElement(new Mapping(pattern, props.getInitParameter(key)));
            }
        }

        // Now go through the web.xml file and extract the servlet mappings
        OrderedProperties servletMappings = WebAppUtil.getServletMappings(webProps);
        Enumeration props1 = servletMappings.keys();
        while (props1.hasMoreElements()) {
            String key = (String) props1.nextElement();
            mappings.addElement(new Mapping(key, servletMappings.getProperty(key)));
        }

        // Now get the mappings from the context. This must be done as the
        // servlet context may be different than this service.
        // This relies on the servlet context being a JRunSE.
        Mapping[] contaMappings = ((JRunSE) getServletContext()).getServletMappings();
        String myName = getServletName();
        for (int i = 0; i < contaMappings.length; i++) {
            if (contaMappings[i].target.equals(myName)) {
                contextPath = contaMappings[i].prefix;
                // Without a host, the attribute name is just the prefix "webapp.host.". With a
                // host, the host name is appended.
                contextHostAttr = contaMappings[i].host == null ? HOST_PREFIX : HOST_PREFIX + contaMappings[i].host;
            }
        }

        return mappings;
    }

    /**
     * Name of servlet to execute if a request is not handled by service mappings.
     */
    protected String getDefaultServlet() {
        return defaultServlet;
    }


    /**
     * Return an object identifying a builtin service.
     * Used by other services to get needed services.
     * @return reference to service or null if not found
     */
    public Object findService(String name) {
        // Two-step lookup. The parameter maps a name to a class name, and the service instance is
        // stored as an attribute under "cydarex.jrun.service." plus that class name.
        String classname = getInitParameter(name);
        if (classname != null)
            return getAttribute("cydarex.jrun.service." + classname);
        return null;
    }


    /**
     * Register as a service.
     * Used by other services to get needed services.
     */
    public void registerService(String name, Object service) {
        setAttribute("cydarex.jrun.service." + name, service);
    }

    /**
     * Get and return the initial parameter, looked up in the context params,
     * the web.xml properties and the JRun properties in that order.
     */
    public String getInitParameter(String prop) {
        String value;
        // Lookup order is context params, then web.xml properties, then JRun properties. Sources
        // not yet loaded during init are skipped. Once props is set, its answer is final, even
        // when null.
        if (contextProps != null) {
            value = contextProps.getProperty(prop);
            if (value != null)
                return value;
        }

        if (webProps != null) {
            value = webProps.getProperty(prop);
            if (value != null)
                return value;
        }

        if (props != null)
            return props.getInitParameter(prop);

        return super.getInitParameter(prop);
    }


    public Enumeration getInitParameterNames() {
        // Only context params are listed, not the web.xml or JRun properties that getInitParameter
        // also searches.
        return contextProps.keys();
    }


    /**
     * Load the services listed in the "services" parameter.
     */
    void initServices() throws ServletException {
        loadedServices = new Vector();
        Logger serviceLogger = null; // the service logger

        String services = getInitParameter("services");
        // The service list is comma-separated. Services load in list order, which also sets the
        // invoker stacking order and the reverse order used at destroy.
        StringTokenizer izer = new StringTokenizer(services, ",");

        String service = null;
        boolean succeeded = false;
        try {
            while (izer.hasMoreTokens()) {
                service = izer.nextToken();
                ServletConfig servletCfg = null;

                // The "ejb" service is skipped with a warning on VMs older than the version code
                // 100200.
                if (service.equals("ejb") && Utils.getVMVersion() < 100200) {
                    getLogger().logWarning(RB.getString(this, "JRunSE.ServiceSkipped-InvalidVM",
                            service, System.getProperty("java.version")));
                    continue;
                }

                servletCfg = new JRunServletConfig(service, this, props);

                getLogger().logInfo(RB.getString(this, "JRunSE.Loading", service));

                String classname = getInitParameter(service + ".class");
                if (classname == null)
                    throw new ServletException(RB.getString(this, "JRunSE.NoSuchService", service));
                Servlet servlet = servletLoader.loadServletInstance(classname, servletCfg);
                servletLoader.addServlet(service, servlet);
                // Each invoker service wraps the one before it. The last one loaded runs first,
                // and this context's service method stays at the bottom of the chain.
                if (servlet instanceof ServletInvoker) {
                    ServletInvoker invoker = (ServletInvoker) servlet;
                    invoker.setNextInvoker(this.invoker);
                    this.invoker = invoker;
                }
                if (servlet instanceof NameSpace)
                    bindName(service, (NameSpace) servlet);
                loadedServices.addElement(servlet);

                // Once a logger service has been loaded, send messages to it.
                if (serviceLogger == null) {
                    serviceLogger = (Logger) findService("jrun.Logger");
                    if (serviceLogger != null) {
                        setLogger(serviceLogger);
                        resourceMgr.setLogger(serviceLogger);
                    }
                }
                if (servlet instanceof RequestEventListener) {
                    if (requestEventListeners == null)
                        requestEventListeners = new Vector();
                    requestEventListeners.addElement(servlet);
                }
            }
            succeeded = true;
        } finally {
            // A service-specific failure note is logged only when an exception escapes the loop.
            // Errors while logging are swallowed so the original exception still propagates.
            if (!succeeded && service != null) {
                try {
                    // log the failure note of the service that failed to load
                    getLogger().logError(RB.getString(this, "JRunSE.ServiceFailureNote." + service));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Display a stack trace for an exception in the error stream and optionally to the servlet client.
     * This method takes care of logging the error and sending a condensed form to the client with
     * the proper error code.
     * @param req The request that caused the error (can be null when not in servlet context)
     * @param res The response to send the error to (if known)
     * @param error Text shown to user before exception is displayed
     * @param ex exception to display
     */
    protected void servletError(ServletRequest req, JRunResponse res, String error, Throwable ex) {
        StringWriter strw = new StringWriter();
        printException(ex, new PrintWriter(strw));
        // Defaults to 500 unless the exception is a JRunServletException carrying its own status
        // code.
        int errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        if (ex instanceof JRunServletException) {
            errorCode = ((JRunServletException) ex).getErrorCode();
        }
        servletError(req, res, error, strw.toString(), ex, errorCode, false);
    }

    /**
     * Print an exception and its stack trace.
     * <p>A ServletException with a root cause is printed as its class name and message,
     * followed by the stack trace of the root cause. Other throwables that are not
     * ServletExceptions are printed as their message followed by their stack trace.
     * If the throwable is of type SQLException, the next exception is printed recursively.</p>
     * @param ex Throwable exception reference that holds stack trace information.
     * @param pw Print writer to write to.
     */
    private void printException(Throwable ex, PrintWriter pw) {
        if (ex != null) {
            // A ServletException with a root cause is printed as its class and message, followed
            // by the cause's stack trace. Without a root cause, only its own stack trace is
            // printed.
            if (ex instanceof ServletException) {
                Throwable cause = ((ServletException) ex).getRootCause();
                if (cause != null) {
                    pw.println(ex.getClass().getName() + ": " + ex.getMessage());
                    ex = cause;
                }
            } else
                pw.println(ex.getMessage());
            ex.printStackTrace(pw);
            // SQLException chains are followed recursively, so every linked exception is printed.
            if (ex instanceof SQLException) {
                SQLException t2 = ((SQLException) ex).getNextException();
                if (t2 != null)
                    printException(t2, pw);
            }
        }
    }

    /**
     * Get and return the URI of a custom error page for an exception or error code.
     * Exception types are looked up as <code>web-app.error-page.exception-type.&lt;class&gt;</code>,
     * including superclasses and the root cause of a ServletException; error codes
     * as <code>web-app.error-page.error-code.&lt;code&gt;</code>.
     * @param throwable Exception reference or null if no exception was generated.
     * @param errorCode Error status used when no exception handler is found.
     * @return URI to generate as the error page.
     */
    public String getCustomErrorHandler(Throwable throwable, int errorCode) {
        String uri = null;
        if (webProps == null)
            return null;

        if (throwable != null) {
            String exceptionName;
            Class type = null;
            // The class hierarchy is walked from the thrown class up to, but not including,
            // Object. For example, a FileNotFoundException checks FileNotFoundException,
            // IOException, Exception and Throwable, and the first mapped page wins.
            for (type = throwable.getClass(); true; type = type.getSuperclass()) {

                // The Class for java.lang.Object is looked up once and cached in a static field.
                if (type.equals(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass))
                    break;

                exceptionName = type.getName();
                uri = webProps.getProperty("web-app.error-page.exception-type." + exceptionName);
                if (uri != null)
                    break;
            }
            // Falls back to the root cause's handler. A null cause, or a cause with no handler,
            // ends in the error-code lookup.
            if (uri == null && (throwable instanceof ServletException)) {
                uri = getCustomErrorHandler(((ServletException) throwable).getRootCause(), errorCode);
            }
        }
        // The error-code page is used only when no exception page matched.
        if (uri == null) {
            uri = webProps.getProperty("web-app.error-page.error-code." + errorCode);
        }
        return uri;
    }

    /**
     * Send a caught exception in the form of a servlet error to a client.
     * This method for out of servlet context errors. It calls the same
     * method used when running in servlet context but passes a null
     * request object and a null exception.
     */
    protected void servletError(JRunResponse res, String error, String msg) {
        servletError(null, res, error, msg, null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, false);
    }

    /**
     * Send a caught exception in the form of a servlet error to a client.
     * This method assumes it is caled from within a catch stetment and displays
     * a string containing information about the error followed by a stack trace.
     * The message contains both a high level summary and lower level details.
     * The reply is formatted as a preformatted html message:
     * <PRE>
     * <B>error:</B>
     *
     * msg
     * </PRE>
     * The response is closed unless keepOpen option is specified.
     * @param req The request that caused the error (can be null when not in servlet context)
     * @param res The response to send the error to (if known)
     * @param error The error text
     * @param msg a text message describing the error
     * @param ex the exception containing the stack trace (can be null)
     * @param keepOpen keep the response stream open (otherwise it is closed)
     */
    protected void servletError(ServletRequest req, JRunResponse res,
                                String error, String msg, Throwable ex, int code, boolean keepOpen) {
        // Both texts are HTML-escaped before being put in the page. A null error is appended as
        // the text "null".
        StringBuffer buf = new StringBuffer(300)
                .append("<PRE>\n<B>")
                .append(escapeHtml(error));
        if (msg != null)
            buf.append(':');
        buf.append("</B>\n\n");
        if (msg != null)
            buf.append(escapeHtml(msg)).append('\n');
        buf.append("</PRE>\n");

        try {
            // Once the response is committed, the status can no longer be sent, so the error text
            // is appended to the body that was already started.
            if (!res.isCommitted()) {
                res.sendError(code, buf.toString(), ex, keepOpen);
            } else {
                try {
                    PrintWriter writer = res.getWriter();
                    writer.println("<h1>" + code + " Internal Server Error</h1>");
                    writer.println(buf.toString());
                } catch (IllegalStateException ise) {
                    ServletOutputStream output = res.getOutputStream();
                    output.println("<h1>" + code + " Internal Server Error</h1>");
                    output.println(buf.toString());
                }
            }
            if (!keepOpen) {
                res.close();
            }
        } catch (IOException ioe) {
            // ignore IOExceptions
        }
    }

    /**
     * Encode the HTML special characters of a text for display in a page.
     */
    private static String escapeHtml(String text) {
        // A null text stays null rather than becoming an empty string.
        if (text == null)
            return null;
        StringBuffer out = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Obtain a handle to ServletRequest object from the current WorkerThread object;
     * return null if no such object exists
     */
    ServletRequest getRequestFromThread() {
        Thread thisThread = Thread.currentThread();
        if (thisThread instanceof WorkerThread) {
            return (ServletRequest) ((WorkerThread) thisThread).getServletRequest();
        }
        return null;
    }


    /**
     * Runs every servlet of the chain in turn. Listeners always get the end notification, even on
     * failure.
     */
    void runServlet(JRunChain chain, ForwardRequest request, JRunResponse res)
            throws IOException, ServletException {

        notifyStartRequest(request);
        HttpServletRequest req = request; // request passed along the servlet chain
        res.setJRun(this);
        res.setChain(chain);
        res.resetContent();
        try {
            JRunChain c = res.getChain();
            String name;
            while ((name = c.nextServlet()) != null) {
                res.setRequest(req);
                request.setServletName(name);
                req.getRequestedSessionId();
                Servlet servlet = getServletReference(name);
                boolean security_clear = true;
                // if not trying to get login page, need to check password
                if (!request.isAuthenticating()) {
                    if (authenticator != null) {
                        security_clear = authenticator.authenticate(request, res);

                        // a security check request is not passed on to the servlet
                        if ((security_clear == true) &&
                                authenticator.isSecurityCheck(request)) {
                            security_clear = false;
                        }
                        if (security_clear) {

                            security_clear = authenticator.checkConstraints(request, res);
                        }
                    }

                } else {
                    request.setAuthenticating(false);
                }
                if (security_clear) {
                    invoker.service(servlet, req, res);
                    res.close();
                }
                // Between chained servlets, the next servlet receives a request built from the
                // previous output, and the response is reset.
                if (!c.isEmpty()) {
                    req = res.getChainedRequest(req);
                    res.forceReset();
                }
            }
        } catch (ServletException se) {
            throw se;
        } catch (IOException ioe) {
            throw ioe;
        } catch (RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            // Checked throwables that are not IOException or ServletException are wrapped in a
            // ServletException, so callers see only the declared types.
            throw new ServletException(t.getMessage(), t);
        } finally {
            notifyEndRequest(request);
        }
    }

    protected void preloadServlets() throws ServletException {
        Vector servletNames = WebAppUtil.getServletNames(webProps);
        if (servletNames == null)
            return; // There are no servlets, so there is no reason to process them.
        for (int i = 0; i < servletNames.size(); i++) {
            String key = (String) servletNames.elementAt(i);
            // web-app.servlet.<servletName>.load-on-startup
            if (webProps.containsKey("web-app.servlet." + key + ".load-on-startup") == false)
                continue;
            // Preload failures are only logged, so one bad servlet does not stop the application
            // from starting.
            try {
                // just load and cache the servlet
                getServletReference(key);
            } catch (UnavailableException notAvailable) {
                if (getLogger().isErrorEnabled())
                    getLogger().logError(RB.getString(this, "JRunSE.ErrorPreloadingServlet", key), notAvailable);
            } catch (Throwable other) {
                if (getLogger().isErrorEnabled())
                    getLogger().logError(RB.getString(this, "JRunSE.ErrorPreloadingServlet", key), other);
            }
        }
    }

    /*****************************************
     * ServletInvoker interface
     ****************************************/

    /**
     * Unsupported. This is last onvoker in default chain.
     */
    public void setNextInvoker(ServletInvoker next) {
    }

    /**
     * do-nothing bottom of service chain calls servlet
     */
    public void service(Servlet servlet, HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // record the request time
        ServletConfig cfg = servlet.getServletConfig();
        // The request start time is recorded only for configs created by JRun.
        if (cfg instanceof JRunServletConfig)
            ((JRunServletConfig) cfg).setReqTime(WorkerThread.currentTimeMillis());

        Thread thisThread = Thread.currentThread();
        if (thisThread instanceof WorkerThread) {
            WorkerThread worker = (WorkerThread) thisThread;
            // The thread's current request is swapped in for the call and restored in finally, so
            // nested dispatches see their own request and the outer one gets its request back.
            ServletRequest old = (ServletRequest) worker.getServletRequest();
            worker.setServletRequest(req);
            try {
                servlet.service(req, res);
            } finally {
                worker.setServletRequest(old);
            }
        } else {
            servlet.service(req, res);
        }
    }


    /**
     * Invoke a servlet by name.
     */
    public void service(String name, HttpServletRequest req, HttpServletResponse res) {
        JRunResponse jres = JRunResponse.create(res, this);
        RequestDispatcher rd = getNamedDispatcher(name);
        if (rd == null) {
            try {
                jres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, RB.getString(this, "Invoker.NoServlet", name));
            } catch (IOException e) {
                servletError(req, jres, req.getRequestURI(), e);
            }
        } else {
            // generate a forward request
            HttpServletRequest jreq = null;
            // The request wrapper kept on the connection is reused and reset rather than replaced,
            // because other code may already hold a reference to it.
            Object wrapper = ((ServletConnection) req).getRequestWrapper();
            if (wrapper instanceof JRunRequest) {
                jreq = (JRunRequest) wrapper;
                ((JRunRequest) jreq).reset(); // a new request wrapper isn't needed and jreq may be referenced already.  
            } else {
                jreq = new JRunRequest(req, getLogger());
                ((ServletConnection) req).setRequestWrapper(jreq);
            }

            // generate a forward request
            String query = jreq.getQueryString();
            // With a query string, the request is rewrapped as a forward request carrying the
            // parsed parameters.
            if (query != null) {
                MultiKeyContainer qvec = new MultiKeyContainer();
                qvec.addQueryString(query);
                jreq = ForwardRequest.create(jreq, this,
                        jreq.getRequestURI(), jreq.getContextPath(), jreq.getServletPath(),
                        jreq.getPathInfo(), query, qvec);
            }

            try {
                rd.forward(jreq, jres);
            } catch (IOException ioe) {
                servletError(jreq, jres, jreq.getRequestURI(), ioe);
            } catch (ServletException se) {
                servletError(jreq, jres, jreq.getRequestURI(), se);
            } catch (RuntimeException re) {
                servletError(jreq, jres, jreq.getRequestURI(), re);
            }
        }
    }


    /**
     * Invoke a servlet by requestURL
     */
    public void service(HttpServletRequest req, HttpServletResponse res) {
        JRunResponse jres = JRunResponse.create(res, this);
        String query = req.getQueryString();
        // Example: with context path "/app", URI "/app/x" becomes "/x", and URI "/app" becomes "",
        // which triggers the redirect below.
        String url = req.getRequestURI().substring(contextPath.length());
        if (!url.startsWith("/")) {
            // redirect to the root to prevent annoying relative addressing problems
            StringBuffer redirect = new StringBuffer(contextPath);
            redirect.append("/");
            if (query != null) {
                redirect.append('?');
                redirect.append(query);
            }

            String encodedRedirect = ((ServletConnection) jres).encodeRedirectUrl(redirect.toString());

            // The POST warning is produced only when debug logging is on. The redirect itself
            // happens either way.
            if (getLogger().isDebugEnabled() &&
                    "POST".equals(req.getMethod())) {
                String warning = "Client sent POST request to context URL. Some clients will lose POST information" +
                        " when redirecting to another URL." +
                        "To avoid the redirect, the client should be POSTing" +
                        " to the URL: " + encodedRedirect;
                getLogger().logDebug(warning);
            }
            try {
                jres.sendRedirect(encodedRedirect);
            } catch (IOException e) {
                servletError(req, jres, req.getRequestURI(), e);
            }
            return;
        }

        // generate a forward request
        HttpServletRequest jreq = null;
        Object wrapper = ((ServletConnection) req).getRequestWrapper();
        if (wrapper instanceof JRunRequest) {
            jreq = (JRunRequest) wrapper;
            ((JRunRequest) jreq).reset(); // a new request wrapper isn't needed and jreq may be referenced already.  
        } else {
            jreq = new JRunRequest(req, getLogger());
        ((ServletConnection) req).setRequestWrapper(jreq);
        }

        try {
            if (query != null) {
                // The query is put back on the URI so the dispatcher sees the full path.
                // Dispatchers are cached per full string, query included.
                url = url + '?' + query;
            }
            RequestDispatcher rd = getRequestDispatcher(url);
            rd.forward(jreq, jres);
        } catch (IOException ioe) {
            servletError(jreq, jres, jreq.getRequestURI(), ioe);
        } catch (ServletException se) {
            servletError(jreq, jres, jreq.getRequestURI(), se);
        } catch (RuntimeException re) {
            servletError(jreq, jres, jreq.getRequestURI(), re);
        }
    }


    /*****************************************
     * Service interface
     ****************************************/

    public void destroy() {
        // The unsynchronized test is a fast path. The flag is checked and set again under the
        // lock, so only one thread runs the teardown.
        if (destroyed)
            return; // protect against double destroys
        synchronized (this) {
            if (destroyed)
                return;
            destroyed = true;
        }
        // Application servlets are destroyed first. The services they may depend on are destroyed
        // after, in reverse load order.
        servletLoader.destroyAll(true); // do their own callback
        super.destroy();
        Servlet srv;
        if (loadedServices != null) {
            for (int i = loadedServices.size() - 1; i >= 0; i--) {
                srv = (Servlet) loadedServices.elementAt(i);
                if (!isWebApp()) {
                    getLogger().logInfo(RB.getString(this, "JRunSE.Destroying", srv.getServletConfig().getServletName()));
                } else {
                    getLogger().logDebug(RB.getString(this, "JRunSE.Destroying", srv.getServletConfig().getServletName()));
                }
                getLogger().flush();
                // One service failing to destroy is logged, and the remaining services are still
                // destroyed.
                try {
                    srv.destroy();
                } catch (Throwable e) {
                    getLogger().logError(RB.getString(this, "JRunSE.Destroying", srv.getServletConfig().getServletName()), e);
                }
            }
            loadedServices = null;
        }
    }

    /*
     * Tests whether the servlet is one of the loaded services or this context itself.
     */
    protected boolean isService(Servlet srv) {
        boolean isaservlet = false;
        if (loadedServices != null) {
            for (int i = 0; i < loadedServices.size(); i++) {
                // Comparison is by identity, not equals.
                if (loadedServices.elementAt(i) == srv) {
                    isaservlet = true;
                    break;
                }
            }
        }
        if (!isaservlet && srv == this)
            isaservlet = true;
        return isaservlet;
    }

    /**
     * Get and return the JRun properties of this context.
     * @return the properties loaded by loadConfig()
     */
    public JRunProperties getProps() {
        return props;
    }

    /*****************************************
     * ServletLoader interface
     ****************************************/

    /**
     * Get and return the servlet instance with the specified name.
     * If necessary, this method will load the servlet class, create
     * an instance of it, and initialized it.
     */
    public Servlet getServlet(String name) throws ServletException {
        try {
            return getServletReference(name);
        } catch (ServletException e) {
            // A missing class is reported as null rather than as an exception. Any other failure
            // is rethrown.
            if (e.getRootCause() instanceof java.lang.ClassNotFoundException) {
                if (getLogger().isDebugEnabled())
                    getLogger().logDebug(RB.getString(this, "JRunSE.ServletNotFound", name), e);
                return null;
            } else
                throw e;
        }
    }

    /**
     * Returns a reference to the Servlet object with the
     * specified name, reloading it if its class has been modified.
     */
    public Servlet getServletReference(String name) throws ServletException {
        // remove double (and redundant) slashes from name
        name = trimDuplicateSlashes(name);
        // is the given servlet already loaded?
        Servlet servlet = servletLoader.loadServlet(name);
        // Null means the loader could not supply a servlet for this name.
        if (servlet == null)
            return null;

        // reload servlet if necessary
        long now = WorkerThread.currentTimeMillis();
        // Reload checks apply only to classes from the web application's own loaders, and a
        // negative interval turns them off. Classes from the server class loader are never
        // reloaded here.
        if (((servlet.getClass().getClassLoader() instanceof JRunServletLoader) || (servlet.getClass().getClassLoader() instanceof JSPClassLoader)) &&
                (reloadCheckInterval >= 0))
            if ((now - reloadCheckTime) > reloadCheckInterval) {
                // The timestamp is updated before taking the lock, so at most one request per
                // interval goes on to check for modified classes. The other requests return the
                // cached instance without waiting.
                reloadCheckTime = now;
                synchronized (servletLoaderLock) {
                    if (servletLoader.isClassModified(name)) {
                        // A changed servlet class throws away the whole loader, because classes
                        // from the old loader cannot be mixed with new ones. Every servlet is
                        // destroyed, a fresh loader is created, and load-on-startup servlets are
                        // preloaded again.
                        if (servlet.getClass().getClassLoader() instanceof JRunServletLoader) {
                            if (getLogger().isDebugEnabled())
                                getLogger().logDebug(RB.getString(this, "JRunSE.ReloadingAll", name));
                            destroyAll();
                            servletLoader = servletLoader.createServletLoader();
                            preloadServlets();
                            // give the session manager the new class loader
                            if (sessionContext != null)
                                sessionContext.setClassLoader(servletLoader);
                            try {
                                servlet = servletLoader.loadServlet(name);
                                if (servlet == null)
                                    return null;
                            } catch (Exception ex) {
                                log("getServlet \"" + name + "\"", ex);
                                return null;
                            }
                        } else {
                            if (getLogger().isDebugEnabled())
                                getLogger().logDebug(RB.getString(this, "JRunSE.ReloadingJSP", name));
                            servlet = servletLoader.reloadServlet(name);
                        }
                    }
                }
            }
        return servlet;
    }

    /**
     * Return an enumeration of loaded servlets
     */
    public Enumeration getServlets() {
        return servletLoader.getServlets();
    }

    /**
     * Return an enumeration of names of loaded servlets
     */
    public Enumeration getServletNames() {
        return servletLoader.getServletsHash().keys();
    }

    /**
     * Return date the named servlet was loaded or null if its not loaded
     */
    public Calendar getTimeLoaded(String name) {
        return servletLoader.getTimeLoaded(name);
    }

    public Calendar getLastRequestTime(String name) {
        return servletLoader.getLastRequestTime(name);
    }

    /**
     * Returns the Class object for the specified servlet name.
     */
    public Class loadClass(String name)
            throws ClassNotFoundException {
        return servletLoader.loadClass(name);
    }

    /**
     * Remove the named servlet from the loader.
     */
    public void unloadServlet(String name)
            throws ServletException {
        servletLoader.unloadServlet(name);
    }

    public Servlet reloadServlet(String name)
            throws ServletException {
        return servletLoader.reloadServlet(name);
    }

    public void destroyAll() {
        servletLoader.destroyAll();
    }

    /*****************************************
     * ServletContext interface
     ****************************************/

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String key, Object obj) {
        // A null value is ignored. It does not remove an existing attribute.
        if (obj != null)
            attributes.put(key, obj);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public int getMajorVersion() {
        // Version values 2 and 2 are reported here.
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    /**
     * Return the servlet context for another context hosted by this server,
     * or null if it cannot be initialized.
     */
    public ServletContext getContext(String path) {
        // The path must begin with '/'.
        if (path.indexOf('/') != 0)
            throw new IllegalArgumentException();
        JRunSE jvm = (JvmContext) ((ServletService) this).getServletContext();
        // Contexts are looked up among the JVM context's mappings for this application's host.
        Mapping[] mappings = (Mapping[]) jvm.getAttribute(contextHostAttr);
        path = Mapping.findMatchingPrefix(mappings, path);
        try {
            return (ServletContext) jvm.getServletReference(path);
        } catch (ServletException e) {
            ((ServletService) this).getLogger().logError("Error initializing {0}", e);
            return null;
        } catch (ClassCastException e) {
            ((ServletService) this).getLogger().logError("Error initializing {0}", e);
            return null;
        }
    }

    /**
     * Return a URL for the specified resource in the web application.
     */
    public URL getResource(String name) {
        return resourceMgr.getResourceURL(name);
    }

    /**
     * Return a handle on the resource with the the specified name.
     * The result must be closed by the called when done with it.
     */
    public InputStream getResourceAsStream(String name) {
        try {
            return resourceMgr.getResourceAsStream(name);
        } catch (IOException ioe) {
            if (getLogger().isWarningEnabled())
                getLogger().logWarning(RB.getString(this, "JRunSE.ResourceIOException", name), ioe);
        }
        return null;
    }

    /**
     * Return the real path on the OS file system for a web application path.
     */
    public String getRealPath(String path) {
        return resourceMgr.getRealPath(path);
    }

    /**
     * Change path in URL to file path using the path translation properties.
     * @return value (absolute file path)
     */
    String translatePath(String path) {
        Enumeration e = getProps().getPathTransKeys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = getProps().getPathTransValue(key);
            // Keys are matched case-insensitively anywhere in the path, and the first matching key
            // wins. Example: key "/docs", value "C:\\web", path "/Docs/a.html" gives
            // "C:\\web/a.html", and the slashes are then turned into the platform separator.
            int index = path.toLowerCase().indexOf(key.toLowerCase());
            if (index >= 0) {
                return (val + path.substring(index + key.length(), path.length()))
                        .replace('\\', File.separatorChar).replace('/', File.separatorChar);
            }
        }
        return path;
    }

    /**
     * Return a dispatcher for the servlet at the specified URI.
     * Throws an IllegalArgumentException if the URI is null or does not
     * start with a slash.
     * @see RequestDispatcher#forward
     * @see RequestDispatcher#include
     */
    public RequestDispatcher getRequestDispatcher(String uri) {
        if (uri == null)
            throw new IllegalArgumentException(RB.getString(this, "JRunSE.UriNullError"));
        // The URI must begin with '/'.
        if (uri.indexOf('/') != 0)
            throw new IllegalArgumentException(RB.getString(this, "JRunSE.UriNoLeadingSlashError"));

        // Dispatchers are cached per URI string, so repeated lookups of the same URI share one
        // instance.
        RequestDispatcher rd = (RequestDispatcher) rdCache.get(uri);
        if (rd != null)
            return rd;
        rd = new JRunRequestDispatcher(contextPath, uri, this);
        rdCache.put(uri, rd);
        return rd;
    }

    /**
     * Return a named dispatcher for the servlet (or comma separated servlets) with
     * the specified name, or null if a name is invalid.
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        RequestDispatcher rd = (RequestDispatcher) ndCache.get(name);
        if (rd != null)
            return rd;
        // this is a sanity check on the names only, we don't actually save
        // a valid sequence but that is okay.  When it is time to add it,
        // the alias will be resolved.
        try {
            int len = name.length();
            // Example: "a, b" checks "a" and "b" after trimming. Each name is loaded as a side
            // effect. An empty name passes the check and gets a dispatcher.
            for (int cstart = 0, cend = 0; cstart < len; cstart = cend + 1) {
                cend = name.indexOf(',', cstart);
                if (cend == -1)
                    cend = len;
                if (getServletReference(name.substring(cstart, cend).trim()) == null)
                    return null; // A bad servlet name was found
            }
        } catch (ServletException e) {
            // its an invalid servlet name, return null
            return null;
        }
        rd = new JRunNamedDispatcher(name, this);
        ndCache.put(name, rd);
        return rd;
    }


    public Mapping[] getServletMappings() {
        return servletMaps;
    }

    /**
     * Return the MIME type of the named file as defined in the properties.
     */
    public String getMimeType(String filename) {
        // The extension after the last dot is lowercased, so "x.TAR.GZ" looks up "gz". A name with
        // no dot has no type.
        int index = filename.lastIndexOf('.');
        if (index == -1)
            return null;    // default to something? or don't send set content type header at all?
        String ext = filename.substring(index + 1).toLowerCase();
        String result = null;
        // Mappings in web.xml take precedence over the JRun property mappings.
        if (webProps != null) // props hasn't been initialized
            result = webProps.getProperty("web-app.mime-mapping." + ext);
        if (result == null)
            result = ((OrderedProperties) props).getProperty("webapp.mime-mapping." + ext);
        return result;
    }


    /**
     * Return information about the server implementing the servlet context spec.
     */
    public String getServerInfo() {
        return RB.getString(this, "JRun.Product") + " " + RB.getString(this, "JRun.Version");
    }

    /*****************************************
     * JRun public methods
     ****************************************/

    public boolean isService(String alias) {
        boolean isService = false;
        String services = getInitParameter("jrun.services");
        if (services != null) {
            int len = services.length();
            // The jrun.services value is a comma-separated list compared after trimming. An alias
            // matches only a whole entry.
            for (int cstart = 0, cend = 0; cstart < len; cstart = cend + 1) {
                cend = services.indexOf(',', cstart);
                if (cend == -1)
                    cend = len;
                if (services.substring(cstart, cend).trim().equals(alias)) {
                    isService = true;
                    break;
                }
            }
        }
        return isService;
    }

    /**
     * Resolve a service alias to the service class name.
     * This method looks up the alias as the servlet.alias.class property.
     * If the class name is not found the alias value is always returned
     */
    public String getNameFromAlias(String alias) {
        String classname = null;
        // Resolution order: "<alias>.class" (skipped for listed services), then the web.xml
        // servlet-class, then a jsp-file compiled by the translator, and finally the alias itself.
        if (!isService(alias))
            classname = getInitParameter(alias + ".class");
        if (classname == null && webProps != null) {
            classname = webProps.getProperty("web-app.servlet." + alias + ".servlet-class");
            if (classname == null && jspTranslator != null) {// If no servlet-class attribute exists.
                String jspPage = webProps.getProperty("web-app.servlet." + alias + ".jsp-file");
                if (jspPage != null) {
                    // translate this page
                    try {
                        jspTranslator.translatePage(jspPage, true);
                    } catch (ServletException e) {
                        getLogger().logWarning(RB.getString(this, "JRunSE.TranslationError", jspPage), e);
                        // A page that fails to translate yields null, not the alias.
                        return null;
                    }
                    return jspTranslator.getServletName(jspPage);
                }
            }
        }
        if (classname == null)
            classname = alias;
        return classname;
    }


    /*****************************************
     * Logging through the service logger.
     ****************************************/

    /** Log an info message */
    public void log(String message) {
        Logger log = getLogger();
        if (log.isInfoEnabled())
            log.logInfo(message);
    }

    /**
     * Log an error message and the stack trace fro an exception.
     */
    public void log(String message, Throwable t) {
        Logger log = getLogger();
        if (log.isErrorEnabled())
            log.logError(message, t);
    }

    /**
     * Log an error message and the stack trace fro an exception.
     */
    public void log(Exception e, String msg) {
        log(msg, e);
    }

    public Enumeration getLoadedServletNames() {
        return servletLoader.getServletClassNames();
    }

    /**
     * Cause the servlet loader to load a servlet with the specified name.
     * This method differs from getServlet() in that it throws a ServletException
     * if the servlet is already loaded or cannot be loaded.
     * @param name Package and class name of the servlet to load.
     * @return Reference to the servlet that was loaded
     */
    public Servlet loadServlet(String name) throws javax.servlet.ServletException {
        // Unlike getServlet, loading an already loaded name is an error here.
        if (getTimeLoaded(name) != null)
            throw new ServletException(RB.getString(this, "JRunSE.ServletAlreadyLoaded", name));
        Servlet servlet = getServletReference(name);
        // getServletReference returns null if it can't be loaded
        if (servlet == null)
            throw new ServletException(RB.getString(this, "JRunSE.ErrorLoadingServlet", name));
        return servlet;
    }

    /**
     * Get and return the resource object used to authorize access to webserver files.
     * Thsi call will return null if no resource authenticator has been registered.
     * @return An instance of a class implementing the <code>ResourceAuthenticator</code> interface.
     */
    public ResourceAuthenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Get and return a reference to the servlet session manager.
     * @return the session manager service, or null if none is registered.
     */
    SessionManager getSessionManager() {
        return sessionContext;
    }


    /**
     * Get and return a handle to the system class loader for the server.
     * This value is system specific
     */
    public static ClassLoader getServerClassLoader() {
        return serverClassLoader;
    }

    /**
     * Set the system class loader for the server.
     */
    public static void setServerClassLoader(ClassLoader loader) {
        serverClassLoader = loader;
    }


    /**
     * Notify RequestEventListeners that a servlet is starting to execute.
     * <b>Invoked by JRun. Do not call directly!</b>
     * @param req request that is starting
     */
    public void notifyStartRequest(HttpServletRequest req) {
        if (requestEventListeners != null)
            for (int i = 0; i < requestEventListeners.size(); i++)
                ((RequestEventListener) requestEventListeners.elementAt(i)).startRequest(req);
    }

    /**
     * Notify RequestEventListeners that a servlet has finished executing.
     * <b>Invoked by JRun. Do not call directly!</b>
     * @param req the request jut finished
     */
    public void notifyEndRequest(HttpServletRequest req) {
        if (requestEventListeners != null)
            for (int i = 0; i < requestEventListeners.size(); i++)
                ((RequestEventListener) requestEventListeners.elementAt(i)).endRequest(req);
    }


    /**
     * Remove any duplicate slashes in a path and shorten each "..." by one dot.
     */
    private String trimDuplicateSlashes(String path) {
        int slashindex;
        // Example: "a///b" becomes "a/b". Runs of three or more dots shrink to "..", so "/x..../y"
        // becomes "/x../y".
        while ((slashindex = path.indexOf("//")) >= 0)
            path = new StringBuffer(path.substring(0, slashindex))
                    .append(path.substring(slashindex + 1)).toString();
        while ((slashindex = path.indexOf("...")) >= 0)
            path = new StringBuffer(path.substring(0, slashindex))
                    .append(path.substring(slashindex + 1)).toString();
        return path;
    }

    /*****************************************
     * NameSpace interface
     ****************************************/

    /**
     * Bind the object to the specified context-relative name.
     */
    public void bindName(String contextRelativeName, Object o) {
        _naming.bindName(contextRelativeName, o);
    }

    /**
     * Unbind the object that has the specified context-relative name.
     */
    public void unbindName(String contextRelativeName) {
        _naming.unbindName(contextRelativeName);
    }

    /**
     * Retrieve the object bound to the specified context-relative name.
     */
    public Object resolveName(String contextRelativeName) {
        return _naming.resolveName(contextRelativeName);
    }

    /**
     * The number of bound names.
     */
    public int getNameCount() {
        return _naming.getNameCount();
    }

    /**
     * An enumeration of the bound names.
     */
    public Enumeration getNames() {
        return _naming.getNames();
    }

    /**
     * Tests if this name is bound
     */
    public boolean containsName(String contextRelativeName) {
        return _naming.containsName(contextRelativeName);
    }

    /**
     * Wrapper for Class.forName()
     */
    static Class classForName(String className) {
        Class type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // ClassNotFoundException is turned into an Error, so callers need no checked handling.
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return type;
    }
}
