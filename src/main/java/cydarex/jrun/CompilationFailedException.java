/*
 * Abstract checked exception for a failed compile; subclasses supply the individual compiler
 * errors through getErrors.
 */
package cydarex.jrun;

import java.util.Enumeration;

public abstract class CompilationFailedException extends Exception 
{

	public CompilationFailedException(String errMsg)
	{
		super(errMsg);
	}

	public abstract Enumeration getErrors();
}
