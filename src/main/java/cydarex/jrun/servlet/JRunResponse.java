package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;
import cydarex.jrun.ServletService;
import cydarex.jrun.SessionManager;
import cydarex.jrun.util.MIME2Java;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *  Implementation of the HttpServletResponse interface
 *
 *
 */
public class JRunResponse extends ResponseWrapper
{
    // the buffer size
    public static final int defaultFlushSize = 4096;

    // the singular servlet output stream
    protected JRunOutputStream out;

    protected JRunPrintWriter outWriter;
    /**
     * Every byte written through either out or outWriter lands in this one buffer, so reset, flush
     * sizing and the chained-request handoff all act on it alone.
     */
    protected ServletBAOS bufStream = new ServletBAOS(defaultFlushSize, this);
    private NoCaseContainer headers;
    private String contentType;
    private int contentLen;
    private boolean contentLenSet;
    private int status;

    // has commit() been called?
    private boolean committed;

    // set to true when getOutputStream() has been called
    private boolean outputStreamCalled;
    private Locale locale;
    private AcceptCharset charset_list;

    // set to true when getWriter() has been called
    private boolean writerCalled;

    // tracks current encoding for writer
    private String writerEncoding;

    // wrapper class for handling cookie logic
    private JRunCookieUtils cookieUtils;

    // our invocation chain
    private JRunChain jchain;

    // keep a copy of the request
    private HttpServletRequest hrequest;

    // used as a buffer for the request
    private ChainedRequest chainRequest;

	// reference to the JRun object
	private JRunSE jrun;

    /**
     * Constructed only through create, which also sets jrun and runs forceReset; a response built
     * any other way has no jrun, and resetContent would then fail.
     */
    protected JRunResponse(HttpServletResponse response)
    {
        super(response);

        out = new JRunOutputStream(bufStream);
        outWriter = new JRunPrintWriter(new JRunWriter(bufStream), bufStream);
        // Holds the Java name of the default Latin-1 writer, so getWriter only swaps writers when
        // the negotiated encoding differs from it.
        writerEncoding = "8859_1";
        cookieUtils = new JRunCookieUtils();
        headers = new NoCaseContainer();
        jchain = new JRunChain();
    }

    /**
     *  Creates a new response or reuses existing
     *
     *  @param response the underlying response
     *  @param jrun wrapper object to JRun
     *  @return the new response
     */
    public static JRunResponse create(HttpServletResponse response, JRunSE jrun)
    {
        JRunResponse jresp;

        // A connection keeps its wrapper, so repeated requests on the same connection reuse one
        // JRunResponse and its buffers instead of allocating new ones.
        if (response instanceof ServletConnection)
        {
            ServletConnection sc = (ServletConnection)response;

            if (sc.getResponseWrapper() instanceof JRunResponse)
            {
                jresp = (JRunResponse)sc.getResponseWrapper();
            }
            else
            {
                jresp = new JRunResponse(response);
                sc.setResponseWrapper(jresp);
            }
        }
        else
        {
            jresp = new JRunResponse(response);
        }

        // jrun must be set before forceReset, because reset reaches resetContent, which reads the
        // buffer size from jrun's properties.
        jresp.setJRun(jrun);
        jresp.forceReset();
        return jresp;
    }

    /**
     *  Set the request associated with this response
     *
     *  @param hreq the HttpServletRequest
     */
    public void setRequest(HttpServletRequest hreq)
    {
        hrequest = hreq;
    }

    /**
     *  Set the JRun object reference
     *
     *  @param jrun the JRun object
     */
    void setJRun(JRunSE jrun)
    {
        this.jrun = jrun;
    }

    /**
     *  Clear the committed flag and reset this response for reuse
     */
    void forceReset()
    {
        // Clearing committed first is required; otherwise resetContent would throw
        // IllegalStateException for a reused response that was committed last time.
        committed = false;
        reset();
    }

    /**
     *  Reset the content, headers, cookies and status of the response
     */
    public void reset()
    {
        // Throws IllegalStateException once committed, and in that case headers, cookies and
        // status stay untouched.
        resetContent();
        headers.clear();
        cookieUtils.init();
        status = 0;
        contentLenSet = false;
        contentType = null;
        locale = null;
        charset_list = null;
    }

    /**
     *  Reset only the content of the response but leave the headers alone
     */
    void resetContent()
    {
        if (committed)
        {
            throw new IllegalStateException(
                RB.getString(this, "JRunResponse.Committed"));
        }

        out.reset();
        outWriter.reset();
        // The stream, writer and buffer are cleared together so no stale bytes from an earlier use
        // can leak into the body.
        bufStream.reset();

        // Both flags are cleared, so after a reset the caller may choose either the output stream
        // or the writer again.
        outputStreamCalled = false;
        writerCalled = false;

        // set the flush size (again)
        bufStream.setFlushSize(jrun.getProps().getOutputBufferSize());
        bufStream.setFlushMode(true);
    }

    /**
     *  Finish the response by closing off the stream
     *
     *  @exception IOException
     */
    protected void close() throws IOException
    {
        // Only the facade actually handed out is closed, so the writer can push its pending
        // characters into the buffer first.
        if (writerCalled)
        {
            outWriter.close();
        }
        else
        {
            out.close();
        }
    }

    /**
     *  Flushes the underlying writer or stream
     *
     *  @exception IOException
     */
    public void flushBuffer() throws IOException
    {
        if (writerCalled)
        {
            outWriter.flushEx();
        }
        else
        {
            out.flush();
        }
    }

    /**
     *  Returns the response as a request for use in a forward
     *
     *  @param hreq original request from client
     *  @return response as a servlet request
     *  @exception IOException
     */
    HttpServletRequest getChainedRequest(HttpServletRequest hreq) throws IOException
    {
        if (chainRequest == null)
        {
            // Made once and then reused by later forwards; each call resets it before filling it
            // again.
            chainRequest = new ChainedRequest(hreq, ((ServletService)jrun).getLogger());
        }

        ((JRunRequest)chainRequest).reset();

        // tack on output buffer
        ((JRunRequest)chainRequest).contentLength = bufStream.size();
        // The output buffer's byte array is traded with the request's array rather than copied, so
        // the chained request reads exactly the bytes this response wrote.
        byte[] barray = bufStream.exchangeByteArray(chainRequest.getByteArray());
        chainRequest.setByteArray(barray, ((JRunRequest)chainRequest).contentLength);
        ((JRunRequest)chainRequest).contentType = contentType;

        
        // swap headers
        headers = chainRequest.swapHeaders(headers);

        // The headers have been swapped, so this response now carries the request's former headers
        // and the request carries the ones written here.
        return chainRequest;
    }

    /**
     * Get the response to use for an include - should be created by calling
     * IncludeResponse(JRunResponse wrap)
     */
    JRunResponse getIncludeResponse() throws IOException
    {
        // Pending writer characters are pushed into the byte buffer first, so the included output
        // comes after what was already written.
        if (writerCalled)
        {
            outWriter.writeBufferEx();
        }

        // Needs this object to be a ServletConnection; otherwise the cast throws
        // ClassCastException.
        HttpServletResponse resp = ((ServletConnection)this).getResponseWrapper();

        // An IncludeResponse left over from an earlier include is reset and reused.
        if (resp instanceof IncludeResponse)
        {
            JRunResponse inclResp = (IncludeResponse)resp;
            inclResp.forceReset();

            return inclResp;
        }

        IncludeResponse includeResp = new IncludeResponse(this);

        ((ServletConnection)this).setResponseWrapper(includeResp);

        return includeResp;
    }

    public String getCharacterEncoding()
    {
        // With no content type set yet, asking for the encoding fixes one: text/plain with the
        // client's first accepted charset other than ISO-8859-1. This needs hrequest to be set.
        if (contentType == null)
        {
            if (charset_list == null)
            {
                charset_list = new AcceptCharset(hrequest.getHeaders("Accept-Charset"));
            }

            setContentType("text/plain; charset=" +
                charset_list.getFirstCharsetExclude("ISO-8859-1"));
        }

        return JRunRequest.getCharEncoding(contentType);
    }

    public ServletOutputStream getOutputStream()
    {
        // The servlet rule: a response may use either the output stream or the writer, never both.
        if (writerCalled)
        {
            throw new IllegalStateException();
        }

        outputStreamCalled = true;
        return out;
    }

    public PrintWriter getWriter() throws IOException
    {
        if (outputStreamCalled)
        {
            throw new IllegalStateException();
        }

        // The encoding is settled on the first call only; later calls return the same writer even
        // if the content type changes afterwards.
        if (!writerCalled)
        {
            String encoding = getCharacterEncoding();

            // charset must be specified
            if (encoding == null)
            {
                encoding = "ISO-8859-1";
            }

            // Set before the encoding checks, so if the encoding is unsupported the writer is
            // still marked as used even though the call throws.
            writerCalled = true;

            if (!encoding.equals(writerEncoding))
            {
                writerEncoding = encoding;

                // prevent double conversion for Latin-1 and CP1252
                if ((encoding.indexOf("8859-1") != -1) ||
                    (encoding.indexOf("CP1252") != -1) ||
                    (encoding.indexOf("8859_1") != -1))
                {
                    // assume Java passes the string out as straight bytes
                    outWriter.exchangeWriter(new JRunWriter(bufStream));
                }
                else
                {
                    try
                    {
                        // first, try a straight java conversion
                        outWriter.exchangeWriter(new OutputStreamWriter(bufStream, encoding));
                    }
                    catch (UnsupportedEncodingException ex1)
                    {
                        // MIME2Java maps a MIME charset name to its Java name for a second try; if
                        // that also fails, the UnsupportedEncodingException reaches the caller.
                        try
                        {
                            // this could be a MIME character set, convert it
                            String jencoding = MIME2Java.convert(encoding);
                            outWriter.exchangeWriter(new OutputStreamWriter(bufStream, jencoding));
                        }
                        catch (UnsupportedEncodingException ex2)
                        {
                            // give up
                            throw ex2;
                        }
                    }
                }
            }
        }

        return outWriter;
    }

    public void setContentLength(int len)
    {
        // Like the other header setters, this is silently ignored once committed.
        if (!committed)
        {
            contentLenSet = true;
            contentLen = len;
        }
    }

    public void setContentType(String type)
    {
        if (!committed)
        {
            contentType = type;
        }
    }

    /**
     * Sets the Locale of the response. If the locale is known to Locale2Charset,
     * this inserts a Content-Language header and sets the charset in the
     * Content-Type header, preferring a charset the client accepts.
     */
    public void setLocale(Locale loc)
    {
        if (committed)
        {
            return;
        }

        String lang = loc.getLanguage();
        String country = loc.getCountry();

        // The country is lowercased, so for example Locale("en","US") is looked up as "en-us".
        if (country != null)
        {
            country = country.toLowerCase();
        }

        if ((lang != null) && (lang.length() != 0))
        {
            String loc_str = lang;

            if ((country != null) && (country.length() != 0))
            {
                loc_str = loc_str + "-" + country;
            }

            // Locales with no Locale2Charset entry change nothing: no Content-Language header, and
            // locale stays null.
            String[] ch_set = Locale2Charset.lookup(loc_str);

            if (ch_set != null)
            {
                // we can use this value
                headers.add("Content-Language", loc_str);
                locale = loc;

                // look at content-type to see if anything needs changing.
                String v = ch_set[0];

                // look for an acceptable character set
                if (ch_set.length > 1)
                {
                    if (charset_list == null)
                    {
                        charset_list = new AcceptCharset(
                            hrequest.getHeaders("Accept-Charset"));
                    }

                    Enumeration csets = charset_list.getCharsets();
                    // Walks the client's accepted charsets in order and stops at the first one the
                    // locale supports; if none match, v falls back to ch_set[0].
                    search: while (csets.hasMoreElements())
                    {
                        // find an acceptible charset from the list. Default to
                        // first charset if none found
                        v = (String)csets.nextElement();

                        for (int i = 0; i < ch_set.length; i++)
                        {
                            if (v.equals(ch_set[i]))
                            {
                                break search;
                            }
                        }

                        v = ch_set[0];
                    }
                }

                // if there is no charset, set to match preferred locale
                if (contentType == null)
                {
                    contentType = "text/plain; charset=" + v;
                }
                else
                {
                    // strip anything after the semi-colon that isn't a charset
                    int end_type = -1;
                    // Any existing parameters are dropped, so "text/html; level=1" becomes
                    // "text/html; charset=" plus v.
                    end_type = contentType.indexOf(";");

                    if (end_type == -1)
                    {
                        end_type = contentType.length();
                    }

                    String type = contentType.substring(0, end_type);

                    contentType = type + "; charset=" + v;
                }
            }
        }
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void addCookie(Cookie cookie)
    {
        if (!committed)
        {
            cookieUtils.add(cookie);
        }
    }

    public boolean containsHeader(String h)
    {
        return headers.containsKey(h);
    }

    public String encodeRedirectURL(String url)
    {
        String ret = encodeURL(url);

        // RFC 2616 requires the location value to be absolute
        if(hrequest != null)
            ret = calculateFullURL(ret, hrequest);

        return ret;
    }

    public String encodeURL(String url)
    {
        if (hrequest != null)
        {
            // check to see if the session cookie is already set
            HttpSession sesh = hrequest.getSession(false);

            if (sesh != null)
            {
                String oldID = hrequest.getRequestedSessionId();

                // A session id that came by cookie and still matches needs no URL rewriting.
                if (hrequest.isRequestedSessionIdFromCookie() &&
                    oldID.equals(sesh.getId()))
                {
                    // we are all set
                    return url;
                }

                SessionManager smgr = jrun.getSessionManager();

                if (smgr != null)
                {
                    String surl = smgr.encodeURL(url, sesh.getId());
                    return surl;
                }
            }
        }

        return url;
    }

    public void sendError(int sc, String msg) throws IOException
    {
        // A servlet's message is escaped before going into the HTML, so markup in it is shown as
        // text; the internal forms take HTML, such as the page that JRunSE.servletError builds.
        sendError(sc, msg == null ? null : htmlEncode(msg), null);
    }

    void sendError(int sc, String msg, Throwable t) throws IOException
    {
        sendError(sc, msg, t, false);
    }

    void sendError(int sc, String msg, Throwable t, boolean include) throws IOException
    {
        // When no Throwable is given, a ServletException is made only to carry a stack trace into
        // the debug log.
        if (((ServletService)jrun).getLogger().isDebugEnabled())
        {
            Throwable logged = t;
            if (logged == null)
                logged = new ServletException(sc + " " + msg);

            ((ServletService)jrun).getLogger().logDebug(
                "HttpServletResponse.sendError(" + sc + "," + msg + ")", logged);
        }

        // True means no custom error page was dispatched, so the built-in HTML error body is
        // written here.
        if (sendErrorPage(t, sc, include))
        {
            // no error page was called, so do this ourselves

            if (include == false)
            {
                // reset the buffer
                resetContent();
            }

            setStatus(sc);
            setContentType("text/html");

            ServletOutputStream out = getOutputStream();
            out.print("<head><title>");
            out.print(RB.getString(this, "JRunResponse.ErrorTitle"));
            out.print("</title></head><h1>");
            out.print(this.status);
            out.print(' ');
            out.print(((ServletConnection)this).reason(this.status));
            out.println("</h1><body>");

            if (msg != null)
            {
                out.print(msg);
            }

            out.println("</body>");
            out.close();
        }
    }

    /**
     *  Calls a custom error page if there is one.
     *
     *  @param t The exception being reported
     *  @param sc status code of the error
     *  @param include true if this error should try to be included, false to
     *         forward the request
     *  @return false if a custom error page was hit, true otherwise
     */
    private boolean sendErrorPage(Throwable t, int sc, boolean include)
    {
        boolean ret = true;

        // see if we are supposed to go to a custom error page
        String cp = jrun.getCustomErrorHandler(t, sc);

        // check to see if this has been customized and if so
        if ((cp != null) && (hrequest != null))
        {
            hrequest.getServletPath();

            RequestDispatcher disp = null;

            // if we are already being forwarded to this error
            if (cp.equals(hrequest.getServletPath()) ||
                cp.equals(hrequest.getRequestURI()))
            {
				disp = null;
			}
	        else
	        {
		        disp = jrun.getRequestDispatcher(cp);
			}

			if (disp == null)
			{
                 // the logger tells us we didn't really load the file
                ((ServletService)jrun).getLogger().logWarning(
					RB.getString(this, "JRunSE.ErrorLoadingCustomPage", cp));
			}
	        else
	        {
				// we have a custom error page loaded
				try
				{
					hrequest.setAttribute("javax.servlet.error.status_code",
						String.valueOf(sc));

	                if (t != null)
	                {
						// Throwable that initially caused the error
						Throwable th = t;

						// use the root cause of a ServletException if there is one
						if (t instanceof ServletException)
						{
							Throwable troot = ((ServletException)t).getRootCause();

							if (troot != null)
							{
								th = troot;
							}
						}

						hrequest.setAttribute("javax.servlet.error.exception_type",
						         th.getClass().getName());

						hrequest.setAttribute("javax.servlet.error.message", th.getMessage());
						hrequest.setAttribute("javax.servlet.error.exception", t);
					}

					// do this to prevent the request from being reset upon
					// the forward call.
					if (hrequest instanceof ForwardRequest)
					{
						((ForwardRequest)hrequest).setAuthenticating(true);
					}

					// forward to the custom error page, which answers with the error's status
					setStatus(sc);
                    if (include)
                    {
                        disp.include(hrequest, this);
                    }
                    else
                    {
                        disp.forward(hrequest, this);
                    }

					ret = false;
				}
				catch (Exception ex)
				{
					ret = true;

					// log the fact that the page was not loaded
                    ((ServletService)jrun).getLogger().logError(
                        RB.getString(this, "JRunSE.ErrorInvokingCustomPage", cp), ex);
				}
            }
        }

        return ret;
    }

    /**
     * Send a redirect to the specified location url.
     *
     * Any output previously added to the output stream is discarded.
     */
    public void sendRedirect(String url) throws IOException
    {
        sendRedirect(url, true);
    }

    /**
     * Send a redirect to the specified location url, optionally keeping
     * the buffered output.
     */
    void sendRedirect(String url, boolean reset_stream) throws IOException
    {
        if (reset_stream)
        {
            resetContent();
        }

        setStatus(SC_MOVED_TEMPORARILY);
        setHeader("Location", encodeRedirectURL(url));
        // Closing the stream commits the 302 and Location header with whatever body is left.
        out.close();
    }

    public void setHeader(String k, String v)
    {
        if (!committed)
        {
            headers.put(k, v);
        }
    }

    public void addHeader(String k, String v)
    {
        if (!committed)
        {
            headers.add(k, v);
        }
    }

    public void setStatus(int sc)
    {
        status = sc;
    }

    // The status text comes from reason() at commit.
    public void setStatus(int sc, String sm)
    {
        setStatus(sc);
    }

    void setChain(JRunChain jchain)
    {
        // The chain is copied into this response's own JRunChain instead of keeping the caller's
        // object.
        this.jchain.copy(jchain);
    }

    JRunChain getChain()
    {
        return jchain;
    }

    public void callPage(String path, HttpServletRequest req)
        throws ServletException, IOException
    {
        RequestDispatcher rdisp = req.getRequestDispatcher(path);
        rdisp.include(req, this);
    }


    /**
     * Call this to request a commit of headers.
     *
     * @return the output stream for the protocol-specific body, or null if
     *         the invocation chain still has servlets left
     */
    OutputStream commit() throws IOException
    {
        // commit may run only once per use; a second call throws IllegalStateException until
        // forceReset is called.
        if (committed)
        {
            throw new IllegalStateException();
        }

        if (status == 0)
        {
            setStatus(HttpServletResponse.SC_OK);
        }

        // force the header list to commit if necessary
        if (contentLenSet)
        {
            ((ServletConnection)this).setIntHeader("Content-Length", contentLen);
            setHeader("Connection", "Keep-alive");
        }
        else
        {
            setHeader("Connection", "Close");
        }

        if (contentType != null)
        {
            setHeader("Content-Type", contentType);

            // chain the servlet mapped to this content type, if any
            String mime = jrun.getProps().getMimeMapping(contentType);

            if (mime != null)
            {
                jchain.addServlet(mime);
            }
        }

        // put cookie on new session
        if (hrequest != null)
        {
            HttpSession session = hrequest.getSession(false);

            if ((session != null) && (session.isNew()))
            {
                SessionManager smgr = jrun.getSessionManager();

                Cookie cookie = smgr.getCookie(session.getId());

                if (cookie != null)
                {
                    addCookie(cookie);
                }
            }
        }

        // add cookies to header list
        cookieUtils.commit(headers);

        // commit the response if the inv chain has no servlets left
        if (jchain.isEmpty())
        {
            committed = true;
            // Server and Date are removed here so they are not passed on to the outer response's
            // headers.
            headers.remove("Server");
            headers.remove("Date");
            return commitTo(this.getResponse());
        }
        else
        {
            // The chain is not empty, so this output becomes input for the next servlet rather
            // than being sent; the headers are frozen, but null is returned.
            committed = true;
        }

        // chain still has servlets on it
        return null;
    }

    /**
     *  Commits the response back to the outer connection
     *
     *  @param hr response to commit to
     *  @return the outputstream for this connection
     *  @exception IOException
     */
    protected OutputStream commitTo(HttpServletResponse hr) throws IOException
    {
        // commit the headers
        hr.setStatus(status, ((ServletConnection)this).reason(status));

        if (contentLenSet)
        {
            hr.setContentLength(contentLen);
        }

        if (contentType != null)
        {
            hr.setContentType(contentType);
        }

        NoCaseContainer headers2 = headers;
        headers2.commitTo(hr);

        // get the outputstream
        OutputStream hros = hr.getOutputStream();
        
        return hros;
    }

    public void setBufferSize(int size)
    {
        // The size may change only before any byte is buffered and before commit.
        if (committed || (bufStream.size() > 0))
        {
            throw new IllegalStateException(
                RB.getString(this, "JRunResponse.SetBufferSize"));
        }

        bufStream.setFlushSize(size);
    }

    public int getBufferSize()
    {
        return bufStream.getFlushSize();
    }

    public boolean isCommitted()
    {
        return committed;
    }

    private static String htmlEncode(String s)
    {
        StringBuffer buf = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }

        return buf.toString();
    }

    private String calculateFullURL(String ret, HttpServletRequest req)
    {
        // Relative paths are resolved against the request URI's directory; for example "b.jsp" on
        // "/app/x/a.jsp" becomes "/app/x/b.jsp".
        if(!ret.startsWith("http://") && !ret.startsWith("https://"))
        {
            if(!ret.startsWith("/"))
            {
                String servletPath = req.getRequestURI();

                servletPath = servletPath.substring(0, servletPath.lastIndexOf("/") + 1);

                ret = servletPath + ret;
            }

            StringBuffer buf = new StringBuffer();
            String scheme = req.getScheme();
            int port = req.getServerPort();

            buf.append(scheme);
            buf.append("://");

            String hostHeader = req.getHeader("host");

            // The Host header already holds any port the client used, so a port is added only when
            // falling back to the server name and it is not the scheme's default.
            if(hostHeader != null)
            {
                buf.append(hostHeader);
            }
            else
            {
                buf.append(req.getServerName());

                if((scheme.equals("http") && port != 80) ||
                   (scheme.equals("https") && port != 443))
                {
                    buf.append(':');
                    buf.append(req.getServerPort());
                }
            }
            buf.append(ret);

            ret = buf.toString();
        }

        return ret;
    }
}
