package cydarex.jrun.logging;

import cydarex.jrun.Logger;

import java.util.Properties;

/**
 * <p> Delegates calls to another Logger.
 * Provides a mechanism to automatically encode a log name
 * into each message. </p>
 */
public class LogDelegate implements Logger { 

	/**
	 * Both are non-null after construction, which the checks in logMetrics repeat.
	 */
	Logger logger;
	String name;

	/**
	 * Construct a delegate with the given <code>logger</code>
	 * and <code>name</code> to prepend to LogEvent messages.
	 */
	public LogDelegate(Logger logger, String name) {
		if (logger == null || name == null) {
			throw new NullPointerException();
		}
		this.logger = logger;
		this.name = name;
	}

	/**
	 * Each message carries the name encoded so the receiving LogEvent can set its logger name from
	 * it.
	 */
	public void logError(String msg) {
		msg = encodeName(msg);
		logger.logError(msg);		
	}

	public void logError(String msg, Throwable t) {
		msg = encodeName(msg);
		logger.logError(msg, t);
	}

	public void logWarning(String msg) {
		msg = encodeName(msg);
		logger.logWarning(msg);		
	} 

	public void logWarning(String msg, Throwable t) {
		msg = encodeName(msg);
		logger.logWarning(msg, t);		
	}

	public void logInfo(String msg) {
		msg = encodeName(msg);
		logger.logInfo(msg);		
	}

	public void logInfo(String msg, Throwable t) {
		msg = encodeName(msg);
		logger.logInfo(msg, t);		
	}

	public void logDebug(String msg) {
		msg = encodeName(msg);
		logger.logDebug(msg);		
	}

	public void logDebug(String msg, Throwable t) {
		msg = encodeName(msg);
		logger.logDebug(msg, t);		
	}

	/**
	 * Writes "log.name" into the caller's Properties, changing the caller's table.
	 */
	public void logMetrics(Properties metrics) {
		if (name != null && name.length() > 0) {
			metrics.put("log.name", name);
		}
		logger.logMetrics(metrics);
	} 

	public void logMetrics(Properties metrics, String msg) {
		if (name != null && name.length() > 0) {
			metrics.put("log.name", name);
		}
		logger.logMetrics(metrics, msg);
	}

	/**
	 * @return the current status of logging for this Logger
	 */
	public boolean isErrorEnabled() { return logger.isErrorEnabled(); }

	/**
	 * @return the current status of logging for this Logger
	 */
	public boolean isWarningEnabled() { return logger.isWarningEnabled(); }

	/**
	 * @return the current status of logging for this Logger
	 */
	public boolean isInfoEnabled() { return logger.isInfoEnabled(); }

	/**
	 * @return the current status of logging for this Logger
	 */
	public boolean isDebugEnabled() { return logger.isDebugEnabled(); }

	/**
	 * @return the current status of logging for this Logger
	 */
	public boolean isMetricsEnabled() { return logger.isMetricsEnabled(); }

	/**
	 * dynamically turn Error logging on and off
	 */
	public void setErrorEnabled(boolean set) { logger.setErrorEnabled(set); }

	/**
	 * dynamically turn Warning logging on and off
	 */
	public void setWarningEnabled(boolean set) { logger.setWarningEnabled(set); }

	/**
	 * dynamically turn Information logging on and off
	 */
	public void setInfoEnabled(boolean set) { logger.setInfoEnabled(set); }

	/**
	 * dynamically turn Debug logging on and off
	 */
	public void setDebugEnabled(boolean set) { logger.setDebugEnabled(set); }

	/**
	 * dynamically turn Metrics logging on and off
	 */
	public void setMetricsEnabled(boolean set) { logger.setMetricsEnabled(set); }

	/**
	 * Flush any messages buffered by the delegate Logger.
	 */
	public void flush() { logger.flush(); }

	/**
	 * A message already starting with the prefix keeps its first name.
	 */
	private String encodeName(String msg) { 
		return LogEvent.encodeName(msg, name); 
	}

}
