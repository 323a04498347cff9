/*
 * Presents a request's CGI-style environment as a debug scope. loadScopeData binds fixed variables
 * such as REQUEST_METHOD and SERVER_PORT from the request stored by init, then adds one entry per
 * request header. init clears the loaded flag, and loadScopeData sets it after all names are
 * bound.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/*
 * Scope for server enviornment data.
 */
class HttpScope extends GenericScope {

    HttpServletRequest request;
    boolean loaded = false;

    void init(HttpServletRequest request) {
        loaded = false;
        this.request = request;
    }

    protected void loadScopeData() {

        // Getters that return null, such as getAuthType without authentication, are still bound,
        // because GenericScope.bindName stores null as "<null>".
        super.bindName("AUTH_TYPE", request.getAuthType());
        super.bindName("CONTENT_LENGTH", 
                       new Integer(request.getContentLength()));
        super.bindName("CONTENT_TYPE", request.getContentType());
        super.bindName("REQUEST_URI", request.getRequestURI());
        // The URL is rebuilt from scheme, host, port and path and leaves out the query string,
        // which QUERY_STRING holds.
        super.bindName("REQUEST_URL", 
                       HttpUtils.getRequestURL(request).toString());
        super.bindName("REQUEST_METHOD", request.getMethod());
        super.bindName("PATH_INFO", request.getPathInfo());
        super.bindName("PATH_TRANSLATED", request.getPathTranslated());
        super.bindName("QUERY_STRING", request.getQueryString());
        super.bindName("REMOTE_ADDR", request.getRemoteAddr());
        super.bindName("REMOTE_HOST", request.getRemoteHost());
        super.bindName("REMOTE_USER", request.getRemoteUser());
        super.bindName("SCRIPT_NAME", request.getServletPath());
        super.bindName("SERVER_NAME", request.getServerName());
        super.bindName("SERVER_PORT", new Integer(request.getServerPort()));
        super.bindName("SERVER_PROTOCOL", request.getProtocol());
        super.bindName("SERVER_SOFTWARE", "JRun product version");

        // Now iterate over the headers and add them to the named list.
        Enumeration e = request.getHeaderNames();
        while ( e.hasMoreElements() ) {
            String name = (String)e.nextElement();
            String value = request.getHeader(name);
            // Header names are upper-cased and prefixed, so "accept-language" becomes
            // "HTTP_ACCEPT-LANGUAGE" with the dash kept.
            super.bindName("HTTP_" + name.toUpperCase(), value);
        }

        loaded = true;
    }
}
