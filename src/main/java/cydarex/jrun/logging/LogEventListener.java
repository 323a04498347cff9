package cydarex.jrun.logging;

import java.util.Properties;

/**
 * Interface to be implemented by logging classes.  Each will receive
 * <code>LogEvent</code>s to log.
 */
public interface LogEventListener 
{
  /**
   * Initialize listener using the property set.
   */
  public void init(Properties props);

  /**
   * Receive and log a <code>LogEvent</code>.
   */
  public void logEvent(LogEvent e);

  /**
   * Flush any existing logs.
   */
  public void flush();
}
