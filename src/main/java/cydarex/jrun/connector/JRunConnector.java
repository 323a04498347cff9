package cydarex.jrun.connector;

import cydarex.jrun.jrpp.JRunProxyProtocol;
import cydarex.jrun.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// --------------------------------------------------------
//
//  JRunConnector
//  Servlet URI -> JRun Proxy Support
//
// --------------------------------------------------------

public class JRunConnector extends GenericServlet implements JRunProxyProtocol
{
    /**
     * Idle proxy connections, last returned first out; every access is synchronized on the stack
     * itself.
     */
    private Stack                   socketPool;
    /**
     * One shared formatter for cookie expiry dates; SimpleDateFormat is not thread-safe, so
     * parsing locks on it.
     */
    private SimpleDateFormat        formatter;

    /**
     * Upper bound in bytes for one read when piping body data, which also caps the transfer buffer
     * size.
     */
    private static final int        MAX_CHUNK              =    250000;

    private String proxyHost;
    private int proxyPort;

    private String                  servletInfo;

    private boolean                 sendPathInfo;


    /**
     * Returns the init parameter, or def when it is not set; an empty value is returned as is.
     */
    protected String getStringParameter(String key, String def)
    {
        // get an init parameter
        String str = this.getInitParameter(key);
        return (str == null) ? def : str;
    }

    public void init()
    {
        // read in init. parameters - configuration settings
        proxyHost = getStringParameter("proxyhost", "127.0.0.1");
        // A non-numeric proxyport throws NumberFormatException here, so init fails.
        proxyPort = Integer.parseInt(getStringParameter("proxyport", "8081"));
        // Only "true" in any letter case enables sending path info; any other value means false.
        sendPathInfo = Boolean.valueOf(getStringParameter("send-path-info", "false")).booleanValue();

        // create a socket pool
        socketPool = new Stack();

        // create date formatter
        formatter = new SimpleDateFormat("EEE, dd-MMM-yyyy kk:mm:ss 'GMT'");
        // Expiry dates are in GMT, so parsing must not use the server's local zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public String getServletInfo()
    {
        // get servlet info
        if(servletInfo == null)
            servletInfo = RB.getString(this, "JRunConnector.ServletInfo");
        return servletInfo;
    }

    /**
     * Closes only the idle sockets in the pool; connections in use by a running request are not
     * reached.
     */
    public void destroy()
    {
        // empty socket pool
        synchronized (socketPool)
        {
            while(!socketPool.isEmpty())
            {
                SocketPoolEntry entry =
                    (SocketPoolEntry)socketPool.pop();
                try
                {
                    // close socket
                    entry.sock.close();
                }
                catch(IOException ex)
                {
                    // ignore - socket not closed
                }
            }
        }
    }

    /**
     * Runs one request over a pooled proxy connection: sends the request, then answers commands
     * from the proxy until it sends 9.
     */
    public void service(ServletRequest req, ServletResponse res)
        throws IOException, ServletException
    {
        HttpServletRequest  request  = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;

        // must have a connection to proxy
        SocketPoolEntry entry  = null;
        // save last command read
        int lastCmd = -1;

        // used when transfer in request body
        ServletInputStream  servIn = null;
        // Transfer buffer, created lazily on the first transfer and reused for the rest of this
        // request.
        byte[]              buf    = null;

        try
        {
            // get JRun connection from pool
            entry = getJRunConnectionFromPool();

            // null when could not connect to proxy
            if (entry == null)
            {
                // No proxy connection could be made, so the client gets a 500 naming the
                // configured host and port.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    RB.getString(this, "JRunConnector.ErrorConnecting",
                        proxyHost+":"+Integer.toString(proxyPort)));
                return;
            }

            // send request
            sendRequest(request, entry.out);

            // enter receive loop until end of request (9)
            while((lastCmd = entry.in.readInt()) != PROXY_FINISH)
            {
                // handle command
                switch(lastCmd)
                {
                    // --- writing body data ---
                    case PROXY_PUT_CLIENT:
                        // read number of bytes to transfer to client
                        int num = entry.in.readInt();

                        // A count of zero or less transfers nothing, but the client output is
                        // still flushed.
                        if(num > 0)
                        {
                            // get output stream
                            ServletOutputStream servOut = response.getOutputStream();

                            // transfer data from engine to client
                            transferOut(entry.in, servOut, num, buf);
                        }

                        response.getOutputStream().flush();
                        break;

                    // --- read request body ---
                    case PROXY_GET_DATA:
                        // read hint for number of bytes to read
                        // from client
                        int hint = entry.in.readInt();

                        // The proxy's hint is an upper bound; transferIn stops early when the
                        // client body ends first.
                        if(hint > 0)
                        {
                            // get input stream from client
                            if(servIn == null)
                                servIn = request.getInputStream();

                            // transfer data from client to engine
                            buf = transferIn(servIn, entry.out, hint, buf);
                        }
                        // no data to read
                        else
                        {
                            // read request body, write count of 0
                            entry.out.writeInt(PROXY_PUT_DATA);
                            // Reply 16 with a count of 0 tells the proxy the body is exhausted.
                            entry.out.writeInt(0);
                        }

                        entry.out.flush();
                        break;

                    // --- update response status ---
                    case PROXY_PUT_STATUS:
                        int stat = entry.in.readInt();

                        String msg = readString(entry.in);

                        // A zero-length message arrives as null, and then only the code is set.
                        if (msg != null)
                            response.setStatus(stat, msg);
                        else
                            response.setStatus(stat);
                        break;

                    // --- add header value ---
                    case PROXY_PUT_HEADER_VALUE:
                        String name  = readString(entry.in);
                        String value = readString(entry.in);
                        addHeaderValue(response, name, value);
                        break;

                    // --- lookup real path ---
                    case PROXY_GET_REALPATH:
                        String path = readString(entry.in);

                        // An empty path reads as null and is a protocol error that drops the
                        // connection.
                        if (path == null)
                            throw new IOException(
                                RB.getString(this, "JRunConnector.REALPATHError"));

                        // The servlet context is preferred; the request's own real-path lookup is
                        // used only without a context.
                        if( this.getServletContext() != null)
                            writeString(entry.out,
                                this.getServletContext().getRealPath(path));
                        else
                            writeString(entry.out, request.getRealPath(path));

                        entry.out.flush();
                        break;

                    // --- lookup header ---
                    case PROXY_GET_HEADER:
                        name = readString(entry.in);

                        // An empty header name reads as null and is a protocol error that drops
                        // the connection.
                        if (name == null)
                            throw new IOException(
                                RB.getString(this, "JRunConnector.HEADERError"));

                        // write header value
                        writeString(entry.out, request.getHeader(name));

                        entry.out.flush();
                        break;

                    // --- write error INSTANCE ---
                    case 5:
                        // should not happen
                        throw new IOException(
                            RB.getString(this, "JRunConnector.23NotSupported"));

                    // -- oops --
                    default:
                        // invalid command read
                        throw new IllegalStateException(
                            "unexpected command "+lastCmd);
                }
            }
        }
        catch(IOException ex)
        {
            // disconnected - don't return this socket to the pool
            if(entry != null)
            {
                // After an I/O error the stream position is unknown, so the socket is closed
                // instead of being pooled; the error is not passed to the caller.
                try
                {
                    // close socket
                    entry.sock.close();
                }
                catch(Exception closeEx)
                {
                    // ignore - socket not closed
                }

                // cleared
                entry = null;
            }
        }
        finally
        {
            // Only a connection whose loop ended on command 9 goes back into the pool; any other
            // still-set connection is closed.
            if (entry != null)
            {
                if (lastCmd == PROXY_FINISH)
                {
                    // return JRun connection to pool
                    returnJRunConnectionToPool(entry);
                }
                else
                {
                    try
                    {
                        // close socket
                        entry.sock.close();
                    }
                    catch(IOException closeEx)
                    {
                        // ignore - socket not closed
                    }
                }
            }
        }
    }

    /**
     * Copies exactly toWrite bytes from the proxy to the client in reads of at most MAX_CHUNK,
     * e.g. 600000 bytes go as 250000, 250000, 100000 or in smaller pieces. Returns the buffer,
     * which may be new, for reuse.
     */
    protected byte[] transferOut(InputStream in,
        ServletOutputStream out, int toWrite, byte[] buf)
            throws IOException
    {
        // first write request will be min(toWrite,MAX_CHUNK) bytes
        int nextRead = (toWrite < MAX_CHUNK) ? toWrite : MAX_CHUNK;

        // The buffer grows only when it is too small; a larger one from earlier is kept.
        if ((buf == null) || (buf.length < nextRead))
        {
            // allocate a write buffer
            buf = new byte[nextRead];
        }

        // read nextRead bytes each pass, until entire
        // response body is written out to the client
        while (toWrite > 0)
        {
            // read bytes
            int bytesRead = in.read(buf, 0, nextRead);

            // pipe read bytes to client
            if (bytesRead < 0) throw new EOFException();
            // read may return fewer bytes than asked, so only bytesRead bytes are written and the
            // loop continues.
            out.write(buf, 0, bytesRead);
            // subtract bytes written from bytes to write
            toWrite -= bytesRead;
            // nextRead is min(toWrite, MAX_CHUNK)
            nextRead = (toWrite < MAX_CHUNK) ? toWrite : MAX_CHUNK;
        }

        // for reuse
        return buf;
    }

    /**
     * Sends up to hint bytes of client body to the proxy, each chunk as 36 (more follows) or 16
     * (last), then a count and the bytes.
     */
    protected byte[] transferIn(InputStream in,
        DataOutputStream jrunOut, int hint, byte[] buf)
            throws IOException
    {
        // first read will be min(hint,MAX_CHUNK) bytes
        int nextRead = (hint < MAX_CHUNK) ? hint : MAX_CHUNK;

        // allocate a read buffer
        if ((buf == null) || (buf.length < nextRead))
        {
            // allocate a read buffer
            buf = new byte[nextRead];
        }

        // initially set bytes remaining to hint
        int remaining = hint;
        // initially set bytes in buffer to 0
        int bytesRead = -1;

        // Each pass sends exactly one chunk, so the proxy sees a 16 exactly once per call.
        while(remaining > 0)
        {
            try
            {
                // read bytes
                bytesRead = in.read(buf, 0, nextRead);
            }
            catch(IOException ex)
            {
                // failure reading postdata from client - exit
                bytesRead = -1;
            }
            // if read is less than or equal to zero bytes,
            // no more bytes are left (ignore content-length mismatch)
            if(bytesRead <= 0)
            {
                // no bytes in buffer
                jrunOut.writeInt(PROXY_PUT_DATA);
                // Ends the exchange with an empty last chunk when the client has nothing more to
                // send or its read failed.
                jrunOut.writeInt(0);

                // done
                return buf;
            }

            // remaining = remaining - bytesRead
            remaining -= bytesRead;

            // send client data, 16 marks the last chunk
            jrunOut.writeInt((remaining > 0)
                    ? PROXY_PUT_MORE_DATA : PROXY_PUT_DATA);
            // The count always matches the bytes that follow, even after a short read.
            jrunOut.writeInt(bytesRead);
            jrunOut.write(buf, 0, bytesRead);

            // nextRead only shrinks, so a read never asks for more than is still owed, e.g. hint
            // 300000 reads 250000, then 50000.
            if (remaining < MAX_CHUNK)
            {
                // max bytes to read is remaining
                nextRead = remaining;
            }
        }

        // for reuse
        return buf;
    }

    protected void addHeaderValue(HttpServletResponse response,
        String header, String value) throws IOException
    {
        // Cookie headers are parsed into Cookie objects; all other headers are passed through
        // unchanged.
        if(header.equalsIgnoreCase("set-cookie") ||
            header.equalsIgnoreCase("set-cookie2"))
        {
            addCookieHeader(value, response);
        }
        else
        {
            // add header value
            response.addHeader(header, value);
        }
    }

    /**
     * Parses one Set-Cookie value split on ';'. The first pair is the cookie's name and value;
     * later pairs set attributes, matched ignoring case. Any failure logs the error and adds no
     * cookie.
     */
    protected void addCookieHeader(String header, HttpServletResponse response)
    {
        // parse Set-Cookie header and add Cookie
        Cookie  cookie  = null;
        String  comment, name, value;
        int     offset  = -1;
        // Read once so every expiry in this header is measured from the same moment.
        long    now     = System.currentTimeMillis();
        StringTokenizer parse = new StringTokenizer(header, ";");

        try
        {
            while(parse.hasMoreTokens())
            {
                comment = parse.nextToken().trim();
                name = comment;

                if ((offset = comment.indexOf('=')) != -1)
                {
                    name    = comment.substring(0, offset);
                    value   = comment.substring(offset + 1);
                }
                else
                {
                    // A bare token such as "secure" is treated as its own value.
                    value = name;
                }

                // Unknown attributes after the first pair are ignored.
                if (cookie == null)
                {
                    // -- special case --
                    // first key is the cookies name
                    // next value is the cookies value
                    // remaining attributes defined below
                    cookie = new Cookie(name, value);
                }
                else if(name.equalsIgnoreCase("version"))
                {
                    cookie.setVersion(Integer.parseInt(value));
                }
                else if(name.equalsIgnoreCase("domain"))
                {
                    cookie.setDomain(value);
                }
                else if(name.equalsIgnoreCase("secure"))
                {
                    cookie.setSecure(true);
                }
                else if(name.equalsIgnoreCase("expires"))
                {
                    // Sun, 10-Nov-96 16:05:03 GMT
                    // maxage = date - now
                    synchronized(formatter)
                    {
                        // Rounds up to whole seconds: 1500 ms remaining gives (1500+999)/1000 = 2
                        // seconds. A past date gives an age of zero.
                        cookie.setMaxAge(
                            (int)Math.max(0L,
                              ((formatter.parse(value).getTime() -
                               now + 999L) / 1000L)
                            )
                        );
                    }
                }
                else if(name.equalsIgnoreCase("path"))
                {
                    cookie.setPath(value);
                }
                else if(name.equalsIgnoreCase("comment"))
                {
                    cookie.setComment(value);
                }
                else if(name.equalsIgnoreCase("maxage") || name.equalsIgnoreCase("max-age"))
                {
                    cookie.setMaxAge(Integer.parseInt(value));
                }
                else if(name.equalsIgnoreCase("discard"))
                {
                    // discard when client shuts down
                    // so just set to -1
                    cookie.setMaxAge(-1);
                }
            }

            // add cookie
            response.addCookie(cookie);
        }
        catch(Exception ex)
        {
            // log error
            log(RB.getString(this, "JRunConnector.ErrorParsingCookies"), ex);
        }
    }

    /**
     * Reuses an idle connection, or else opens a new one; returns null only when connecting fails.
     */
    private SocketPoolEntry getJRunConnectionFromPool()
    {
        // Only the pool access is locked; connecting happens outside the lock so other requests
        // are not blocked.
        synchronized(socketPool)
        {
            if(!socketPool.isEmpty())
            {
                // return socket from pool
                return (SocketPoolEntry)socketPool.pop();
            }
        }

        try
        {
            // create a socket
            SocketPoolEntry entry = new SocketPoolEntry(new Socket(proxyHost, proxyPort));

            // Request and command replies are small frames that are flushed once written, so they
            // should not wait on Nagle delays.
            try
            {
                // use nodelay
                entry.sock.setTcpNoDelay(true);
            }
            catch(SocketException ex)
            {
                // ignore
            }

            return entry;
        }
        catch(IOException ex)
        {
            // failed to connect
        }

        // failed to connect
        return null;
    }

    private void returnJRunConnectionToPool(SocketPoolEntry entry)
    {
        // Closes the socket when flagged; otherwise puts it back for the next request.
        if(entry.closeWhenDone)
        {
            try
            {
                // close socket
                entry.sock.close();
            }
            catch(IOException ex)
            {
                // ignore - socket not closed
            }
        }
        else
        {
            // push Socket entry to pool
            synchronized(socketPool)
            {
                socketPool.push(entry);
            }
        }
    }

    /**
     * Frames the request as 31, the byte length, then a body of variables and headers that ends
     * with its own 31. The body is buffered first so its length is known before sending.
     */
    private void sendRequest(HttpServletRequest request, DataOutputStream out)
        throws IOException
    {
        // create request body
        ByteArrayOutputStream boutStream = new ByteArrayOutputStream();
        DataOutputStream bout = new DataOutputStream(boutStream);

        // query string
        writeVar(bout, PROXY_SET_QUERY_STRING, request.getQueryString());
        // method type
        writeVar(bout, PROXY_SET_REQUEST_METHOD, request.getMethod()); 
        // remote address
        writeVar(bout, PROXY_SET_REMOTE_ADDRESS, request.getRemoteAddr());
        // server name
        writeVar(bout, PROXY_SET_SERVER_NAME, request.getServerName());
        // server port name
        writeVar(bout, PROXY_SET_SERVER_PORT,
            Integer.toString(request.getServerPort()));
        // server protocol 
        writeVar(bout, PROXY_SET_SERVER_PROTOCOL, request.getProtocol());

        // see what to send as path info
        if (sendPathInfo)
            // send path info
            writeVar(bout, PROXY_SET_REQUEST_URI, request.getPathInfo());
        else
            // send request URI
            writeVar(bout, PROXY_SET_REQUEST_URI, request.getRequestURI());

        // is http or https connection
        writeVar(bout, PROXY_SET_SECURE, (request.isSecure() ? "1":"0"));
        // remote user
        writeVar(bout, PROXY_SET_REMOTE_USER, request.getRemoteUser());
        // auth type 
        writeVar(bout, PROXY_SET_AUTH_TYPE, request.getAuthType());

        // rest are HTTP request headers
        String  headerName, headerVal;
        // A header with several values is sent once for each value, each with code 32.
        Enumeration head = request.getHeaderNames();
        while(head.hasMoreElements())
        {
            // get header name
            headerName = (String)head.nextElement();

            // get values for name
            Enumeration val = request.getHeaders(headerName);

            while(val.hasMoreElements())
            {
                // get header value for name
                headerVal = (String)val.nextElement();

                // send header var
                writeVar(bout, PROXY_SET_HEADER, headerName);
                writeString(bout, headerVal);
            }
        }

        // end request
        bout.writeInt(PROXY_SERVICE_30);

        // write request body out, prefix with command
        out.writeInt(PROXY_SERVICE_30);
        // The length counts the inner closing 31 too.
        out.writeInt(boutStream.size());
        boutStream.writeTo(out);

        // flush data to proxy
        out.flush();
    }

    private String readString(DataInputStream in)
        throws IOException
    {
        String ret = null;
        // A zero or negative length reads as null, so an empty string and null cannot be told
        // apart.
        int    len = in.readInt();

        if (len > 0)
        {
            byte[]  buf = new byte[len];
            in.readFully(buf);
            // Deprecated constructor: each byte becomes one char with the high byte 0, so only
            // 8-bit text comes through unchanged.
            ret = new String(buf, 0, 0, len);
        }

        return ret;
    }

    private void writeVar(DataOutputStream out, int cmd, String var)
        throws IOException
    {
        // write command
        out.writeInt(cmd);
        // write string value
        writeString(out, var);
    }

    private void writeString(DataOutputStream out, String var)
        throws IOException
    {
        int len;

        // Null and empty are both sent as length 0.
        if (var == null || (len = var.length()) == 0)
        {
            // no data
            out.writeInt(0);
        }
        else
        {
            // write length
            out.writeInt(len);

            // write data
            byte[]  buf = new byte[len];
            // Keeps only the low 8 bits of each char, matching readString; the length counts
            // chars, which here equals bytes.
            var.getBytes(0, len, buf, 0);
            out.write(buf);
        }
    }
}
