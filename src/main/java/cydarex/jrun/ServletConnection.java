/*
 * One object serves as both the HTTP request and the response for a connection, and subclasses
 * supply real data by overriding accessors that throw IllegalStateException here. The stream
 * wrappers are built on the first setInputStream or setOutputStream call and reused after that,
 * with later calls only swapping the underlying stream. Request attributes live in a lazily
 * created table that readRequest clears. Integer and date headers go through a shared number
 * format and one GMT date formatter.
 */
package cydarex.jrun;

import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.SimpleNumberFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * Abstract class for storing and processing the HTTP request and 
 * response.
 *
 */
public abstract class ServletConnection implements HttpServletRequest, HttpServletResponse {

    /**
     * Colon followed by a space, kept as raw bytes for subclasses.
     */
    protected static byte[] COLON = {':', ' '};
    
    /**
     * Request attributes; null until the first setAttribute or getAttributeNames, and the readers
     * treat null as empty.
     */
    private Hashtable attr;
    private ServletIn in;
    private ServletOut out;

    private static final String NOTIMPL = "not implemented";
   
    /**
     * Receives byte counts from the stream wrappers; set to a no-op manager when a stream is first
     * set without one.
     */
    MetricsManager metrics;
    /**
     * Metric ids passed to the metrics manager; ServletOut reports output bytes under bytesOut.
     */
    int bytesIn, bytesOut;

    /**
     * Shared with the output buffer that ServletOut creates and used by formatIntegerHeader;
     * created lazily.
     */
    protected SimpleNumberFormat numberFormat;

    private HttpServletRequest requestWrapper;

    private HttpServletResponse responseWrapper;

    protected ServletConnection() {
        this.in = null;
        this.out = null;
    }

    /**
     * Chains to the no-arg constructor so both stream wrappers start null and are built on first
     * use.
     */
    protected ServletConnection(MetricsManager metrics, int bytesIn, int bytesOut) {
        this();
        this.metrics = metrics;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    /**
     * Clears the previous request's attributes but keeps the table, so the same connection object
     * can carry the next request.
     */
    protected void readRequest() throws IOException {
        if (attr != null) {
            attr.clear();
        }
    }

    public HttpServletRequest getRequestWrapper() {
        return requestWrapper;
    }
    
    public void setRequestWrapper(HttpServletRequest requestWrapper) {
        this.requestWrapper = requestWrapper;
    }

    public HttpServletResponse getResponseWrapper() {
        return responseWrapper;
    }
    
    public void setResponseWrapper(HttpServletResponse responseWrapper) {
        this.responseWrapper = responseWrapper;
    }

    /**
     * ServletOut.close calls this, so closing the servlet output stream does nothing unless a
     * subclass overrides it.
     */
    protected void close() throws IOException {
    }

    protected void closeInputStream() throws IOException {
    }

    /**
     * The first call builds the ServletIn around the stream, and later calls hand the new stream
     * to that same wrapper. An object returned by getInputStream therefore stays the same across
     * requests.
     */
    protected void setInputStream(InputStream is) {
        if (in == null) {
            if (metrics == null) {
                metrics = new NoopMetricsManager();
            }
            in = new ServletIn(is, this);
        } else {
            in.setInputStream(is);
        }
    }

    protected void setOutputStream(OutputStream os) {
        if (out == null) {
            if (metrics == null) {
                metrics = new NoopMetricsManager();
            }
            // ServletOut's constructor reads numberFormat, so it has to exist before the wrapper
            // is created.
            if (numberFormat == null) {
                numberFormat = new SimpleNumberFormat();
            }
            out = new ServletOut(os, this);
        } else {
            out.setOutputStream(os);
        }
    }

    /**
     * Returns null until setInputStream has been called; getOutputStream behaves the same way with
     * setOutputStream.
     */
    public ServletInputStream getInputStream() throws IOException {
        return in;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        return out;
    }

    public void setAttribute(String key, Object value) {
        if (attr == null) {
            attr = new HashtableNS();
        }
        attr.put(key, value);
    }

    public Object getAttribute(String key) {
        if (attr != null) {
            return attr.get(key);
        } else {
            return null;
        }
    }

    /**
     * Creates the table if needed, so callers get an empty enumeration instead of null.
     */
    public Enumeration getAttributeNames() {
        if (attr == null) {
            attr = new HashtableNS();
        }
        return attr.keys();
    }

    public void removeAttribute(String key) {
        if (attr != null) {
            attr.remove(key);
        }
    }

    /**
     * From here on, most request and response accessors throw IllegalStateException with "not
     * implemented", and subclasses override the ones they support. Helpers below, such as
     * getContentLength and getDateHeader, depend on those overrides.
     */
    public String getCharacterEncoding() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getParameter(String name) {
        throw new IllegalStateException(NOTIMPL);
    }

    public Enumeration getParameterNames() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String[] getParameterValues(String name) {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getProtocol() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public String getScheme() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public String getServerName() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public int getServerPort() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public BufferedReader getReader() throws IOException {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public String getRemoteAddr() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public String getRemoteHost() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public Locale getLocale() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public Enumeration getLocales() {
        throw new IllegalStateException(NOTIMPL);
    }

    public boolean isSecure() {
        throw new IllegalStateException(NOTIMPL);
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        throw new IllegalStateException(NOTIMPL);
    }

    public void reset() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getAuthType() {
        throw new IllegalStateException(NOTIMPL);
    }

    public Cookie[] getCookies() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getMethod() {
        throw new IllegalStateException(NOTIMPL);
    }
 
    public String getPathInfo() {
        throw new IllegalStateException(NOTIMPL);
    }
 
    public String getQueryString() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getRemoteUser() {
        throw new IllegalStateException(NOTIMPL);
    }

    public boolean isRequestedSessionIdValid() {
        throw new IllegalStateException(NOTIMPL);
    }

    public boolean isRequestedSessionIdFromCookie() {
        throw new IllegalStateException(NOTIMPL);
    }

    public boolean isRequestedSessionIdFromURL() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getRequestURI() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getServletPath() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getContextPath() {
        throw new IllegalStateException(NOTIMPL);
    }

    public HttpSession getSession(boolean create) {
        throw new IllegalStateException(NOTIMPL);
    }

    public boolean isUserInRole(String role) {
        throw new IllegalStateException(NOTIMPL);
    }

    public Principal getUserPrincipal() {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getHeader(String name) {
        throw new IllegalStateException(NOTIMPL);
    }

    public Enumeration getHeaderNames() {
        throw new IllegalStateException(NOTIMPL);
    }

    public Enumeration getHeaders(String name) {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getRealPath(String path) {
        throw new IllegalStateException(NOTIMPL);
    }

    public String getWebserverRealPath(String path) {
        throw new IllegalStateException(NOTIMPL);
    }
    
    /**
     * Returns -1 when the header is missing; a non-numeric value throws NumberFormatException from
     * getIntHeader.
     */
    public int getContentLength() {
        return getIntHeader(CONTENT_LENGTH);
    }

    public String getContentType() {
        return getHeader(CONTENT_TYPE);
    }

    /**
     * No-op in the base class, unlike most response setters here, which throw.
     */
    public void setContentLength(int len) {
    }

    public void setContentType(String type) {
    }

    /**
     * No session id is reported by default.
     */
    public String getRequestedSessionId() {
        return null;
    }

    /**
     * Delegates with create=true, so it throws unless getSession(boolean) is overridden.
     */
    public HttpSession getSession() {
        return getSession(true);
    }

    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    /**
     * Parses a date header into epoch milliseconds, or returns -1 when the header is absent. The
     * value must match the pattern formatDateHeader writes. A string written for time t parses
     * back to t truncated to whole seconds.
     */
    public long getDateHeader(String name) {
        String value = getHeader(name);
        if (value != null) {
            try {
                SimpleDateFormat formatter = dateFormat;
                if (formatter == null) {
                    // formatting once creates the shared formatter
                    formatDateHeader(0L);
                    formatter = dateFormat;
                }
                
                    // SimpleDateFormat keeps mutable state, so parsing locks the same formatter
                    // object that formatDateHeader locks.
                    synchronized(formatter) {
                        return formatter.parse(value).getTime();
                    }
            } catch (ParseException pe) {
                
                    // A malformed date becomes an IllegalArgumentException that carries the parse
                    // message.
                    throw new IllegalArgumentException(pe.getMessage());
                
            }
        }

        return -1;
    }

    /**
     * Null path info gives null; otherwise the path is mapped through getRealPath, so both must be
     * overridden for a non-null result.
     */
    public String getPathTranslated() {
        String pathInfo = getPathInfo();
        if (pathInfo != null) {
            pathInfo = getRealPath(pathInfo);
        }
        return pathInfo;
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        
        // A missing header gives -1, and Integer.parseInt rejects values such as "12a" with
        // NumberFormatException.
        return (value != null) ? Integer.parseInt(value) : -1;
    }

    public PrintWriter getWriter() throws IOException {
        throw new IllegalStateException(NOTIMPL);
    }
 
    public boolean isCommitted() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public void setBufferSize(int sz) {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public int getBufferSize() {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public void setLocale(Locale loc) {
        throw new IllegalStateException(NOTIMPL);
    }
    
    public void flushBuffer() throws IOException {
        throw new IllegalStateException(NOTIMPL);
    }

    public void addCookie(Cookie cookie) {
        throw new IllegalStateException(NOTIMPL);
    }

    public boolean containsHeader(String name) {
        throw new IllegalStateException(NOTIMPL);
    }

    public String encodeURL(String url) {
        throw new IllegalStateException(NOTIMPL);
    }

    public String encodeRedirectURL(String url) {
        throw new IllegalStateException(NOTIMPL);
    }

    public void sendError(int sc, String msg) throws IOException{
        throw new IllegalStateException(NOTIMPL);
    }

    public void sendRedirect(String location) throws IOException {
        throw new IllegalStateException(NOTIMPL);
    }

    public void setHeader(String name, String value) {
        throw new IllegalStateException(NOTIMPL);
    }

    public void setStatus(int sc, String sm) {
        throw new IllegalStateException(NOTIMPL);
    }

    public void addHeader(String name, String value) {
        throw new IllegalStateException(NOTIMPL);
    }

    public void setStatus(int sc) {
        throw new IllegalStateException(NOTIMPL);
    }

    /**
     * Old servlet API spelling; delegates to encodeURL, which throws unless overridden.
     */
    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    /**
     * Formats integer header values through the shared number format, creating it if no output
     * stream has been set yet.
     */
    protected String formatIntegerHeader(int value) {
        if (numberFormat == null) numberFormat = new SimpleNumberFormat();
        return numberFormat.format(value);
    }

    /**
     * Renders the value with the shared number format and passes the text to setHeader, which
     * throws unless a subclass overrides it.
     */
    public void setIntHeader(String name, int value) {
        setHeader(name, formatIntegerHeader(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, formatIntegerHeader(value));
    }

    /**
     * Scratch Date reused for each format call; it is touched only while the formatter's lock is
     * held.
     */
    private Date formattedDateObject = new Date();
    /**
     * Single formatter shared by formatDateHeader and getDateHeader, created by the first
     * formatDateHeader call.
     */
    private SimpleDateFormat dateFormat;

    protected String formatDateHeader(long value) {
        SimpleDateFormat formatter = dateFormat;
        if (formatter == null) {
            // The US locale and GMT zone give English day and month names and a zone written as
            // GMT, whatever the default locale and zone are.
            formatter = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateFormat = formatter;
        }
            
        // Setting the shared Date and formatting it happen under one lock, so concurrent callers
        // cannot overwrite each other's time.
        synchronized (formatter) {
            formattedDateObject.setTime(value);
            return formatter.format(formattedDateObject);
        }
    }

    public void addDateHeader(String name, long value) {
        addHeader(name, formatDateHeader(value));
    }

    public void setDateHeader(String name, long value) {
        setHeader(name, formatDateHeader(value));
    }
    
    /**
     * The message comes from reason: 404 sends "Not Found" and 418 sends "Unknown". The
     * two-argument sendError still throws unless overridden.
     */
    public void sendError(int sc) throws IOException {
        sendError(sc, this.reason(sc));
    }

    // interpret a status code
    public String reason(int code) {
        // Only the listed codes have phrases; any other code, including valid ones such as 206,
        // falls through to "Unknown".
        switch (code) {
        case 200: return "OK";
        case 201: return "Created";
        case 202: return "Accepted";
        case 204: return "No Content";
        case 301: return "Moved Permanently";
        case 302: return "Moved Temporarily";
        case 304: return "Not Modified";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 500: return "Internal Server Error";
        case 501: return "Not Implemented";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        default: return "Unknown";
        }
    }

    /**
     * Header names used by the helpers above; for example, getContentLength looks up
     * Content-Length and getContentType looks up Content-Type.
     */
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LANGUAGE = "Content-Language";
    public static final String CONNECTION = "Connection";
    public static final String COOKIE = "Cookie";
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String HOST = "Host";
    public static final String LOCATION = "Location";
    public static final String DATE = "Date";
    public static final String SERVER = "Server";
    public static final String CACHE_CONTROL = "Cache-Control";
    public static final String EXPIRES = "Expires";
        public static final String ACCEPT_CHARSET = "Accept-Charset";
        public static final String ACCEPT_LANGUAGE = "Accept-Language";

    // CGI variable names
    public static final String PATH_INFO = "PATH_INFO";
    public static final String PATH_TRANSLATED = "PATH_TRANSLATED";
    public static final String QUERY_STRING = "QUERY_STRING";
    public static final String REMOTE_HOST = "REMOTE_HOST";
    public static final String REMOTE_USER = "REMOTE_USER";
    public static final String REMOTE_ADDRESS = "REMOTE_ADDR";
    public static final String REQUEST_METHOD = "REQUEST_METHOD";
    public static final String REQUEST_URI = "URI";
    public static final String SCRIPT_NAME = "SCRIPT_NAME";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String SERVER_PORT = "SERVER_PORT";
    public static final String SERVER_PORT_SECURE = "SERVER_PORT_SECURE";
    public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
    
    // pre-calculated hash codes
    public static final int PATH_INFO_HASH = PATH_INFO.hashCode();
    /**
     * Each value equals String.hashCode of its matching constant and is computed once, at class
     * initialization.
     */
    public static final int PATH_TRANSLATED_HASH = PATH_TRANSLATED.hashCode();
    public static final int QUERY_STRING_HASH = QUERY_STRING.hashCode();
    public static final int REMOTE_HOST_HASH = REMOTE_HOST.hashCode();
    public static final int REMOTE_USER_HASH = REMOTE_USER.hashCode();
    public static final int REMOTE_ADDRESS_HASH = REMOTE_ADDRESS.hashCode();
    public static final int REQUEST_METHOD_HASH = REQUEST_METHOD.hashCode();
    public static final int REQUEST_URI_HASH = REQUEST_URI.hashCode();
    public static final int SCRIPT_NAME_HASH = SCRIPT_NAME.hashCode();
    public static final int SERVER_NAME_HASH = SERVER_NAME.hashCode();
    public static final int SERVER_PORT_HASH = SERVER_PORT.hashCode();
    public static final int SERVER_PORT_SECURE_HASH = SERVER_PORT_SECURE.hashCode();
    public static final int SERVER_PROTOCOL_HASH = SERVER_PROTOCOL.hashCode();

}
