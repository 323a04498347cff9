/*
 * Resolves real paths through the request bound to the calling thread. It asks that request's
 * ServletConnection for the web server's real path and then passes the result through the owning
 * JRunSE's translatePath.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;
import cydarex.jrun.util.RB;

import javax.servlet.ServletRequest;

class RequestRealPathResolver implements RealPathResolver {
    private JRunSE jrun;

    RequestRealPathResolver(JRunSE jrun) {
        this.jrun = jrun;
    }

    public String getRealPath(String resourceName) {
        String name = null;
        String webRoot = null;
        // With no request on this thread, a warning is logged and the raw resource name is
        // translated instead.
        ServletRequest request = jrun.getRequestFromThread();
        if(request == null) {
            jrun.getLogger().logWarning(RB.getString(this,"JRunSE.RequestObjectNotAvailable"));
            // fall back to the unresolved name
            name = resourceName;
        }
        else {
            // The thread's request is cast to ServletConnection, so any other request type raises
            // ClassCastException.
            ServletConnection sc = (ServletConnection) request;
            name = sc.getWebserverRealPath(resourceName);
        }
        // Null or empty results skip translation and are returned as they are.
        if (name != null && name.length() > 0)
            name = jrun.translatePath(name);
        return name;
    }
}
