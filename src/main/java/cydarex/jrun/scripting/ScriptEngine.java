package cydarex.jrun.scripting;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

/**
 * Base interface that all scripting engines must implement.
 * <P>
 */
public interface ScriptEngine {

    /**
     * Prepares a script that will later be used for execution.
     * If this fails, an ServletException is thrown.
     * <P>
     * @param pageContext Context to be used by script execution in case
     *                      any configuration or compiler information is needed.
     * @throws ServletException if preparation fails.
     */
    public void init(PageContext pageContext) throws ServletException ;

    /**
     * Compiles a script that will later be used for execution.
     * If compilation fails, an ServletException is thrown.
     * <P>
     * @param pageContext Context to be used by script execution in case
     *                      any configuration or compiler information is needed.
     * @param servicerBody Code to be placed inside the service() function
     * @param atScopeBlock Code to be placed at global scope.
     * @throws ServletException if compilation fails.
     */
    public void init(PageContext pageContext, String servicerBody, String atScopeBlock) throws ServletException ;

    /**
     * Executes the pre-compiled script.
     * <P>
     * @param context Context to be used by the script as global variable when
     *                  interacting with the JSP result such as the <i>out</i> object.
     * @throws ServletException if a scripting exception is encountered.
     */
    public void evaluate(PageContext context) throws ServletException ;
}
