/*
 * Accepts web-server connections and turns each into a ProxyEndpoint that the worker pool drives.
 * createRunnable makes the endpoint, swapRunnable reads its next request before it is run, and
 * destroyRunnable closes it.
 */
package cydarex.jrun.jrpp;

import cydarex.jrun.NetworkService;
import cydarex.jrun.ServletService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

public class ProxyService extends NetworkService {
	public String getServletInfo() {
		return "JRunProxyService/3.0";
	}

	public Runnable createRunnable() throws InterruptedException {
		try {
			Socket sock = accept();
			// No-delay stops Nagle's algorithm from holding back the many small protocol frames.
			sock.setTcpNoDelay(true);
			return new ProxyEndpoint(this, sock, getTimeout());
		} catch (InterruptedIOException e) {
			// An interrupted accept is turned into InterruptedException; other accept failures are
			// logged and give null.
			throw new InterruptedException();
		} catch (IOException e) {
			if (((ServletService) this).getLogger().isErrorEnabled())
				((ServletService) this).getLogger().logError(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * A request is read before the endpoint is handed back to run. An EOF is logged only at debug
	 * level, and any other IOException at error level. Both close the endpoint without a busy
	 * notice and return null.
	 */
	public Runnable swapRunnable(Runnable r) throws InterruptedException {
		ProxyEndpoint ep = (ProxyEndpoint) r;
		Socket sock = ep.getSocket();
		if (sock != null) {
			try {
				ep.readRequest();
				// the endpoint is run next to dispatch the request
				return ep;
			} catch (InterruptedIOException e) {
				throw new InterruptedException();
			} catch (EOFException e) {
				if (((ServletService) this).getLogger().isDebugEnabled())
					((ServletService) this).getLogger().logDebug(e.getMessage(), e);
				ep.destroy(false);
			} catch (IOException e) {
				((ServletService) this).getLogger().logError(e.getMessage(), e);
				ep.destroy(false);
			}
		}
		return null;
	}

	/**
	 * Reason 1 sends PROXY_BUSY before closing; every other reason closes silently.
	 */
	public void destroyRunnable(Runnable r, int reason) {
		// reason 1: tell the web server JRun is busy
		if (reason == 1)
			((ProxyEndpoint) r).destroy(true);
		else
			((ProxyEndpoint) r).destroy(false);
	}
}
