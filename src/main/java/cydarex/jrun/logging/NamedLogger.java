/*
 * Routes events under one logger name to group loggers, using two shared tables: names holds
 * entries that pair a name with a group and a level set, and groups maps group names to
 * GroupLogger instances. The constructor derives this logger's level flags from the matching
 * entries, so the inherited log methods drop levels that no entry enables. sendLogEvent then
 * forwards each event to the group of every matching entry whose own levels accept it.
 */
package cydarex.jrun.logging;

import java.util.Enumeration;
import java.util.Hashtable;

public class NamedLogger extends LoggingService
{
	String name;

	Hashtable names;
	Hashtable groups;

	public NamedLogger(String name, Hashtable names, Hashtable groups)
	{
		super();

		this.name = name;
		this.names = names;
		this.groups = groups;

		setEnabledFlags();
	}

	/**
	 * Left empty so the listener and group setup in LoggingService.init never runs for a named
	 * logger.
	 */
	public void init() throws Exception
	{
	}

	/**
	 * Sends a log event to this manager. The log manager will then send this
	 * event to the log listeners. Its up to the LogListeners to handle the
	 * event.
	 * 
	 * @param evt
	 *            The log event
	 */
	public void sendLogEvent(LogEvent evt)
	{
		// set the loggerName
		evt.setLoggerName(name);

		Enumeration enu = names.elements();

		while (enu.hasMoreElements())
		{
			NamedLoggerEntry entry = (NamedLoggerEntry) enu.nextElement();

			if (entry == null)
				continue;

			if (entry.getName().equals(name))
			{
				GroupLogger gLogger = (GroupLogger) groups.get(entry.getGroupName());
				// Entries naming an unknown group are skipped silently.
				if (gLogger == null)
					continue;

				// An event reaches a group once per matching entry, so two entries with the same
				// name and group deliver it twice.
				if (evt instanceof DebugLogEvent && entry.isDebugEnabled())
					gLogger.sendLogEvent(evt);

				else if (evt instanceof ErrorLogEvent && entry.isErrorEnabled())
					gLogger.sendLogEvent(evt);

				else if (evt instanceof InfoLogEvent && entry.isInfoEnabled())
					gLogger.sendLogEvent(evt);

				else if (evt instanceof WarningLogEvent && entry.isWarningEnabled())
					gLogger.sendLogEvent(evt);

				else if (evt instanceof MetricsLogEvent && entry.isMetricsEnabled())
					gLogger.sendLogEvent(evt);
			}
		}
	}

	protected void setEnabledFlags()
	{
		setDebugEnabled(false);
		setErrorEnabled(false);
		setInfoEnabled(false);
		setWarningEnabled(false);
		setMetricsEnabled(false);

		Enumeration enu = names.elements();

		while (enu.hasMoreElements())
		{
			NamedLoggerEntry entry = (NamedLoggerEntry) enu.nextElement();

			if (entry == null)
				continue;

			if (entry.getName().equals(name))
			{
				// Each flag is the OR across all matching entries; with no match, every level
				// stays off.
				setDebugEnabled(isDebugEnabled() || entry.isDebugEnabled());
				setErrorEnabled(isErrorEnabled() || entry.isErrorEnabled());
				setInfoEnabled(isInfoEnabled() || entry.isInfoEnabled());
				setWarningEnabled(isWarningEnabled() || entry.isWarningEnabled());
				setMetricsEnabled(isMetricsEnabled() || entry.isMetricsEnabled());
			}
		}
	}
}
