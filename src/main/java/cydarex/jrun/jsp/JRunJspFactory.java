/*
 * Hands out and reclaims page contexts for generated JSP servlets. getPageContext obtains a
 * JRunPageContext, through JRunPageContext.getPageContext when the request is a RequestWrapper and
 * otherwise by construction, then initializes it with the page's settings; releasePageContext
 * calls release on it. An IOException from initialization is rethrown as an unchecked
 * RuntimeException, since getPageContext declares no checked exceptions.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.servlet.RequestWrapper;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JRunJspFactory extends JspFactory {
    JspEngineInfo engineInfo = new JRunJspEngineInfo();

    JRunJspFactory() {
    }

    public JspEngineInfo getEngineInfo() {
        return engineInfo;
    }

    public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
        PageContext pageContext = null;

        if (request instanceof RequestWrapper) {
            pageContext = JRunPageContext.getPageContext((RequestWrapper) request, servlet.getServletConfig().getServletContext());
        } else {
            // the request is not a RequestWrapper, so a fresh page context is created
            pageContext = new JRunPageContext(servlet.getServletConfig().getServletContext());
        }

        try {
            pageContext.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
        } catch (IOException e) {
            // The new exception carries the IOException's text in its message but not the
            // exception itself as cause.
            throw new RuntimeException("Initialize threw IOException: " + e);
        }

        return pageContext;
    }

    public void releasePageContext(PageContext pageContext) {
        pageContext.release();
    }
}
