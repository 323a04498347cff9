package cydarex.jrun.logging;

/**
  * Extension of <code>LogEvent</code> that maps to an error type log.
  */
public class ErrorLogEvent extends LogEvent 
{
  /**
   * Error-level event; only its identifier differs from LogEvent.
   */
  public ErrorLogEvent(String msg)
  {
    super(msg);
  }

  public ErrorLogEvent(String msg, Throwable throwable)
  {
    super(msg, throwable);
  }

  /**
   * Supplies "error" as the level tag in formatted output.
   */
  public String getIdentifier() 
  { 
    return "error"; 
  }
}
