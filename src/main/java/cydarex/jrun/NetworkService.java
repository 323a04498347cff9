package cydarex.jrun;

import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

abstract public class NetworkService extends ServletService implements RunnableFactory {

	private ThreadPool pool;
	private Object guard = new Object();
    private boolean inAccept = false;

	/** The port on which to listen */
	protected int port;
	/** The number of requests to queue */
	protected int backlog;
	/** IP address to bind to */
	protected String bindAddr;
	/** Address pattern that clients must match to be allowed to connect */
	protected String endpointInterface;

	/** Timeout for connections */
	private int timeout;

	/** Metrics support */
	protected MetricsManager metrics;
	public static final String BYTES_IN = ".bytesIn";
	public static final String BYTES_OUT = ".bytesOut";
	public static final String HANDLED_RQ = ".handledRq";
	public static final String HANDLED_MS = ".handledMs";

	/** Indices into the metrics for this */
	protected int metricsIndexIn;
	protected int metricsIndexOut;
	protected int metricsServicedIndex;
	protected int metricsElapsedIndex;

	/** Socket used to accept requests */
	protected ServerSocket ss;

	/** Flag indicating if we're in the process of shutting down */
	boolean destroying = false;

	/**
	 * Order matters: the license and metrics come first, then bind() sets the timeout that
	 * accept() depends on, and only then is the thread pool created.
	 */
	public void init() throws Exception {
		// Get the licensing check out of the way
		License license = (License) findService("jrun.License");
		if (license == null) {
			throw new Exception(RB.getString(this, "NetworkService.NoLicense"));
		}

		// Set metrics
		metrics = (MetricsManager) findService("MetricsManager");
		// Without a MetricsManager a no-op one is used and the indices stay 0, so later updates
		// are harmless.
		if (metrics != null) {
			String name = getServiceName();
			metricsIndexIn  = metrics.createMetric(name+BYTES_IN, true);
			metricsIndexOut = metrics.createMetric(name+BYTES_OUT, true);
			metricsServicedIndex = metrics.createMetric(name+HANDLED_RQ, true);
			metricsElapsedIndex = metrics.createMetric(name+HANDLED_MS, true);
		} else {
			metrics = new NoopMetricsManager();
		}

		// Get the bind address (default value is wildcard)
		bindAddr = getStringParameter("endpoint.main.bindaddress", "*");

		// Must have a port to listen on
		port = getIntegerParameter("endpoint.main.port", -1);
		// -1 is the sentinel for a missing port; any other value, even an invalid one, is left for
		// the ServerSocket to reject.
		if (port == -1) {
			throw new BindException(RB.getString(this, "TcpServiceEndpoint.PortMissing"));
		}

		// Number of connections is limited by backlog value parameter defaulted to 1000
		backlog = getIntegerParameter("endpoint.main.backlog", 1000);

		// Only endpointInterface specified will be allowed to connect
		endpointInterface = getStringParameter("endpoint.main.interface", "127.0.0.1");

		// Create the server socket and connect it
		bind();

		// Announce that the service is ready
		getLogger().logInfo(RB.getString(this, "TcpServiceEndpoint.Ready",
										 getServiceName(),
										 bindAddr+":"+port));

		// Create the thread pool manager
		pool = new ThreadPool(getServiceName(), this, getLogger(), getMetricsManager());

		// Set the max threads
		pool.setMaxThreads(getIntegerParameter("endpoint.main.max.threads", 10));

		// Set the min threads to the default or specified setting
		pool.setMinThreads(getIntegerParameter("endpoint.main.min.threads", 1));

		// Set the licensed concurrency
		int maxRequests = license.getMaxConcurrency();

		// Regardless of the number of allowed licensed requests, we still only
		// have as many threads running as the initial settings specifies
		int activeThreads = getIntegerParameter("endpoint.main.active.threads", 5);
		// UNLIMITED_CONCURRENCY (0) means the configured count is used as is. Example: a license
		// of 3 with 5 configured gives 3 active threads.
		if (maxRequests == License.UNLIMITED_CONCURRENCY) {
			pool.setActiveThreads(activeThreads);
		} else {
			pool.setActiveThreads((maxRequests < activeThreads) ? maxRequests : activeThreads);
		}
	}

	protected int getTimeout() {
		return timeout;
	}

	public MetricsManager getMetricsManager() {
		return metrics;
	}

	/**
	 * Return index of metric variable to update bytes output.
	 */
	public int getOutputMetricIndex() {
		return metricsIndexOut;
	}

	/**
	 * Return index of metric variable to update bytes input.
	 */
	public int getInputMetricIndex() {
		return metricsIndexIn;
	}

	/**
	 * Return index of metric variable to update number of requests serviced.
	 */
	public int getServicedMetricIndex() {
		return metricsServicedIndex;
	}

	/**
	 * Must be called by subclasses that service requests.
	 */
	public void updateRequestMetrics() {
		if (metrics != null) {
			long now = System.currentTimeMillis();
			// Elapsed time is measured from the worker thread's recorded start and truncated to
			// int milliseconds.
			long elapsed = now - WorkerThread.currentTimeMillis();

			// Locking on the metrics object keeps the request count and the elapsed time updated
			// together.
			synchronized (metrics) {
				metrics.updateMetric(metricsServicedIndex, 1);
				metrics.updateMetric(metricsElapsedIndex, (int)elapsed);
			}
		}
	}
	
	/**
	 * Service destruction override.
	 */
	public void destroy() {
		destroying = true;
		
		// Setting destroying first lets accept() turn the SocketException caused by ss.close()
		// into an InterruptedException.
		pool.shutdown();
		
		try {
			ss.close();
		} catch (IOException e) {}
		
		super.destroy();
	}

	/**
	 *  This method should be used to obtain a connection with a client
	 *  which are accomplished using the <code>ServerSocket</code>
	 *  accept method.
	 *
	 *  JRun needs to control the maximum time that a system call blocks.
	 *  On systems where blocking IO calls cannot be aborted, the only way
	 *  to unblock a thread is to close() the socket it's blocked on.
	 *  However, Java doesn't support closing a server socket into which
	 *  another thread is blocked on the accept() system call. The thread
	 *  will be blocked until the next client connects.
	 *
	 *  JRun declares one thread to block on accept() calls and causes all
	 *  others to wait on an Object monitor with the correct timeout value.
	 *  If a waiting thread times out while another thread is still in
	 *  accept(), an InterruptedException is thrown.
	 *<p>
	 */
	protected Socket accept() throws IOException, InterruptedException {
		// Only one thread may block in ss.accept(); the others wait on guard, for at most timeout
		// milliseconds each.
		synchronized (guard) {
			long startTime = System.currentTimeMillis();
			while (inAccept) {
				guard.wait(timeout);
				
				long now = System.currentTimeMillis();
				long elapsed = now - startTime;
				
				// Time is measured from the first wait, so spurious wakeups do not extend the
				// total wait past timeout.
				if (inAccept && elapsed >= timeout) {
					// Another thread is still blocked in accept() and this
					// thread has waited for the full timeout.
					throw new InterruptedException(RB.getString(this, "TcpServiceEndpoint.EndpointTimedout", new Integer(timeout)));
				}
			}
        	    	inAccept = true;
		}

		Socket socket = null;
		try {
			socket = ss.accept();
		} catch (SocketException e) {
			if (!destroying) {
				// Some exception that isn't related to shutdown
				throw e;
			} 
			
			// This is an exception related to shutting down, so convert it to
			// an InterruptedException which can be intercepted cleanly by our
			// ThreadPool object.
			throw new InterruptedException();
		} finally {
			// The flag is cleared and one waiter is woken even when accept fails, otherwise the
			// waiting threads would time out needlessly.
			synchronized (guard) {
				inAccept = false;
				guard.notify();
			}
		}

		// Reads on the accepted socket use the same timeout in milliseconds as the wait for
		// accept.
		socket.setSoTimeout(timeout);

		if (endpointInterface != null && !endpointInterface.equals("*")) {
			// A client passes if either its numeric address or its resolved host name matches the
			// pattern; the host-name lookup can be slow.
			if (!StringUtils.matchString(endpointInterface, socket.getInetAddress().getHostAddress()) &&
				!StringUtils.matchString(endpointInterface, socket.getInetAddress().getHostName())) {
				socket.close();
				throw new IOException(RB.getString(this, 
												   "TcpServiceEndpoint.InvalidConnect",
												   endpointInterface, 
												   socket.getInetAddress().getHostAddress()));
			}
		}

		return socket;
	}

	/**
	 * Create and bind the server socket.  If the bind address cannot be
	 * resolved, a warning is logged and all addresses are used.  If the port
	 * is already bound a BindException is thrown.
	 */
	protected void bind() throws IOException	{
		InetAddress address = null;
		try {
			// "*" or an unresolvable address leaves address null, and ServerSocket then binds on
			// all local addresses.
			if (!"*".equals(bindAddr)) {
				address = InetAddress.getByName(bindAddr);
			}
		} catch (UnknownHostException uhe) {
			getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.ErrorBinding", bindAddr), uhe);
		}

		try {
			ss = new ServerSocket(port, backlog, address);
		} catch (BindException be) {
			// Replaced by a message naming the port; the original exception is not kept.
			throw new BindException(RB.getString(this, "TcpServiceEndpoint.PortInUse", new Integer(port)));
		}

		// Get the number of seconds to wait until an applications closes it's
		// connection and validate the result while converting it from seconds
		// to milliseconds by multiplying by 1000.
		timeout = 1000 * getIntegerParameter("endpoint.main.timeout", -1);
		// Example: a setting of 30 gives 30000 ms. A missing (-1) or non-positive setting is
		// rejected, but only after the socket is already bound.
		if (timeout <= 0)
		{
			String settingVal = getInitParameter("endpoint.main.timeout");
			throw new IllegalArgumentException(RB.getString(this, "TcpServiceEndpoint.InvalidTimeout", settingVal));
		}
	}

	// RunnableFactory
	abstract public void destroyRunnable(Runnable runnable, int status);
	abstract public Runnable swapRunnable(Runnable runnable) throws InterruptedException ;
	abstract public Runnable createRunnable() throws InterruptedException ;
}
