/*
 * Base class for services that the jrun.Scheduler runs repeatedly. init finds or creates the
 * metrics manager, reads interval in seconds, and fails if there is no scheduler. Subclasses call
 * reschedule at the end of their init. Each run then passes a reused Date to doUpdate and
 * schedules the next run.
 */
package cydarex.jrun.metrics;

import cydarex.jrun.GenericService;
import cydarex.jrun.MetricsManager;
import cydarex.jrun.Scheduler;
import cydarex.jrun.ServletService;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.util.RB;

import java.util.Date;

public abstract class MonitorService extends ServletService implements Runnable {
    private int interval;
    private MetricsManager mm;
    private Date now = new Date();
    private Scheduler scheduler;
    
    public void init() throws Exception {
        // Find the metrics container
        // - if the metric container is not available, create a default one
        if (getInitParameter("MetricsManager") != null) {
            // With the parameter present, the manager is looked up as a service. Otherwise a fresh
            // MetricsContainer is registered and bound at /metrics.
            mm = (MetricsManager)findService("MetricsManager");
        } else {
            mm = new MetricsContainer();
            registerService(mm);
            GlobalNameSpace.getNameSpace().bindName("/metrics", mm);
        }
        
        // If interval is missing, it defaults to 0, which schedules each run at the current time.
        interval = getIntegerParameter("interval", 0);
        now = new Date();
        scheduler  = (Scheduler)findService("jrun.Scheduler");

        if (scheduler == null) {
            throw new Exception(RB.getString(this, "Metrics.NoScheduler"));
        }
    }
    
    protected void reschedule() {
        scheduler.schedule(this, System.currentTimeMillis() + (interval * 1000));
    }
    
    protected MetricsManager getMetricsManager() { return mm; }
    protected int getInterval() { return interval; }
    protected abstract void doUpdate(java.util.Date now);
    
    public void run() {
        // The same Date object is updated and passed to every run.
        now.setTime(System.currentTimeMillis());
        doUpdate(now);
        reschedule();
    }
}
