/*
 * Binds each cookie of an HTTP request by name to its value; init must store the request before
 * loadScopeData reads it.
 */
package cydarex.jrun.debug;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/*
 * Scope for the cookies of an HTTP request.
 */
class CookieScope extends GenericScope {

    HttpServletRequest request;

    void init(HttpServletRequest request) {
        this.request = request;
    }

    protected void loadScopeData() {
        Cookie[] cookies = request.getCookies();
        // A request without cookies gives null here, and the scope is then left empty.
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                super.bindName(cookies[i].getName(), cookies[i].getValue());
            }
        }
    }
}
