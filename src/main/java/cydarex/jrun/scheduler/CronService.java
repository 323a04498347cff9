/*
 * Servlet-hosted service that reads a crontab file at init and queues each entry with the
 * scheduler service at its next matching time. On request it renders an HTML table of the commands
 * and their next times. Entries reschedule themselves after each run, and destroy stops them all.
 * Both destroy and service walk the crontab, so init must have built it before either is called.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.GenericService;
import cydarex.jrun.Scheduler;
import cydarex.jrun.ServletService;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CronService extends ServletService {

	private String cronFile;
	private boolean stop;
	private CronTab cronTab;


	/* Initialization */

	public void init() throws Exception {
		// The schedfile parameter is required; logfile may be absent, and then the entries write
		// no log.
		cronFile = getInitParameter("schedfile");
		String logFile = getInitParameter("logfile");
		if (cronFile == null) {
			throw new ServletException("Must specify 'schedfile' init parameter.");
		}

		stop = false;

		// If this lookup yields null, the first schedule call throws the NullPointerException that
		// is turned into a ServletException below. An empty crontab gets past that check.
		Scheduler s = (Scheduler)findService("jrun.Scheduler");

		try { 
			cronTab = new CronTab(cronFile, s, logFile);
			for (Enumeration e = cronTab.elements();
			e.hasMoreElements();
			){
				CronTabEntry ec = (CronTabEntry)e.nextElement();
				// Each entry is queued at its own next matching time, which is at least one second
				// after now.
				s.schedule (ec, ec.nextTime());
			}
		}
		catch (IOException IOE) {
			throw new ServletException("error reading crontab file", IOE);
		}
		catch (NullPointerException NPE) {
			throw new ServletException ("could not find scheduling service");
		}
		getLogger().logInfo("Scheduler started");
	}

	// stop the cron: each entry stops, so none runs or reschedules itself again
	public void destroy() {
		stop = true;
		for (Enumeration e = cronTab.elements();
		e.hasMoreElements();
		){
			((CronTabEntry)e.nextElement()).stop();
		}
		super.destroy();
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		res.setContentType("text/html");
		ServletOutputStream out = res.getOutputStream();

		out.println("<HTML><BODY BGCOLOR=ffffff>");
		out.println("<CENTER><H2>CronServlet 3.0</H2>");
		out.println("<TABLE BORDER=2 CELLPADDING=4 CELLSPACING=4>");
		out.println("<TR>");
		out.println("<TH>Action</TH>");
		out.println("<TH>Next Scheduled Time</TH>");
		out.println("</TR>");
		for (Enumeration e = cronTab.elements();
		e.hasMoreElements();
		){
			CronTabEntry ec = (CronTabEntry)e.nextElement();
			out.println("<TR>");
			// nextTime recomputes from the clock on every request, so the column shows the next
			// due time counted from the moment of the request.
			out.println("<TD>" + ec.getCommand() + "</TD><TD>" + new java.util.Date(ec.nextTime()) + "</TD>");
			out.println("</TR>");
		}
		out.println("</TABLE>");
		out.println("<P><HR><P>");
		out.println("(c) 1997-1999 <A HREF=\"http://vendor.example/\">Example Vendor</A> - All Rights Reserved");
		out.println("</CENTER>");

	}

	public String getServletInfo () {
		return "JRun Scheduler Servlet";
	}
}
