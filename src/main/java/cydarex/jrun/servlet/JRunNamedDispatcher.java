/*
 * Dispatches a request to a servlet chosen by name. Each call wraps the request with
 * ForwardRequest.create and hands it, with a JRunResponse, to the shared JRunSE, which runs the
 * chain built once in the constructor.
 */
package cydarex.jrun.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunNamedDispatcher implements RequestDispatcher
{
  private JRunChain chain;
  private JRunSE jrun;

  JRunNamedDispatcher(String servlet, JRunSE jrun)
  {
    this.jrun = jrun;
    this.chain = new JRunChain(servlet);
  }

  public void forward(ServletRequest request,
		      ServletResponse response)
    throws ServletException, IOException
  {
    ForwardRequest fwdReq = ForwardRequest.create((HttpServletRequest) request, jrun);
    // A JRunResponse is reused as is; any other response is wrapped.
    JRunResponse fwdRes = response instanceof JRunResponse ? (JRunResponse) response
            : new JRunResponse((HttpServletResponse) response);
    jrun.runServlet(chain, fwdReq, fwdRes);
  }

  public void include(ServletRequest request, 
		      ServletResponse response)
    throws ServletException, IOException
  {
    ForwardRequest fwdReq = ForwardRequest.create((HttpServletRequest) request, jrun);
    // include requires a JRunResponse and runs the servlet against that response's include
    // response.
    JRunResponse fwdRes = ((JRunResponse)response).getIncludeResponse();
    jrun.runServlet(chain, fwdReq, fwdRes);
  }
}
