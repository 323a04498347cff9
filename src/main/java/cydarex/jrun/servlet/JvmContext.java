/*
 * Acts as the JVM-level servlet engine. It routes each incoming request to the application context
 * whose host and path mapping matches, or answers with an error when none does. loadMappings reads
 * "webapp.mapping.*" init parameters into Mapping arrays and stores them as attributes keyed
 * "webapp.host." plus a host name, with the bare "webapp.host." key as the default table.
 * getContext reads those arrays back, trying progressively looser host keys, and then takes the
 * first prefix match. Both dispatch methods go through getContext and either hand the request to
 * the matched JRunSE or fall back to noApp. Configuration comes from "/local.properties", found
 * under the server root directory through the global name space.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.Resource;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.ResourceContainerManager;
import cydarex.jrun.resource.VirtualResourceContainer;
import cydarex.jrun.util.RB;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents a particular JVM. It is basically just like
 * an instance of JRunSE, except that it contains a list of all
 * other JRunSE ServletContexts running in the same JVM.
 */
public class JvmContext extends JRunSE {
    
    /**
     * Init parameter names starting with this prefix declare URL mappings, and the rest of the
     * name is the mapping spec, e.g. "webapp.mapping./app" with value "app1" maps "/app" to
     * "app1".
     */
    private static final String MAP_PREFIX = "webapp.mapping.";

    public void init() throws ServletException {
        getLogger().logInfo(RB.getString(this,"JRunSE.OSInfo"));
        getLogger().logInfo(RB.getString(this,"JRunSE.VMInfo"));
        getLogger().logInfo(RB.getString(this,"JRunSE.Starting", 
                                         getServerInfo(), 
                                         getServletName()));
        // The "jrun.locale" parameter is applied only when the servlet context is not itself a
        // JRunSE, and applying it changes the JVM-wide default Locale before base initialisation
        // runs.
        if (!(getServletContext() instanceof JRunSE)) {
            setLocale(getInitParameter("jrun.locale"));
        }
        super.init();
    }

    /**
     * Parameter names come from the loaded properties, so loadMappings sees every "webapp.*" key
     * from local.properties, not only servlet config entries.
     */
    public Enumeration getInitParameterNames() {
        return getProps().getInitParameterNames();
    }

    public ServletContext getContext(String path) {
        return getContext(null, -1, path);
    }

    /**
     * Host tables are tried in this order: the exact key, then the lower-cased key, then the key
     * with the port added (or the port removed if the host already has a colon), then the default.
     * For example, host "Foo.com" and port 8080 try "webapp.host.Foo.com", "webapp.host.foo.com",
     * "webapp.host.foo.com:8080" and then "webapp.host.". A null host starts straight at the
     * default key.
     */
    public ServletContext getContext(String host,
                                     int port,
                                     String path)
    {
        // try host specific map
        String hostKey = (host == null ? "webapp.host." : "webapp.host."+host);
        Mapping mapping[] = (Mapping[])getAttribute(hostKey);
        if(mapping == null) {
            // try lower case host map
            String lcKey = hostKey.toLowerCase();
            mapping = (Mapping[])getAttribute(lcKey);
            if(mapping == null) {
                // A Host header such as "foo.com:8080" already carries a port, so that branch
                // retries with just "foo.com".
                int i = lcKey.indexOf(':');
                if(i == -1) {
                    // add port number
                    if(port != -1) {
                        lcKey = lcKey + ':' + port;
                    }
                    // see if there is a map with port number
                    mapping = (Mapping[])getAttribute(lcKey);   
                } else {
                    // try without port
                    mapping = (Mapping[])getAttribute(lcKey.substring(0, i));
                }
                if(mapping == null) {
                    // try default
                    mapping = (Mapping[])getAttribute("webapp.host.");
                    // Null here means that not even a default mapping table was registered; both
                    // dispatch methods then call noApp.
                    if(mapping == null) {
                        // no matter how big the host table, there has to be
                        // a default
                        return null;
                    }
                }
            }
            
        }
        
        // mappings is an ordered array of most specific to least
        // even folder names > ext names, so first match wins
        String contextName = Mapping.findMatchingPrefix(mapping, path);
        
        // The matched target name is resolved as a servlet reference. Load failures and
        // non-context servlets are logged, and null is returned so that callers fall through to
        // noApp.
        try {
            return (ServletContext) getServletReference(contextName);
        }
        catch(ServletException e) {
            getLogger().logError(RB.getString(this, "JRunSE.AppInitError", 
                                              contextName), e);
        } catch (ClassCastException cce) { //should never occur
            getLogger().logError("Error initializing {0}", cce);
        }
        return null;
    }

    /**
     * Base services start first, and then a service named "jrun.License" must be among them, or
     * initialisation fails.
     */
    protected void initServices() throws ServletException {
        super.initServices();
        
        // validate our license
        if(findService("jrun.License") == null) {
            throw new ServletException(RB.getString(this,"JRunSE.NoLicense"));
        }
    }

    /**
     * Resolves "/localfs/<rootdir>/local.properties" through the global name space (rootdir
     * defaults to "."), binds it into a webserver-backed container, and registers this context at
     * "/jvms/<servlet name>". The returned manager is rooted at "/jvms/<servlet name>/resources".
     * A missing properties file aborts init with NoRootdir.
     */
    protected JRunResourceManager initResourceManager() throws ServletException {
        String rootDir = getStringParameter("jrun.server.rootdir", ".");
        RequestRealPathResolver resolver = new RequestRealPathResolver(this);
        VirtualResourceContainer vrc = new WebserverResourceContainer(resolver);

        //
        // A global name name space holds resources such as
        // /jvms/{jvm-name}/resources/etc/local.properties
        //
        Resource r = (Resource)GlobalNameSpace.getNameSpace().resolveName(
                                    "/localfs/"+rootDir+"/local.properties");
        if(r != null) {
            vrc.bindResource("local.properties", r);
            String name = "/jvms/"+getServletName();
            GlobalNameSpace.getNameSpace().bindName(name, this);
            return new JRunResourceManager(name+"/resources", 
                                           new ResourceContainerManager(vrc));
        }
        else {
            throw new ServletException(RB.getString(this,"JRunSE.NoRootdir",rootDir));
        }
    }
    
    /**
     * Copies "jrun.services" to "services" and derives "tempdir" from "webapp.tempdir", or
     * otherwise from the root dir. For example, root "/opt/jrun" on Unix gives "/opt/jrun//tmp".
     * Variable expansion runs after these derived properties are set.
     */
    protected JRunProperties loadConfig() {
        JRunProperties props = loadJRunProperties("/local.properties");
        props.setProperty("services", props.getInitParameter("jrun.services"));
	// determine and set tempdir
        String tempDir = props.getInitParameter("webapp.tempdir");
        if(tempDir == null) {
            tempDir = props.getInitParameter("jrun.server.rootdir") + 
                                            File.separator + "/tmp";
        }
        props.setProperty("tempdir", tempDir);
        props.setProperty("jrun.server.name", getServletName());
        props.expandVariables();
        return props;
    }
    
    /**
     * Deliberately empty, so that no servlets are loaded eagerly at the JVM level.
     */
    protected void preloadServlets() throws ServletException {
        // never preload
    }
    /**
     * Works in three passes. The first builds the per-host Mapping arrays. The second makes each
     * host listed in a "webapp.host.X" value share X's array. The third rejects two mappings that
     * have the same target but different prefixes. The returned Vector holds only the non-wildcard
     * mappings.
     */
    protected Vector loadMappings() throws ServletException {
        Mapping  mapping;
        String   name;
        String   host;
        Mapping[] mps;
        Vector mappings = new Vector();
        
        // get url prefix mappings
        Enumeration e = getInitParameterNames();
        while(e.hasMoreElements()) {
            String prop = (String)e.nextElement();
            if(prop.startsWith(MAP_PREFIX)) {
                name = prop.substring(MAP_PREFIX.length());
                mapping = new Mapping(name, getInitParameter(prop));
                // ext is non-empty only when the spec contained '*', so extension mappings such as
                // "*.jsp" are skipped at this level.
                if(mapping.ext.length() > 0) {
                    getLogger().logWarning(RB.getString(this,"JvmContext.ignoreWildCardMap", 
                                                        name));
                    continue;
                }
                mappings.addElement(mapping);

                // add to mappings for this host
                host = (mapping.host == null) ? "webapp.host." : "webapp.host."+mapping.host;
                mps = (Mapping[])getAttribute(host);
                if(mps != null) {
                    Mapping[] tmp = new Mapping[mps.length + 1];
                    System.arraycopy(mps, 0, tmp, 0, mps.length);
                    tmp[mps.length] = mapping;
                    // Re-sorting after every insertion keeps each table ordered from most to least
                    // specific, which findMatchingPrefix relies on because the first match wins.
                    Mapping.sort(tmp); // have to sort now
                    setAttribute(host, tmp);
                } else {
                    setAttribute(host, new Mapping[] { mapping });
                }
            }
        }
        
        // match up host 
        e = getInitParameterNames();
        while(e.hasMoreElements()) {
            String prop = (String)e.nextElement();
            if(prop.startsWith("webapp.host.")) {
                mps = (Mapping[])getAttribute(prop);
                if(mps == null) {
                    continue;
                }        
                String val = getInitParameter(prop);
                StringTokenizer st = new StringTokenizer(val, ",");
                while(st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    setAttribute("webapp.host."+tok.trim(), mps);
                }
            }
        }
        
        // prevent 2 different mappings from mapping to same place
        for(int i=0;i < mappings.size(); i++) {
            Mapping map1 = (Mapping)mappings.elementAt(i);
            for(int j=0;j < mappings.size(); j++) {
                Mapping map2 = (Mapping)mappings.elementAt(j);
                if(map1.target.equals(map2.target) &&
                   !map1.prefix.equals(map2.prefix))
                {
                    String n1 = (map1.host != null) ? 
                                ("//" + map1.host + map1.prefix) : map1.prefix;
                    String n2 = (map2.host != null) ? 
                                ("//" + map2.host + map2.prefix) : map2.prefix;
                    throw new ServletException(RB.getString(this,"JvmContext.differentPrefix",
                              map1.target, n1, n2));
                }
            }
        }
        return mappings;
    }
    
    /**
     * given a string of the form en, en_US, de etc., set the default locale
     */
    private void setLocale(String _s) {
        // Splits on '_' into language, country and variant, and ignores any tokens past the third.
        // For example, "en_US" becomes Locale("en","US",""). A null spec leaves the default
        // unchanged but still logs it.
        if (_s != null) {
            int c = 0;
            String[] spec = { "", "", "" };
            StringTokenizer st = new StringTokenizer(_s, "_");
            
            while (st.hasMoreElements() && (c < spec.length)) {
                spec[c++] = (String) st.nextElement();
            }
            Locale.setDefault(new Locale(spec[0], spec[1], spec[2]));
        }
        
        getLogger().logInfo(RB.getString(this,"JRunSE.Locale",Locale.getDefault()));
    }

    public Mapping[] getExpandedMappings() {
        // here we have to make sure all supercontexts are loaded
        // and add their mappings
        Mapping[] mappings = getServletMappings();
        Vector nmappings = new Vector();
        for(int i=0; i < mappings.length; i++) {
            JRunSE jrunSE = null;
            try {
                Servlet servlet = getServletReference(mappings[i].target);
                if(servlet instanceof JRunSE) {
                    jrunSE = (JRunSE)servlet;
                }
            } catch (ServletException se) {
                // skip mappings whose target cannot be loaded
                continue;
            }
            if(jrunSE != null && 
               "true".equalsIgnoreCase(jrunSE.getProps().getInitParameter("use-webserver-root"))
            ) {
                Mapping[] cmappings = jrunSE.getServletMappings();
                for(int j=0; j < cmappings.length; j++) {
                    nmappings.addElement(new Mapping(mappings[i], cmappings[j]));
                }
            }
            else {
                nmappings.addElement(mappings[i]);
            }
        }
        // convert and sort
        mappings = new Mapping[nmappings.size()];
        nmappings.copyInto(mappings);
        // The merged list is sorted again so that the combined mappings sit in specificity order.
        Mapping.sort(mappings); // have to sort now
        if(getLogger().isDebugEnabled()) {
            for(int i=0; i < mappings.length; i++) {
                getLogger().logDebug(mappings[i].toString());
            }
        }
        return mappings;
    }

    /**
     * Ignores host and port and always resolves "/" against the default host table, passing
     * pathInfo to that context.
     */
    public void dispatch(String pathInfo,
                         HttpServletRequest request, 
                         HttpServletResponse response)
    {
        JRunSE jrun = (JRunSE)getContext("/");
        if(jrun != null) {
            jrun.service(pathInfo, request, response);
        }
        else {
            noApp(request, response, pathInfo);
        }
    }

    /**
     * Uses the Host header, or the server name when it is absent, together with the full request
     * URI. getContext handles the case where the header already includes a port.
     */
    public void dispatch(HttpServletRequest request, 
                         HttpServletResponse response)
    {
        String pathInfo = request.getRequestURI();
        String host = request.getHeader("HOST");
        int port = request.getServerPort();
        if(host == null) {
            host = request.getServerName();
        }
        JRunSE jrun = (JRunSE)getContext(host, port, pathInfo);
        if(jrun != null) {
            jrun.service(request, response);
        }
        else {
            noApp(request, response, pathInfo);
        }
    }

    /**
     * Logs the missing-application message and answers with status 500. Any failure while sending
     * the error is only noted at debug level.
     */
    protected void noApp(HttpServletRequest request, 
                         HttpServletResponse response,
                         String pathInfo)
    {
        String msg = RB.getString(this, "JvmContext.NoApplication", pathInfo);
        getLogger().logError(msg);
        JRunResponse jrunResponse = JRunResponse.create(response, this);
        try {
            jrunResponse.sendError(response.SC_INTERNAL_SERVER_ERROR, msg);
        } catch(Exception e) {
            if(getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this, "JvmContext.NoAppEx"));
            }
        }    
    }
}
