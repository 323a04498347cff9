/*
 * Step in a servlet invocation chain: setNextInvoker links the following step, and service runs
 * one servlet call with its request and response.
 */
package cydarex.jrun;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServletInvoker {

    public void setNextInvoker(ServletInvoker next);

    public void service(Servlet servlet, HttpServletRequest req, 
                        HttpServletResponse res) throws IOException, ServletException;

}
