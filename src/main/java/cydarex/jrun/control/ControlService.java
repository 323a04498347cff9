/*
 * Implements both ends of the control protocol. On the client side, status, stop and restart each
 * find the control port in servlet init parameters and send one integer command over a socket,
 * retrying failed connections. On the server side, createRunnable turns each accepted connection
 * into a ControlEndpoint that handles the command. The command and acknowledgement codes are the
 * values both sides must agree on.
 */
package cydarex.jrun.control;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.NetworkService;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/*
 *
 * The JRun control service
 *
 */
public class ControlService extends NetworkService {

    /**
     * Command codes written by sendCommand and read by ControlEndpoint. ACK_CODE is the only reply
     * that counts as success.
     */
    public final static int PING_CODE = 3;
    public final static int SHUTDOWN_CODE = 158342945;
    public final static int RESTART_CODE = 398418903;
    public final static int ACK_CODE = 42;

    public String getServletInfo() {
        return RB.getString(this, "ControlService.description");
    }

    private Logger logger = LogManager.getLogger();

    public boolean status(ServletConfig config) {
        if (logger.isDebugEnabled())
            logger.logDebug(RB.getString(this, "ControlService.SendingStatus"));
        try {
            // Returns true only for an acknowledged ping. Any exception, including the
            // ServletException for a missing port, yields false.
            boolean success = sendCommand(config, PING_CODE);
            if (success) {
                return true;
            }
        } catch (Exception ex) {}
        return false;
        
    }

    public void stop(ServletConfig config) throws ServletException, IOException {
        if (logger.isDebugEnabled())
            logger.logDebug(RB.getString(this, "ControlService.SendingShutdown"));
        
        try {
            // Exceptions and a missing acknowledgement are ignored, so the caller cannot tell
            // whether the shutdown was received.
            sendCommand(config, SHUTDOWN_CODE);
        } catch (Exception ex) {}
    }
    
    public void restart(ServletConfig config) throws ServletException, IOException {
        if (logger.isDebugEnabled())
            logger.logDebug(RB.getString(this, "ControlService.SendingRestart"));
            
        try {
            // As with stop, every exception is swallowed and the result of sendCommand is
            // discarded.
            sendCommand(config, RESTART_CODE);
        } catch (Exception ex) {}
    }
    
    private boolean sendCommand(ServletConfig config, int command) throws ServletException, IOException {
        // Sets port and bindAddr, or throws ServletException when no port is configured.
        getConfig(config);
        int count = 0;

        boolean done = false;

        // Each pass opens a new socket. An IOException counts as a failure and is retried until
        // the sixth failure ends the loop, which makes six attempts at most. Any reply ends the
        // loop without a retry, and only ACK_CODE sets done.
        while (!done) {
            Socket socket = null;
            try {
                socket = new Socket(bindAddr, port);
                // Limits the wait for the reply to five seconds. A timeout surfaces as an
                // IOException and is retried like a failed connection.
                socket.setSoTimeout(5000);

                DataInputStream dis = new DataInputStream(socket.getInputStream());
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                dos.writeInt(command);
                dos.flush();

                int resp = dis.readInt(); //returns ACK if the command was received
                if (resp == ACK_CODE) {
                    done = true;
                    break;
                }
                break;
            } catch (IOException ioe) {
                count++;
                if (count > 5) {
                    break;
                }
                if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this, "ControlService.Retrying"), ioe);
            } finally {
                // The socket is closed on every pass, including failed and retried ones.
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException ioe) {}
            }
        }

        if (done) {
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "ControlService.Done"));
        } else {
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "ControlService.NotAcknowledged"));            
        }
        return done;
    }
    

    /**
     *
     * Gets the port and bind address of the control endpoint.
     */
    private void getConfig(ServletConfig config) throws ServletException {
        // First, find the class name in servlet.
        port = -1;

        // Port was just reset to -1, so a value from an earlier call cannot survive when no entry
        // matches.
        Enumeration e = config.getInitParameterNames();
        while (e.hasMoreElements()) {

            String name = (String) e.nextElement();

            // Only entries named like "<prefix>.class" whose value equals this class's name
            // identify the control service's settings.
            if (!name.endsWith(".class")) {
                continue;
            }
            if (config.getInitParameter(name).equals(getClass().getName())){
                
                // The prefix runs up to the first dot, so "control.class" gives "control" and the
                // keys "control.endpoint.main.port" and "control.endpoint.main.bindaddress".
                String propName = name.substring(0, name.indexOf('.'));
                try {
                    String val = config.
                        getInitParameter(propName + ".endpoint.main.port");
                    if (val != null)
                        port = Integer.parseInt(val);
                } catch (IllegalArgumentException iae) {
                    // NumberFormatException is an IllegalArgumentException, so a non-numeric port
                    // becomes -1 and leads to the ServletException below.
                    port = -1;
                }
                
                bindAddr = config.
                    getInitParameter(propName + ".endpoint.main.bindaddress");
                // A missing address or the wildcard "*" is replaced by the loopback address,
                // because the client needs a concrete host to connect to.
                if (bindAddr == null || bindAddr.equals("*"))
                    bindAddr = "127.0.0.1";         
                break;
                
            }
        }

        if (port == -1) {
            throw new ServletException(RB.getString(this, "ControlService.PortUndefined"));
        }
    }

    public Runnable createRunnable() throws InterruptedException {
        try {
            // accept() blocks until the next control connection arrives, and the new endpoint
            // keeps that socket.
            return new ControlEndpoint(accept(), this);
        } catch (IOException ioe) {
            // An interrupted accept is reported as InterruptedException. Any other I/O error
            // yields null instead of an endpoint.
            if (ioe instanceof InterruptedIOException)
                throw new InterruptedException();
            else
                return null;
        }
    }

    public Runnable swapRunnable(Runnable oldEndpoint) throws InterruptedException {
        // Closes the old endpoint's socket and supplies no replacement.
        destroyRunnable(oldEndpoint, 2);
        return null;
    }

    public void destroyRunnable(Runnable obj, int type) {
        try {
            ControlEndpoint rc = (ControlEndpoint) obj;
            // The type argument is not used. Closing the socket is the only cleanup, and a failure
            // to close is logged.
            rc.socket.close();
        } catch (IOException ioe) {
            ((ServletService)this).getLogger().logError(RB.getString(this, "ControlService.IOError"), ioe);
        }
    }
}
