/*
 * Represents one servlet invocation on the debug execution stack as a name table. The constructor
 * binds seven scope objects under the names below. init points each scope at the context, request
 * or response of the call and binds the servlet. getScopeData reads a scope's contents as arrays
 * of names, values and strings. init must run before the frame is pushed, because getServletName
 * fails until a servlet is set.
 */
package cydarex.jrun.debug;

import cydarex.jrun.util.HashtableNS;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletFrame extends HashtableNS {

    /*
     * Names under which the scopes and the servlet are bound in the frame.
     */
    public final static String APPLICATION = "application";
    public final static String REQUEST = "request";
    public final static String RESPONSE = "response";
    public final static String SESSION = "session";
    public final static String FORM = "form";
    public final static String HTTP = "http";
    public final static String COOKIE = "cookie";
    public final static String SERVLET = "servlet";

    /**
     * Each scope reads its data from the object given to it in init only when it is queried.
     */
    ApplicationScope appScope;
    SessionScope sessionScope;
    RequestScope requestScope;
    ResponseScope responseScope;
    FormScope formScope;
    HttpScope httpScope;
    CookieScope cookieScope;

    ServletContext _servletContext;
    Servlet _servlet;
    HttpServletRequest _request;
    HttpServletResponse _response;

    public ServletFrame() {
        super();
        appScope = new ApplicationScope();
        bindName(APPLICATION, appScope);

        sessionScope = new SessionScope();
        bindName(SESSION, sessionScope);

        requestScope = new RequestScope();
        bindName(REQUEST, requestScope);

        responseScope = new ResponseScope();
        bindName(RESPONSE, responseScope);

        formScope = new FormScope();
        bindName(FORM, formScope);

        httpScope = new HttpScope();
        bindName(HTTP, httpScope);

        cookieScope = new CookieScope();
        bindName(COOKIE, cookieScope);
    }

    public void init(ServletContext servletContext,
        Servlet servlet,
        HttpServletRequest request,
        HttpServletResponse response) {

        _servletContext = servletContext;
        _servlet = servlet;
        _request = request;
        _response = response;

        // The session, form, http and cookie scopes all read from the same request, and none of
        // them reads it here.
        appScope.init(servletContext);
        requestScope.init(_request);
        responseScope.init(_response);
        sessionScope.init(_request);
        formScope.init(_request);
        httpScope.init(_request);
        cookieScope.init(_request);

        // Binding under "servlet" means resolveName(SERVLET) returns the servlet itself, which is
        // not a GenericScope.
        bindName(SERVLET, servlet);
    }

    public Object[][] getScopeData(String scopeName) {
        // scopeName must be one of the scope names, because the resolved object is cast to
        // GenericScope. A name that resolves to null gives an empty array. For example,
        // getScopeData("form") returns parameter names, values and their string forms.
        GenericScope scope = (GenericScope)this.resolveName(scopeName);
        if (scope != null)
            return scope.getScopeData();
        else
            return new Object[][] {};
    }

    /*
     * Get the name of the servlet being executed.
     */
    public String getServletName() {
        // Thrown until init has supplied a servlet. ServletExecutionStack.pushFrame calls this
        // method to build the frame's name.
        if ( _servlet == null )
            throw new IllegalStateException();
        return _servlet.getServletConfig().getServletName();
    }

    /*
     * Get the servlet being executed.
     */
    public Servlet getServlet() {
        if ( _servlet == null )
            throw new IllegalStateException();
        return _servlet;
    }
}
