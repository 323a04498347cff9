/*
 * Exposes a servlet context's attributes as a debug scope: init stores the context, and
 * loadScopeData copies each attribute name and value into the scope's table.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletContext;

/*
 * Scope for application data in user application.
 */
class ApplicationScope extends GenericScope {

    ServletContext context;

    void init(ServletContext context) {
        this.context = context;
    }

    protected void loadScopeData() {
        Enumeration e = context.getAttributeNames();
        while ( e.hasMoreElements() ) {
            String attrName = (String)e.nextElement();
            super.bindName(attrName, context.getAttribute(attrName));
        }
    }


}
