package cydarex.jrun.logging;

import cydarex.jrun.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * An out put stream that sends all its data to the log
 * 
 * 
 */
public class OutputStreamLogger extends OutputStream
{

	final int DEBUG = 0;
	final int ERROR = 1;
	final int WARNING = 2;
	final int INFO = 3;

	Logger logger;
	int level;

	String lineSeparator;
	byte[] newLine;
	byte[] lastBytes;
	String name;
	boolean trace;

	int bufSize = 256;
	Vector bufs = new Vector();
	int bufOffset;

	/**
	 * Creates an output stream that diverts all output (print etc) to the
	 * specified Logger.
	 * 
	 * @param logger
	 *            The Logger to divert output to
	 * @param levelname
	 *            One of "error","warning","info","debug"
	 * @param name
	 *            The name to prepend to all messages
	 * @param trace
	 *            If true appends stack trace to log messages
	 */
	public OutputStreamLogger(Logger logger, String levelname, String name, boolean trace)
	{
		this.logger = logger;
		this.name = name;
		this.trace = trace;

		if (levelname.equals("error")) //$NON-NLS-1$
			level = ERROR;
		else if (levelname.equals("warning")) //$NON-NLS-1$
			level = WARNING;
		else if (levelname.equals("info")) //$NON-NLS-1$
			level = INFO;
		else
			level = DEBUG;

		// Starting the offset at bufSize forces a new chunk to be allocated on the first write.
		bufOffset = bufSize;

		// Lines are detected by matching the platform line separator byte by byte, so "\r\n" needs
		// both bytes in order.
		lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null)
			lineSeparator = "\n";

		newLine = lineSeparator.getBytes();
		// Sliding window of the last bytes written, as long as the separator.
		lastBytes = new byte[newLine.length];
	}

	/**
	 * Overloaded write, accumulate bytes until the call includes a line
	 * separator, then output buffered data
	 */
	public void write(int c) throws IOException
	{
		byte[] buf;
		if (bufOffset >= bufSize)
		{
			buf = new byte[bufSize];
			bufs.addElement(buf);
			bufOffset = 0;
		}
		else
		{
			buf = (byte[]) bufs.lastElement();
		}

		// add it to the buffer
		buf[bufOffset++] = (byte) c;

		// keep the last bytes written to check for a line separator
		for (int i = 0; i < lastBytes.length - 1; i++)
		{
			lastBytes[i] = lastBytes[i + 1];
		}
		lastBytes[lastBytes.length - 1] = (byte) c;

		if (isLineSeparator(lastBytes))
		{
			// create a byte[]
			int length = (((bufs.size() - 1) * bufSize) + bufOffset);
			byte[] newBuf = new byte[length];
			int offset = 0;
			for (int i = 0; i < bufs.size() - 1; i++)
			{
				System.arraycopy(bufs.elementAt(i), 0, newBuf, offset, bufSize);
				offset += bufSize;
			}
			System.arraycopy(bufs.lastElement(), 0, newBuf, offset, bufOffset);
			// make the string and log
			log(new String(newBuf, 0, length - newLine.length));
			bufs.removeAllElements();
			bufOffset = bufSize;
		}
	}

	/**
	 * Compares the window to the separator; it stays false until enough bytes fill the window.
	 */
	protected boolean isLineSeparator(byte[] last)
	{
		boolean isLine = true;
		for (int i = 0; i < newLine.length; i++)
		{
			if (newLine[i] != last[i])
			{
				isLine = false;
				break;
			}
		}
		return isLine;
	}

	/**
	 * Logs a string to the logger
	 */
	protected void log(String msg)
	{
		if (name != null)
			msg = LogEvent.encodeName(msg, name);

		if (trace)
		{
			Throwable t = new Exception();
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			String str = sw.toString();
			// The first line of the trace is cut off, leaving only the call frames.
			int i = str.indexOf(lineSeparator);
			if (i >= 0)
				str = str.substring(i + lineSeparator.length());
			msg += lineSeparator + str;
		}

		// With no logger the line is still built but then dropped.
		if (logger != null)
		{
			switch (level)
			{
				case INFO:
					logger.logInfo(msg);
					break;
				case WARNING:
					logger.logWarning(msg);
					break;
				case DEBUG:
					logger.logDebug(msg);
					break;
				case ERROR:
					logger.logError(msg);
					break;
			}
		}
	}
}
