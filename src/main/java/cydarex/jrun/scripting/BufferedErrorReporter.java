package cydarex.jrun.scripting;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * A class that reports and stores errors in a buffer as they are reported.
 *
 */
 
class BufferedErrorReporter implements ErrorReporter
{
  /**
   * Stays null until the first error, so null means no error was reported.
   */
  StringBuffer errors;
  
  /* 
   * Checks if this sink has received any errors.
   *
   * @return true if it has otherwise false.
   */
  public boolean hasErrorOccured() {
    return (errors == null ? false : true);
  }
  
  /* 
   * Returns the string buffer containing all the errors messages.
   *
   * @return a string with the error messages.
   */
  public String getErrors() {
    // Throws NullPointerException when no error has been reported; check hasErrorOccured first.
    return errors.toString();
  }
  
  /**
   * The "warning" method is called to report a warning; it is ignored here.
   * 
   * @param message a String describing the warning
   * @param sourceName a String describing the JavaScript source where the 
   *                   warning occured
   * @param line the line number associated with the warning
   * @param lineSource the text of the line (may be null)
   * @param lineOffset the offset into lineSource where problem was detected
   */
  
  public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
    // do nothing
  }
    
  /**
   * The "error" method is called to report an error; it is appended to the buffer.
   * 
   * @param message a String describing the error
   * @param sourceName a String describing the JavaScript source where the 
   *                   error occured
   * @param line the line number associated with the error
   * @param lineSource the text of the line (may be null)
   * @param lineOffset the offset into lineSource where problem was detected
   */
  
  public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
    // Created lazily so hasErrorOccured stays false until an error arrives.
    if (errors == null) {
        errors = new StringBuffer();
    }
    // Each entry is CRLF terminated: "a.js", line 3, offset 7 gives "a.js:3:7:message".
    errors.append( new StringBuffer().append(sourceName).append(":").append(line).append(":").append(lineOffset).append(":").append(message).append("\r\n").toString() );
  }
  
  /** 
   * Creates a runtime exception with the description provided
   * by the arguments.
   * 
   * @param message a String describing the error
   * @param sourceName a String describing the JavaScript source where the 
   *                   error occured
   * @param line the line number associated with the error
   * @param lineSource the text of the line (may be null)
   * @param lineOffset the offset into lineSource where problem was detected
   */
  
  public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
    // Builds the exception but does not throw it; the caller decides. The line source follows
    // after CRLF and prints as "null" when absent.
    return new EvaluatorException( new StringBuffer().append(message).append("(").append(sourceName).append(":").append(line).append(":").append(lineOffset).append(")\r\n").append(lineSource).toString() );
      
  }
    
}
