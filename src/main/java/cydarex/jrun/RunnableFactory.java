package cydarex.jrun;

/**
 * Defines an interface for an object capable of creating a Runnable object.
 * It's used in conjunction with the ThreadPool object to create and destroy
 * service specific objects. If destroying such objects involves more
 * work than just throwing it away, then
 * that should be done in a call to destroyRunnable.  In addition,
 * swapRunnable is called in the case where a Runnable acquired through
 * createRunnable did some work has now become available again for reuse.
 * If destroyRunnable was called instead of swapRunnable, then the call
 * to createRunnable would have to allocate what could be expensive resources.
 * <p>
 */
public interface RunnableFactory {
	/** Reason why Runnable was destroyed: because it was busy */
	public static final int BUSY = 1;
	/** Reason why Runnable was destroyed: because JRun is shutting down */
	public static final int SHUTDOWN = 2;
	/** Reason why Runnable was destroyed: because of an exception was thrown */
	public static final int EXCEPTION = 3;

	/**
	 * Called by the thread pool when in need of a Runnable to place
	 * in its run queue.
	 */
	Runnable createRunnable() throws InterruptedException ;

	/**
	 * Called when a Runnable wants to be swapped out. The thread pool
	 * will insert the swapped-in Runnable into it's run queue. The only
	 * exception that can be thrown here is InterruptedException
	 */
	Runnable swapRunnable(Runnable runnable) throws InterruptedException ;

	/**
	 * Provides a chance for an implementor of this interface to destroy
	 * a Runnable object returned from a call to createRunnable.
	 */
	void destroyRunnable(Runnable runnable, int reason);
}
