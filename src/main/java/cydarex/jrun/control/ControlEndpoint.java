/*
 * Serves one connection on the control port. It reads a single integer command, acknowledges the
 * ping, shutdown and restart codes defined in ControlService, and then acts on them. Shutdown
 * destroys the servlet obtained from the service and starts a timer thread that exits the VM after
 * the configured timeout. Any other code gets no reply before the stream is closed, so the
 * client's readInt fails and counts it as an I/O error.
 */
package cydarex.jrun.control;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.servlet.Servlet;

import unnamed.JRun;

/*
 *
 * Handles a single command received on the control port.
 *
 */
class ControlEndpoint implements Runnable {

    private Logger logger;

    Socket socket;

    ControlService svc;

    ControlEndpoint(Socket socket, ControlService svc) {
        this.socket = socket;
        this.svc = svc;
        logger = LogManager.getLogger();
    }

    public void run() {
        try {
            DataInputStream dis = new DataInputStream(socket.getInputStream());
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            // Blocks until the client has written four bytes. The value is matched against the
            // same codes that ControlService.sendCommand writes.
            int revNumber = dis.readInt();

            if (revNumber == ControlService.SHUTDOWN_CODE) {
                // The acknowledgement is written and flushed before acting on the command, so the
                // client's sendCommand receives ACK_CODE even though the shutdown that follows may
                // end the process.
                dos.writeInt(ControlService.ACK_CODE);
                dos.flush();

                if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(svc, "ControlService.ReceivedShutdown"));

                Servlet servlet = (Servlet) ((ServletService)svc).getServletContext();
                servlet.destroy();

                // Return code 0 reaches ShutdownThread, which calls System.exit with it once the
                // timeout has elapsed.
                fallbackShutdown(0);

            } else if (revNumber == ControlService.PING_CODE) {
                dos.writeInt(ControlService.ACK_CODE);
                dos.flush();
                if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(svc, "ControlService.ReceivedStatus"));
            } else if (revNumber == ControlService.RESTART_CODE) {
                dos.writeInt(ControlService.ACK_CODE);
                dos.flush();
                if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(svc, "ControlService.ReceivedRestart"));

                // launch restart from JRun internal command
                JRun.restart();
            }
            dos.close();

        } catch (IOException ioe) {
            logger.logError(RB.getString(this, "ControlService.IOError"), ioe);
        } catch (Throwable t) {
            // Every failure, including one from destroy or restart, is logged and not rethrown, so
            // the endpoint's thread ends normally.
            logger.logError(RB.getString(this, "ControlService.IOError"), t);
        }
    }

    /*
     *
     * Set a timeout in case the JRun servlet does not unload. The timeout defaults to 5 seconds
     * and is read from the "shutdown.timeout" init parameter.
     */
    public void fallbackShutdown(int returnCode) {
        String shutdownWait = 
            ((ServletService)svc).getServletConfig().getInitParameter("shutdown.timeout");
        // Defaults to 5 seconds, and a non-numeric parameter is logged while this default is kept.
        // Zero or a negative value starts no thread, so a setting of "0" means no forced exit.
        int shutdownInt = 5;
        try {
            if (shutdownWait != null)
                shutdownInt = Integer.parseInt(shutdownWait);
        } catch (NumberFormatException nfe) {
            logger.logError(
                RB.getString(this, "ControlService.NotValidTime", shutdownWait));
        }
        if (shutdownInt > 0)
            (new ShutdownThread(returnCode, shutdownInt)).start();
    }
}
