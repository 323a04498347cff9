/*
 * Declares a session service on top of HttpSessionContext: it creates and finds sessions by id,
 * builds a cookie or a rewritten URL for an id, reads the id from a request's URL or cookie, and
 * takes a class loader.
 */
package cydarex.jrun;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
  * A service that manages sessions.  Creates, finds, destroys sessions.
  */
public interface SessionManager extends HttpSessionContext {
	public HttpSession createSession(String sessionId);
	public HttpSession findSession(String sessionId);
	public Cookie getCookie(String sessionId);
	public String encodeURL(String url, String sessionId);
	public String getUrlSessionID(HttpServletRequest request);
	public String getCookieSessionID(HttpServletRequest request);
	public void setClassLoader(ClassLoader loader);
}
