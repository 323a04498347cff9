package cydarex.jrun.servlets;

import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.RB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Prints the execution time of the current request thread and the number of times a
* particular method is called, and from where, for the current request.
*
* <p/> The method timing data is read from the "timing$" attributes of the current
* worker thread and is formatted by this servlet.
*/
public class JRunStats extends BaseServlet
{
/**
* get statistics information
*
* @return statistics information about the servlet
*/
    public String getServletInfo()
    {
	return RB.getString(this, "JRunStats.ServletInfo");
    }

/**
*  create statistics in a table, one row giving the total elapsed time (ms)  and a
*  second row giving a breakdown of core (methods, called from, time)
*
*  <p>The servet can run in "include" mode, in which case it only writes the statistics, or not,
* in which case it mirrors the request content and inserts the created statistics information
* just after the closing </body> or </html> tag so the process of creating the statistics should be
* transparent to the return client.
*/
    public void service(HttpServletRequest req, HttpServletResponse resp)
	throws IOException
    {
	// This attribute is present only when the servlet runs as an include; then only the stats are
	// written and nothing is copied.
	if (req.getAttribute("javax.servlet.include.servlet_path") != null)
	{
	    createStats(resp.getWriter(), resp.getLocale());
	}
	else
	{
	    // A request with a content type carries a page to pass through. Its headers and body are
	    // echoed, with the stats embedded.
	    String contentType = req.getContentType();

	    if (contentType != null)
	    {
		//-- need to copy content
		resp.setContentType(contentType);

		java.util.Enumeration enumeration  = req.getHeaderNames();

		while (enumeration.hasMoreElements())
		{
		    String headerName = (String)enumeration.nextElement();

		    // Content-Length is left out because inserting the stats changes the body length.
		    if (!headerName.equalsIgnoreCase("content-length"))
		    {
			resp.setHeader(headerName, req.getHeader(headerName));
		    }
		}


		String line;
		boolean gotStats = false;

		//-- copy the client data until we find all or part of
		//-- a </body> or </html> tag
		PrintWriter out = resp.getWriter();
		BufferedReader reader = req.getReader();

		while ((line = reader.readLine()) != null)
		{
		    if (!gotStats)
		    {
			String lower = line.toLowerCase();

			// The search runs on the lowercased line, so tags match in any case. When both tags
			// share a line, </body> wins.
			int index = lower.indexOf("</body>");

			if (index < 0)
			{
			    index = lower.indexOf("</html>");
			}

			if (index >= 0)
			{
			    //-- found a body or html tag, output the
			    //-- data up to and including it
			    index += 7; //-- length of body or html tag
			    // Both tags are seven characters long, so the cut falls just after the closing
			    // '>'.
			    out.println(line.substring(0, index));

			    createStats(out, resp.getLocale());
			    // Only the first matching tag gets the stats; later lines are copied unchanged.
			    gotStats = true;

			    //-- append the remainder of their data
			    if (index < line.length())
			    {
				out.println(line.substring(index));
			    }
			}
			else
			{
			    //--  not done yet, just output the data
			    out.println(line);
			}
		    }
		    else
		    {
			//-- stats embedded, just copy rest of content
			out.println(line);
		    }
		}

		// No closing tag was found, so the stats follow all of the copied content.
		if (!gotStats)
		{
		    //-- didn't embed in existing content, so output stats
		    //-- after their content
		    createStats(out, resp.getLocale());
		}

		return;
	    }

	    //-- no content so just create the table
	    createStats(resp.getWriter(), resp.getLocale());
	}
    }

/**
*  create statistics in a table, one row giving the total elapsed time (ms)  and a
*  second row giving a breakdown of core (methods, called from, time) of the current running thread
*/
    protected void createStats(PrintWriter out, Locale locale)
    {
	getElapsedTime();
	int tableWidth = 600;

	//-- create and print header info for stats
	out.println("<center>");
	out.println(RB.getString(this, "JRunStats.Title", locale));

	String htmlBgColor = " bgcolor=" + RB.getString(this, "JRunStats.BackgroundColor", locale) + "";
	String htmlTable = "<table cellspacing=1 cellpadding=5 width=" + tableWidth + ">";

	//-- always print the elapsed time
	out.println(htmlTable);
	out.println("<tr>");
	out.println("<tr><td" + htmlBgColor + " align=left>" + RB.getString(this, "JRunStats.ExecutionTime", locale) + " " + getElapsedTime() + " ms</td></tr>");
	out.println("</table>");


	//-- see if we have any method timing data

	java.util.Vector stats = getMethodStats();

	// The method table is written only when the thread left timing data.
	if (stats.size() > 0)
	{
	    out.println(htmlTable);

	    StringBuffer line = new StringBuffer();

	    //-- print header row for method timing
	    line.append("<tr><th");
	    line.append(htmlBgColor);
	    line.append(">");
	    line.append(RB.getString(this, "JRunStats.TotalHeading", locale));
	    line.append("</th><th");
	    line.append(htmlBgColor);
	    line.append(">");
	    line.append(RB.getString(this, "JRunStats.HitsHeading", locale));
	    line.append("</th><th");
	    line.append(htmlBgColor);
	    line.append(">");
	    line.append(RB.getString(this, "JRunStats.MethodHeading", locale));
	    line.append("</th><th");
	    line.append(htmlBgColor);
	    line.append(">");
	    line.append(RB.getString(this, "JRunStats.CalledHeading", locale));
	    line.append("</th><th");
	    line.append(htmlBgColor);
	    line.append(">");
	    line.append(RB.getString(this, "JRunStats.LineHeading", locale));
	    line.append("</th><tr>");

	    out.println(line.toString());

	    //-- add each row of method timing info
	    for (int i = 0; i < stats.size(); i++)
	    {
		JRunMethodStat stat = (JRunMethodStat)stats.elementAt(i);

		line = new StringBuffer();

		//-- print row for method timing
		line.append("<tr>");

		line.append("<td");
		line.append(htmlBgColor);
		line.append(" align=right>");
		line.append(stat.totalElapsed);
		line.append("</td>");

		line.append("<td");
		line.append(htmlBgColor);
		line.append(" align=right>");
		line.append(stat.count);
		line.append("</td>");

		line.append("<td");
		line.append(htmlBgColor);
		line.append(">");
		line.append(stat.className);
		line.append(".");
		line.append(stat.methodName);
		line.append("</td>");

		String callingClass = "";
		String line_ = "";

		// The caller and line columns stay empty for stats recorded without a caller.
		if (stat.callClassName != null)
		{
		    callingClass += stat.callClassName + "." + stat.callMethodName;
		    line_ = stat.line;
		}

		line.append("<td");
		line.append(htmlBgColor);
		line.append(">");
		line.append(callingClass);
		line.append("</td>");

		line.append("<td");
		line.append(htmlBgColor);
		line.append(" align=right>");
		line.append(line_);
		line.append("</td>");

		line.append("<tr>");

		out.println(line.toString());
	    }

	    out.println("</table>");
	}

	//-- all done
	out.println("</center>");
    }

/**
* get the elapsed time in miliseconds for the current request thread
*
* @return  current thread execution time in ms
*/
    public long getElapsedTime()
    {
	// Stays 0 outside a worker thread or when no positive start time is set. For example, start
	// 1000 and now 1250 gives 250 ms.
	long elapsedTime = 0;

	Thread thread = Thread.currentThread();

	if (thread instanceof WorkerThread)
	{
	    long startTime = ((WorkerThread)thread).getStartTime();

	    if (startTime > 0)
	    {
		elapsedTime = System.currentTimeMillis() - startTime;
	    }
	}

	return elapsedTime;
    }

    /**
     * get the profiling data for the current thread, if any.   Takes the timing data
     * from the current thread and formats it for display
     * @return creates a list of JRunMethodStat objects
     */
    public Vector getMethodStats()
    {
	Vector sortedList = new Vector();

	Thread thread = Thread.currentThread();

	if (thread instanceof WorkerThread)
	{
	    WorkerThread worker = (WorkerThread)thread;

	    java.util.Enumeration enumeration = worker.getAttributeNames();

	    while (enumeration.hasMoreElements())
	    {
		String key = (String)enumeration.nextElement();

		// Timing attributes are named "timing$" followed by comma-separated class, method and
		// optional caller class, caller method and line. Each holds long[]{count, totalMs}.
		if (!key.startsWith("timing$"))
		{
		    //-- skip non timing stuff
		    continue;
		}

		// Each entry is removed once read, so a later call in the same request no longer sees it.
		long[] results = (long[])worker.getAttribute(key);

		//-- remove the data since we don't need it anymore
		worker.removeAttribute(key);

		String keyString = key.substring("timing$".length());
		StringTokenizer tokens = new StringTokenizer(keyString, ",");

		String[] data = new String[5];

		//-- read in all of the data from the key
		int i = 0;
		// At most five fields are read; any further fields are ignored.
		while ((tokens.hasMoreElements()) && (i < data.length))
		{
		    data[i++] = (String)tokens.nextElement();
		}

		// Keys with fewer than two fields are dropped. With three or four fields, the missing
		// caller parts stay null.
		if (i >= 2)
		{
		    JRunMethodStat stat = new JRunMethodStat();

		    stat.className = data[0];
		    stat.methodName = data[1];

		    if (i > 2)
		    {
			stat.callClassName = data[2];
			stat.callMethodName = data[3];
			stat.line = data[4];
		    }

		    stat.count = results[0];
		    stat.totalElapsed = results[1];

		    //-- sort in descending order based upon total time
		    int index = sortedList.size();

		    // The new stat goes before the first one with a strictly smaller total, so ties keep
		    // arrival order. For example, totals 30,10 plus a new 20 gives 30,20,10.
		    for (int j = 0; j < sortedList.size(); j++)
		    {
			JRunMethodStat otherStat = (JRunMethodStat)sortedList.elementAt(j);

			if (stat.totalElapsed > otherStat.totalElapsed)
			{
			    index = j;
			    break;
			}
		    }

		    sortedList.insertElementAt(stat, index);
		}
	    }
	}

	return sortedList;
    }
}
