package cydarex.jrun;

/**
 * Scheduler is the interface implemented by a JRunService that wishes to
 * provide scheduled task service similar to the NT scheduler component.
 * <p>
 *
 */
public interface Scheduler 
{
	/**
	 * Schedules the specified Runnable to be called at least delayInMS
	 * miliseconds from now. If the specified Runnable doesn't get 
	 * scheduled, it never gets called. The actual time the task gets executed
	 * is subject to the scheduling algorithm.
	 * @param task A Runnable object to schedule for execution. This object is
	 * responsible for catching any exceptions that may occur during task
	 * processing.
	 * @param delayInMS The number of miliseconds to wait from now until
	 * the task runs. The actual time it runs could be longer.
	 */
	public void schedule(Runnable task, long delayInMS);
}
