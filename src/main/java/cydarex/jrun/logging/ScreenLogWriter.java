package cydarex.jrun.logging;

import java.util.Properties;

/**
 * A log event listener that writes the output to the standard output
 * 
 * 
 */
public class ScreenLogWriter implements LogEventListener
{

	Properties props;
	String logEventFormat;

	public ScreenLogWriter()
	{
	}

	public void init(Properties props)
	{
		// Falls back to the service default format, which is null if no LoggingService has run
		// init yet.
		logEventFormat = props.getProperty("format$jrun$dynamic");
		if (logEventFormat == null)
			logEventFormat = props.getProperty("format");
		if (logEventFormat == null)
			logEventFormat = LoggingService.getDefaultLogEventFormat();
		this.props = props;
	}

	public void logEvent(LogEvent evt)
	{
		// format the log line
		String msg = evt.format(logEventFormat);

		// print the log line
		System.out.println(msg);

		// if we have an exception, print it too
		if (evt.getThrowable() != null)
			evt.getThrowable().printStackTrace(System.err);
	}

	public void flush()
	{
	}

}
