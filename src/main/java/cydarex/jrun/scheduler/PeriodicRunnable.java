package cydarex.jrun.scheduler;

import cydarex.jrun.Logger;
import cydarex.jrun.Scheduler;

/** Class that takes another runnable and runs it every intervalms
    milliseconds through the scheduler, until cancel() is called.
 */

public class PeriodicRunnable implements Runnable {


	private Logger logger;

	private Scheduler scheduler;
	private long nextDeadline;
	private int period;
	private Runnable target;
	private boolean cancelled;


	/**
	 * The first run is due immediately.
	 */
	PeriodicRunnable (Scheduler schd, Runnable rb, int intervalms) {
		logger = logger;
		scheduler = schd;
		period = intervalms;
		target = rb;
		cancelled = false;
		nextDeadline = System.currentTimeMillis();
		schd.schedule (this, nextDeadline);
	}

	public final void run () {

		if (cancelled) {
			return;
		}

		target.run();
		// Deadlines advance from the previous deadline, not from the finish time, so a slow run
		// does not shift later runs.
		nextDeadline += period;
		scheduler.schedule (this, nextDeadline);

	}
	
	public void cancel () {

		// The pending run still fires once but returns without running the target or rescheduling.
		cancelled = true;

	}
}
