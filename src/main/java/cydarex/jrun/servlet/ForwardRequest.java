package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;
import cydarex.jrun.SessionManager;
import cydarex.jrun.security.AuthenticatedPrincipal;
import cydarex.jrun.security.AuthenticationInterface;
import cydarex.jrun.util.MultiKeyContainer;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A HTTP request to support forwarding.
 */

public 
final class ForwardRequest
    extends RequestWrapper
{

    // Private Variables ---------------------------------------------------
    
    private String             context;
    private String             uri;
    private String             path;
    private String             info;
    private String             query;
    private boolean            sessionIdFromCookie;
    private boolean            sessionIdFromURL;
    private String             sessionID;
    private boolean            authenticating;
    private String             servletName;
    private JRunSE             jrun;
    private HttpServletRequest wrappedRequest;
    private MultiKeyContainer  params;
    private boolean            sessionUsed;
    
    
    // Private Constructors ------------------------------------------------
    
    private ForwardRequest(HttpServletRequest wrappedRequest,
			   JRunSE jrun,
			   String uri, String context, String path, 
			   String info, String query, MultiKeyContainer params)
    {
	// The original wrapped request is kept in its own field; parameter and session-ID fallbacks
	// read this field, not getRequest().
	super(wrappedRequest);

	this.wrappedRequest = wrappedRequest;
	// init runs before the wrapped-forward check below, so the flag it sets may be overwritten
	// there.
	init(jrun, uri, context, path, info, query, params);

        //
        // If we're wrapped by an Include or Forward request, make sure we
        // pick up any authentication status they need to track.
        //

        if (wrappedRequest instanceof ForwardRequest)
	{
            // Nested forwards are collapsed: the inner wrapper's underlying request becomes this
            // one's, and its authentication flag is carried over.
            ForwardRequest wrappedForwardRequest = 
		(ForwardRequest)wrappedRequest;

            setRequest(wrappedForwardRequest.getRequest());
            setAuthenticating(wrappedForwardRequest.isAuthenticating());
        }
    }
    
    /**
     * Resets all per-request state, because create may reuse one wrapper for successive forwards
     * on the same connection.
     */
    private void init(JRunSE jrun, String uri, String context,
		      String path, String info, String query,
		      MultiKeyContainer params)
    {
	this.uri = uri;
	this.context = context;
	this.path = path;
	this.info = info;
	this.params = params;
	this.jrun = jrun;
	this.query = query;
	// Session ID and its source flags are cleared here and resolved again by the first
	// getRequestedSessionId call.
	sessionIdFromCookie = false;
	sessionIdFromURL = false;
	sessionID = null;
	servletName = null;
	sessionUsed = false;

	// Only a ForwardRequest parent passes on its authentication flag; a null or plain parent
	// starts with false.
	HttpServletRequest parent = getRequest();
	if ((parent == null) || !(parent instanceof ForwardRequest))
	{
	    setAuthenticating(false);
	}else{
	    setAuthenticating(((ForwardRequest)parent).isAuthenticating());
	}
    }


    // Creation ----------------------------------------------------------

    static ForwardRequest create(HttpServletRequest request, JRunSE jrun)
    {
	// Starts the forward with the incoming request's own URI, context, servlet path, path info and
	// query, and no extra parameters.
	return create(
	    request, jrun, 
	    request.getRequestURI(), request.getContextPath(), 
	    request.getServletPath(), request.getPathInfo(),
	    request.getQueryString(), null);
    }

    static ForwardRequest create(HttpServletRequest request, JRunSE jrun,
				 MultiKeyContainer params)
    {
	return create(
	    request, jrun, 
	    request.getRequestURI(), request.getContextPath(), 
	    request.getServletPath(), request.getPathInfo(),
	    request.getQueryString(), params);
    }
    
    /**
     * A ServletConnection caches its wrapper; an existing ForwardRequest is re-pointed and
     * reinitialised in place instead of allocating a new one.
     */
    static ForwardRequest create(
	HttpServletRequest request, JRunSE jrun,
	String uri, String context, String path, String info,
	String query, MultiKeyContainer params)
    {
	if(request instanceof ServletConnection)
	{
	    ServletConnection cn = 
		(ServletConnection)request;
	    
	    HttpServletRequest requestWrapper = cn.getRequestWrapper();
	    
	    if (requestWrapper instanceof ForwardRequest)
	    {
		ForwardRequest fr = (ForwardRequest)requestWrapper;
		
		fr.setRequest(request);
		fr.init(jrun, uri, context, path, info, query, params);
		return fr;
	    }else{
		// The first wrapper built for a connection is stored on it so later forwards reuse it.
		ForwardRequest fr = new ForwardRequest(request, jrun,
						       uri, context, path, 
						       info, query, params);
		cn.setRequestWrapper(fr);
		return fr;
	    }

	}else{
	    return new ForwardRequest(request, jrun,
				      uri, context, path, 
				      info, query, params);
	}
    }
    
    
    // Public Methods --------------------------------------------------------
    
    void setServletPath(String path) 
    {
	this.path = path;
    }
    
    void setPathInfo(String path) 
    {
	this.info = path;
    }
    
    public String getContextPath()
    {
	return context;
    }
    
    public String getRequestURI()
    {
	return uri;
    }
    
    public String getServletPath()
    {
	return path;
    }
    
    public String getPathInfo()
    {
	return info;
    }
    
    public String getQueryString() 
    {
	return query;
    }
    
    /**
     * Forward parameters take precedence; the wrapped request is consulted only when they give no
     * value.
     */
    public String getParameter(String param)
    {
        String value = 
	    (this.params != null) ? (String)this.params.get(param) : null;
        
        if (value == null)
	{
	    value = ((ServletRequest) wrappedRequest).getParameter(param);
        }
        
        return value;
    }

    /**
     * Names come from the forward parameters first, then wrapped-request names not already
     * present, so each name appears once.
     */
    public Enumeration getParameterNames()
    {
        Enumeration names = 
	    ((ServletRequest)wrappedRequest).getParameterNames();
        
        if (this.params == null || this.params.size() == 0)
	{
            return names;
        }
        
        if (names == null || !names.hasMoreElements())
	{
            return this.params.keys();
        }
        
        Vector v = new Vector();
        while (names.hasMoreElements()) 
	{
            String name = (String)names.nextElement();
            if (!this.params.containsKey(name)) 
	    {
                v.addElement(name);
            }
        }
        
        return new SequenceEnumeration(this.params.keys(), v.elements());
    }
    
    /**
     * Forward values come first, then the wrapped request's values. For example, forward a=1 and
     * original a=2,3 give [1, 2, 3].
     */
    public String[] getParameterValues(String param)
    {
        String[] values = 
	    (this.params != null) ? this.params.getAll(param) : null;

        if (values == null || values.length == 0)
	{
            return ((ServletRequest)wrappedRequest).getParameterValues(param);
        }

	String[] wrapped = 
	    ((ServletRequest)wrappedRequest).getParameterValues(param);
        
        if (wrapped == null || wrapped.length == 0)
	{
            return values;
        }
        
        String[] multi = new String[values.length + wrapped.length];
        
        int m = 0;
        for (int i = 0; i < values.length; i++)
	{
	    multi[m] = values[i];
	    ++m;
	}

        for (int i = 0; i < wrapped.length; i++)
	{
	    multi[m] = wrapped[i];
	    ++m;
	}

        return multi;
    }
    
    public RequestDispatcher getRequestDispatcher(String path)
    {
        // A path not starting with '/' (including an empty one) is resolved against the directory
        // of the include servlet path, or else this request's servlet path. For example, base
        // "/app/x" and "y" give "/app/y"; a base without '/' adds no prefix. A null path throws.
        if (path.indexOf('/') != 0)
	{
 	    String base = (String)getAttribute("javax.servlet.include.servlet_path");
	    if (base == null)
	    {
	        base = this.path;
	    }

            path = base.substring(0, base.lastIndexOf('/')+1) + path;
        }

	return jrun.getRequestDispatcher(path);
    }

    /**
     * Returns the current session associated with this request,
     * or if the request does not have a session and creation is
     * requested, creates one.
     * If no session manager is available, this method always
     * returns null.
     *
     *@return HttpSession the session
     */
    public HttpSession getSession(boolean doCreate)
    {
        // Returns null when there is no session manager. A found or created session marks the
        // request as having used a session.
        HttpSession session = null;
        SessionManager mgr = jrun.getSessionManager();
        if (mgr != null)
	{
            // A requested ID is adopted only while the manager still finds its session.
            if (isRequestedSessionIdValid())
	    {
                sessionID = getRequestedSessionId();
            }

            if (sessionID != null)
	    {
                session = mgr.findSession(sessionID);
            }

            if (doCreate && (session == null))
	    {
                // The create call receives no ID, so the manager chooses one; the manager's ID is
                // then cached.
                session = mgr.createSession(null);
                sessionID = session.getId();
            }
        }

	if(session != null)
	{
	    sessionUsed = true;
	}

        return session;
    }
    
    /**
     * Returns the session ID specified by the client. A call
     * to {@link #isRequestedSessionIdValid} subequently
     * indicates whether the session ID is still valid.
     *
     * <p>If the client did not specify a session ID, this method
     * returns <code>null</code>.
     *
     *@return String the session ID specified by the client
     */
    public String getRequestedSessionId()
    {
        // Resolved once per init. A URL ID wins over a cookie ID, and both source flags are
        // recorded. The wrapped request's ID is used only as a last resort, and then both flags
        // stay false.
        if (sessionID == null)
	{
            SessionManager mgr = jrun.getSessionManager();
            if (mgr != null)
	    {
                String urlSessionID = mgr.getUrlSessionID(this);
                String cookieSessionID = mgr.getCookieSessionID(this);
                sessionIdFromURL = (urlSessionID != null);
                sessionIdFromCookie = (cookieSessionID != null);
                sessionID = (urlSessionID != null) ? 
		    urlSessionID : cookieSessionID;
            }

            if (sessionID == null)
	    {
                sessionID = wrappedRequest.getRequestedSessionId();
            }
        }
        
        return sessionID;
    }
    
    /**
     * Checks whether the requested session ID came in as a cookie.
     *
     *@return true if the session ID came in as a 
     *        cookie; otherwise, false
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        return sessionIdFromCookie;
    }
    
    
    /**
     * Checks whether the requested session ID came in as part of the
     * request URL.
     *
     *@return true if the session ID came in as part of a URL; 
     *        otherwise, false
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        // has been deprecated by the interface; do not use, use the
        // correct 'RL' method instead 

        return sessionIdFromURL;
    }
    

    /**
     * Checks whether the requested session ID came in as part of the
     * request URL.
     *
     *@return true if the session ID came in as part of a URL; 
     *        otherwise, false
     */
    public boolean isRequestedSessionIdURL()
    {
        return sessionIdFromURL;
    }
    
    
    /**
     * Checks whether the session ID specified by the client is still
     * valid for this request.
     *
     *@return true if this request has an id for a valid session
     *        in the current session context; otherwise, false
     */
    public boolean isRequestedSessionIdValid()
    {
        // Called first because it fills the cached sessionID that the lookup below uses.
        if (getRequestedSessionId() == null)
	{
            return false;
        }

        SessionManager mgr = jrun.getSessionManager();
        if (mgr == null || mgr.findSession(sessionID) == null)
	{
            return false;
        }
        return true;
    }

    /**
     * Returns the login of the user making this request, or 
     * null if it cannot be determined.
     *
     */
    public String getRemoteUser()
    {

        String user = null;
        Principal principal = getUserPrincipal();

        if (principal != null)
	{
            user = principal.getName();
        }
        return user;
    }

    /**
     * Returns a java.security.Principal object containing the name 
     * of the current authenticated user.
     *
     */
    public Principal getUserPrincipal()
    {
        // see if there is a user that was set by the JRun authentication
        Principal ret = null;

        // The principal stored in the session by JRun authentication comes first, and the web
        // server's remote user second. getSession(false) never creates a session.
        HttpSession session = getSession(false);
	if(session != null)
	{
	    ret = (Principal) session.getAttribute("cydarex.jrun.security.principal");
	}

        // see if the web server sent a remote user
    	if(ret == null)
	{
    	    String remoteUser = wrappedRequest.getRemoteUser();
    	    if(remoteUser != null)
	    {
    	        ret = new AuthenticatedPrincipal(remoteUser);
    	    }
        }
        return ret;
    }

    /**
     * Returns a boolean indicating whether the authenticated user is
     * included in the specified logical "role".  Role links configured
     * for the current servlet are resolved first.  If the
     * user has not been authenticated, the method returns false.
     *
     */
    public boolean isUserInRole(String role)
    {
        boolean inRole = false;

        Principal principal = getUserPrincipal();
        if(principal != null)
	{
            ResourceAuthenticator authenticator = null;
	    if(jrun != null)
	    {
		authenticator = jrun.getAuthenticator();
	    }

            if(authenticator != null)
	    {
                AuthenticationInterface authInterface =
                    authenticator.getAuthenticationService();

		// The role link is looked up under the current servlet name, which is null until
		// setServletName is called.
		String link = authenticator.getRoleLink(getServletName(), role);
                if(link != null)
		{
                    role = link;
                }

                if(authInterface != null)
		{
                    inRole = authInterface.isPrincipalInRole(principal, role);
                }
            }
        }
        return inRole;
    }

    protected void setAuthenticating(boolean in_authenticating)
    {
        authenticating = in_authenticating;

        // The flag is pushed down through every wrapped ForwardRequest so the whole chain agrees.
        if(wrappedRequest != null && wrappedRequest instanceof ForwardRequest)
	{
            ((ForwardRequest)wrappedRequest).setAuthenticating(in_authenticating);
        }
    }

    protected boolean isAuthenticating()
    {
        return authenticating;
    }

    public void setServletName(String servletName)
    {
        this.servletName = servletName;
    }

    public String getServletName()
    {
        return servletName;
    }

    public String getRealPath(String path)
    {
        return jrun.getRealPath(path);
    }

    public boolean wasSessionUsed()
    {
        return this.sessionUsed;
    }
    
}
