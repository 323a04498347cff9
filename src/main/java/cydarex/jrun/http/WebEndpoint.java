package cydarex.jrun.http;

import cydarex.jrun.Logger;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.servlet.JvmContext;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.ObjectArrayEnumeration;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.ReusableBufferedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;

/**
 * One HTTP/1.0 or 1.1 connection of the built-in web server. Reads a request line, the headers
 * and a Content-Length body, hands the request to the engine, writes the status line and
 * headers ahead of the body, and keeps the connection for the next request when keep-alive is
 * on and both sides allow it.
 */
public class WebEndpoint extends ServletConnection implements Runnable {

    private WebService service;
    private Logger logger;
    private JvmContext context;
    private int timeout;
    private boolean keepalive;

    private Socket socket;
    private InetAddress remote;
    private ReusableBufferedInputStream connIn;
    private Body body;

    private MultiKeyContainer headers;
    private String method;
    private String uri;
    private String query;
    private String protocol;

    private boolean hasRequest;
    private boolean responseOpen;   // a request was read and its response is not finished
    private boolean clientKeepAlive;
    private boolean keepResponse;   // the response is length-delimited
    private boolean committed;
    private int status;
    private String message;
    private StringBuffer responseHeaders = new StringBuffer();

    public WebEndpoint(WebService service, Socket socket, int timeout) throws IOException {
        super(service.getMetricsManager(), service.getInputMetricIndex(), service.getOutputMetricIndex());
        this.service = service;
        this.timeout = timeout;
        logger = service.getLogger();
        context = (JvmContext) service.getServletContext();
        headers = new NoCaseContainer();
        // The buffer is created once with no stream; setSocket supplies the connection's stream,
        // and the same buffer serves every socket.
        connIn = new ReusableBufferedInputStream(null);
        body = new Body();
        setSocket(socket);
    }

    Socket getSocket() {
        return socket;
    }

    void setSocket(Socket s) throws IOException {
        socket = s;
        remote = s.getInetAddress();
        connIn.setInputStream(s.getInputStream());
        setOutputStream(s.getOutputStream());
        // An empty body, so nothing is read from a new socket as body before its first request
        // head.
        body.remaining = 0;
        setInputStream(body);
        hasRequest = false;
        responseOpen = false;
    }

    void setKeepalive(boolean keepalive) {
        this.keepalive = keepalive;
    }

    /**
     * Reads the next request head. Waiting for its first byte ends quietly (plain IOException)
     * when the client closes or stays idle for the timeout, and with InterruptedIOException when
     * the thread is shut down.
     */
    protected void readRequest() throws IOException {
        super.readRequest();
        headers.clear();
        method = null;
        uri = null;
        query = null;
        protocol = null;
        hasRequest = false;
        committed = false;
        keepResponse = false;
        status = 200;
        message = null;
        responseHeaders.setLength(0);

        // The wait uses one-second slices so a shutdown is seen within about a second; only the
        // deadline applies the full idle timeout, e.g. 30000 ms is about 30 slices.
        long deadline = System.currentTimeMillis() + timeout;
        socket.setSoTimeout(1000);
        int c;
        while (true) {
            try {
                c = connIn.read();
            } catch (InterruptedIOException e) {
                // The cast requires that requests are read on a WorkerThread.
                if (((WorkerThread) Thread.currentThread()).isShutdown())
                    throw e;
                if (System.currentTimeMillis() >= deadline)
                    throw new EOFException(RB.getString(this, "WebEndpoint.ConnectionIdle"));
                Thread.interrupted(); // clear the interrupted status
                continue;
            }
            if (c == -1)
                throw new EOFException(RB.getString(this, "WebEndpoint.ConnectionIdle"));
            if (c != '\r' && c != '\n') // empty lines before a request line are ignored
                break;
        }
        // Once the first byte has arrived, the rest of the head uses the full timeout per read.
        socket.setSoTimeout(timeout);

        // the head runs up to the first empty line; bytes are taken as ISO-8859-1
        StringBuffer head = new StringBuffer();
        // Counts the characters of a line other than CR and LF, so "\r\n" alone counts as the
        // empty line that ends the head.
        int lineLength = 0;
        while (true) {
            // End of stream inside the head ends the request with a plain EOFException.
            if (c == -1)
                throw new EOFException();
            head.append((char) c);
            if (c == '\n') {
                if (lineLength == 0)
                    break;
                lineLength = 0;
            } else if (c != '\r') {
                lineLength++;
            }
            c = connIn.read();
        }
        parseHeaders(head.toString(), headers);

        String connection = getHeader(CONNECTION);
        // HTTP/1.1 keeps the connection unless the client says "close"; HTTP/1.0 keeps it only on
        // an explicit "keep-alive".
        if ("HTTP/1.1".equals(getProtocol()))
            clientKeepAlive = !"close".equalsIgnoreCase(connection);
        else
            clientKeepAlive = "keep-alive".equalsIgnoreCase(connection);
        if (getHeader("Transfer-Encoding") != null)
            clientKeepAlive = false;   // only Content-Length bodies are read

        int length = getContentLength();
        // A missing length (-1) or zero gives an empty body.
        body.remaining = (length > 0) ? length : 0;
        setInputStream(body);

        if ("100-continue".equalsIgnoreCase(getHeader("Expect")) && "HTTP/1.1".equals(getProtocol())) {
            // Written on the raw stream, not through getOutputStream(), which would commit the
            // final status line.
            ServletOutputStream out = super.getOutputStream();
            out.print("HTTP/1.1 100 Continue");
            out.println();
            out.println();
            out.flush();
        }

        // Set last, so a head that fails to read leaves nothing for run() to dispatch.
        hasRequest = true;
        responseOpen = true;
    }

    /**
     * Parses the head: the request line, then one "Name: value" header per line. The head
     * includes the line end of its last header.
     */
    protected void parseHeaders(String head, MultiKeyContainer container) throws IOException {
        // The head always ends with '\n', so end is never -1 here.
        int end = head.indexOf('\n');
        StringTokenizer st = new StringTokenizer(head.substring(0, end));
        if (st.countTokens() < 2)
            throw new IOException(RB.getString(this, "WebEndpoint.BadRequestLine", head.substring(0, end).trim()));
        method = st.nextToken();
        String target = st.nextToken();
        // Without a protocol token the request is treated as HTTP/1.0, which then needs an
        // explicit keep-alive.
        protocol = st.hasMoreTokens() ? st.nextToken() : "HTTP/1.0";

        // an absolute target (http://host/path) keeps only its path
        int i = target.indexOf("://");
        if (i != -1 && i < target.indexOf('/')) {
            i = target.indexOf('/', i + 3);
            target = (i == -1) ? "/" : target.substring(i);
        }
        i = target.indexOf('?');
        if (i != -1) {
            query = target.substring(i + 1);
            // A bare "?" gives a null query, the same as no "?".
            if (query.length() == 0)
                query = null;
            target = target.substring(0, i);
        }
        // decoded the way the server encodes its own links (URLEncoder)
        if (target.indexOf('%') != -1 || target.indexOf('+') != -1) {
            try {
                // This decoder also turns '+' into a space.
                target = URLDecoder.decode(target);
            } catch (IllegalArgumentException e) {
                // a bad escape: the path is used as sent
            }
        }
        uri = target;

        int start = end + 1;
        // Header lines keep their '\r', which trim removes; the closing empty line has no ':' and
        // adds nothing.
        while ((end = head.indexOf('\n', start)) != -1) {
            String line = head.substring(start, end);
            start = end + 1;
            i = line.indexOf(':');
            // Lines without ':' or starting with ':' are skipped; a repeated name adds another
            // value, which getHeaders returns.
            if (i > 0)
                container.add(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
    }

    public void run() {
        if (hasRequest) {
            // Cleared before dispatch, so a second run() without a new head does nothing.
            hasRequest = false;
            context.dispatch(this, this);
            service.updateRequestMetrics();
            if (responseOpen) {
                // the engine did not finish the response; end it here
                try {
                    close();
                } catch (IOException e) {
                    if (logger.isDebugEnabled())
                        logger.logDebug(RB.getString(this, "WebService.ExWhileClosing"), e);
                }
            }
        }
    }

    /**
     * Ends the current response. The connection is kept only at the end of a length-delimited
     * response that keep-alive allows; any other call closes the socket.
     */
    protected void close() throws IOException {
        // Held locally because the field is set to null in finally.
        Socket s = socket;
        if (s == null)
            return;
        // Worked out before responseOpen is cleared; a call with no open or uncommitted response
        // always closes the socket.
        boolean keep = responseOpen && committed && keepResponse && clientKeepAlive && keepalive;
        responseOpen = false;
        try {
            if (committed)
                super.getOutputStream().flush();
            // The unread body is skipped so the next read starts at the next request line.
            if (keep)
                closeInputStream();
        } catch (IOException e) {
            // A failed flush or skip also closes the socket before the exception is rethrown.
            keep = false;
            throw e;
        } finally {
            if (!keep) {
                socket = null;
                s.close();
            }
        }
    }

    public void closeInputStream() throws IOException {
        // The body is drained first, so the connection stops exactly at the end of the request.
        body.skipRemaining();
        super.closeInputStream();
    }

    // Response: the status and headers are kept until the engine asks for the body stream.

    public void setStatus(int sc, String msg) {
        status = sc;
        message = msg;
        // A new status drops the headers added so far.
        responseHeaders.setLength(0);
    }

    public void setHeader(String name, String value) {
        // Nothing is replaced: a header set twice is written twice.
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        // The engine's Connection value is not written as given; it only decides what commit
        // writes.
        if (CONNECTION.equalsIgnoreCase(name)) {
            // the engine says "Keep-alive" when the length is known; written at commit
            keepResponse = "keep-alive".equalsIgnoreCase(value);
            return;
        }
        responseHeaders.append(name).append(": ").append(value).append("\r\n");
    }

    public ServletOutputStream getOutputStream() throws IOException {
        ServletOutputStream out = super.getOutputStream();
        // The status line and headers go out once, on the first call; later setStatus or addHeader
        // calls change nothing that was sent.
        if (!committed) {
            committed = true;
            // A 1.1 status line is sent only to a 1.1 request.
            out.print("HTTP/1.1".equals(getProtocol()) ? "HTTP/1.1 " : "HTTP/1.0 ");
            out.print(status);
            out.print(" ");
            out.print(message != null ? message : reason(status));
            out.println();
            out.print(responseHeaders.toString());
            out.print(SERVER + ": " + service.getServletInfo());
            out.println();
            out.print(DATE + ": " + currentDate());
            out.println();
            // Must agree with the keep test in close(), or the client would expect a connection
            // the server closes.
            boolean keep = keepResponse && clientKeepAlive && keepalive;
            out.print(CONNECTION + (keep ? ": Keep-Alive" : ": close"));
            out.println();
            out.println();
        }
        return out;
    }

    /** The Date header text, formatted at most once a second for the whole service. */
    private String currentDate() {
        long now = System.currentTimeMillis();
        String date = service.lastDateString;
        // The text is shared across the service; e.g. formatted at 5000 ms, a request at 5900
        // reuses it and one at 6000 formats anew.
        if (date == null || now - service.lastDate >= 1000) {
            date = formatDateHeader(now);
            service.lastDateString = date;
            service.lastDate = now;
        }
        return date;
    }

    // Request

    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    public Enumeration getHeaders(String name) {
        String[] values = headers.getAll(name);
        // Unknown names give an empty enumeration, never null.
        return new ObjectArrayEnumeration((values != null) ? values : new String[0]);
    }

    public Enumeration getHeaderNames() {
        return headers.keys();
    }

    /**
     * The longest "paths.<virtual>" prefix of the service that starts the path gives the real
     * directory; null when none does.
     */
    public String getWebserverRealPath(String virtualPath) {
        int best = -1;
        int bestLength = -1;
        for (int i = 0; i < service.vpaths.size(); i++) {
            String vpath = service.vpaths.elementAt(i);
            // The match is by characters, not path segments, and equal lengths keep the earlier
            // entry; e.g. "/a" and "/a/b" with "/a/b/c.html" pick "/a/b".
            if (virtualPath.startsWith(vpath) && vpath.length() > bestLength) {
                best = i;
                bestLength = vpath.length();
            }
        }
        if (best == -1)
            return null;
        // rpaths must hold, at the same index, the directory for each entry of vpaths; e.g. "/a/b"
        // with "/a/b/c.html" gives that directory + "/c.html".
        return service.rpaths.elementAt(best) + virtualPath.substring(bestLength);
    }

    public String getRequestURI() {
        return uri;
    }

    public String getQueryString() {
        return query;
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * The whole URI is the servlet path; path info is always null and the context path always "".
     */
    public String getServletPath() {
        return uri;
    }

    public String getPathInfo() {
        return null;
    }

    public String getContextPath() {
        return "";
    }

    /** From the Host header, or the local address the request came in on. */
    public String getServerName() {
        String host = getHeader(HOST);
        if (host == null)
            return socket != null ? socket.getLocalAddress().getHostAddress() : null;
        int i = host.lastIndexOf(':');
        // The ']' check keeps IPv6 literals whole: "[::1]:8080" gives "[::1]", "[::1]" stays as it
        // is, "host:80" gives "host".
        return (i > host.lastIndexOf(']')) ? host.substring(0, i) : host;
    }

    public int getServerPort() {
        String host = getHeader(HOST);
        if (host != null) {
            int i = host.lastIndexOf(':');
            if (i > host.lastIndexOf(']')) {
                try {
                    return Integer.parseInt(host.substring(i + 1));
                } catch (NumberFormatException e) {
                    // A port that is not a number gives -1.
                    return -1;
                }
            }
        }
        // Without a Host header the local port is used, or -1 once the socket is closed.
        return socket != null ? socket.getLocalPort() : -1;
    }

    public String getRemoteAddr() {
        return remote.getHostAddress();
    }

    public String getRemoteHost() {
        // The host name may need a reverse lookup.
        return remote.getHostName();
    }

    public String getScheme() {
        return "http";
    }

    public boolean isSecure() {
        return false;
    }

    public String getAuthType() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    /**
     * The request body: at most Content-Length bytes of the connection, so the next request on
     * the connection is never read into.
     */
    private class Body extends InputStream {
        /**
         * Bytes of the current body not yet read; 0 when there is no body.
         */
        int remaining;

        public int read() throws IOException {
            if (remaining <= 0)
                return -1;
            int b = connIn.read();
            if (b >= 0)
                remaining--;
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0)
                return -1;
            // Reads are capped at the body's end so they never take bytes of the next request.
            if (len > remaining)
                len = remaining;
            int n = connIn.read(b, off, len);
            if (n > 0)
                remaining -= n;
            return n;
        }

        public int available() throws IOException {
            // The minimum keeps bytes of the next request out of the count.
            return Math.min(remaining, connIn.available());
        }

        void skipRemaining() throws IOException {
            // skip() reads through the bounded read above; the loop also stops when skip returns 0
            // at end of connection.
            while (remaining > 0 && skip(remaining) > 0)
                ;
        }
    }
}
