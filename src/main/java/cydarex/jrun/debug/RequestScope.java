/*
 * Exposes a request's attributes as a debug scope: init stores the request, and loadScopeData
 * binds each attribute name to its value, with null becoming "<null>".
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

/*
 * Scope for request data in user application.
 */
class RequestScope extends GenericScope {

    ServletRequest request;

    void init(ServletRequest request) {
        this.request = request;
    }

    protected void loadScopeData() {
        Enumeration e = request.getAttributeNames();
        while ( e.hasMoreElements() ) {
            String attrName= (String)e.nextElement();
            super.bindName(attrName, request.getAttribute(attrName));
        }
    }
}
