package cydarex.jrun.logging;

/**
  * Extension of <code>LogEvent</code> that maps to a debug type log.
  */
public class DebugLogEvent extends LogEvent 
{ 
  /**
   * Debug-level event; only its identifier differs from LogEvent.
   */
  public DebugLogEvent(String msg)
  {
    super(msg);
  }

  public DebugLogEvent(String msg, Throwable throwable)
  {
    super(msg, throwable);
  }

  /**
   * The returned tag fills "log.level" and follows the timestamp in toString output.
   */
  public String getIdentifier() 
  { 
    return "debug";
  }
}
