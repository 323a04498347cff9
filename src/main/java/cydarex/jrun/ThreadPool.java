package cydarex.jrun;

/**
  * A pool of Threads.  Used to keep track of created threads
  * and ensure that they do not grow too large.
  */
public class ThreadPool extends ThreadGroup implements RunnableFactory
{
	public static final String LISTEN_TH = ".listenTh";
	public static final String DELAY_TH = ".delayTh";
	public static final String BUSY_TH = ".busyTh";
	public static final String IDLE_TH = ".idleTh";
	public static final String TOTAL_TH = ".totalTh";
	public static final String DELAY_RQ = ".delayRq";
	public static final String DROPPED_RQ = ".droppedRq";
	public static final String DELAY_MS = ".delayMs";

	protected RunnableFactory factory;
	protected Logger logger;
	protected MetricsManager mm;
	protected int minHandlers;
	protected int activeHandlers;
	protected int maxHandlers;
	protected int listeningMetric;
	protected int listening;
	protected int justSpawned;
	protected int busyMetric;
	protected int busy;
	protected int waitingMetric;
	protected int delayMetric;
	protected int idleMetric;
	protected int totalMetric;
	protected int total;
	protected int gotDelayed;
	protected int gotDropped;
	private long handlerId = 0L;

	public ThreadPool(String name, RunnableFactory f, Logger lg) {
		this(name, f, lg, new NoopMetricsManager());
	}

	public ThreadPool(String name, RunnableFactory f, Logger lg, MetricsManager mm) {
		super(name);

		this.factory = f;
		this.logger = lg;
		this.mm = mm;

		listening = 0;
		justSpawned = 0;
		busy = 0;

		// Each metric is named after the pool, e.g. pool "web" gives "web.busyTh".
		listeningMetric = mm.createMetric(name + LISTEN_TH);
		waitingMetric = mm.createMetric(name + DELAY_TH);
		idleMetric = mm.createMetric(name + IDLE_TH);
		busyMetric = mm.createMetric(name + BUSY_TH);
		totalMetric = mm.createMetric(name + TOTAL_TH);
		gotDelayed = mm.createMetric(name + DELAY_RQ, true);
		gotDropped = mm.createMetric(name + DROPPED_RQ, true);

		delayMetric = mm.createMetric(name + DELAY_MS, true);

		// spawn handlers
		for (int i = 0; i < minHandlers; i++) {
			spawnHandler();
		}
	}

	protected void spawnHandler() {
		String tName = getName() + '-' + handlerId;
		Thread thread = new WorkerThread(this, tName, logger);

		// justSpawned counts started threads that have not yet listened, so they count as waiting
		// in createRunnable.
		synchronized (this) {
			handlerId++;
			total++;
			justSpawned++;
		}
		synchronized (mm) {
			mm.updateMetric(totalMetric, 1);
			mm.updateMetric(idleMetric, 1);
		}

		thread.start();
	}

	/*
	 * Called by the WorkerThread when it's about to die
	 */
	protected void cleanupHandler(WorkerThread me) {
		// update metrics
		synchronized (mm) {
			mm.updateMetric(totalMetric, -1);
			mm.updateMetric(idleMetric, -1);
		}
		// decrement total
		synchronized (this) {
			total--;
		}
	}

	/*
	 * RunnableFactory methods
	 */
	public Runnable createRunnable() throws InterruptedException {
		Runnable r = null;
		
		WorkerThread me = (WorkerThread)Thread.currentThread();
		synchronized (mm) {
			mm.updateMetric(listeningMetric, 1);
			mm.updateMetric(idleMetric, -1);
		}

		boolean needSpawn = false;
		// a new thread stops counting as just spawned once it listens
		synchronized (this) {
			if (me.isNew) {
				justSpawned--;
				me.isNew = false;
			}

			listening++;
		}
		try {
			r = factory.createRunnable();

			// interrupting this thread means it's time
			// to go away; get rid of the runnable
			if (r != null && me.isInterrupted()) {
				factory.destroyRunnable(r, 3);
				r = null;
				throw new InterruptedException();
			}

		}
		finally {
			synchronized (mm) {
				mm.updateMetric(listeningMetric, -1);
				mm.updateMetric(idleMetric, 1);
			}

			synchronized (this) {
				listening--;

				/*
				 * If we're out of waiting handlers and we've
				 * reached the limit, drop the request.
				 */
				int waiting = listening + justSpawned;
				if (r != null) {
					// With nothing waiting, the pool at its maximum and every active slot busy,
					// the request is dropped rather than queued.
					if (waiting <= 0 && total >= maxHandlers && busy >= activeHandlers) {
						needSpawn = true;
					}
					else if (waiting < minHandlers && total < maxHandlers) {
						needSpawn = false;
						spawnHandler();
					}
				}
				else if (waiting >= minHandlers) {
					// enough threads are listening; let this one exit
					throw new InterruptedException();
				}
			}

			if (needSpawn) {
				mm.updateMetric(gotDropped, 1);
				factory.destroyRunnable(r, 1);
				r = null;
			}
		}
		return r;
	}

	/** Reuse the Runnable **/
	public Runnable swapRunnable(Runnable r) throws InterruptedException {
		WorkerThread me = (WorkerThread)Thread.currentThread();
		// Shutdown is checked both before and after swapping, so a runnable obtained during
		// shutdown is not run. When this throws, the worker destroys the runnable it holds, so
		// only a different one from the swap is destroyed here.
		if (me.isShutdown()) {
			throw new InterruptedException();
		}
		else {
			Runnable r2 = factory.swapRunnable(r);
			if (r2 != null && me.isShutdown()) {
				if (r2 != r)
					factory.destroyRunnable(r2, 2);
				throw new InterruptedException();
			}
			return r2;
		}
	}

	public void destroyRunnable(Runnable r, int reason) {
		factory.destroyRunnable(r, reason);
	}

	public void run(Runnable runnable) {
		boolean watchDelay = false;
		long startTime = System.currentTimeMillis();
		WorkerThread me = (WorkerThread)Thread.currentThread();

		// Increment waiting threads/decrement idle threads
		synchronized (mm) {
			mm.updateMetric(waitingMetric, 1);
			mm.updateMetric(idleMetric, -1);
		}

		synchronized (this) {
			// At most activeHandlers runnables run at once; interrupts are swallowed, so a waiting
			// thread keeps waiting until a slot frees.
			while (busy >= activeHandlers) {
				watchDelay = true;

				try {
					wait();
				} catch (InterruptedException e) { }
			}
			busy++;
		}

		synchronized (mm) {
			if (watchDelay) {
				mm.updateMetric(gotDelayed, 1);
				// Watch the delay once we've incremented
				// number of active threads
				long currentTime = System.currentTimeMillis();
				// Only delayed requests are timed; startTime is then reset so markStart records
				// when running actually began.
				mm.updateMetric(delayMetric, 
						(int)(currentTime - startTime));
				startTime = currentTime;
			}
			mm.updateMetric(waitingMetric, -1);
			mm.updateMetric(busyMetric, 1);
		}

		try {
			me.markStart(startTime);
			runnable.run();
		}
		finally {
			synchronized (this) {
				// Clamped at zero so the count cannot go negative; notifyAll wakes the threads
				// blocked above.
				if (--busy < 0) {
					busy = 0;
				}
				notifyAll();
			}

			// Decrement busy threads
			synchronized (mm) {
				mm.updateMetric(busyMetric, -1);
				mm.updateMetric(idleMetric, 1);
			}
		}
	}

	/** 
	 * Set the minimum number of threads. 
	 */
	public void setMinThreads(int minThreads) {
		// Clamped to 1..maxHandlers, so maxThreads must be set first or minThreads becomes 0 or 1.
		if (minThreads < 1)
			minThreads = 1;
		if (minThreads > maxHandlers)
			minThreads = maxHandlers;
		while (minHandlers < minThreads) {
			minHandlers++;
			// Spawns up to one thread per step, while fewer threads listen than the new minimum.
			if (listening < minHandlers && total <= maxHandlers)
				spawnHandler();
		}
	}

	/** 
	 * Set the number of active threads.
	 */
	public void setActiveThreads(int activeThreads) {
		if (activeThreads < 1)
			activeThreads = 1;
		if (activeThreads > maxHandlers)
			activeThreads = maxHandlers;
		activeHandlers = activeThreads;
	}

	/** 
	 * Set the maximum number of threads.
	 */
	public void setMaxThreads(int maxThreads) {
		if (maxThreads < 1)
			maxThreads = 1;
		// Lowering the maximum also lowers the minimum and active limits; threads already running
		// are not stopped.
		if (minHandlers > maxThreads)
			minHandlers = maxThreads;
		if (activeHandlers > maxThreads)
			activeHandlers = maxThreads;
		maxHandlers = maxThreads;
	}

	public synchronized void shutdown() {
		Thread[] threads = new Thread[activeCount()];
		// Only this group's own threads are interrupted, not those of subgroups.
		int i = enumerate(threads, false);
		while (i-- > 0) {
			threads[i].interrupt();
		}
	}
}
