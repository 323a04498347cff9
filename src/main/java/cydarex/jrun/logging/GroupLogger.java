/*
 * A LoggingService subclass whose init does nothing.
 */
package cydarex.jrun.logging;

public class GroupLogger extends LoggingService 
{
  public void init() throws Exception
  {

  }
}
