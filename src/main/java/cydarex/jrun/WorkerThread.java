/*
 * Runs as a pool worker: it binds itself under /threads/ plus its name in the global name space,
 * repeatedly asks its ThreadPool (its thread group) for a runnable, has the pool run it and swaps
 * it for the next, and on leaving unbinds itself and calls cleanupHandler. It also carries
 * per-request state: a start time set by markStart, attributes of which some are dropped at the
 * next markStart, a request object and its own name table.
 */
package cydarex.jrun;

import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.util.Enumeration;

/**
 * The subclass of Thread used by the ThreadPool.
 * Holds the thread specific state: request start time,
 * attributes and a name space.
 */
public class WorkerThread extends Thread implements NameSpace {

	private NameSpace _naming = new HashtableNS();

	private boolean 	methodTimingEnabled = true;
	private long 		startTime;		// start time of this request
	private Logger      log;
	private Object      request;
	private boolean		shutdown = false;
	boolean 	isNew;
	boolean 	hasRemovableAttributes;
	private HashtableNS attrTable = new HashtableNS();
	private HashtableNS removeTable = new HashtableNS();
	/**
	 * Indexed by messageIndex to name the step that failed: 0 while creating, 1 while the pool
	 * runs the runnable, 2 while swapping it.
	 */
	String[] messages = {"creating", "running", "swapping"};

	/*
	 * Simple constructor
	 */
	public WorkerThread(ThreadGroup group, String threadName, Logger log) {
		super(group, threadName);
		this.log = log;
		isNew = true;
	}

	public void run() {
		GlobalNameSpace.getNameSpace().bindName("/threads/"+getName(), this);
		ThreadPool pool = (ThreadPool)getThreadGroup();
		Runnable r = null;
		int messageIndex = 0;
		try {
			for (;;) {
				r = null;
				messageIndex = 0;
				try {
					// A null from createRunnable or swapRunnable ends this inner loop, and the
					// outer loop starts over with createRunnable.
					for (r = pool.createRunnable(); r != null; r = pool.swapRunnable(r)) {
						messageIndex = 1;
						pool.run(r);
						messageIndex = 2;
					}
				}
				catch (InterruptedException e) {
					if (log.isDebugEnabled()) {
						log.logDebug(RB.getString(this, "ThreadConfigHandler.Exception", getName(), 
								messages[messageIndex]), e);
					}
					break;
				} 
				catch (Throwable t) {
					// Any other failure is logged, and the outer loop continues unless the thread
					// was interrupted.
					log.logError(RB.getString(this, "ThreadConfigHandler.Throwable", getName(), 
							messages[messageIndex]), t);
				}
				finally {
					// r is still set when a step failed after a runnable was obtained, including a
					// swap that threw, so that runnable is destroyed with reason 3.
					if (r != null)
						pool.destroyRunnable(r, 3);
				}
			    if (isInterrupted()) {
				break;
			}
		    }
		}
		finally {
			GlobalNameSpace.getNameSpace().unbindName("/threads/"+getName());
			pool.cleanupHandler(this);
		}
	}

	public boolean isMethodTimingEnabled() {
		return methodTimingEnabled;
	}

	/**
	 * The shutdown flag stays set even after the interrupt status is cleared, for instance by the
	 * wait in ThreadPool.run, so swapRunnable still sees it.
	 */
	public void interrupt() {
		shutdown = true;
		super.interrupt();
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public void setMethodTimingEnabled(boolean methodTimingEnabled) {
		this.methodTimingEnabled = methodTimingEnabled;
	}

	public long getStartTime() {
		return startTime;
	}

	public void markStart() {
		markStart(System.currentTimeMillis());
	}

	/**
	 * ThreadPool.run calls this before each runnable, so attributes set with removeAfter last only
	 * until the next request starts.
	 */
	public void markStart(long startTime) {
		this.startTime = startTime;
		removeAttributes();
	}

	public Object getAttribute(String name) {
		return attrTable.get(name);
	}

	public void setAttribute(String name, Object value) {
		setAttribute(name, value, false);
	}

	/**
	 * A null value removes the name; a removeAfter name is queued only once, so repeated sets keep
	 * a single entry.
	 */
	public void setAttribute(String name, Object value, boolean removeAfter) {
		if (value != null) {
			attrTable.put(name, value);
			if (removeAfter && removeTable.get(name) == null) {
				removeTable.put(name, name);
				hasRemovableAttributes = true;
			}
		} else {
			removeAttribute(name);
		}
	}

	public Enumeration getAttributeNames() {
		return attrTable.keys();
	}

	public void removeAttribute(String name) {
		attrTable.remove(name);
		removeTable.remove(name);
	}

	/**
	 * For a worker thread this returns the last marked start time, which is 0 before any
	 * markStart, rather than the clock.
	 */
	public static final long currentTimeMillis() {
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof WorkerThread) {
			return ((WorkerThread)currentThread).getStartTime();
		}
		else {
			return System.currentTimeMillis();
		}
	}

	protected void removeAttributes() {
		if (hasRemovableAttributes) {
			boolean removed = false;
			Enumeration e = removeTable.keys();
			while (e.hasMoreElements()) {
			  String name = (String)e.nextElement();
			  removeAttribute(name);
			  removed = true;
			}
			if (removed)
				removeTable.clear();
			hasRemovableAttributes = false;
		}
	}

	public Object getServletRequest() {
		return request;
	}

	public void setServletRequest(Object request) {
		this.request = request;
	}

	public void bindName(String name, Object obj) {
		_naming.bindName(name, obj);
	}

	public void unbindName(String name) {
		_naming.unbindName(name);
	}

	public Object resolveName(String name) {
		return _naming.resolveName(name);
	}

	public int getNameCount() {
		return _naming.getNameCount();
	}

	public Enumeration getNames() {
		return _naming.getNames();
	}

	public boolean containsName(String name) {
		return _naming.containsName(name);
	}
}
