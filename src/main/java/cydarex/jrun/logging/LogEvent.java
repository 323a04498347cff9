package cydarex.jrun.logging;

import cydarex.jrun.util.PropertiesUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.ServletException;

/**
 * Base log record holding message, optional throwable, creation time and creating thread;
 * subclasses supply the level tag.
 */
public class LogEvent 
{
  protected String  msg;

  private Throwable throwable;
  private Date timestamp;
  private static Stack sdf_stack = new Stack();
  private static String lineSeparator;
  private String loggerName = "JRun";
  private String threadName;
  private int threadHashCode;

  static {
    if (lineSeparator == null) {
      lineSeparator = System.getProperty("line.separator");
      if (lineSeparator == null) {
        lineSeparator = "\n";
      }
    }
  }

  /**
   * Construct LogEvent with a given message.
   */
  public LogEvent(String msg)
  {
    this(msg, null); 
  }

  /**
   * Construct LogEvent with a given message and throwable.
   */
  public LogEvent(String msg, Throwable throwable)
  {
    this.msg = msg;
    this.throwable = throwable;
    this.timestamp = new Date();

    // parse out encoded log name, if available
    if ((this.msg != null) && (this.msg.startsWith(ENCODE_PREFIX))) {
      int index = this.msg.indexOf(ENCODE_SUFFIX); 
      // index 0 is impossible after the prefix match, so this only excludes a missing suffix.
      if (index > 0) {
        setLoggerName(this.msg.substring(ENCODE_PREFIX.length(), index));
        this.msg = this.msg.substring(index + ENCODE_SUFFIX.length());
      }
    }

    Thread thread = Thread.currentThread();
    this.threadName = thread.getName();
    this.threadHashCode = thread.hashCode();
  }

  /**
   * <p> Retrieve a message from a string that was
   * encoded with a name using LogEvent.encodeName(),
   * or simply return the message as is.
   * @param msg the original, possibly encoded, message
   * @return the decoded message that would appear in a log
   */
  public static String decodeMessage(String msg) {
    // Strips any encoded name the same way the constructor does, without recording it.
    if ((msg != null) && (msg.startsWith(ENCODE_PREFIX))) {
      int index = msg.indexOf(ENCODE_SUFFIX); 
      if (index > 0) {
        msg = msg.substring(index + ENCODE_SUFFIX.length());
      } 
    }
    return msg;
  }

  /**
   * <p> Encode name information into a string for later retrieval;
   * this does <i>not</i> place the name in the Properties table.
   * @param msg the original message
   * @param name a name associated with the message
   */
  public static String encodeName(String msg, String name) {
    if ((msg != null) && (name != null) && (name.length() > 0)) {
      // Never encodes twice, so nested delegates keep the innermost name.
      if (msg.startsWith(ENCODE_PREFIX) == false) {
        StringBuffer sb = new StringBuffer();
        sb.append(ENCODE_PREFIX);
        sb.append(name);
        sb.append(ENCODE_SUFFIX);
        sb.append(msg);
        msg = sb.toString();
      }
    }
    return msg;
  }

  /**
   * @return An identifier (such as "error", "info", etc) for this
   * <code>LogEvent</code>.
   */
  public String getIdentifier()
  {
    return "";
  }

  /**
   * @return message associated with the <code>LogEvent</code>.
   */
  public String getMessage()
  {
    return msg;
  }

  public Throwable getThrowable() 
  {
    return throwable;
  }

  /**
   * @return the date associated with the <code>LogEvent</code> 
   */
  public Date getTimestamp()
  {
    return timestamp;
  }

  /**
   * @return a formatted <code>String</code> representing 
   * the <code>LogEvent</code>
   */
  public String toString()
  {
    // The pool is an unsynchronized-use stack of formatters: each formatter is popped for a single
    // use and pushed back, so threads never share one during format.
    SimpleDateFormat sdf = getPooledSDF();

    StringBuffer buf = new StringBuffer();
    sdf.format(timestamp, buf, new FieldPosition(0));
    returnPooledSDF(sdf);

    buf.append(" ");
    buf.append(getIdentifier());
 
    // add name (if available)
    buf.append(" ");
    // loggerName defaults to "JRun" and is null only if set so.
    if (loggerName != null) {
      buf.append("(");
      buf.append(loggerName);
      buf.append(") ");
    }

    buf.append(msg);
    if (throwable != null) {      
      buf.append(" [");
      buf.append(throwable.toString());
      buf.append("]");
      buf.append(lineSeparator);
      buf.append(getExceptionString());
    }
    return buf.toString();
  }

  public void setLoggerName(String loggerName) {
    this.loggerName = loggerName;
  }

  public String getLoggerName() {
    return loggerName;
  }

  public Properties getVariables() {
    Properties vars = new Properties();
    // Null fields become "" so expansion never receives nulls; thread.id is the hash code in hex.
    vars.put("log.message", (msg == null) ? "" : msg);
    vars.put("log.level", getIdentifier());
    vars.put("log.name", (loggerName == null) ? "" : loggerName);
    vars.put("thread.name", threadName);
    vars.put("thread.hashcode", "" + threadHashCode);
    vars.put("thread.id", PropertiesUtil.toHex(threadHashCode));
    return vars;
  } 

  public String format(String format) {
    // A null format falls back to the fixed toString layout.
    if (format == null) {
      return toString();
    }
    String formattedStr = PropertiesUtil.expandDynamicVariables(format, getTimestamp(), getVariables());
    if (throwable != null) {
      StringBuffer buf = new StringBuffer();
      buf.append(formattedStr).append(" [");
      buf.append(throwable.toString()).append("]");
      buf.append(lineSeparator);
      buf.append(getExceptionString());
      formattedStr = buf.toString();
    }
    return formattedStr;
  }

  protected String getExceptionString() {
    StringWriter sw = new StringWriter(); 
    PrintWriter pw = new PrintWriter(sw);
    printExceptionStack(throwable, pw, 0);
    return sw.toString();
  }

  protected void printExceptionStack(Throwable t, PrintWriter pw,
    int stackcount) {

    boolean displayCount = (stackcount > 0);

    // Root causes print first, each tagged with its depth, before the outer trace.
    if (t instanceof ServletException) {
      Throwable origThrowable = ((ServletException)t).getRootCause();
      if (origThrowable != null) {
        displayCount = true;
        printExceptionStack(origThrowable, pw, stackcount + 1);
      }
    }

    if (displayCount) {
      pw.write("[" + stackcount + "]");
    }
    t.printStackTrace(pw);
  }

  private SimpleDateFormat getPooledSDF()
  {
    SimpleDateFormat sdf;
    try {
      sdf = (SimpleDateFormat)sdf_stack.pop();
    } catch (EmptyStackException ese) {
      // Created on demand when the pool is empty, so the pool grows to the peak number of
      // concurrent callers.
      sdf = new SimpleDateFormat("MM/dd HH:mm:ss"); 
    }
    return sdf;
  }

  private void returnPooledSDF(SimpleDateFormat sdf)
  {
    sdf_stack.push(sdf);
  }

  // used to encode/decode a log name
  private static String ENCODE_PREFIX = "$JRUN";
  private static String ENCODE_SUFFIX = "JRUN$";
}
