package cydarex.jrun.logging;

import java.io.PrintStream;
import java.util.Properties;

import sun.net.smtp.SmtpClient;

/**
 * A listener that sends the log info to a designated SMTP server
 * 
 * 
 */
public class SmtpLogWriter implements LogEventListener
{

	String subject;
	String from;
	String to;
	String host;
	String levels;
	String logEventFormat;

	boolean infoEnabled;
	boolean warningEnabled;
	boolean errorEnabled;
	boolean debugEnabled;

	public SmtpLogWriter()
	{
	}

	public void init(Properties props)
	{
		from = props.getProperty("from"); //$NON-NLS-1$
		to = props.getProperty("to"); //$NON-NLS-1$
		host = props.getProperty("host"); //$NON-NLS-1$
		subject = props.getProperty("subject"); //$NON-NLS-1$
		levels = props.getProperty("loglevel"); //$NON-NLS-1$
		// Without a loglevel property every level except metrics is mailed.
		if (levels == null)
			levels = "debug,error,info,warning"; //$NON-NLS-1$

		logEventFormat = props.getProperty("format$jrun$dynamic");
		if (logEventFormat == null)
			logEventFormat = props.getProperty("format");
		if (logEventFormat == null)
			logEventFormat = LoggingService.getDefaultLogEventFormat();

		if (levels.indexOf("debug") != -1) //$NON-NLS-1$
			debugEnabled = true;
		if (levels.indexOf("error") != -1) //$NON-NLS-1$
			errorEnabled = true;
		if (levels.indexOf("info") != -1) //$NON-NLS-1$
			infoEnabled = true;
		if (levels.indexOf("warning") != -1) //$NON-NLS-1$
			warningEnabled = true;
	}

	public void logEvent(LogEvent evt)
	{
		String s = subject;
		if (s == null)
			s = evt.getMessage();
		// line breaks in the subject would start new mail headers
		if (s != null)
			s = s.replace('\r', ' ').replace('\n', ' ');

		// Metrics events are never filtered here, since this writer has no metrics flag.
		if (evt instanceof DebugLogEvent && !debugEnabled)
			return;
		if (evt instanceof ErrorLogEvent && !errorEnabled)
			return;
		if (evt instanceof InfoLogEvent && !infoEnabled)
			return;
		if (evt instanceof WarningLogEvent && !warningEnabled)
			return;

		try
		{

			// Send a smtp message to the mail server about the log event
			String mailFrom = from;
			String mailTo = to;
			String mailHost = host;

			// A new mail connection is opened for each event that passes the filter.
			SmtpClient client = new SmtpClient(mailHost);
			client.from(mailFrom);
			client.to(mailTo);

			PrintStream msg = client.startMessage();
			msg.println("From: " + from); //$NON-NLS-1$
			msg.println("To: " + to); //$NON-NLS-1$
			msg.println("Subject: " + s); //$NON-NLS-1$
			msg.println();
			String cont = evt.format(logEventFormat);
			msg.println(cont);
			msg.flush();
			client.closeServer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void flush()
	{
	}
}
