/*
 * Runs scheduled tasks in due-time order on a single pool thread. schedule puts a task and its
 * time into a binary heap kept in two parallel arrays, then wakes the waiting thread. The pool
 * calls createRunnable, which sleeps on the same lock until the earliest time has passed and then
 * hands that task out. The service registers itself, and in test mode it schedules itself to log a
 * tick every second.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.GenericService;
import cydarex.jrun.RunnableFactory;
import cydarex.jrun.Scheduler;
import cydarex.jrun.ServletService;
import cydarex.jrun.ThreadPool;

public class SchedulerService extends ServletService 
						      implements Scheduler,
						      		 RunnableFactory,
						      		 Runnable {

    /**
     * times[k] and tasks[k] belong together; the first count slots hold the heap, with the
     * earliest time at index 0.
     */
    private long times[] = new long[10];
    private Runnable tasks[] = new Runnable[times.length];
    private int count = 0;

    private int idleTimeout;
    private Object lock = new Object ();

    private ThreadPool tc;

    public String getServletInfo () {
	return "JRun Scheduler Service";
    }

    public void init() throws Exception {
	// The parameter is in seconds, so the default 60 gives 60000 milliseconds.
	idleTimeout = 1000 * getIntegerParameter ("timeout", 60);
	tc = new ThreadPool (getServiceName(), this, getLogger());
	// With one thread, tasks run one after another, and a long task delays every task queued
	// behind it.
	tc.setMaxThreads(1);
	tc.setActiveThreads(1);
	tc.setMinThreads(1);

	// if we're in test mode, then schedule ourselves to run every
	// second.
	if (getBooleanParameter ("testmode", false)) {
	    getLogger().logInfo  ("starting test mode");
	    new PeriodicRunnable ((Scheduler)this, (Runnable)this, 1000);
	}

	registerService (this);
    }

    public void destroy () {
	tc.shutdown();
	super.destroy();
    }

    // heap: the children of i are 2i and 2i+1 (the root's only child is 1)
    private Runnable remove () {

	Runnable retval = tasks[0];

	// The last entry moves into the root and then sinks while a child is earlier, with times and
	// tasks swapped together.
	tasks[0] = tasks[--count];
	times[0] = times[count];

	tasks[count] = null;

	for (int i=0, last = (count + 1) / 2; i<last; ) {

	    int child = 2 * i;

	    if (child + 1 < count && times[child + 1] < times[child]) {
		child++;
	    }

	    if (times[i] <= times[child]) {
		break;
	    }

	    long temp = times[i];
	    times[i] = times[child];
	    times[child] = temp;

	    Runnable rb = tasks[i];
	    tasks[i] = tasks[child];
	    tasks[child] = rb;

	    i = child;
	}

	return retval;
    }


    private void insert (Runnable rb, long time) {

	// When the arrays are full, both double in size, so the first resize goes from 10 to 20 slots.
	if (count == times.length) {
	    long newarray[] = new long[count * 2];
	    System.arraycopy (times, 0, newarray, 0, count);
	    times = newarray;
	    Runnable newrbarray[] = new Runnable[count * 2];
	    System.arraycopy (tasks, 0, newrbarray, 0, count);
	    tasks = newrbarray;
	}

	// ok, so there's room at the end of the array for us to put 
	// element -- now comes the harder part

	int i = count++;
	int parent = i / 2;
	times[i] = time;
	tasks[i] = rb;

	// The new entry rises while it is earlier than its parent; an equal time stops the climb.
	while (i > 0 && times[i] < times[parent]) {
	    // take the child and move it up one
	    long temp = times[i];
	    times[i] = times[parent];
	    times[parent] = temp;
	    Runnable rbt = tasks[i];
	    tasks[i] = tasks[parent];
	    tasks[parent] = rbt;
	    i = parent;
	    parent = i / 2;
	}
    }


    //	 RunnableFactory -- blocks until the earliest task is due
    public Runnable createRunnable() throws InterruptedException {
	synchronized (lock) {
	    // The clock is read again after each wake-up, since a notify may come from a newly
	    // scheduled task before the head is due. timeToWait is always positive because the loop
	    // runs only while currentTime is before times[0], so wait never gets 0, which would mean
	    // no timeout.
	    for (long currentTime = System.currentTimeMillis();
		 count == 0 || currentTime < times[0];
		 currentTime = System.currentTimeMillis()) {

		    if (count == 0) {
			// wait until something is scheduled
			lock.wait ();
		    }
		    else {
			long timeToWait = times[0] - currentTime;

			lock.wait (timeToWait);
		    }
		}

	    Runnable retval = remove();

	    // Passes the wake-up on to one other thread waiting on the lock, if there is one.
	    lock.notify();

	    return retval;
	}
    }

    public Runnable swapRunnable(Runnable old) throws InterruptedException {
	return null;
    }


    public void destroyRunnable (Runnable rb, int reason) {

        if (getLogger().isDebugEnabled()) {
            getLogger().logDebug ("destroy runnable " + rb);
        }

    }


    public void schedule (Runnable rb, long time) {

	synchronized (lock) {
	    insert (rb, time);
	    lock.notify();
	}

    }

    /**
     * Target of the test-mode PeriodicRunnable, which runs it every 1000 milliseconds.
     */
    public void run () {
	getLogger().logInfo ("tick");
    }
}
