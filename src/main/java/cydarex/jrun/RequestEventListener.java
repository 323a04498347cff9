package cydarex.jrun;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface implemented by service that need to know before and after a
 * request is processed. This is an easy way to perform initialization on a
 * request and to do cleanup after the request is complete.
 * <p>
 */
public interface RequestEventListener 
{
	/**
	 * startRequest is called before a request is processed.
	 * @param request The request being processed.
	 */
	public void startRequest(HttpServletRequest request);

	/**
	 * endRequest is called after a request completes
	 * @param request The request that was processed.
	 */
	public void endRequest(HttpServletRequest request);
}
