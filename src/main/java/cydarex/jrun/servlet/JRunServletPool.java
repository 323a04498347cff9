/*
 * Serves a SingleThreadModel servlet by keeping a stack of instances and giving each request an
 * instance of its own. The constructor seeds the stack with the given servlet plus new instances
 * of its class, init initializes each with one config, and service pops an instance or creates a
 * new one when the stack is empty, pushing it back afterwards. destroy empties the stack and
 * destroys each instance.
 */
package cydarex.jrun.servlet;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class JRunServletPool extends Stack implements Servlet {
    private ServletConfig config;
    private Servlet servlet;
    private Class servletClass;
    private int initialSize;

    public JRunServletPool(int initsize, Servlet s, Class c) throws InstantiationException, IllegalAccessException {
        servlet = s;
        config = config;
        servletClass = c;
        // Sizes below one become one; with initsize 3 the stack holds s and two new instances.
        if (initsize < 1)
            initsize = 1;
        Servlet next = s;
        while (size() < initsize) {
            push(next);
            next = (Servlet) c.newInstance();
        }
    }

    public Servlet getServlet() {
        return servlet;
    }

    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        for (int i = 0; i < elementCount; i++) {
            ((Servlet)elementData[i]).init(config);
        }
    }

    public ServletConfig getServletConfig() {
        return config;
    }

    public String getServletInfo() {
        return servlet.getServletInfo();
    }

    public void destroy() {
        while (! isEmpty()) {
            Servlet s = (Servlet)pop();
            if (s != servlet)
                s.destroy();
        }
        // servlet is also the first element pushed in the constructor, so the loop skips it and it
        // is destroyed here once.
        servlet.destroy();
    }

    public void service(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        Servlet s = null;
        synchronized (this) {
            if (size() == 0) {
                try {
                    s = (Servlet) servletClass.newInstance();
                }
                catch (Exception e) {
                    throw new ServletException(e);
                }
                s.init(config);
            }
            else {
                s = (Servlet) pop();
            }
        }

        try {
            s.service(req, res);
        }
        finally {
            // The instance is pushed back even when service throws, so the stack grows to the
            // largest number of concurrent requests seen.
            synchronized (this) {
                push(s);
            }
        }
    }
}
