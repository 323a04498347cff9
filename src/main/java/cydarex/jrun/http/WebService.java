package cydarex.jrun.http;

import cydarex.jrun.GenericService;
import cydarex.jrun.NetworkService;
import cydarex.jrun.ServletService;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This service listens for a connection and instantiates a new object to
 * process the request when a connection is established.
 */
public class WebService extends NetworkService {
    private boolean           useKeepAlive;
    Vector<String> vpaths;
    Vector<String> rpaths;

    /**
     * Initialize the WebService.  Calls the superclass <CODE>init()</CODE> 
     * method.
     *
     * @exception Exception If anything goes wrong.
     */
    public void init() throws Exception {
        Enumeration names;
        String      name;
        String      path;
                
        useKeepAlive = getBooleanParameter("keepalive.active", false);

        // virtual and real paths are kept in pairs at the same index
        vpaths = new Vector<String>();
        rpaths = new Vector<String>();

        names = getInitParameterNames();
        while (names.hasMoreElements()) {
            name = (String)names.nextElement();
            // Only init parameters named "paths.<virtual>" are mapped; the six-character prefix is
            // cut off, so "paths./docs" stores "/docs" as the virtual path.
            if (name.startsWith("paths.")) {
                path = name.substring(6);
                vpaths.addElement(path);
                // Adding to both vectors in the same step keeps each virtual path at the same
                // index as its real path.
                rpaths.addElement(getInitParameter(name));
            }
        }

        lastDate = 0;
        // The subclass fields are set before super.init() runs, so they are in place if that call
        // starts the service.
        super.init();
     }



    /**
     * Create a runnable to handle a connection.
     *
     * @return A new (or reused) <CODE>WebEndpoint</CODE>.
     *
     * @exception InterruptedException If I/O is interrupted.
     */
    public Runnable createRunnable() throws InterruptedException {
        WebEndpoint http;
        try {
            // A previous swapRunnable may have left an endpoint on this worker thread; reusing it
            // avoids building a new one per connection.
            http = (WebEndpoint) ((WorkerThread)Thread.currentThread())
                .getServletRequest();
            if (http == null) {
                // create a new endpoint
                http = createEndpoint(this, accept(), getTimeout());
            } else {
                // There was one in place
                http.setSocket(accept()); // this accepts connections
            }
            // Applied on every accept, so both fresh and reused endpoints get the configured
            // keep-alive setting.
            http.setKeepalive(useKeepAlive);
            return http;
        } catch (IOException e) {
            if (e instanceof InterruptedIOException) {
                // accept() probably timed out. If the server stop() was called,
                // the socket should be closed and this thread would get an
                // IOException in readRequest, processRequest, or accept.
                throw new InterruptedException();
            }
            // The connection is bad; ignore it.
            if (getLogger().isErrorEnabled())
                getLogger().logError(e.getMessage(), e);
            // Null tells the caller no runnable was made for this failed connection.
            return null;
        }
    }       


    // The endpoint is made here so that ZeusService can make its own.
    protected WebEndpoint createEndpoint(WebService service, Socket socket, int timeout) throws IOException {
        return new WebEndpoint(service, socket, timeout);
    }


    /**
     * Swap out an unused <CODE>WebEndpoint</CODE>.
     *
     * @param runner The request to swap out.
     *
     * @return The request if one was read, otherwise <B>null</B>.
     *
     * @exception InterruptedException If I/O is interrupted.
     */
    public Runnable swapRunnable(Runnable runner) 
        throws InterruptedException {
        WebEndpoint endpoint =(WebEndpoint)runner;
        // A null socket means the connection was already closed, so no request is read and the
        // endpoint is only parked.
        if (endpoint.getSocket() != null) {
            try{
                endpoint.readRequest();
                return endpoint;
            } catch (IOException ie) {
                if (ie instanceof InterruptedIOException) {
                    // readRequest() probably timed out. If the server stop()
                    // was called, the socket should be closed and this thread
                    // would get an IOException in readRequest, processRequest,
                    // or accept.
                    throw new InterruptedException();
                }
                // The connection is bad; ignore it.
                if (getLogger().isDebugEnabled())
                    getLogger().logDebug(""+ie.getMessage(), ie);
                // The bad connection is closed, then the endpoint still falls through to be parked
                // on the thread.
                destroyRunnable(endpoint, 3);
            }
        }
        // keep the endpoint on the thread for reuse
        ((WorkerThread)Thread.currentThread()).setServletRequest(endpoint); 
        // Null means no request is ready; the endpoint stays on the thread for the next
        // createRunnable.
        return null;
    }


    /**
     * Close the connection of the given endpoint.
     *
     * @param runner The current <CODE>WebEndpoint</CODE>.
     * @param killFlag Flag indicating whether or not to kill this thread.
     */
    public void destroyRunnable(Runnable  runner, int killFlag) {
        // Close failures are only logged at debug level, and killFlag is not used here.
        try {
            ((WebEndpoint)runner).close();
        } catch (IOException eio) {
            if (getLogger().isDebugEnabled())
                getLogger().logDebug(
                    RB.getString(this, "WebService.ExWhileClosing"), eio);
        }
    }


    
    private String servletInfo;

    
    public String getServletInfo() {
        // Looked up once and cached; a race between threads at most repeats the lookup.
        if (servletInfo == null) {
            servletInfo = RB.getString(this, "WebService.ServletInfo");
        }
        return servletInfo;
    }
    



    long lastDate;
    String lastDateString;
    
}
