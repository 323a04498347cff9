package cydarex.jrun.servlet;

import cydarex.jrun.Logger;
import cydarex.jrun.util.MIME2Java;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * JRun implementation of HttpServletRequest
 * <p>JRunRequest wraps an HttpServletRequest and
 * provides the accessor methods needed to get information
 * about the request.
 */
public class JRunRequest extends RequestWrapper
    implements java.util.Enumeration
{
    /**
     * Default character encoding
     * <code>DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";</code>
     */
    public static final String DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";

    // wrapped ServletRequest
    private HttpServletRequest wrappedRequest;

    // resettable state
    protected boolean calledGetInputStream;
    /**
     * Non-null once getReader has run; getInputStream and getParameters check it to keep the two
     * body access styles apart.
     */
    protected BufferedReader inReader;
    protected AcceptLanguage lang_list;
    protected AcceptCharset charset_list;
    protected Logger logger;
    /**
     * True until the body has been parsed; the three parameter getters clear it before parsing, so
     * each request is parsed at most once.
     */
    boolean paramsNew;
    MultiKeyContainer params;
    protected int contentLength;
    protected String contentType;
    
    // the page context object associated with this request
    private Object pageContext;

    /**
     * Create a JRunRequest from an HTTP servlet request.
     */
    public JRunRequest(HttpServletRequest servletReq, Logger logger)
    {
        // The wrapped request is kept in a field as well so the body stream can be fetched
        // directly, not through any override in this class.
        super(servletReq);

        this.wrappedRequest = servletReq;

        init(logger);
    }

    /**
     * This method exists so that we can reuse JRunRequests.
     * It is called by the constructor.
     * @param logger
     *        logger used to report parameter parsing errors
     */
    private void init(Logger logger)
    {
        // The container is made once and only cleared by reset, so a reused request keeps the same
        // instance.
        params = new MultiKeyContainer();

        this.logger = logger;

        // The constructor and reuse share reset, so a fresh request starts in the same state as a
        // recycled one.
        reset();
    }

    /**
     * This method exists so that we can reuse JRunRequests.
     * It resets the request as much as possible without creating
     * new objects.
     */
    public void reset()
    {
        calledGetInputStream = false;
        inReader = null;
        // Clearing alone is not enough; paramsNew must be set too, or the next request would see
        // an empty map and never parse its own body.
        params.clear();
        paramsNew = true;

        // headers

        contentLength = -2;
        // These header values are cached lazily; nulling them forces a reread from the new wrapped
        // request.
        contentType = null;
        lang_list = null;
        charset_list = null;
    }

    /** get the current PageContext object */
    public Object getPageContext()
    {
        return pageContext;
    }

    /** set the PageContext object */
    public void setPageContext(Object pContext)
    {
        pageContext = pContext;
    }

    /**
     * Get the character encoding used in this request.
     * @return the name of the character encoding.
     */
    public String getCharacterEncoding()
    {
        // An explicit charset in Content-Type wins over any Accept-Language or Accept-Charset
        // negotiation.
        if (isCharsetPresent(getContentType()))
        {
            return getCharEncoding(getContentType());
        }

        if (lang_list == null)
            lang_list = new AcceptLanguage(super.getHeaders("Accept-Language"));

        if (charset_list == null)
            charset_list = new AcceptCharset(super.getHeaders("Accept-Charset"));

        boolean hasA = lang_list.exists();
        boolean hasB = charset_list.exists();

        // Without either Accept header there is no preference, so null lets getReader fall back to
        // ISO-8859-1.
        if (!hasA && !hasB)
        {
           return null;
        }
        else if (!hasA && hasB)
        {
           // ISO-8859-1 is excluded so the first other charset the client accepts is returned.
           String first = charset_list.getFirstCharsetExclude(DEFAULT_CHARACTER_ENCODING);
           return first;
        }
        else if (hasA && !hasB)
        {
            // A language alone does not choose a charset here; only the branch with both headers
            // maps a locale to a charset.
            return null;
        }
        else // if (hasA && hasB)
        {
            String defaultCharset = DEFAULT_CHARACTER_ENCODING;
            String charset1st = charset_list.getFirstCharsetExclude(DEFAULT_CHARACTER_ENCODING);

            // If the exclusion still left ISO-8859-1, only the default was on offer, so the
            // language decides instead.
            if (!charset1st.equalsIgnoreCase(defaultCharset))
                return charset1st;

            return getCharsetFromFirstLocale();
        }
    }

    /**
     * Maps the first Accept-Language locale to a charset, trying "lang-country" such as "ja-jp"
     * when a country is given, else just "lang".
     */
    private String getCharsetFromFirstLocale()
    {
        // charset -> [lang-country, lang]

        String charset = null;

        if (lang_list.exists())
        {
            Locale lc = lang_list.getFirstLocale();

            String strLc = null;
            String lang = lc.getLanguage();
            // The country is lowercased so keys look like "en-us" whatever case the header used.
            String country = lc.getCountry().toLowerCase();

            // only first option of mapping is used

            if (lang != null && lang.length() != 0)
            {
                if (country != null && country.length() != 0)
                {
                    strLc = lang + "-" + country;
                }
                else
                {
                    strLc = lang;
                }

                String[] charsets = Locale2Charset.lookup(strLc);

                // Only the first charset of the mapping is used; null comes back when the locale
                // has no entry.
                if (charsets != null && charsets.length > 0)
                    charset = charsets[0];
            }
        }

        return charset;
    }

    /**
        Gets the length of the content given by the client
        @return length of the content or -1 if unknown
    */
    public int getContentLength()
    {
        // -2 means not yet read, which keeps it apart from -1, the value getIntHeader gives for a
        // missing header.
        if (contentLength == -2)
            contentLength = getIntHeader("Content-Length");

        return contentLength;
    }

    /**
        Gets the type of the content given by the client
        @return the content type as a String or null if a type was not given
    */
    public String getContentType()
    {
        // A missing header leaves this null, so the header is read again on every call.
        if (contentType == null)
            contentType = getHeader("Content-Type");

        return contentType;
    }

    /**
        Get the preferred locale for responses
    */
    public Locale getLocale()
    {
        Enumeration locales = getLocales();

        // With no Accept-Language header the JVM default locale is returned rather than null.
        if (locales.hasMoreElements())
            return (Locale) locales.nextElement();
        else
            return Locale.getDefault();
    }

    /**
        Gets the preferred locales for responses
        @return Enumeration of Locales from the Accept-Language header
    */
    public Enumeration getLocales()
    {
        if (lang_list != null)
            return lang_list.getLocales();

        lang_list = new AcceptLanguage(super.getHeaders("Accept-Language"));

        return lang_list.getLocales();
    }

    /**
        Gets the body of the request as a binary stream.
        Cannot be used after a call to getReader().
        @return the binary stream
        @exception IllegalStateException if getReader is already called
        @exception IOException in case of I/O errors
    */
    public ServletInputStream getInputStream()
        throws java.io.IOException
    {
        // Body access is exclusive: once getReader has made a reader, the raw stream may not be
        // handed out.
        if (inReader != null)
            throw new IllegalStateException();

        // Setting this stops getReader and getParameters from using the body later.
        calledGetInputStream = true;

        return wrappedRequest.getInputStream();
    }

    /**
        Gets the value of a parameter from the request. Parameters
        only exist if the request was sent as a HTTP POST or PUT
        with MIME type application/x-www-form-urlencoded.  For anything
        else (e.g. GETs, or POST with other MIME types), this will
        always return null.
    */
    public String getParameter(String name)
    {
        if (paramsNew)
        {
            paramsNew = false;
            getParameters();
        }

        return (String) params.get(name);
    }

    /**
        Gets the names of all of the request's parameters
        @return a Enumeration
    */
    public Enumeration getParameterNames()
    {
        if (paramsNew)
        {
            paramsNew = false;
            getParameters();
        }

        if (params != null && params.size() != 0)
            return params.keys();

        // more efficient to return EmptyEnumeration
        // but this works, and saves us one class
        return this;  // always returns false for hasMoreElements()
    }

    /**
        Gets an array of parameter values from the request. Parameters
        only exist if the request was sent as a HTTP POST or PUT
        with MIME type application/x-www-form-urlencoded.  For anything
        else (e.g. GETs, or POST with other MIME types), this will
        always return null.
    */
    public String[] getParameterValues(String name)
    {
        if (paramsNew)
        {
            paramsNew = false;
            getParameters();
        }

        if (params != null)
            return params.getAll(name);

        return null;
    }

    /**
        Gets the body of the request as character data.
        @return the character reader
        @exception IllegalStateException if getInputStream is already called
        @exception IOException in case of I/O errors
    */
    public BufferedReader getReader()
        throws java.io.IOException
    {
        // This mirrors the check in getInputStream; the first accessor used locks out the other.
        if (calledGetInputStream)
            throw new IllegalStateException(RB.getString(this,"JRunRequest.AlreadyGotInputStream"));

        if (inReader == null)
        {
            String charEncoding = getCharacterEncoding();

            // With no negotiated encoding the body is read as ISO-8859-1.
            if (charEncoding == null)
                charEncoding = DEFAULT_CHARACTER_ENCODING;

            try
            {
                inReader = new BufferedReader(new InputStreamReader(wrappedRequest.getInputStream(), charEncoding));
            }
            catch (UnsupportedEncodingException e)
            {
                // A MIME charset name the JVM does not recognise is retried under the Java
                // encoding name MIME2Java gives for it.
                inReader = new BufferedReader(new InputStreamReader(wrappedRequest.getInputStream(), MIME2Java.convert(charEncoding)));
            }
        }

        return inReader;
    }

    /**
        Gets the cookies sent as part of the request.
    */
    public Cookie[] getCookies()
    {
        return JRunCookieUtils.getCookies(getHeader("Cookie"));
    }

    // get parameters from HTTP request
    // Parameters will be suppressed if this is not an urlencoded post
    // GETs and other methods return nothing.
    private void getParameters()
    {
        // can't call getInputStream here, we need the ServletInputStream to parse the body

        String method = getMethod();
        // Parameters such as "; charset=..." are removed so the bare MIME type can be matched.
        String mimeType = StringUtils.stripParamsFromHeader(getContentType());

        // The body is parsed only for url-encoded POST or PUT requests whose body the application
        // has not yet claimed as a stream or reader.
        if ( ("POST".equals(method) 
            || "PUT".equals(method))
            && "application/x-www-form-urlencoded".equalsIgnoreCase(mimeType)
            && !calledGetInputStream
            && inReader == null )
        {
            int length = getContentLength();
            ServletInputStream in = null;

            try
            {
                in = wrappedRequest.getInputStream();

                // mark so the body can be reset after parsing
                in.mark(length);

                // A length of -1 from a missing Content-Length goes into parsePostData and the
                // mark call as it stands.
                Hashtable hash = HttpUtils.parsePostData(length, in);
                if (hash != null)
                    params.add(hash);
            }
            catch (java.io.IOException e)
            {
                // Parse failures are logged and the request goes on with whatever parameters were
                // added, which may be none.
                logger.logError(RB.getString(this,"JRunRequest.ErrorParsing"), e);
            }
            catch (IllegalArgumentException e)
            {
                // parsePostData can throw IllegalArgumentException, catch it and
                // keep running
                logger.logWarning(RB.getString(this,"JRunRequest.ErrorParsing"), e);
            }
            
            // Rewinding to the mark leaves the body readable again after parsing; a failed reset
            // is only logged at debug level.
            try 
            {
                if (in != null)
                    in.reset();
            }
            catch (java.io.IOException e)
            {
                if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this,"JRunRequest.ErrorResetting"), e);
            }
        }
    }

    static final String CHAR_ENCODING_KEY = "charset=";
       
    /**
     * Returns the text after "charset=" up to the next ';', for example "text/html; charset=UTF-8;
     * x=1" gives "UTF-8". Matching is case-sensitive, and spaces or quotes are kept.
     */
    static String getCharEncoding(String strs)
    {
        if (strs == null || strs.indexOf(CHAR_ENCODING_KEY) == -1)
            return DEFAULT_CHARACTER_ENCODING;
        
        String charEncoding = strs.substring( strs.indexOf(CHAR_ENCODING_KEY)
                                            + CHAR_ENCODING_KEY.length() );
                                          
        // cut off any parameters that follow the charset
        int idx = charEncoding.indexOf(";");
        
        if (idx > -1)
            return charEncoding.substring(0, idx);
            
        return charEncoding;
    }

    /**
     * This uses the same case-sensitive "charset=" search, so "Charset=" counts as absent.
     */
    static boolean isCharsetPresent(String strs)
    {
        return (strs == null || strs.indexOf(CHAR_ENCODING_KEY) == -1) 
            ? false
            : true;
    }

    // Enumeration implementation

    // we need to implement Enumeration for getParameterNames
    // to return an empty enumeration with no exposed interface.

    public boolean hasMoreElements()
    {
        return false;
    }

    /**
     * This is the empty enumeration that getParameterNames returns, so it never has an element.
     */
    public Object nextElement()
    {
        throw new java.util.NoSuchElementException();
    }
}
