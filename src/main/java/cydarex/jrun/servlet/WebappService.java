package cydarex.jrun.servlet;

import java.util.Enumeration;

import javax.servlet.Servlet;

/**
 * A service that exposes no servlets through the servlet lookup methods.
 */

public class WebappService extends cydarex.jrun.servlet.JRunSE
{
    //------------------------------------------------ ServletContext methods

    /**
     * Returns an empty <code>Enumeration</code>.
     */
    public Enumeration getServlets()
    {
	// Each call returns a new empty enumeration, so callers never share iteration state.
	return new cydarex.jrun.util.ObjectArrayEnumeration();
    }

    /**
     * Returns an empty <code>Enumeration</code> of servlet names.
     */
    public Enumeration getServletNames()
    {
	return new cydarex.jrun.util.ObjectArrayEnumeration();
    }

    /**
     * Always returns null.
     */
    public Servlet getServlet(String name)
    {
	// No name ever maps to a servlet through this service.
	return null;
    }
}
