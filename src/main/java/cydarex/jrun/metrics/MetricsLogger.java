/*
 * Scheduled service that, on each run, takes a resetting snapshot from the metrics manager and, if
 * the logger has metrics enabled, writes the values using the configured format. init reads the
 * parameters, applies max.history, seeds "0" defaults for a fixed set of jcp. and web. names, and
 * schedules the first run. From then on MonitorService.run calls doUpdate and then reschedules.
 */
package cydarex.jrun.metrics;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.MetricsManager;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class MetricsLogger extends MonitorService {
    private String format;
    private String loggerName;
    public String getServletInfo() { 
        return RB.getString(this, "MetricsLogger.ServletInfo");
    }
    
   
    private Properties props = new Properties();
    private Logger logger;
    
    public void init() throws Exception {
        super.init();
        format  = getInitParameter("format");
        loggerName = getInitParameter("loggername");

        logger  = LogManager.getLogger(loggerName);

        MetricsManager mm = getMetricsManager();
        
        // A value that does not parse is ignored. A negative number is also ignored, because
        // setSnapshotHistorySize only accepts sizes of 0 or more.
        String s = getInitParameter("max.history");
        if (s != null) {
            try {
                mm.setSnapshotHistorySize(Integer.parseInt(s));
            } catch (Exception e) {}
        }
        
        // Make sure these properties appear, even if the metric is not available
        String def = "0";
        props.put("jcp.listenTh",  def);
        props.put("jcp.idleTh",    def);
        props.put("jcp.delayTh",   def);
        props.put("jcp.busyTh",    def);
        props.put("jcp.totalTh",   def);        
        props.put("jcp.handledRq", def);
        props.put("jcp.handledMs", def);
        props.put("jcp.delayRq",   def);
        props.put("jcp.delayMs",   def);
        props.put("jcp.droppedRq", def);
        props.put("jcp.bytesIn",   def);
        props.put("jcp.bytesOut",  def);
        props.put("web.listenTh",  def);
        props.put("web.idleTh",    def);
        props.put("web.delayTh",   def);
        props.put("web.busyTh",    def);
        props.put("web.totalTh",   def);        
        props.put("web.handledRq", def);
        props.put("web.handledMs", def);
        props.put("web.delayRq",   def);
        props.put("web.delayMs",   def);
        props.put("web.droppedRq", def);
        props.put("web.bytesIn",   def);
        props.put("web.bytesOut",  def);
        
        // The first run is scheduled interval seconds from now. MonitorService.run schedules each
        // later run.
        reschedule();
    }

    protected void doUpdate(java.util.Date now) {
        MetricsManager mm  = getMetricsManager();
        // The reset snapshot is taken even when metrics logging is off, so reset-flagged counters
        // and the history still advance on every run.
        int[] snapshot = mm.getSnapshot(true);
        
        if (logger.isMetricsEnabled()) {
            Properties p = mm.createProperties(snapshot);
            
            // Copy all the default properties
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                // Defaults only fill names missing from the snapshot, so real metric values are
                // never overwritten.
                if (p.get(key) == null) {
                    p.put(key, props.get(key));
                }
            }
            logger.logMetrics(p, format);
        }
    }
}
