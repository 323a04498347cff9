/*
 * Connects a URL to a Resource found by resolving the URL's file part in the global name space.
 * Connecting happens once and lazily, since each getter calls doConnect first, and when the name
 * does not resolve to a Resource the getters report -1, null or an IOException. The content type
 * comes from the servlet context named by the leading part of the path.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.Resource;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;

/**
 * This class handles connection to a jrun:/// URL.
 * 
 */
public class JRunURLConnection extends URLConnection {
    private Resource _resource;
    /**
     * Set after the first attempt even when no Resource was found, so a failed lookup is never
     * retried on this connection.
     */
    private boolean _connected;
    private ServletContext context;

    public JRunURLConnection(URL url) {
        super(url);
    }

    public synchronized void connect() throws IOException {
        if (! _connected) {
            String path = getURL().getFile();
            GlobalNameSpace ns = GlobalNameSpace.getNameSpace();
            Object o = ns.resolveName(path);
            if (o != null && (o instanceof Resource)) {
                _resource = (Resource) o;
            }
            _connected = true;
        }
    }

    private void doConnect() {
        try {
            if (! _connected)
                connect();
        }
        catch (IOException ignore) {
        }
    }

    public long getLastModified() {
        doConnect();
        if (_resource == null)
            return -1;
        else
            return _resource.getLastModified();
    }

    public InputStream getInputStream() throws IOException {
        doConnect();
        if (_resource == null)
            throw new IOException(RB.getString(this, "JRunURLConnection.FailedToConnect"));
        else
            return _resource.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        doConnect();
        if (_resource == null)
            throw new IOException(RB.getString(this, "JRunURLConnection.FailedToConnect"));
        else
            return _resource.getOutputStream();
    }

    /**
     * The resource size is narrowed to int, so sizes above Integer.MAX_VALUE do not come out
     * intact.
     */
    public int getContentLength() {
        doConnect();
        if (_resource == null)
            return -1;
        else
            return (int) _resource.getSize();
    }

    private ServletContext getServletContext() {
        if (context == null) {
            String path = getURL().getFile();
            // the context name is the path up to the second '/' after the leading one
            path = path.substring(0, path.indexOf('/', 1 + path.indexOf('/', 1)));
            GlobalNameSpace ns = GlobalNameSpace.getNameSpace();
            context = (ServletContext) ns.resolveName(path);
        }
        return context;
    }

    public String getContentType() {
        doConnect();
        if (_resource == null) {
            return null;
        }
        else {
            String path = getURL().getFile();
            ServletContext context = getServletContext();
            return context.getMimeType(path);
        }
    }

    public Resource getTargetResource() {
        return _resource;
    }
}
