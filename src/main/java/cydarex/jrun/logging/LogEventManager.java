/*
 * Declares a Logger that also accepts LogEvents directly and registers or removes
 * LogEventListeners.
 */
package cydarex.jrun.logging;

import cydarex.jrun.Logger;

public interface LogEventManager extends Logger { 
  
  public void sendLogEvent(LogEvent e);

  public void addLogEventListener(LogEventListener listener);

  public void removeLogEventListener(LogEventListener listener);
  
}
