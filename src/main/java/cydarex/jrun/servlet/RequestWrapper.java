/*
 * Forwards every ServletRequest and HttpServletRequest method unchanged to a wrapped request that
 * subclasses may swap via setRequest. Page context access is passed down through nested wrappers,
 * and getWebserverRealPath is passed down only when the wrapped request is a ServletConnection.
 * The class stays abstract and adds no per-request state of its own, so all attributes,
 * parameters, streams and sessions are those of the wrapped request unless a subclass overrides a
 * method.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Wraps a servlet request. Intended for use within a particular
 * application 
 *
 */
public abstract class RequestWrapper extends ServletConnection {
    
    /**
     * Every delegating method dereferences this field directly, so a null request causes
     * NullPointerException on first use.
     */
    private HttpServletRequest req;
    
    protected RequestWrapper(HttpServletRequest req) {
        this.req = req;
    }

    protected HttpServletRequest getRequest() {
        return req;
    }

    /**
     * Replacing the request redirects all later delegated calls, including page context and real
     * path lookups, to the new target.
     */
    protected void setRequest(HttpServletRequest req) {
        this.req = req;
    }
    
    // page context methods
    public Object getPageContext() {
        // The page context is looked up by recursing through nested wrappers. The chain returns
        // null once it reaches a request that is not a RequestWrapper, unless a subclass overrides
        // this method.
        return req instanceof RequestWrapper ?
                   ((RequestWrapper)req).getPageContext() :
                   null;
    }

    /**
     * When the wrapped request is not a RequestWrapper, the value is discarded and a later
     * getPageContext returns null.
     */
    public void setPageContext(Object pageContext) {
        if(req instanceof RequestWrapper) {
            ((RequestWrapper)req).setPageContext(pageContext);
        }
    }

    /////////////////////// emulation of ServletRequest //////////////////
    public void setAttribute(String name, Object attr) {
        // Attributes live in the wrapped request, so they are visible to it and to any other
        // wrapper around the same request.
        req.setAttribute(name,attr);
    }

    public Object getAttribute(String name) {
        return req.getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return req.getAttributeNames();
    }

    public String getCharacterEncoding() {
        return req.getCharacterEncoding();
    }

    public int getContentLength() {
        return req.getContentLength();
    }
    
    public String getContentType() {
        return req.getContentType();
    }

    /**
     * Stream and reader both come from the wrapped request, so the servlet rule allowing only one
     * of them per request still applies.
     */
    public ServletInputStream getInputStream() throws IOException {
        return req.getInputStream();
    }

    public String getParameter(String name) {
        return req.getParameter(name);
    }

    public Enumeration getParameterNames() {
        return req.getParameterNames();
    }

    public String[] getParameterValues(String name) {
        return req.getParameterValues(name);
    }

    public String getProtocol() {
        return req.getProtocol();
    }

    public String getScheme() {
        return req.getScheme();
    }

    public String getServerName() {
        return req.getServerName();
    }

    public int getServerPort() {
        return req.getServerPort();
    }

    public BufferedReader getReader() throws IOException {
        return req.getReader();
    }

    public String getRemoteAddr() {
        return req.getRemoteAddr();
    }

    public String getRemoteHost() {
        return req.getRemoteHost();
    }

    public Locale getLocale() {
        return req.getLocale();
    }

    public Enumeration getLocales() {
        return req.getLocales();
    }

    public void removeAttribute(String name) {
        req.removeAttribute(name);
    }

    public boolean isSecure() {
        return req.isSecure();
    }
    
    /**
     * Dispatcher paths are resolved by the wrapped request.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        return req.getRequestDispatcher(path);
    }

    ///////////////////////// Emulation of HttpServletRequest ///////////////////
    
    public String getAuthType() {
        return req.getAuthType();
    }

    public Cookie[] getCookies() {
        return req.getCookies();
    }

    public String getHeader(String name) {
        return req.getHeader(name);
    }

    public Enumeration getHeaderNames() {
        return req.getHeaderNames();
    }

    public Enumeration getHeaders(String name) {
        return req.getHeaders(name);
    }

    public String getMethod() {
        return req.getMethod();
    }

    /**
     * Unless overridden, the path values reported here are exactly those of the wrapped request.
     */
    public String getPathInfo() {
        return req.getPathInfo();
    }

    public String getQueryString() {
        return req.getQueryString();
    }

    public String getRemoteUser() {
        return req.getRemoteUser();
    }

    public String getRequestedSessionId() {
        return req.getRequestedSessionId();
    }

    public boolean isRequestedSessionIdValid() {
        return req.isRequestedSessionIdValid();
    }


    public boolean isRequestedSessionIdFromCookie() {
        return req.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL() {
        return req.isRequestedSessionIdFromURL();
    }

    public String getRequestURI() {
        return req.getRequestURI();
    }
    
    public String getServletPath() {
        return req.getServletPath();
    }

    public String getContextPath() {
        return req.getContextPath();
    }

    /**
     * Sessions come from the wrapped request, so create=true may create a session there.
     */
    public HttpSession getSession(boolean create) {
        return req.getSession(create);
    }

    public boolean isUserInRole(String role) {
    	return req.isUserInRole(role);
    }

    public Principal getUserPrincipal() {
    	return req.getUserPrincipal();
    }

    /**
     * Delegates to the wrapped request's ServletRequest.getRealPath, not to getWebserverRealPath.
     */
    public String getRealPath(String resourceName) {
        return ((ServletRequest)req).getRealPath(resourceName);
    }

    /**
     * Returns null when the wrapped request is not a ServletConnection. RequestRealPathResolver
     * then returns that null untranslated.
     */
    public String getWebserverRealPath(String resourceName) {
        return (req instanceof ServletConnection) ?
             ((ServletConnection)req).getWebserverRealPath(resourceName) : null;
    }
}
