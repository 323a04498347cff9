package cydarex.jrun.servlet;

import cydarex.jrun.util.HTMLTools;
import cydarex.jrun.util.MultiKeyContainer;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A facility to dispatch requests to a resource.
 * This implementation uses a new chain instance
 * regardless of the target resource.
 */
public class JRunRequestDispatcher implements RequestDispatcher
{
 /**
  *  Include specific constants
  *  namespace: javax.servlet.include.*
  */
  final static String INC_REQUEST_URI    = "javax.servlet.include.request_uri";
  /**
   * These attribute names are what an included servlet reads to find its own path, in place of the
   * outer request's.
   */
  final static String INC_CONTEXT_PATH   = "javax.servlet.include.context_path";
  final static String INC_SERVLET_PATH   = "javax.servlet.include.servlet_path";
  final static String INC_PATH_INFO      = "javax.servlet.include.path_info";
  final static String INC_QUERY_STRING   = "javax.servlet.include.query_string";

  /**
  * Context path plus the decoded target path, without the querystring.
  */
    private String uripath;

  /**
   * Not tested for null
   */
    private String queryString;

  /**
   * Not tested for null, but never null
   */
    private String contextPath;

  /**
  *  Not tested for null, but never null
  */
    private String servletPath;

  /**
  *  null if end of path and no extension
  */
    private String pathInfo;

  /**
   * chain for the mapped target servlet
   */
    private JRunChain chain;

  /**
   * engine used to run the target servlet
   */
    private JRunSE jrun;

  /**
   * params from querystring, if any
   */
    private MultiKeyContainer params;

    /**
     * Create an instance of RequestDispatcher that dispatches
     * to a give URI:
     *
     * @param contextPath   String representation of the context path of
     *                      the current context.
     * @param uripath       Context based URI of the target resource such as
     *                      <code>/foo/bar.html?query=1&amp;a=b</code>.
     * @param jrun          Instance of <code>JRunSE</code> to use to
     *                      actually forward requests.
     */
    JRunRequestDispatcher(String contextPath, String uripath, JRunSE jrun)
    {
        // Only the first '?' splits the path; everything after it becomes the query string and the
        // dispatcher's parameters.
        int questionMarkIdx = uripath.indexOf("?");
        
        if (-1 != questionMarkIdx)
        {
            this.queryString = uripath.substring(questionMarkIdx + 1);
            // params stays null when there is no query string, and ForwardRequest gets that null.
            this.params = new MultiKeyContainer();
            this.params.addQueryString(queryString);
            
            // grab only the non-querystring part:
            uripath = HTMLTools.urlDecode(uripath.substring(0, questionMarkIdx));
        }
        
        this.jrun           = jrun;
        this.contextPath    = contextPath;
        // The query part is URL-decoded; a path without '?' is used as given, and its query string
        // stays null.
        this.uripath        = contextPath.concat(uripath);

        //
        // remove <context><servlet-mapping> from path
        // chain needs to operate with mapped path
        String target = remapURI(uripath, jrun.getServletMappings());
        // remapURI runs on the context-relative path and, as a side effect, sets servletPath and
        // pathInfo, which forward and include pass on later.
        this.chain = new JRunChain(target);
    }


    public void forward(ServletRequest request, ServletResponse response)
        throws IOException, ServletException
    {
        Object key_request_uri  = null,
               key_query_string = null,
               key_context_path = null,
               key_servlet_path = null,
                     key_path_info    = null;

        // In the context of a forward call, if we're responding within
        // an include, retain path values.
        
        // save the attributes 
        if (null != (key_request_uri = request.getAttribute(INC_REQUEST_URI)))
            request.removeAttribute(INC_REQUEST_URI);
        // Include attributes are hidden during a forward so the target sees forward paths, then
        // put back afterwards.
        if (null != (key_query_string = request.getAttribute(INC_QUERY_STRING)))
            request.removeAttribute(INC_QUERY_STRING);
        if (null != (key_context_path = request.getAttribute(INC_CONTEXT_PATH)))
            request.removeAttribute(INC_CONTEXT_PATH);
        if (null != (key_servlet_path = request.getAttribute(INC_SERVLET_PATH)))
            request.removeAttribute(INC_SERVLET_PATH);
        if (null != (key_path_info = request.getAttribute(INC_PATH_INFO)))
            request.removeAttribute(INC_PATH_INFO);

        // The target servlet gets a request wrapping the original one
        ForwardRequest freq = ForwardRequest.create((HttpServletRequest) request, jrun, 
                                                    uripath, contextPath, servletPath, pathInfo, queryString, 
                                                    params);
                                                    
        // A response that is not a JRunResponse is wrapped; it must be an HttpServletResponse or
        // the cast fails.
        JRunResponse rw = (response instanceof JRunResponse)
                          ? (JRunResponse) response
                          : new JRunResponse( (HttpServletResponse)response );

        try
        {
            // The finally block restores the include attributes even when the target servlet
            // throws.
            jrun.runServlet(chain, freq, rw);
        }
        finally
        {
             // restore the attributes to the original values
            if (key_request_uri != null)
                request.setAttribute(INC_REQUEST_URI, key_request_uri);
            if (key_query_string != null)
                request.setAttribute(INC_QUERY_STRING, key_query_string);
            if (key_context_path != null)
                request.setAttribute(INC_CONTEXT_PATH, key_context_path);
            if (key_servlet_path != null)
                request.setAttribute(INC_SERVLET_PATH, key_servlet_path);
            if (key_path_info != null)
                request.setAttribute(INC_PATH_INFO, key_path_info);
        }
    }

    public void include(ServletRequest request, ServletResponse response)
        throws IOException, ServletException
    {        
        Object key_request_uri  = null,
               key_query_string = null,
               key_context_path = null,
               key_servlet_path = null,
               key_path_info    = null;

        // if we're responding within an include, retain path values.

        // save the original include path info

        /* get values from request attributes */
        key_request_uri = request.getAttribute(INC_REQUEST_URI);
        key_query_string = request.getAttribute(INC_QUERY_STRING);
        key_context_path = request.getAttribute(INC_CONTEXT_PATH);
        key_servlet_path = request.getAttribute(INC_SERVLET_PATH);
        key_path_info = request.getAttribute(INC_PATH_INFO);


       /*
        * Set attributes as created by this RequestDispatcher so that target
        * servlet can get them.
        */
        request.setAttribute(INC_REQUEST_URI,    uripath);
        // pathInfo or queryString may be null here and are set as given.
        request.setAttribute(INC_CONTEXT_PATH,   contextPath);
        request.setAttribute(INC_SERVLET_PATH,   servletPath);
        request.setAttribute(INC_PATH_INFO,      pathInfo);
        request.setAttribute(INC_QUERY_STRING,   queryString);

        ForwardRequest freq = ForwardRequest.create((HttpServletRequest) request, jrun, params);
        // Include requires a JRunResponse; any other response type fails the cast.
        JRunResponse rw = ((JRunResponse)response).getIncludeResponse();
        try
        {
            jrun.runServlet(chain, freq, rw);
        }
        finally
        {
            // restore the attributes
            request.setAttribute(INC_REQUEST_URI,  key_request_uri);
            // Restoring unconditionally may pass null values to setAttribute when the outer
            // request was not inside an include.
            request.setAttribute(INC_QUERY_STRING, key_query_string);
            request.setAttribute(INC_CONTEXT_PATH, key_context_path);
            request.setAttribute(INC_SERVLET_PATH, key_servlet_path);
            request.setAttribute(INC_PATH_INFO,    key_path_info);
        }
    }

    /**
     * Set servletPath and pathInfo paths and return the target
     * servlet key to use.
     */
    private String remapURI(String requestURI, Mapping[] mappings)
    {
        // Mappings are tried in array order and the first match wins, so the order of
        // getServletMappings decides precedence.
        int uriLen = requestURI.length();
        String lowerURI = requestURI.toLowerCase(); 

        for (int i = 0; i < mappings.length; i++)
        {
            Mapping mapping = mappings[i];

            // The prefix test is case-sensitive and the extension test is not; with an empty
            // prefix and ext, every URI matches.
            if (requestURI.startsWith(mapping.prefix) && lowerURI.endsWith(mapping.ext))
            {
                int prefixLen = mapping.prefix.length();
                if (prefixLen < uriLen)
                {
                    char nextChar = requestURI.charAt(prefixLen);
                    // A prefix only matches on a segment boundary, so "/foo" matches "/foo/x" but
                    // not "/foobar".
                    if (nextChar != '/' && nextChar != '#')
                    {
                        continue;
                    }
                }

                // Extension mappings keep the whole URI as the servlet path

                if (mapping.ext.length() > 0)
                {
                    servletPath = requestURI;
                }
                else
                {
                    servletPath = mapping.prefix;
                }

                if (uriLen > servletPath.length())
                {
                    // For extension mappings the servletPath covers the whole URI, so pathInfo
                    // stays null here.
                    pathInfo = requestURI.substring(prefixLen);
                }
                else
                {
                    pathInfo = null;
                }

                return mapping.target;
            }
        }
        
        servletPath = requestURI;
        pathInfo = null;

        // When nothing matches, the whole URI becomes servletPath and the default servlet is the
        // target.
        return this.jrun.getDefaultServlet();
    }
}
