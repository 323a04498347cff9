package cydarex.jrun.servlet;

import cydarex.jrun.Logger;
import cydarex.jrun.Service;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.ServletInvoker;
import cydarex.jrun.ServletService;
import cydarex.jrun.security.AuthenticationInterface;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Checks Servlet/JSP requests against the security constraints of the web
 * application, handling BASIC and FORM authentication.
 *
 * FORM authentication is done by this class by sending the appropriate
 * login/error pages at the appropriate time.
 */
public class ResourceAuthenticator extends ServletService {

	/**
	 * The JRunSE instance this is associated with (also the ServletService context)
	 */
	protected JRunSE jrun;

	/**
	 * The actual authentication service
	 */
	protected AuthenticationInterface authenticationService;

	/**
	 * The type of authentication (e.g. form, basic, etc)
	 */
	protected String authenticationType;

	/**
	 * An enumeration of the values of web-app.login-config.auth-method
	 */
	protected int authMethod = 0;

	public final static int AUTH_METHOD_BASIC = 1;
	public final static int AUTH_METHOD_FORM = 2;

	/**
	 * The authentication realm
	 */
	protected String authenticationRealm;

	/**
	 * The login page
	 */
	protected String authenticationLoginPage;

	/**
	 * The login failure page
	 */
	protected String authenticationErrorPage;

	/**
	 * The session attribute used to store the state of the user's
	 * authentication.
	 */
	public final static String AUTH_STATE = "cydarex.jrun.security.authenticationState";

	/**
	 * The session is attribute values for current state of authentication
	 * AUTH_STATE_NEW_USER: new, haven't validated
	 * AUTH_STATE_IN_PROGRESS: in the process of trying to authenticate
	 * AUTH_STATE_VALID: valid user
	 */
	public final static int AUTH_STATE_NEW_USER = 0;
	public final static int AUTH_STATE_IN_PROGRESS = 1;
	public final static int AUTH_STATE_VALID = 2;

	public final static String AUTH_BASIC = "BASIC";
	public final static String AUTH_FORM = "FORM";

	/**
	 * The session attribute that stores the object that represents
	 * the attempt the user is trying to access so authentication
	 * can be reattempted.
	 */
	public final static String AUTH_REQUESTED = "cydarex.jrun.security.requestedPage";

	/**
	 * The session attribute under which the authenticated user is stored.
	 */
	public final static String AUTH_USER = "cydarex.jrun.security.principal";

	/**
	 * The page to which the login form posts.
	 */
	public final static String AUTH_PAGE = "j_security_check";

	/**
	 * The name of the attribute (URL form value) for the username
	 */
	public final static String AUTH_USERNAME = "j_username";

	/**
	 * The name of the attribute (URL form value) for the password
	 */
	public final static String AUTH_PASSWORD = "j_password";

	/**
	 * The resource constraints
	 */
	ResourceConstraint[] constraints;

	private ServletInvoker nextInvoker;

	/**
	 * Return the description for this servlet
	 */
	public String getServletInfo() {
		return RB.getString(this, "ResourceAuthenticator.ServletInfo");
	}

	/**
	 * Initialize this service, loading the appropriate class and
	 * other settings.
	 */
	public void init() {

		// The servlet context must be a JRunSE; any other context fails this cast at init.
		jrun = (JRunSE) getServletContext();

		/* Get the web properties */
		OrderedProperties webProps = (OrderedProperties) jrun.getAttribute("jrun.webprops");

		/* Build properties from the servlet's init() attributes */
		OrderedProperties initProps = new OrderedProperties();
		Enumeration e = getInitParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			initProps.put(name, getInitParameter(name));
		}

		/* Get the specified authentication service */
		String serviceName = initProps.getProperty("service");
		// Without a "service" init parameter nothing is loaded, constraints stay null and the
		// service is not registered, so every request is let through.
		if (null != serviceName) {
			// Keys under the service name prefix configure the authentication service; its "class"
			// entry names the implementation.
			OrderedProperties svcprops = PropertiesUtil.getChildren(initProps, serviceName);
			String clsName = svcprops.getProperty("class");

			try {
				/* Load and instantiate the authentication service class */
				getLogger().logInfo(RB.getString(this, "ResourceAuthenticator.Loading", serviceName));
				authenticationService = (AuthenticationInterface) Class.forName(clsName).newInstance();

				/* Initialize the authentication service */
				authenticationService.init(svcprops);

				// Also initialize it as a service with this class, if it is one
				if (authenticationService instanceof Service)
					((Service) authenticationService).init(this);

			} catch (Exception ex) {
				/* Couldn't load and invoke the class */
				getLogger().logError(ex.getMessage(), ex);
				// On any load or init failure the service is left null; BASIC then treats every
				// request as a new user and keeps sending the 401 challenge.
				authenticationService = null;
			}

			/* Get authentication-specific info */
			authenticationType = webProps.getProperty("web-app.login-config.auth-method");
			// Constraints are only built when an auth-method is configured. A value other than
			// BASIC or FORM leaves authMethod at 0, which getUser() reports as an invalid type.
			if (null != authenticationType) {
				if (AUTH_BASIC.equalsIgnoreCase(authenticationType))
					authMethod = AUTH_METHOD_BASIC;
				else if (AUTH_FORM.equalsIgnoreCase(authenticationType))
					authMethod = AUTH_METHOD_FORM;

				authenticationRealm = webProps.getProperty("web-app.login-config.realm-name");
				if (null == authenticationRealm)
					authenticationRealm = jrun.getServiceName(); // The default realm is the service name

				authenticationLoginPage = webProps.getProperty("web-app.login-config.form-login-page");
				authenticationErrorPage = webProps.getProperty("web-app.login-config.form-error-page");

				/* Get the constraints */
				OrderedProperties constraintProps = PropertiesUtil.getChildren(webProps, "web-app.security-constraint");
				Vector constraintVector = new Vector();
				Enumeration propNames = constraintProps.propertyNames();
				String constraintKey = ".url-pattern-list";
				while (propNames.hasMoreElements()) {
					String name = (String) propNames.nextElement();
					// Each constraint is found by its pattern list key, e.g.
					// "sc1.url-pattern-list" gives the base name "sc1".
					if (name.endsWith(constraintKey)) {
						ResourceConstraint rsource = createResourceConstraint(name.substring(0, name.length() - constraintKey.length()), constraintProps);
						constraintVector.addElement(rsource);
					}
				}

				/* Convert the constraints to an array of constraints */
				if (constraintVector.size() > 0) {
					constraints = new ResourceConstraint[constraintVector.size()];
					for (int i = 0; i < constraintVector.size(); i++)
						constraints[i] = (ResourceConstraint) constraintVector.elementAt(i);
				}
			}

			/* Register this service */
			registerService(this);
		}
	}

	/**
	 * Returns true when nothing is protected, for the login and error pages, for an unconstrained
	 * request, and for the posted login form whatever its outcome. A false result, and the form
	 * post, may already have had a response written by getUser().
	 */
	protected boolean authenticate(ForwardRequest req, JRunResponse res) throws ServletException, IOException {
		boolean result = true;
		if (null != constraints) {
			// The login and error pages must pass unchecked or FORM login could never show them.
			if (isLoginForm(req))
				return true;
			HttpSession session = null;
			Principal principal = null;
			String reqURI = null;
			boolean isFormValidation = isFormValidation(req);
			if (isFormValidation) {
				// Handle login form validation.
				principal = getUser(req, res);
			} else {
				result = false; // start by assuming no access
				
				// Only look up the user if a constraint is defined for this request.
				// checkConstraints() does the role checks against the same constraints.
				reqURI = getRequestURI(req);
				String methodName = req.getMethod();
				// This local hides the constraints field for the rest of the block.
				Vector constraints =getResourceConstraints(reqURI, req.getContextPath(), methodName);
				if (constraints == null || constraints.size() == 0) return true;

				if ((principal = getUser(req, res)) != null) {
					result = true;
				}          
			}
		}
		return result;
	} 

	/**
	 * Check the constraints for the given request. If the user is authenticated or not and
	 * has the appropriate role, or if there is no constraint defined for this request to
	 * the resource, then they are allowed access. Otherwise, a 403 error is generated.
	 */
	public boolean checkConstraints(ForwardRequest req, JRunResponse res) throws ServletException, IOException {
		// Only enforces roles. A request with no known user passes here; challenging it is left to
		// authenticate().
		boolean result = true;
		if (null != constraints) {
			if (isLoginForm(req))
				return true;

			HttpSession session = null;
			Principal principal = null;
			String reqURI = null;
			reqURI = req.getRequestURI();
			String tempURI = getRequestURI(req);
			String methodName = req.getMethod();
			
			// See if there is a constraint defined for the requested resource 
			Vector constraints = getResourceConstraints(tempURI, req.getContextPath(), methodName);
			if (constraints == null || constraints.size() == 0) return true;
			
			// Try to get the user
			principal = getUser(req, res);

			// If the user is valid, see if they are in any of the roles
			if (principal != null && !isUserInRoles(principal, constraints)) {
				// Return a 403 error
				getLogger().logInfo(RB.getString(this, "ResourceAuthenticator.Forbidden", principal.getName(), reqURI));
				jrun.servletError(req, res, reqURI, null, null, 403, false);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Return the user, if known, or null otherwise.
	 */
	protected Principal getUser(ForwardRequest req, JRunResponse res) throws ServletException, IOException {
		//	TODO: need to reverify principal from time to time

		Principal result = null;
		String requestedPage = null;
		ResourcePageAttributes requestedAttributes = null;
		boolean closeLoginPage = false;
		String reqURI = null;
		reqURI = req.getRequestURI();
		String tempURI = getRequestURI(req);

		// First see if the user has already been authenticated
		HttpSession session = req.getSession(false);
		int authState = AUTH_STATE_NEW_USER;
		requestedPage = null;
		if (null != session) {
			Integer integerAuthState = (Integer) session.getAttribute(AUTH_STATE);
			if (null != integerAuthState)
				authState = integerAuthState.intValue();
			// A valid user is returned from the session without checking the credentials again.
			if (AUTH_STATE_VALID == authState)
				return (Principal) session.getAttribute(AUTH_USER);
			else {
				requestedAttributes = (ResourcePageAttributes) session.getAttribute(AUTH_REQUESTED);
				if (null != requestedAttributes)
					requestedPage = requestedAttributes.page;
			}
		}

		// The user isn't known, handle the authentication appropriately
		if (AUTH_METHOD_BASIC == authMethod) {
			// Handle basic auth
			if ((AUTH_STATE_NEW_USER == authState) && (null != ((RequestWrapper) req).getHeader("Authorization"))) {
				authState = AUTH_STATE_IN_PROGRESS;
				session = ((ServletConnection) req).getSession();
			}

			if (AUTH_STATE_IN_PROGRESS == authState) {
				// The username/password has been specified, validate it
				if (null == authenticationService)
					authState = AUTH_STATE_NEW_USER;
				else {
					// The raw Authorization header goes in the password argument, with a null user
					// name.
					result = authenticationService.authenticate(req, null, authenticationType, ((RequestWrapper) req).getHeader("Authorization"));
					authState = (null == result) ? AUTH_STATE_NEW_USER : AUTH_STATE_VALID;
				}
			}

			// Reached both when no header was sent and when the credentials were rejected.
			if (AUTH_STATE_NEW_USER == authState) {
				// Resend the WWW-Authenticate header
				res.forceReset();
				session = ((ServletConnection) req).getSession();
				// Send unauthorized (401) response with authorization request
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				// With realm "web" the header is: Basic Realm="web".
				res.setHeader("WWW-Authenticate", new StringBuffer("Basic Realm=\"").append(authenticationRealm).append("\"").toString());
				jrun.servletError(req, res, reqURI, null, null, HttpServletResponse.SC_UNAUTHORIZED, true);
				res.close();
				// Stored as in progress so the client's next request with credentials is
				// validated.
				authState = AUTH_STATE_IN_PROGRESS;
			}
		} 
		else if (AUTH_METHOD_FORM == authMethod) {
			boolean errorPageReturned = false;
			req.setAuthenticating(true);

			// IN_PROGRESS only comes from this user's session after a login page was sent.
			if (AUTH_STATE_IN_PROGRESS == authState) {
				// See if this is a requested to validate the form
				if (!isFormValidation(req)) {
					// The page has been reloaded somehow so just start over
					authState = AUTH_STATE_NEW_USER;
					reqURI = requestedPage;
				} else {
					// Validate the given credentials
					String userName = req.getParameter(AUTH_USERNAME);
					String password = req.getParameter(AUTH_PASSWORD);
					result = authenticationService.authenticate(req, userName, authenticationType, password);

					// If the validate failed then retry
					if (null == result) {
						RequestDispatcher disp = getRequestDispatcher(authenticationErrorPage);
						if (null == disp)
							jrun.servletError(res, authenticationErrorPage, RB.getString(this, "ResourceAuthenticator.ErrorLoadingErrorPage", authenticationErrorPage));
						else {
							res.forceReset();
							res.setContentType("text/html");
							disp.forward(req, res);
							// Closed after the state is stored below, as the login page is.
							closeLoginPage = true;
							errorPageReturned = true;
						}
					} else {
						// The user credentials were valid so we should forward them 
						// back to the page they were intending to access.
						if ((requestedAttributes != null) && (requestedAttributes.queryString != null)) {
							// Append the original query string to the URL
							StringBuffer buff = new StringBuffer(requestedPage);
							buff.append("?");
							buff.append(requestedAttributes.queryString);
							requestedPage = buff.toString();
						}
						// The state is stored before the redirect ends the response, so that the
						// client's next request finds it.
						session.setAttribute(AUTH_USER, result);
						session.setAttribute(AUTH_STATE, new Integer(AUTH_STATE_VALID));
						res.sendRedirect(requestedPage);
						authState = AUTH_STATE_VALID;
						// Cleared so the saved page is removed from the session below.
						requestedPage = null;
					}
				}
			}

			// Prevents the login page being written after the error page was already sent.
			if ((AUTH_STATE_NEW_USER == authState)  && !errorPageReturned) {
				if (null == authenticationLoginPage)
					jrun.servletError(res, reqURI, RB.getString(this, "ResourceAuthenticator.MissingLoginPage"));
				else {
					// If the login page exists then include it
					requestedPage = reqURI;
					RequestDispatcher disp = getRequestDispatcher(authenticationLoginPage);
					if (null == disp)
						jrun.servletError(res, authenticationLoginPage, RB.getString(this, "ResourceAuthenticator.ErrorLoadingLoginPage", authenticationLoginPage));
					else {
						// The login page was selected properly, start the response
						res.forceReset();
						session = ((ServletConnection) req).getSession();
						res.setContentType("text/html");
						disp.include(req, res);
						// Closed after the state is stored below, so that a quick post of the form
						// finds the state already stored.
						closeLoginPage = true;
						authState = AUTH_STATE_IN_PROGRESS;
					}
				}
			}
		} 
		else {
			// We shouldn't get here (the types are only basic or form) but handle it appropriately
			jrun.servletError(res, reqURI, RB.getString(this, "ResourceAuthenticator.InvalidType", authenticationType));
			// Nothing is stored in the session for an unknown type.
			return null;
		}

		// If a session exists then save the user (or set them as the last requested resource)
		if (session != null) {
			session.setAttribute(AUTH_STATE, new Integer(authState));
			if (null != result)
				session.setAttribute(AUTH_USER, result);
			if (null != requestedPage) {
				ResourcePageAttributes newAttrs = new ResourcePageAttributes();
				newAttrs.page = requestedPage;
				newAttrs.queryString = isFormValidation(req) ? requestedAttributes.queryString : req.getQueryString();
				session.setAttribute(AUTH_REQUESTED, newAttrs);
			}
			else
				session.removeAttribute(AUTH_REQUESTED);
		}
		if (closeLoginPage)
			res.close();
		
		return result;
	}

	/**
	 * Return true if a FORM authentication is in progress and the current request
	 * is the posted login form, false otherwise.
	 */
	protected boolean isFormValidation(ForwardRequest req) {
		boolean result = false;
		// Only true with FORM, the session state in progress, and a POST to the security check
		// page.
		if (AUTH_METHOD_FORM == authMethod) {
			HttpSession session = req.getSession(false);
			Integer authentication = null;
			int authState = AUTH_STATE_NEW_USER;
			if (null != session) {
				authentication = (Integer) session.getAttribute(AUTH_STATE);
				if (null != authentication)
					authState = authentication.intValue();
			}
			// If currently doing an authentication then check if the request is the
			// security check posted by the login form.
			if (AUTH_STATE_IN_PROGRESS == authState)
				result = isSecurityCheck(req);
		}
		return result;
	}

	/**
	 * Return true if the current request is a POST to the security check page,
	 * false otherwise.
	 */
	public boolean isSecurityCheck(ForwardRequest req) {
		//Check the URL
		//If the URL doesn't end with AUTH_PAGE then it isn't an auth page
		if (!(((RequestWrapper) req).getMethod().equalsIgnoreCase("post")))
			return false;

		String uri = req.getRequestURI();
		// Only the last path segment counts, so "/app/x/j_security_check" matches; the method is
		// compared ignoring case.
		int index = uri.lastIndexOf("/");
		if (index >= 0)
			uri = uri.substring(index + 1);
		return uri.equals(AUTH_PAGE);
	}

	/**
	 * Return true if the current request is for the login page or the login
	 * error page, false otherwise.
	 */
	public boolean isLoginForm(ForwardRequest req) {
		boolean result = false;
		if (AUTH_METHOD_FORM == authMethod) {
			String tempURI = getRequestURI(req);
			String contextPath = req.getContextPath();
			if (null != contextPath && contextPath.length() > 0)
				if (tempURI.startsWith(contextPath))
					tempURI = tempURI.substring(contextPath.length());

			// Compared after stripping the context path, e.g. "/app/login.jsp" in context "/app"
			// becomes "/login.jsp". Both pages must be configured whenever FORM is used.
			if (authenticationLoginPage.equals(tempURI) || authenticationErrorPage.equals(tempURI))
				result = true;
		}
		return result;
	}

	private String getRequestURI(ForwardRequest req) {
		// An included resource is checked by its own path rather than the outer request's.
		String tempURI = (String) ((RequestWrapper) req).getAttribute("javax.servlet.include.request_uri");
		if (null == tempURI)
			tempURI = req.getRequestURI();
		return tempURI;
	}

	/**
	 * Get the resource constraints for the specified request, which is specified by
	 * its request URI, context path and HTTP method e.g. Get, Post, etc.
	 */
	protected Vector getResourceConstraints(String reqURI, String contextPath, String methodName) {
		// Stays null when nothing matches; an empty Vector is never returned.
		Vector result = null;

		// If any part of the URI has the context path then strip it, otherwise the matching 
		// becomes troublesome
		reqURI = (contextPath != null && contextPath.length() > 0 && reqURI.startsWith(contextPath))?
				reqURI.substring(contextPath.length()): reqURI;

		// See if this resource is supposed to be checked
		for (int i = 0; i < constraints.length; i++) {

			// Try to match one of the patterns for this request
			boolean matchFound = false;
			// A constraint without patterns never matches.
			if (constraints[i].patterns != null) {
				for (int j = 0; j < constraints[i].patterns.length; j++) {
					if (match(reqURI, constraints[i].patterns[j])) {
						matchFound = true;
						break;
					}
				}
			}

			if (matchFound) {
				// Try to match one of the methods 
				if (constraints[i].methods != null && methodName != null) {
					methodName = methodName.toUpperCase();
					matchFound = false;
					for (int j = 0; j < constraints[i].methods.length; j++) {
						if (methodName.equals(constraints[i].methods[j])) {
							matchFound = true;
							break;
						}
					}
				}
				// If both the pattern and method match, then this constraint is applicable
				if (matchFound) {
					// Every matching constraint is collected, in configuration order.
					if (result == null) result = new Vector();
					result.addElement(constraints[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Not implemented, always returns null.
	 */
	public String getRoleLink(String patternName, String roleName) {
		return null;
	}

	/**
	 * Match the resource path against the specified pattern path
	 */
	public boolean match(String resURI, String patternPath) {
		if (resURI == null || patternPath == null) return false;
		// Repeated slashes are collapsed in the URI but not in the pattern.
		resURI = StringUtils.removeDuplicates(resURI, '/'); // remove extra slashes (e.g. //index.cfm)    	
		boolean result = false;
		int pos = patternPath.indexOf("*");
		if (pos == -1) {
			result = resURI.equals(patternPath);
		} else {
			// Match the parts before and after the wild card
			String first = patternPath.substring(0, pos);
			String last = (pos < patternPath.length() - 1)? patternPath.substring(pos + 1): null;
			if (resURI.startsWith(first)) {
				result = (last == null)? true: resURI.endsWith(last);
			}
		}
		return result;
	}

	/**
	 * Called when this service is being destroyed
	 */
	public void destroy() {
		if (null != authenticationService)
			authenticationService.destroy();
	}

	/**
	 * Return a request dispatcher (required by FORM authentication)
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return jrun.getRequestDispatcher(path);
	}

	/**
	 * Return the logger
	 */
	public Logger getLogger() {
		return ((ServletService) jrun).getLogger();
	}

	/**
	 * Create a ResourceConstraint from its properties.
	 */
	protected ResourceConstraint createResourceConstraint(String baseProp, OrderedProperties props) {
		ResourceConstraint result = new ResourceConstraint();
		result.name = baseProp;
		result.desc = props.getProperty(baseProp + ".description");
		result.patterns = listToArray(props.getProperty(baseProp + ".url-pattern-list"));
		String methods = props.getProperty(baseProp + ".http-method-list");
		// Upper-cased once here so method matching is a plain equals().
		if (methods != null) methods = methods.toUpperCase();
		result.methods = listToArray(methods);
		result.roles = listToArray(props.getProperty(baseProp + ".auth-constraint.role-name-list"));
		return result;
	}

	/**
	 * Translate a comma separated string to an array of values
	 */
	protected String[] listToArray(String list) {
		String[] result = null;
		if (list != null) {
			Vector tempVec = new Vector();
			// Empty tokens are skipped but spaces are kept: "GET, POST" gives "GET" and " POST".
			// An empty string gives an empty array, not null.
			StringTokenizer tok = new StringTokenizer(list, ",");
			while (tok.hasMoreElements()) {
				tempVec.addElement(tok.nextElement());
			}
			result = new String[tempVec.size()];
			for (int i = 0; i < tempVec.size(); i++) {
				result[i] = (String) tempVec.elementAt(i);
			}
		}
		return result;
	}

	/**
	 * Return true if the user is in one of the specified roles, as determined
	 * by the authentication service interface. Also note that the processing of
	 * roles is context sensitive - only roles specified for the longest pattern
	 * will be processed, meaning that if a user is in the role that's okay but
	 * if the user isn't in the role but is in another role specified for a less
	 * complete pattern then access will still not be allowed.
	 *
	 * @param	principal		The Principal object for the user
	 * @param	constraints 	The constraints to be applied
	 * @return  boolean			true if user is in one of the roles, else false
	 */
	protected boolean isUserInRoles(Principal principal, Vector constraints) {
		boolean isInRole = false;
		int maxPatternSize = 0;
		for (int i = 0; i < constraints.size(); i++) {
			ResourceConstraint constraint = (ResourceConstraint) constraints.elementAt(i);
			if (constraint.roles != null) {
				boolean isMoreSpecific = false;
				// Patterns are non-null here because only pattern-matched constraints reach this
				// method.
				for (int j = 0; j < constraint.patterns.length; j++) {
					if (constraint.patterns[j] != null && constraint.patterns[j].length() > maxPatternSize) {
						maxPatternSize = constraint.patterns[j].length();
						isMoreSpecific = true;
						isInRole = false; //if a more specific pattern is found then reset check
					}
				}

				if (isMoreSpecific) {
					for (int j = 0; j < constraint.roles.length; j++) {
						if (authenticationService.isPrincipalInRole(principal, constraint.roles[j])) {
							isInRole = true;
							break;
						}
					}
				}
			}
		}
		return isInRole;
	}

	public AuthenticationInterface getAuthenticationService(){
		return authenticationService;
	}

}
