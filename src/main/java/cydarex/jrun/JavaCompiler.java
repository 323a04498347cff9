package cydarex.jrun;

import java.io.IOException;

/**
 * This defines a generic interface to use for compiling Java code.
 */
public interface JavaCompiler 
{
	/**
	 * Sets the classpath to be used for this compiler. 
	 */
	public void setClasspath(String path);

	/**
	 * Gets the classpath in effect for this compiler.
	 */
	public String getClasspath();
	
	/**
	 * Compile the specified source file. 
	 * @param source The file name or a comma separated list of source files to
	 * compile.
	 * @param outdir The output directory for the compiled classes.
	 * @exception CompilationFailedException This exception is thrown if the
	 * compilation fails. The exception contains all the compiler errors
	 * in this case.
	 */
    	public void compile(String source, String outdir) throws IOException, CompilationFailedException;
}
