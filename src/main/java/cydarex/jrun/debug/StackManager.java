package cydarex.jrun.debug;

import cydarex.jrun.NameSpace;
import cydarex.jrun.ServletInvoker;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Servlet invoker that keeps a stack of servlet frames per thread for debug requests
 * before passing the request on to the next invoker.
 *
 */
public class StackManager extends ServletService implements ServletInvoker {

    /**
     * Depth of nested debug requests. The start and end signals fire only on 0 to 1 and on the
     * return to 0.
     */
    private int servicingCount = 0;
    private ServletInvoker nextInvoker;

    public void init() throws ServletException {
        super.registerService(this);
    }

    /**
     * Must be set before service, which calls it on every path.
     */
    public void setNextInvoker(ServletInvoker nextInvoker) {
        this.nextInvoker = nextInvoker;
    }

    public String getServletInfo() {
        return RB.getString(this, "StackManager.ServletInfo");
    }

    /**
     *
     * The request is considered as being a debug session if the query string contains the expression cfasdebugsessionid.
     *
     */
    public void service(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        boolean debugctx = false;
        String queryString = request.getQueryString();
        if (queryString != null) {
            // A plain substring test, so the marker matches anywhere in the query string, as a
            // name or a value, as in "x=1&cfasdebugsessionid=7".
            if (queryString.indexOf("cfasdebugsessionid") != -1) {
                debugctx = true;
            }
        }

        if (debugctx) {
            if (servicingCount == 0) {
                startOfRequestSignal();
            }
            servicingCount +=1;
            try {
                if (this.getLogger().isDebugEnabled())
                    this.getLogger().logDebug("service(): " + servlet);

                // Get reference to frame stack for thread.
                Thread crntThrd = Thread.currentThread();
                // Frames are kept only when the thread itself is a NameSpace; otherwise the
                // request passes straight through.
                if (crntThrd instanceof NameSpace) {
                    NameSpace ns = (NameSpace)crntThrd;
                    ServletExecutionStack execstack = (ServletExecutionStack)
                        ns.resolveName(ServletExecutionStack.ATTRIBUTE);
                    // If frame stack has not been create, then create one.
                    if (execstack == null) {
                        // Created on the thread's first debug request and left bound for later
                        // ones.
                        execstack = new ServletExecutionStack();
                        ns.bindName(ServletExecutionStack.ATTRIBUTE, execstack);
                    }
                    // Push a new frame onto the frame stack for the current thread.
                    ServletFrame frame = new ServletFrame();
                    ServletContext servletContext = servlet.getServletConfig().getServletContext();

                    frame.init(servletContext, servlet,
                        request,
                        response);

                    execstack.pushFrame(frame);
                    try {
                        this.nextInvoker.service(servlet, request, response);
                    } finally {
                        // Pop the frame off the top of stack.
                        if (execstack.getFrames().length == 1) {
                        }

                        // Popping in finally keeps push and pop balanced, and the frame names with
                        // them, even when the next invoker throws.
                        execstack.popFrame();
                    }

                } else { // The thread keeps no frame stack.
                    this.nextInvoker.service(servlet, request, response);
                }

            } finally {
                // Decremented in finally, so the end signal fires even after an exception.
                servicingCount -=1;
                if (servicingCount == 0) {
                    endOfRequestSignal();
                }
            }
        } else

            this.nextInvoker.service(servlet, request, response);
    }

    /**
     * Destroys the servlet directly; nextInvoker is not consulted.
     */
    public void destroy(Servlet servlet) {
        servlet.destroy();
    }

    public void startOfRequestSignal() {
        if (this.getLogger().isDebugEnabled())
            this.getLogger().logDebug(RB.getString(this, "StackManager.StartOfRequest"));
    }

    public void endOfRequestSignal() {
        if (this.getLogger().isDebugEnabled())
            this.getLogger().logDebug(RB.getString(this, "StackManager.EndOfRequest"));
    }

}
