package cydarex.jrun.logging;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Service;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A log manager for the JRun log service
 * 
 * 
 */
public class LoggingService extends ServletService implements LogEventManager
{

	private Vector /* LogEventListener */logListeners = new Vector();

	private boolean infoEnabled;
	private boolean warningEnabled;
	private boolean errorEnabled;
	private boolean debugEnabled;
	private boolean metricsEnabled;

	private static String defaultFormat;

	public String getServletInfo()
	{
		return RB.getString(this, "LoggingService.ServletInfo"); //$NON-NLS-1$
	}

	/**
	 * Initialize the log manager
	 */
	public void init() throws Exception
	{
		// The default format is static, so the first instance to run init fixes it for every later
		// instance and for all listeners that fall back to it.
		if (defaultFormat == null)
		{
			/* We need to initialize the default format */
			defaultFormat = getInitParameter("format$jrun$dynamic"); //$NON-NLS-1$
			if (defaultFormat == null)
			{
				defaultFormat = getInitParameter("format"); //$NON-NLS-1$
			}
			if (defaultFormat == null)
			{
				defaultFormat = "{date MM/dd HH:mm:ss} {log.level} {log.message}"; //$NON-NLS-1$
			}
		}

		// Create our log event listeners
		String listeners = getInitParameter("listeners"); //$NON-NLS-1$
		// A missing "listeners" parameter makes the tokenizer throw on null, so this parameter is
		// required.
		StringTokenizer st = new StringTokenizer(listeners, ","); //$NON-NLS-1$
		while (st.hasMoreTokens())
		{
			String listener = st.nextToken().trim();
			LogEventListener ler = createLogEventListener(listener);
			if (ler != null)
				addLogEventListener(ler);
		}

		// log levels filter events
		String loglevels = getStringParameter("loglevel", "info,warning,error"); //$NON-NLS-1$ //$NON-NLS-2$
		// Levels are matched as substrings, so the order and separators in the list do not matter;
		// "info,warning,error" enables exactly those three.
		if (loglevels.indexOf("debug") != -1) //$NON-NLS-1$
			setDebugEnabled(true);
		if (loglevels.indexOf("error") != -1) //$NON-NLS-1$
			setErrorEnabled(true);
		if (loglevels.indexOf("info") != -1) //$NON-NLS-1$
			setInfoEnabled(true);
		if (loglevels.indexOf("warning") != -1) //$NON-NLS-1$
			setWarningEnabled(true);
		if (loglevels.indexOf("metrics") != -1) //$NON-NLS-1$
			setMetricsEnabled(true);

		/*
		 * Iterate over the properties and set up all the Named Loggers
		 * associated with the various groups.
		 */
		String groups = getInitParameter("groups"); //$NON-NLS-1$

		if (groups != null)
		{
			st = new StringTokenizer(groups, ","); //$NON-NLS-1$
			while (st.hasMoreTokens())
			{
				String key = st.nextToken().trim();
				// A group already known to LogManager is skipped, so naming a group twice
				// configures it only once.
				if (LogManager.isGroup(key))
					continue;
				// Listeners created here go to the group in LogManager, not to this service's own
				// listener list.
				listeners = getInitParameter("groups." + key + ".listeners"); //$NON-NLS-1$ //$NON-NLS-2$
				if (listeners != null)
				{
					StringTokenizer listenerTokens = new StringTokenizer(listeners, ","); //$NON-NLS-1$
					while (listenerTokens.hasMoreTokens())
					{
						LogEventListener ler = createLogEventListener(listenerTokens.nextToken().trim());
						if (ler != null)
							LogManager.addLogEventListener(key, ler);
					}
					String prefix = "groups." + key + "."; //$NON-NLS-1$ //$NON-NLS-2$
					Enumeration groupKeys = getInitParameterNames();
					while (groupKeys.hasMoreElements())
					{
						String groupKey = (String) groupKeys.nextElement();
						// Every other "groups.<key>.<name>" parameter becomes a named logger in
						// that group; for "groups.web.foo" with prefix "groups.web." the logger
						// name is "foo".
						if (groupKey.startsWith(prefix))
						{
							String keyName = groupKey.substring(prefix.length());
							if (keyName.equals("listeners")) //$NON-NLS-1$
								continue;
							LogManager.addNamedLogger(keyName, key, getInitParameter(groupKey));
						}
					}
				}
				else
				{
					// A group with no listeners parameter gets no named loggers either, even if
					// other group keys are set.
					Logger logger = getLogger();
					if (logger != null && logger.isDebugEnabled())
					{
						logger.logDebug(RB.getString(this, "LoggingService.NoGroupListeners", key)); //$NON-NLS-1$
					}
				}
			}
		}

		// Registration comes last, after listeners and levels are in place.
		registerService(this);
	}

	/**
	 * Builds the listener whose settings live under "<prefix>.*"; returns null if the class cannot
	 * be loaded or its service init fails.
	 */
	protected LogEventListener createLogEventListener(String prefix)
	{
		String className = getInitParameter(prefix + ".class");
		if (className != null)
			className = className.trim();

		LogEventListener ler = null;

		try
		{
			// A missing class parameter leaves className null, which fails here and is reported
			// like any load error.
			ler = (LogEventListener) Class.forName(className).newInstance();
		}
		catch (Throwable t)
		{
			System.err.println(RB.getString(this, "Logging.ErrorLoading", className, t.toString())); //$NON-NLS-1$
			return null;
		}

		Properties props = new Properties();
		Enumeration params = getInitParameterNames();
		while (params.hasMoreElements())
		{
			String param = (String) params.nextElement();

			// Only dotted parameter names are passed on; those under the prefix lose "<prefix>."
			// so "screen.format" arrives as "format", and all others are passed with their full
			// names.
			if (param.indexOf(".") == -1) //$NON-NLS-1$
				continue;

			if (param.startsWith(prefix))
				props.put(param.substring(prefix.length() + 1), getInitParameter(param));
			else
				props.put(param, getInitParameter(param));
		}

		// Listener init runs before Service init, and an exception from it is not caught here.
		ler.init(props);

		try
		{
			if (ler instanceof Service)
			{
				((Service) ler).init(this);
			}
		}
		catch (Exception e)
		{
			System.err.println(RB.getString(this, "Logging.ErrorLoading", className, e.toString())); //$NON-NLS-1$
			return null;
		}

		return ler;
	}

	public void addLogEventListener(LogEventListener ll)
	{
		logListeners.addElement(ll);
	}

	public void removeLogEventListener(LogEventListener ll)
	{
		logListeners.removeElement(ll);
	}

	/**
	 * Returns a snapshot array, so callers can iterate while listeners are added or removed.
	 */
	public synchronized LogEventListener[] getLogListeners()
	{
		LogEventListener[] list = new LogEventListener[logListeners.size()];
		logListeners.copyInto(list);
		return list;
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
		// Each listener is called in turn, so one that throws stops delivery to the ones after it.
		for (int i = 0; i < logListeners.size(); i++)
		{
			LogEventListener ll = (LogEventListener) logListeners.elementAt(i);
			ll.logEvent(evt);
		}
	}

	/**
	 * Returns true if error logging is enabled
	 */
	public boolean isErrorEnabled()
	{
		return errorEnabled;
	}

	/**
	 * Returns true if warning logging is enabled
	 */
	public boolean isWarningEnabled()
	{
		return warningEnabled;
	}

	/**
	 * Returns true if info logging is enabled
	 */
	public boolean isInfoEnabled()
	{
		return infoEnabled;
	}

	/**
	 * Returns true if debug logging is enabled
	 */
	public boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	/**
	 * Returns true if metrics logging is enabled
	 */
	public boolean isMetricsEnabled()
	{
		return metricsEnabled;
	}

	/**
	 * Enables/disables error logging
	 */
	public void setErrorEnabled(boolean val)
	{
		errorEnabled = val;
	}

	/**
	 * Enables/disables waring logging
	 */
	public void setWarningEnabled(boolean val)
	{
		warningEnabled = val;
	}

	/**
	 * Enables/disables info logging
	 */
	public void setInfoEnabled(boolean val)
	{
		infoEnabled = val;
	}

	/**
	 * Enables/disables debug logging
	 */
	public void setDebugEnabled(boolean val)
	{
		debugEnabled = val;
	}

	/**
	 * Enables/disables metrics logging
	 */
	public void setMetricsEnabled(boolean val)
	{
		metricsEnabled = val;
	}

	/**
	 * Logs an error event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @see #sendLogEvent
	 */
	public void logError(String msg)
	{
		this.logError(msg, null);
	}

	/**
	 * Logs an error event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @param t
	 *            a Throwable
	 * @see #sendLogEvent
	 */
	public void logError(String msg, Throwable t)
	{
		if (isErrorEnabled())
		{
			LogEvent evt = new ErrorLogEvent(msg, t);
			sendLogEvent(evt);
		}
	}

	/**
	 * Logs a warning event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @see #sendLogEvent
	 */
	public void logWarning(String msg)
	{
		this.logWarning(msg, null);
	}

	/**
	 * Logs a warning event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @param t
	 *            a Throwable
	 * @see #sendLogEvent
	 */
	public void logWarning(String msg, Throwable t)
	{
		if (isWarningEnabled())
		{
			LogEvent evt = new WarningLogEvent(msg, t);
			sendLogEvent(evt);
		}
	}

	/**
	 * Logs an info event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @see #sendLogEvent
	 */
	public void logInfo(String msg)
	{
		this.logInfo(msg, null);
	}

	/**
	 * Logs an info event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @param t
	 *            a Throwable
	 * @see #sendLogEvent
	 */
	public void logInfo(String msg, Throwable t)
	{
		if (isInfoEnabled())
		{
			LogEvent evt = new InfoLogEvent(msg, t);
			sendLogEvent(evt);
		}
	}

	/**
	 * Logs a debug event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @see #sendLogEvent
	 */
	public void logDebug(String msg)
	{
		this.logDebug(msg, null);
	}

	/**
	 * Logs a debug event to all log listeners
	 * 
	 * @param msg
	 *            the error message string
	 * @param t
	 *            a Throwable
	 * @see #sendLogEvent
	 */
	public void logDebug(String msg, Throwable t)
	{
		if (isDebugEnabled())
		{
			LogEvent evt = new DebugLogEvent(msg, t);
			sendLogEvent(evt);
		}
	}

	/**
	 * Logs a metrics event to all listeners. This form of logMetrics takes only
	 * a list of key/value pairs:
	 * 
	 * <pre>
	 * ...event specific information...
	 * memory: 1024000B (free memory=961000B, used memory=63000B)
	 * thread: 50 (running=50 daemon=25 suspended=0)
	 * queue: 5 (empty=true queued=true idle=false drop=false waiting=0 total=5 max=50)
	 * active servers: 4
	 * active sessions: 20,10,30,0
	 * </pre>
	 * 
	 * @param props
	 *            Properties of name value/pairs.
	 */
	public void logMetrics(Properties props)
	{
		this.logMetrics(props, null);
	}

	/**
	 * Logs a metrics event to all listeners. If the specified format matches
	 * the format specified in the log manager the format will be processed as a
	 * dynamic variable. Otherwise the log event implementer will format the
	 * event and the format parameter will be ignored. E.g.
	 * 
	 * <pre>
	 * memory: {metrics:memory.bytes}B (free memory={metrics:freememory.bytes}B, used memory={metrics:usedmemory.bytes}B)
	 * thread: {metrics:threads} (running={metrics:running} daemon={metrics:daemon} suspended={metrics:threads}
	 * queue: {metrics:slots.active}
	 * active servers: {metrics:activeServers}
	 * active sessions: {metrics:activeSessions.1},{metrics:activeSessions.2},{metrics:activeSessions.3},{metrics:activeSessions.4},
	 * </pre>
	 * 
	 * @param props
	 *            Properties of name value/pairs.
	 * @param format
	 *            The log event format to use when processing the metrics
	 *            information.
	 */
	public void logMetrics(Properties props, String format)
	{
		if (isMetricsEnabled())
		{
			// The format is stored on the event and only applied when a listener formats with the
			// default format.
			LogEvent evt = new MetricsLogEvent(props);
			((MetricsLogEvent) evt).setFormat(format);
			sendLogEvent(evt);
		}
	}

	/**
	 * Flushes all log listeners immediately. If any listeners cache data, that
	 * data is written in a synchronous fashion to the listeners destination.
	 */
	public void flush()
	{
		for (int i = 0; i < logListeners.size(); i++)
		{
			LogEventListener ll = (LogEventListener) logListeners.elementAt(i);
			ll.flush();
		}
	}

	/**
	 * Null until the first LoggingService init has run.
	 */
	public static String getDefaultLogEventFormat()
	{
		return defaultFormat;
	}

}
