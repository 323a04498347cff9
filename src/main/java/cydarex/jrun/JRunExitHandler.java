package cydarex.jrun;

/**
 * Components that wants to control the order of shutdown prior to JRun
 * exiting can implement this interface.
 */
public interface JRunExitHandler 
{
	/**
	 * Will be called when JRun is being shut down. This can be used to do any finalization
	 * necessary to shut down a particular service.
	 * @param signal The signal number that caused us to exit.
	 */
	public void exitJRun(int signal);
}
