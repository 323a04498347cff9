package cydarex.jrun;

import javax.servlet.ServletException;

/**
 * This exception can be thrown by servlets when any processing error occurs.
 * This
 * can be used to report an error code to the Web server in addition to returning
 * an error message. It can also be used to report the original exception
 * that caused the error.
 * <p>
 *
 */
public class JRunServletException extends javax.servlet.ServletException
{
	private int errorCode;

	/**
	 * Creates a new JRunServletException using the error code 500.
	 * @param message A descriptive error message of the error condition
	 * encountered.
	 */
	public JRunServletException(String message)
	{
		// A null root cause and code 500 are filled in by the chained constructors.
		this(message, null);
	}

	/**
	 * Creates a new JRunServletException using the error code 500. The root cause
	 * of this exception is specified in the rootCause parameter.
	 * @param message A descriptive error message of the error condition
	 * encountered.
	 * @param rootCause The original exception that caused this error.
	 */
	public JRunServletException(String message, Throwable rootCause)
	{
		// The default code 500 is the HTTP status for an internal server error.
		this(message, rootCause, 500 /* Web server internal error */);
	}

	/**
	 * Creates a new JRunServletException using the specified error code.
	 * @param message A descriptive error message of the error condition
	 * encountered.
	 * @param errorCode An error code specific to this error condition.
	 */
	public JRunServletException(String message, int errorCode)
	{
		this(message, null, errorCode);
	}

	/**
	 * Creates a new JRunServletException using the specified error code.  The
	 * root cause of this exception is specified in the rootCause parameter.
	 * @param message A descriptive error message of the error condition
	 * encountered.
	 * @param errorCode An error code specific to this error condition.
	 * @param rootCause The original exception that caused this error.
	 */
	public JRunServletException(String message, Throwable rootCause,
		int errorCode)
	{
		// The root cause is handed to ServletException, so getRootCause returns it; the error code
		// is kept separately for the web server.
		super(message, rootCause);
		this.errorCode = errorCode;
	}

	/**
	 * Get the error code associated with this error condition.
	 * @return An integer containing the error code for the error condition.
	 */
	public int getErrorCode()
	{
		return this.errorCode;
	}
}
