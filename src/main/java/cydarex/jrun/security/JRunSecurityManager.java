package cydarex.jrun.security;

import cydarex.jrun.WorkerThread;
import cydarex.jrun.servlet.ForwardRequest;

import java.security.Permission;
import java.util.Properties;

/**
 * Base of the server's security managers. It holds the security parameters
 * (security.default.&lt;permission&gt; and security.&lt;servlet&gt;.&lt;permission&gt;) and tells which
 * servlet, if any, the current thread is running. Every check not overridden by a subclass is
 * allowed, so code outside servlets runs unrestricted.
 */
public class JRunSecurityManager extends SecurityManager
{
    /**
     * Empty until init, so getInitParameter returns null for every name before then.
     */
    private Properties params = new Properties();

    static
    {
        // The classes getCurrentServlet tests are loaded here, before the manager is installed:
        // loading one later reads its class file, and that read is checked through
        // getCurrentServlet again.
        Class[] loaded = { WorkerThread.class, ForwardRequest.class };
    }

    /**
     * Set the security parameters and initialize the manager.
     *
     * @param params the security parameters
     */
    public void init(Properties params)
    {
        this.params = params;
        // Runs after the parameters are stored, so a subclass's init() can read them through
        // getInitParameter.
        init();
    }

    /**
     * Initialize the manager after the parameters are set; subclasses build their tables here.
     */
    public void init()
    {
    }

    /**
     * Return a security parameter.
     *
     * @param name the parameter name
     * @return the value, or null when unset
     */
    public String getInitParameter(String name)
    {
        return params.getProperty(name);
    }

    /**
     * Return the name of the servlet the current thread is running, or null when the thread is
     * not running a servlet request (a system call).
     */
    protected String getCurrentServlet()
    {
        Thread t = Thread.currentThread();
        // Only worker threads carry a servlet request; any other thread counts as system code.
        if (t instanceof WorkerThread)
        {
            Object request = ((WorkerThread) t).getServletRequest();
            // A request of any other class gives no servlet name, so the thread is treated as
            // system code.
            if (request instanceof ForwardRequest)
                return ((ForwardRequest) request).getServletName();
        }
        return null;
    }

    /**
     * Allow everything the check methods do not restrict.
     */
    public void checkPermission(Permission perm)
    {
    }

    /**
     * This also allows everything, so a check made with a context is never stricter than one
     * without.
     */
    public void checkPermission(Permission perm, Object context)
    {
    }
}
