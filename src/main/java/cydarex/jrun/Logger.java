package cydarex.jrun;

import java.util.Properties;

/**
 * Logger describes the interface used to write JRun related messages to a
 * log file. It provides a convenient way for classes other than JRun
 * services to create and use well formatted log messages.
 */
public interface Logger
{
    /**
     * Log an error message.
     *
     * @param message The error message to log
     */
    public void logError(String message);

    /**
     * Log an error message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The error message to log
     * @param throwable Stack trace of this error will be logged
     */
    public void logError(String message, Throwable throwable);

    /**
     * Log a warning message.
     *
     * @param message The warning message to log
     */
    public void logWarning(String message);

    /**
     * Log a warning message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The warning message to log
     * @param throwable Stack trace of this warning will be logged
     */
    public void logWarning(String message, Throwable throwable);

    /**
     * Log a informational message.
     *
     * @param message The informational message to log
     */
    public void logInfo(String message);

    /**
     * Log an informational message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The informational message to log
     * @param throwable Stack trace of this info message will be logged
     */
    public void logInfo(String message, Throwable throwable);

    /**
     * Log a debug message.
     *
     * @param message The debug message to log
     */
    public void logDebug(String message);

    /**
     * Log an debug message together with the stack trace of
     * <code>throwable</code>.
     *
     * @param message The debug message to log
     * @param throwable Stack trace of this debug message will be logged
     */
    public void logDebug(String message, Throwable throwable);

    /**
     * Log metrics information.
     *
     * @param metrics Metrics information
     */
    public void logMetrics(Properties metrics);

    /**
     * Log metrics information.
     *
	 * @param message Optional message
     * @param metrics Metrics information
     */
    public void logMetrics(Properties metrics, String message);

    /**
     * Returns true if error log level is set, otherwise return false.
     */
    public boolean isErrorEnabled();

    /**
     * Returns true if warning log level is set, otherwise return false.
     */
    public boolean isWarningEnabled();

    /**
     * Returns true if informational log level is set, otherwise return false.
     */
    public boolean isInfoEnabled();

    /**
     * Returns true if debug log level is set, otherwise return false.
     */
    public boolean isDebugEnabled();

    /**
     * Returns true if metrics information is enabled, otherwise return false.
     */
    public boolean isMetricsEnabled();

	/**
	 * Enables or disables the error log level.
	 */
	public void setErrorEnabled(boolean enabled);

	/**
	 * Enables or disables the warning log level.
	 */
	public void setWarningEnabled(boolean enabled);

	/**
	 * Enables or disables the info log level.
	 */
	public void setInfoEnabled(boolean enabled);

	/**
	 * Enables or disables the debug log level.
	 */
	public void setDebugEnabled(boolean enabled);

	/**
	 * Enables or disables the metrics sink.
	 */
	public void setMetricsEnabled(boolean enabled);

    /**
     * Flush output buffers.
     */
    public void flush();
}
