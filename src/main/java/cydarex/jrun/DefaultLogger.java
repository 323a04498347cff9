package cydarex.jrun;

import cydarex.jrun.logging.LogEvent;

import java.util.Properties;

/**
 * DefaultLogger prints JRun messages to System.err when the corresponding
 * log level is enabled.  The default settings enable errors and warnings.
 *
 */
public class DefaultLogger implements Logger
{
    private boolean debug;
    private boolean warning;
    private boolean info;
    private boolean error;
    private boolean metrics;

	/**
	 * Constructs a <code>DefaultLogger</code> with warning, error enabled and
	 * debug, info, metrics disabled.
	 */
    public DefaultLogger()
    {
        this.warning = true;
        this.error = true;
        debug = false;
        info = false;
		metrics = false;
    }

	/**
	 * Constructs a <code>DefaultLogger</code> with the specified levels enabled.
	 * <p>
	 * @param levels A String containing any of info, warning, error, debug, or metrics
	 */
    public DefaultLogger(String levels)
    {
        // Plain substring matching, so any text containing a level name enables it:
        // "errors,debugging" enables error and debug. A null levels throws NullPointerException.
        this.warning = (levels.indexOf("warning") != -1);
        this.error = (levels.indexOf("error") != -1);
        debug = (levels.indexOf("debug") != -1);
        info = (levels.indexOf("info") != -1);
		metrics = (levels.indexOf("metrics") != -1);
    }

    /**
     * Log an error message.
     *
     * @param message The error message to log
     */
    public void logError(String message)
    {
        if (isErrorEnabled())
        {
            println(message);
        }
    }

    /**
     * Log an error message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The error message to log
     * @param throwable Stack trace of this error will be logged
     */
    public void logError(String message, Throwable throwable)
    {
        if (isErrorEnabled())
        {
            println(message, throwable);
        }
    }

    /**
     * Log a warning message.
     *
     * @param message The warning message to log
     */
    public void logWarning(String message)
    {
        if (isWarningEnabled())
        {
            println(message);
        }
    }

    /**
     * Log a warning message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The warning message to log
     * @param throwable Stack trace of this warning will be logged
     */
    public void logWarning(String message, Throwable throwable)
    {
        if (isWarningEnabled())
        {
            println(message, throwable);
        }
    }

    /**
     * Log metrics information.
     *
     * @param metrics Metrics information
     */
    public void logMetrics(Properties metrics)
    {
		// The title is passed as null; the two-argument form never prints it anyway.
		logMetrics(metrics, null);
    }

    /**
     * Log metrics information.
     *
	 * @param title Optional section title, not printed
     * @param metrics Metrics information
     */
    public void logMetrics(Properties metrics, String title)
    {
		// Only the Properties text itself is written, as one line.
		if (isMetricsEnabled())
		{
			println(metrics.toString());
		}
    }

    /**
     * Log a informational message.
     *
     * @param message The informational message to log
     */
    public void logInfo(String message)
    {
        if (isInfoEnabled())
        {
            println(message);
        }
    }

    /**
     * Log an informational message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The informational message to log
     * @param throwable Stack trace of this info message will be logged
     */
    public void logInfo(String message, Throwable throwable)
    {
        if (isInfoEnabled())
        {
            println(message, throwable);
        }
    }

    /**
     * Log a debug message.
     *
     * @param message The debug message to log
     */
    public void logDebug(String message)
    {
        if (isDebugEnabled())
        {
            println(message);
        }
    }

    /**
     * Log an debug message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The debug message to log
     * @param throwable Stack trace of this debug message will be logged
     */
    public void logDebug(String message, Throwable throwable)
    {
        if (isDebugEnabled())
        {
            println(message, throwable);
        }
    }

    /**
     * Return true if error log level is set, otherwise return false.
     */
    public boolean isErrorEnabled()
    {
        return this.error;
    }

    /**
     * Return true if warning log level is set, otherwise return false.
     */
    public boolean isWarningEnabled()
    {
        return this.warning;
    }

    /**
     * Return true if informational log level is set, otherwise return false.
     */
    public boolean isInfoEnabled()
    {
        return this.info;
    }

    /**
     * Return true if debug log level is set, otherwise return false.
     */
    public boolean isDebugEnabled()
    {
        return this.debug;
    }

    /**
     * Return true if metrics information is enabled, otherwise return false.
     */
    public boolean isMetricsEnabled()
    {
        return this.metrics;
    }

	/**
	 * Enables or disables the error log level.
	 */
	public void setErrorEnabled(boolean enabled)
	{
		error = enabled;
	}

	/**
	 * Enables or disables the warning log level.
	 */
	public void setWarningEnabled(boolean enabled)
	{
		warning = enabled;
	}

	/**
	 * Enables or disables the info log level.
	 */
	public void setInfoEnabled(boolean enabled)
	{
		info = enabled;
	}

	/**
	 * Enables or disables the debug log level.
	 */
	public void setDebugEnabled(boolean enabled)
	{
		debug = enabled;
	}

	/**
	 * Enables or disables the metrics sink.
	 */
	public void setMetricsEnabled(boolean enabled)
	{
		metrics = enabled;
	}

    /**
     * Flush output buffers.
     */
    public void flush()
    {
        // Only System.err is flushed, since that is the only stream this logger writes to.
        System.err.flush();
    }

	/**
	 * Prints a message to the log.
	 *
	 * @param message the message to log
	 */
    protected void println(String message)
    {
        // Plain messages go through LogEvent.decodeMessage before printing, while messages logged
        // with a throwable are printed as given.
        System.err.println(LogEvent.decodeMessage(message));
    }

	/**
	 * Print an error message with a stack trace.
	 *
	 * @param message the message to log
	 * @param throwable the throwable for which to log the stack trace
	 */
    protected void println(String message, Throwable throwable)
    {
		// The message goes to System.err, and printStackTrace() with no argument also writes to
		// the standard error stream; a null throwable throws NullPointerException after the
		// message is printed.
		System.err.println(message);
		throwable.printStackTrace();
    }
}
