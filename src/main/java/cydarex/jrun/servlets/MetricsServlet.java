package cydarex.jrun.servlets;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.naming.GlobalNameSpace;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* A servlet to show basic metrics.
* It needs a metrics manager bound at "/metrics" in the global name space;
* initialization fails without one.
*/
public class MetricsServlet extends HttpServlet
{
    /**
     * handle to the metrics manger referenced from the global name space
     */
    MetricsManager metricsManager;

    /**
     * list of metrics targets whose snaphots must be printed
     */
    String[] names =
    {
	"jcp.bytesIn",
	"jcp.bytesOut",
	"jcp.handledRq",
	"jcp.handledMs",
	"jcp.listenTh",
	"jcp.delayTh",
	"jcp.idleTh",
	"jcp.busyTh",
	"jcp.totalTh",
	"jcp.delayRq",
	"jcp.droppedRq",
	"jcp.delayMs",
	"web.bytesIn",
	"web.bytesOut",
	"web.handledRq",
	"web.handledMs",
	"web.listenTh",
	"web.delayTh",
	"web.idleTh",
	"web.busyTh",
	"web.totalTh",
	"web.delayRq",
	"web.droppedRq",
	"web.delayMs",
	"sessions",
	"sessionsInMem",
	"freeMemory",
	"totalMemory"
    };

    /**
     * use the metrics manager to find the real metric numbers corresponding to the basic metrics types
     */
    int[] metrics;

    /**
    * initialize the servlet info
    * gets the metric manager from the global name space and converts the
    * requested common metric names into the corresponding specific numbers
    * used in the snapshot of stats
    */
    public void init() throws ServletException
    {
	// Looked up only once here; doGet uses it without checking for null.
	metricsManager = (MetricsManager)GlobalNameSpace.getNameSpace().resolveName("/metrics");

	if (metricsManager == null)
	{
	    throw new ServletException("Missing MetricsManager");
	}

	metrics = new int[names.length];

	for (int i = 0; i < names.length; i++)
	{
	    // Metric numbers are cached in the same order as names, so both arrays must stay parallel.
	    metrics[i] = metricsManager.findMetric(names[i]);
	}
    }

    /**
    * format and return the metrics information
    * prints the values of the latest metric manager snapshot, followed by
    * the snapshot history if one is available
    */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws IOException, ServletException
    {
	int[] stats = metricsManager.getSnapshot();

	long startTime = metricsManager.getSnapshotTime();

	// Milliseconds since the current snapshot was taken. For example, a snapshot at 5000 and now
	// 6200 gives 1200ms.
	long sliceTime = System.currentTimeMillis() - startTime;



	PrintWriter out = resp.getWriter();

	for (int i = 0; i < names.length; i++)
	{
	    int value = 0;

	    // A negative number means the manager does not know the metric, and it prints as 0.
	    if (metrics[i] >= 0)
	    {
		value = stats[metrics[i]];
	    }

	    out.println(names[i] + " = " + value);
	}

	out.println();

	out.println("Elapsed time for this slice: " + sliceTime + "ms");





	Vector history = metricsManager.getSnapshotHistory();

	// History is optional; when it is null, only the latest snapshot is printed.
	if (history != null)
	{
	    out.println();

	    //-- print out all of the snapshots
	    for (int i = 0; i < history.size(); i++)
	    {
		out.println(history.elementAt(i));
	    }
	}
    }

}
