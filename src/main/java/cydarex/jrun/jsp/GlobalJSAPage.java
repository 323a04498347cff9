package cydarex.jrun.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Superclass of a translated global.jsa page, the per-directory application
 * page.  JSPServlet loads it and hands it to the pages of its directory;
 * when one of them starts a new session, JRunPageContext stores it in the
 * session and calls sessionInit.  A global.jsa overrides jspInit for the
 * application start and sessionInit for each new session in its declarations.
 */
public abstract class GlobalJSAPage extends HttpServlet implements JRunJspPage {

    /**
     * Final so super.init always runs first; the config is available in jspInit.
     */
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        jspInit();
    }

    public void jspInit() {
    }

    /**
     * Called once for each new session, by the page that created it.
     */
    public void sessionInit(HttpSession session) {
    }

    /**
     * Final; requests and responses must be HTTP ones or the casts fail.
     */
    public final void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        _jspService((HttpServletRequest) request, (HttpServletResponse) response);
    }

    /**
     * Final; a global.jsa overrides jspDestroy instead.
     */
    public final void destroy() {
        jspDestroy();
    }

    public void jspDestroy() {
    }
}
