/*
 * Holds one compiler error's message, line number and source file, all set together in the
 * constructor and read back through the getters.
 */
package cydarex.jrun;

/**
 * This represents a compiler error.
 */
public class CompilerError
{
	protected String error;
	protected int line;
	protected String file;
	
	public CompilerError(String error, int line, String file)
	{
		this.error = error;
		this.line = line;
		this.file = file;
	}

	public String getErrorMessage()
	{
		return this.error;
	}

	public int getLineNumber()
	{
		return this.line;
	}

	public String getSourceFile()
	{
		return this.file;
	}
}
