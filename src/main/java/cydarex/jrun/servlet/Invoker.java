package cydarex.jrun.servlet;

import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that invokes another servlet by the name taken from
 * the request path.
 */

public class Invoker
    extends GenericServlet 
{

    // Public Methods -----------------------------------------------------
    
    public void service(ServletRequest req, ServletResponse resp)
	throws IOException, ServletException
    {
	HttpServletRequest request = (HttpServletRequest)req;
	HttpServletResponse response = (HttpServletResponse)resp;

	String servletName;
	String servletPath;
	String pathInfo;
	boolean included;
	
	//
	// See if we're included here or directly. 
	//

	servletPath = (String)req.getAttribute("javax.servlet.include.servlet_path");
	// Inside an include the request's own paths describe the outer request, so the include
	// attributes are read instead.
	if (servletPath == null)
	{
	    included = false;
	    servletPath = request.getServletPath();
	    pathInfo = request.getPathInfo();
	}
	else
	{
	    included = true;
	    pathInfo = (String)req.getAttribute("javax.servlet.include.path_info");
	}

	//
	// If we don't get path info filled in for us, do it ourselves.
	//

	if (pathInfo == null)
	{
	    //
	    // Take the servlet name from the last segment of the servlet
	    // path, dropping any extension.
	    //

	    int slash = servletPath.lastIndexOf('/');
	    // With no path info, the name is the last path segment without its extension. For example,
	    // "/x/Hello.class" gives "Hello".
	    int dot = servletPath.lastIndexOf('.');
	    if (dot == -1 || dot < slash)
	    {
		dot = servletPath.length();
	    }

	    if (slash != -1)
	    {
		servletName = servletPath.substring(slash + 1, dot);
	    }
	    else
	    {
		servletName = servletPath.substring(0, dot);
	    }
	}
	else
	{
	    //
	    // See if we have more paths on the pathInfo. If so,
	    // use the first one to get the name of the servlet and
	    // to reset the pathInfo to be the rest of them.
	    //

	    int slash = pathInfo.indexOf('/', 1);
	    // The search starts at index 1 to skip the leading '/'. For example, pathInfo
	    // "/Hello/extra" gives name "Hello", adds "/Hello" to the servlet path, and leaves
	    // "/extra" as path info.
	    if (slash != -1)
	    {
		servletName = pathInfo.substring(1, slash);
		servletPath = servletPath.concat(pathInfo.substring(0, slash));
		pathInfo = pathInfo.substring(slash);	
	    }

	    //
	    // If not, then all of pathInfo is the servlet name.
	    //

	    else
	    {
		servletName = pathInfo.substring(1);
		servletPath = servletPath.concat(pathInfo);
		pathInfo = null;
	    }
   	}

	// Look up the servlet to invoke
	ServletContext sc = getServletContext();
	RequestDispatcher rd =
	    sc.getNamedDispatcher(servletName);

	if (rd == null)
	{
	    String errStr = RB.getString(this, "Invoker.NoServlet", 
					 servletName);
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
			       errStr);
	    return;
	}

	// Invoke it
	if (included)
	{
	    // Only the include attributes are rewritten, and a null path info removes its attribute so
	    // the target sees no stale value.
	    req.setAttribute("javax.servlet.include.servlet_path",
			     servletPath);

	    if (pathInfo != null)
	    {
		req.setAttribute("javax.servlet.include.path_info",
				 pathInfo);
	    }
	    else
	    {
		req.removeAttribute("javax.servlet.include.path_info");
	    }		    
	}
	else
	{
	    // A direct call requires the request to be a ForwardRequest; any other type throws
	    // ClassCastException here.
	    ForwardRequest fReq = (ForwardRequest)req;
	    fReq.setServletPath(servletPath);
	    fReq.setPathInfo(pathInfo);
	}
	
	rd.forward(req, resp);
    }

    public String getServletInfo()
    {
	return RB.getString(this, "Invoker.ServletInfo");
    }
}
