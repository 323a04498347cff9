/*
 * Records one named-logger binding: a logger name, the group it routes to, and which levels it
 * passes. NamedLogger reads these entries both to set its own level flags and to pick the groups
 * that receive each event.
 */
package cydarex.jrun.logging;

public class NamedLoggerEntry
{
	String name;
	String group;

	boolean infoEnabled;
	boolean warningEnabled;
	boolean errorEnabled;
	boolean debugEnabled;
	boolean metricsEnabled;

	/**
	 * Each flag is set when its level word appears anywhere as a substring, so order and
	 * separators don't matter; for example "error,metrics" enables only error and metrics, and
	 * loglevels must be non-null.
	 */
	public NamedLoggerEntry(String name, String group, String loglevels)
	{
		this.name = name;
		this.group = group;

		// log levels filter events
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

	}

	public String getName()
	{
		return name;
	}

	public String getGroupName()
	{
		return group;
	}

	public boolean isErrorEnabled()
	{
		return errorEnabled;
	}

	public boolean isWarningEnabled()
	{
		return warningEnabled;
	}

	public boolean isInfoEnabled()
	{
		return infoEnabled;
	}

	public boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	public boolean isMetricsEnabled()
	{
		return metricsEnabled;
	}

	public void setErrorEnabled(boolean val)
	{
		errorEnabled = val;
	}

	public void setWarningEnabled(boolean val)
	{
		warningEnabled = val;
	}

	public void setInfoEnabled(boolean val)
	{
		infoEnabled = val;
	}

	public void setDebugEnabled(boolean val)
	{
		debugEnabled = val;
	}

	public void setMetricsEnabled(boolean val)
	{
		metricsEnabled = val;
	}
}
