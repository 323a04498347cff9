/*
 * One timing row for a method: call count and total elapsed milliseconds, optionally tied to a
 * calling method and line.
 */
package cydarex.jrun.servlets;

class JRunMethodStat
{
    public String className;
    public String methodName;

    public String callClassName;
    public String callMethodName;
    public String line;

    public long totalElapsed;
    public long count;

    public String toString()
    {
	String string = className + "." + methodName;

	// Example output: "A.run B.go @12 count=3 totalMS=40".
	if (callClassName != null)
	{
	    string += " " + callClassName + "." + callMethodName + " @" + line;
	}

	string += " count=" + count + " totalMS=" + totalElapsed;

	return string;
    }
}
