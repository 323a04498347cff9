package cydarex.jrun.logging;

/**
  * Extension of <code>LogEvent</code> that maps to an informational type log.
  */
public class InfoLogEvent extends LogEvent 
{ 
  /**
   * Info-level event; only its identifier differs from LogEvent.
   */
  public InfoLogEvent(String msg)
  {
    super(msg);
  }

  public InfoLogEvent(String msg, Throwable throwable)
  {
    super(msg, throwable);
  }

  /**
   * Supplies "info" as the level tag in formatted output.
   */
  public String getIdentifier() 
  { 
    return "info";
  }
}
