package cydarex.jrun;

import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * Loads and manages servlets.
 */
public interface ServletLoader {

    /**
     * Context attribute name under which the loader is stored.
     */
    public static final String ATTRIBUTE = "cydarex.jrun.ServletLoader";

    /**
     * Attribute name holding the class path the loader uses for servlets.
     */
    public static final String SERVLET_CLASSPATH = "cydarex.jrun.ServletLoader.CLASSPATH";

    /**
     * 
     * @return An enumeration of servlets loaded.
     */
    public Enumeration getLoadedServletNames();

    /**
     * @param key the name of the servlet or subservlet to find
     * @return the time the specified servlet was loaded
     */
    public Calendar getTimeLoaded(String key);

    /**
     * Time the named servlet last handled a request.
     */
    public Calendar getLastRequestTime(String key);

    /**
     * Uses the servlet loader class loader to load a class.
     * 
     * @param name the name of the class to load
     * @return Class The class asked for in name.
     */
    public Class loadClass(String name) throws ClassNotFoundException;
    
    /**
     * Removes the specified servlet
     *
     * @param key the name of the servlet to unload
     */
    public void unloadServlet(String key) throws ServletException;
    
    /**
     * Loads or retrieves the specified servlet instance
     *
     * @param name the name of the servlet
     */
    public Servlet loadServlet(String name) throws ServletException;

    /**
     * Reloads the specified servlet.
     *
     * @param name the name of the servlet
     */
    public Servlet reloadServlet(String name) throws ServletException;

    /**
     * Retrieves a servlet instance
     * 
     * @param name the name of the servlet to retrieve
     * @return an instance of the servlet specified
     * @throws ServletException the servlet could not be created.
     */
    public Servlet getServletReference(String name) throws ServletException;

    /**
     * Unloads all servlets
     */
    public void destroyAll();

}
