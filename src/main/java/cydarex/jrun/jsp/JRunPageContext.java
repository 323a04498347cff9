package cydarex.jrun.jsp;

import cydarex.jrun.Logger;
import cydarex.jrun.ServletService;
import cydarex.jrun.servlet.RequestWrapper;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * JRun implementation of PageContext.  Released page contexts are kept
 * in a list on the request wrapper so that they can be reused.
 */
public class JRunPageContext extends PageContext {

  /* Error message raised if a session scope method is called when a
     session cannot be obtained */
  private static final String SESSION_ERROR =
   "JRunPageContext.SessionMethodError";

  // Linked List of PageContexts
  private JRunPageContext next;
  private JRunPageContext previous;

  // The Attribute Maps
  private Hashtable pageScope;

  // The JspWriter
  private JspWriter jspWriter;

  // The BodyContent, if any
  private JRunBodyContent bodyContent;

  // The various components
  private Servlet servlet;
  private HttpServletRequest request;
  private ServletResponse response;
  private HttpSession	session;
  private ServletContext application;
  private ServletConfig config;
  private Exception exception;
  private String errorPage;

  private Logger logger;

  /** Stack of Tags that need releases called on them */
  private Stack tags;

  /**
   * Get a PageContext from the page context cache on the wrapper, create a
   * new PageContext if one isn't found.
   * @param wrapper the request wrapper.
   * @param context the servlet context.
   * @return a JRunPageContext.
   */
  public static JRunPageContext getPageContext(RequestWrapper wrapper,
   ServletContext context) {
    // The wrapper holds the head of a doubly linked list of released contexts for this request; a
    // null head means none are free.
    JRunPageContext pageContext = (JRunPageContext) wrapper.getPageContext();
    if (pageContext == null)
      pageContext = new JRunPageContext(context);
    else
      pageContext = pageContext.popPageContext(wrapper);
    return pageContext;
  }

  /**
   * Constructor
   * @param application the servlet context.
   */
  JRunPageContext(ServletContext application) {
    this.application = application;
    pageScope = new HashtableNS();
    tags = new Stack();

    // The context given here is assumed to be a ServletService; any other ServletContext fails
    // this cast with a ClassCastException.
    logger = ((ServletService) application).getLogger();

    // These two entries are added at construction; initialize adds them again after release clears
    // the page scope.
    setAttribute("javax.servlet.jsp.jspApplication", this.application);
    setAttribute("javax.servlet.jsp.jspPageContext", this);
  }

  /**
   * Get the next page context in the list.
   */
  private JRunPageContext popPageContext(RequestWrapper wrapper) {
    // Walk to the tail; the tail is the one taken off the list.
    JRunPageContext next = this;
    while (next.next != null)
      next = next.next;
    // Only the head is left, so the wrapper's list becomes empty rather than unlinking a node.
    if (next != this) {
      // Detach the tail so that later walks stop at its predecessor.
      next.previous.next = null;
      next.previous = null;
    }
    else
      wrapper.setPageContext(null);
    return next;
  }

  /**
   * Push onto the page context list (called by release).
   */
  void pushPageContext(RequestWrapper wrapper) {
    // Appends this context at the tail of the wrapper's list, or makes it the head when the list
    // is empty.
    if (wrapper.getPageContext() != null) {
      JRunPageContext next = (JRunPageContext) wrapper.getPageContext();
      while (next.next != null)
        next = next.next;
      next.next = this;
      // next is not cleared here; the walk relies on a released context having no successor.
      previous = next;
    }
    else
      wrapper.setPageContext(this);
  }

  /**
   * This method initialize the page context to be used for the current
   * invocation.  If the page participates in the session, the PageContext
   * is set up to use that session.
   * @param servlet the JSP servlet.
   * @param request the servlet request.
   * @param response the servlet response.
   * @param errorPageURL the path to the error page.
   * @param sessionParticipant whether this page participates in the session.
   * @param bufferSize the buffer size for the writer.
   * @param autoFlush whether the writer flushes automatically.
   */
  public void initialize(Servlet servlet, ServletRequest request,
   ServletResponse response, String errorPageURL, boolean sessionParticipant,
   int bufferSize, boolean autoFlush) throws IOException {

    this.servlet = servlet;
    // The request must be an HttpServletRequest; any other request type fails this cast.
    this.request = (HttpServletRequest) request;
    this.response = response;

    config = servlet.getServletConfig();
    application = config.getServletContext();
    pageScope.put("javax.servlet.jsp.jspPage", servlet);
    pageScope.put("javax.servlet.jsp.jspRequest", this.request);
    pageScope.put("javax.servlet.jsp.jspResponse", this.response);
    pageScope.put("javax.servlet.jsp.jspConfig", config);
    pageScope.put("javax.servlet.jsp.jspApplication", application);
    pageScope.put("javax.servlet.jsp.jspPageContext", this);
    exception = (Exception) this.request
     .getAttribute("javax.servlet.jsp.jspException");

    // Check to see if the generated servlet participates in the session
    if (sessionParticipant) {
      // getSession(true) creates a session when none exists, so session is never null on this
      // branch.
      session = this.request.getSession(true);
      // The GlobalJSAPage is stored and initialised only once per new session, and only if the
      // request carries one.
      if (session.isNew()) {
        GlobalJSAPage gjsap = (GlobalJSAPage) ((ServletRequest) this.request)
         .getAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE");
        if (gjsap != null &&
         session.getAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE") == null) {
          session.setAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE",
           gjsap);
          gjsap.sessionInit(session);
        }
      }
    }
    else {
      session = null;
      // Stores null under a key, so pageScope must accept null values; a plain Hashtable would
      // throw here.
      pageScope.put("javax.servlet.jsp.jspSession", null);
    }

    // Set the page for errors
    if (errorPageURL != null) {
      errorPage = errorPageURL;
    }
    else {
      errorPage = null;
    }

    // If the writer is a BodyContent, use its enclosing JspWriter instead
    while (jspWriter instanceof BodyContent)
      jspWriter = ((BodyContent) jspWriter).getEnclosingWriter();

    // If this is the first time, create the writer, otherwise reinitialize
    if (jspWriter == null) {
      // The writer is created once; jspOut is put into the page scope on every initialize.
      jspWriter = new JRunJspWriter(this.response, bufferSize, autoFlush);
    }
    else
      ((JRunJspWriter) jspWriter).init(this.response, bufferSize, autoFlush);
    pageScope.put("javax.servlet.jsp.jspOut", jspWriter);
  }

  /**
   * Release the PageContext.  Pushes this object into the page context
   * list so that it can be reused.
   */
  public void release() {
    // The context is returned to the wrapper's list before its state is cleared, so reuse depends
    // on release finishing.
    if (request instanceof RequestWrapper)
      pushPageContext((RequestWrapper) request);

    pageScope.clear();

    // Tags are released in the reverse of the order in which they were registered.
    while (!tags.empty())
      ((Tag) tags.pop()).release();

    // Unwinds every nested body so that the next initialize starts from the base writer.
    while (jspWriter instanceof JRunBodyContent)
      popBody();
  }

  /**
   * Register the name and value specified with page scope semantics.
   */
  public void setAttribute(String name, Object value) {
    pageScope.put(name, value);
  }

  /* Register the name and value specified with appropriate scope semantics.
   * 
   * @param name the name of the attribute.
   * @param value the attribute value.
   * @param scope the scope.
   */
  public void setAttribute(String name, Object value, int scope) {
    switch (scope) {
    case PageContext.REQUEST_SCOPE:
      request.setAttribute(name, value);
      break;
    case PageContext.SESSION_SCOPE:
      if (session != null)
        session.setAttribute(name, value);
      else {
        // Session scope on a page that does not take part in the session throws
        // NullPointerException with a localised message.
        throw new NullPointerException(
         RB.getString(this, response.getLocale(), SESSION_ERROR,
         "setAttribute"));
      }
      break;
    case PageContext.APPLICATION_SCOPE:
      application.setAttribute(name, value);
      break;
    case PageContext.PAGE_SCOPE:
      // An unknown scope value is silently ignored.
      setAttribute(name, value);
    }
  }

  /**
   * Get the value of the named attribute in page scope.
   * @param name the name of the attribute.
   * @return the attribute value.
   */
  public Object getAttribute(String name) {
    return pageScope.get(name);
  }

  /**
   * Get the value of attribute named in the specified Scope.
   */
  public Object getAttribute(String name, int scope) {
    switch (scope) {
    case PageContext.PAGE_SCOPE:
      return getAttribute(name);
    case PageContext.REQUEST_SCOPE:
      return request.getAttribute(name);
    case PageContext.SESSION_SCOPE:
      if (session != null)
        return session.getAttribute(name);
      else {
        throw new NullPointerException(
         RB.getString(this, response.getLocale(), SESSION_ERROR,
         "getAttribute"));
      }
    case PageContext.APPLICATION_SCOPE:
      return application.getAttribute(name);
    }
    // An unknown scope value gives null, the same result as a missing attribute.
    return null;
  }

  /**
   * Finds an attribute in this PageContext
   * @param name the name of the attribute.
   * @return the attribute value.
   */
  public Object findAttribute(String name) {
    Object val = null;

    // Searched in order page, request, session, application; the first non-null value wins.
    if ((val = getAttribute(name)) != null)
      return val;
    if ((val = request.getAttribute(name)) != null)
      return val;
    if (session != null && (val = session.getAttribute(name)) != null)
      return val;
    if ((val = application.getAttribute(name)) != null)
      return val;

    return null;
  }

  /**
   * Removes the specified attribute (without scope specified).
   */
  public void removeAttribute(String name) {
    pageScope.remove(name);
  }

  /**
   * Removes the specified attribute.
   */
  public void removeAttribute(String name, int scope) {
    switch (scope) {
    case PageContext.PAGE_SCOPE:
      pageScope.remove(name);
      break;
    case PageContext.REQUEST_SCOPE:
      request.removeAttribute(name);
      break;
    case PageContext.SESSION_SCOPE:
      if (session != null)
        session.removeAttribute(name);
      else {
        throw new NullPointerException(
         RB.getString(this, response.getLocale(), SESSION_ERROR,
         "removeAttribute"));
      }
      break;
    case PageContext.APPLICATION_SCOPE:
      application.removeAttribute(name);
    }
  }

  /**
   * Gets the scope where a given attribute is defined.
   */
  public int getAttributesScope(String name) {
    // containsKey is used here, so a page key stored with a null value still reports PAGE_SCOPE.
    if (pageScope.containsKey(name))
      return PageContext.PAGE_SCOPE;

    if (request.getAttribute(name) != null)
      return PageContext.REQUEST_SCOPE;

    if (session != null && session.getAttribute(name) != null)
      return PageContext.SESSION_SCOPE;

    if (application.getAttribute(name) != null)
      return PageContext.APPLICATION_SCOPE;

    // 0 means the name was not found in any scope.
    return 0;
  }

  /**
   * Enumerate all the attributes in a given scope.
   */
  public Enumeration getAttributeNamesInScope(int scope) {
    switch (scope) {
    case PageContext.PAGE_SCOPE:
      return pageScope.keys();
    case PageContext.REQUEST_SCOPE:
      return request.getAttributeNames();
    case PageContext.SESSION_SCOPE:
      if (session != null)
        return session.getAttributeNames();
      else {
        throw new NullPointerException(
         RB.getString(this, response.getLocale(), SESSION_ERROR,
         "getAttributeNamesInScope"));
      }
    case PageContext.APPLICATION_SCOPE:
      return application.getAttributeNames();
    }
    return null;
  }

  /**
   * Returns the current JspWriter stream being used for
   * client response.
   */
  public JspWriter getOut() {
    return jspWriter;
  }

  /** Provides programmatic access to the session object.
   */
  public HttpSession getSession() {
    return session;
  }

  /** Provides programmatic access to the page object.
   * This object is a representation of the instantiated JSP implementation class
   */
  public Object getPage() {
    return servlet;
  }

  /** Provides programmatic access to the request object.
   * This object represents the ServletRequest associated with this PageContext.
   */
  public ServletRequest getRequest() {
    return request;
  }

  /** Provides programmatic access to the response object.
   * This object represents the ServletResponse associated with this PageContext.
   */
  public ServletResponse getResponse() {
    return response;
  }

  /** Provides programmatic access to the exception object.
   */
  public Exception getException() {
    return exception;
  }

  /** Provides programmatic access to the ServletConfig object.
   * This object represents the ServletConfig associated with this PageContext.
   */
  public ServletConfig getServletConfig() {
    return config;
  }

  /** Provides programmatic access to the ServletContext object associated
   * with this PageContext.
   */
  public ServletContext getServletContext() {
    return application;
  }

  /**
   * This method is used to re-direct the ServletRequest and ServletResponse
   * objects out of the regular execution flow to another active component
   * in the application.
   * @param uri the URI to forward to.
   */
  public void forward(String uri) throws ServletException, IOException {
    RequestDispatcher dispatcher = ((ServletRequest)request)
     .getRequestDispatcher(uri);
    if (logger.isDebugEnabled())
      logger.logDebug("Forwarding to: " + uri);
    dispatcher.forward(request, response);
  }


  /** The include method causes the output from another page/servlet in the
   * application to be include in the output stream generated by this page.
   */
  public void include(String uri)
   throws ServletException, IOException {
    RequestDispatcher dispatcher = ((ServletRequest) request)
     .getRequestDispatcher(uri);
    if (logger.isDebugEnabled())
      logger.logDebug("Including to: " + uri);
    dispatcher.include(request, response);
  }

  /**
   * Dispatches the exception to the error page: stores it as a request
   * attribute, then includes the error page if the response is already
   * committed, or forwards to it otherwise.
   */
  public void handlePageException(Exception e)
   throws ServletException, IOException {

    if (errorPage == null) {
      if (e instanceof IOException)
        throw (IOException) e;
      if (e instanceof ServletException)
        throw (ServletException) e;
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new ServletException(e.getMessage(), e);
    }

    request.setAttribute("javax.servlet.jsp.jspException", e);

    // A committed response can no longer be forwarded, so the error page is appended with include
    // instead.
    if (response.isCommitted()) {
      include(errorPage);
    }
    else {
      forward(errorPage);
    }
  }


  /**
   * pushBody creates a new BodyContent and saves the current one.
   */
  public BodyContent pushBody() {
    // the body hasn't been used yet, return our internal one
    if (jspWriter != bodyContent) {
      // A BodyContent that is not current is reused after reset instead of allocating a new one.
      if (bodyContent == null) {
        bodyContent = new JRunBodyContent(jspWriter);
        jspWriter = bodyContent;
      }
      else {
        jspWriter = bodyContent;
        bodyContent.reset();
      }
    }
    else {
      // The current BodyContent is already in use, so a nested body is chained from it and becomes
      // both the writer and the current body.
      jspWriter = bodyContent = bodyContent.pushBody();
      bodyContent.reset();
    }

    // return the body
    return bodyContent;
  }

  /**
   * popBody removes the current BodyContent and restores its enclosing
   * writer as the current writer.
   */
  public JspWriter popBody() {
    // Assumes a body was pushed; with bodyContent null this throws NullPointerException.
    jspWriter = ((BodyContent) bodyContent).getEnclosingWriter();
    // bodyContent is kept only when the enclosing writer is itself a body, so at the base it still
    // points to the last body and the next pushBody reuses it.
    if (jspWriter instanceof JRunBodyContent)
      bodyContent = (JRunBodyContent) jspWriter;
    return jspWriter;
  }

  /**
   * Tag handler has been called.  Push it on the stack so that it can be
   * released at the end of the page.
   */
  void pushTagHandler(Tag tag) {
    tags.push(tag);
  }
}
