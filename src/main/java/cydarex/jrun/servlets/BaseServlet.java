package cydarex.jrun.servlets;

/**
 * A base class for JRun specific servlet implementations.
 */
public abstract class  BaseServlet extends javax.servlet.http.HttpServlet
{
}
