/*
 * Serves one web-server connection as a reusable servlet request/response using a binary protocol
 * of 4-byte big-endian ints and length-prefixed strings. readRequest handles commands until a
 * service command arrives, and it fills the request fields from either a text header block or a
 * binary command block. run then dispatches to the servlet context. setStatus, addHeader and
 * getOutputStream send the reply through the same socket, and close sends back attributes plus
 * PROXY_FINISH so the connection can carry the next request. The endpoint's own int and string
 * routines share the intBuf/off scratch state with request parsing. JrppInputStream and
 * JrppOutputStream use the same connIn/connOut buffers.
 */
package cydarex.jrun.jrpp;

import cydarex.jrun.Logger;
import cydarex.jrun.NetworkService;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.ServletService;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.servlet.DispatchTarget;
import cydarex.jrun.servlet.JRunSE;
import cydarex.jrun.servlet.JvmContext;
import cydarex.jrun.servlet.Mapping;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.ObjectArrayEnumeration;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.ReusableBufferedInputStream;
import cydarex.jrun.util.ReusableBufferedOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

public class ProxyEndpoint extends ServletConnection implements Runnable, JRunProxyProtocol {

	Vector externalAttributeNames;

	ReusableBufferedOutputStream connOut;
	ReusableBufferedInputStream connIn;
	/**
	 * Holds an IOException from a write in setStatus or addHeader, which cannot throw it.
	 * getOutputStream rethrows it on its next call.
	 */
	private IOException delayedEx;

	private Logger logger;
	private JvmContext context;
	/**
	 * Scratch buffer used by every int and string read and write. It grows to fit long strings,
	 * and each read or write overwrites its start.
	 */
	private byte[] intBuf = new byte[4];
	/**
	 * In the PROXY_SERVICE_30 form, reqString holds the same bytes as intBuf, one char per byte.
	 * That is why the single off cursor can index both parseInt and parseString.
	 */
	private String reqString;
	private int off;
	private Socket socket;
	private boolean committed;
	private boolean hasRequest;
	private ServletOutputStream proxyOut;
	private JrppInputStream proxyIn;
	/**
	 * Caches headers fetched from the web server one at a time; a header the web server did not
	 * return is stored as "" so it is not asked for twice.
	 */
	private MultiKeyContainer extraHeaders;
	private MultiKeyContainer headers;
	private String pathTranslated;
	private String pathInfo;
	private String servletPath;
	private DispatchTarget jrunTarget;
	private String remoteAddr;
	private String remoteHost;
	private String serverName;
	private int serverPort;
	private String remoteUser;
	private String authType;
	private String uri;
	private String query;
	private String method;
	private String protocol;
	private boolean secure;
	/**
	 * True for PROXY_SERVICE_30 requests, where each response header goes out as it is added.
	 * False for PROXY_SERVICE, where headers are gathered into one block.
	 */
	private boolean sendIndividualHeaders;
	private StringBuffer responseHeaders;
	private NetworkService svc;
	private int timeout;

	ProxyEndpoint(NetworkService svc, Socket socket, int timeout) throws IOException {
		super(svc.getMetricsManager(), svc.getInputMetricIndex(), svc.getOutputMetricIndex());
		externalAttributeNames = new Vector();
		logger = ((ServletService) svc).getLogger();
		context = (JvmContext) ((ServletService) svc).getServletContext();
		headers = new NoCaseContainer();
		extraHeaders = new NoCaseContainer();
		connIn = new ReusableBufferedInputStream(null);
		connOut = new ReusableBufferedOutputStream(null, 2000);
		proxyOut = new JrppOutputStream(this);
		proxyIn = new JrppInputStream(this);
		setSocket(socket);
		this.svc = svc;
		this.timeout = timeout;
	}

	Socket getSocket() {
		return socket;
	}

	/**
	 * Also clears the per-connection error and request flag, so an endpoint given a new socket
	 * starts with no leftover request.
	 */
	void setSocket(Socket s) throws IOException {
		socket = s;
		setInputStream(proxyIn);
		connIn.setInputStream(s.getInputStream());
		connOut.setOutputStream(s.getOutputStream());
		delayedEx = null;
		hasRequest = false;
	}

	/**
	 * Unread body data is skipped before the stream is closed, so leftover body frames are not
	 * later read as commands.
	 */
	public void closeInputStream() throws IOException {
		connIn.resetBuffer();
		proxyIn.readRemaining();
		super.closeInputStream();
	}

	/**
	 * Only attribute names that came from the web server are sent back, each with its current
	 * value; names whose value is now null are left out.
	 */
	protected void close() throws IOException {
		int i, n;
		for (i = 0, n=externalAttributeNames.size(); i < n; i++) {
			String name = (String) externalAttributeNames.elementAt(i);
			String value = (String) getAttribute(name);
			if (value != null) {
				writeInt(PROXY_SET_ATTRIBUTE);
				writeString(name);
				writeString(value);
			}
		}
		writeInt(PROXY_FINISH);
		connOut.flush();
		connIn.resetBuffer();
		// Reinstalling proxyIn gets the endpoint ready for the next request on the same
		// connection.
		setInputStream(proxyIn);
	}

	/**
	 * The busy notice is written and flushed before the socket is closed, so the web server can
	 * tell a busy refusal from a dropped link; close errors are only logged at debug level.
	 */
	void destroy(boolean sendBusy) {
		try {
			if (sendBusy) {
				writeInt(PROXY_BUSY);
				connOut.flush();
			}
			socket.close();
		} catch (IOException e) {
			if (logger.isDebugEnabled())
				logger.logDebug(RB.getString(this, "ProxyService.ExWhileClosing"), e);
		}
	}

	/**
	 * Every per-request field is reset first, because the endpoint and its socket carry many
	 * requests in turn.
	 */
	protected void readRequest() throws IOException {
		super.readRequest();
		headers.clear();
		extraHeaders.clear();
		servletPath = null;
		pathInfo = null;
		pathTranslated = null;
		serverName = null;
		remoteHost = null;
		remoteAddr = null;
		remoteUser = null;
		authType = null;
		protocol = null;
		method = null;
		query = null;
		uri = null;
		serverPort = -1;
		secure = false;
		externalAttributeNames.setSize(0);
		jrunTarget = null;
		hasRequest = false;
		committed = false;
		delayedEx = null;

		// Waiting is done in 1-second reads so a worker shutdown is noticed quickly. With a
		// timeout of 5000 ms, up to about five empty reads happen before the
		// InterruptedIOException is passed on.
		long deadline = System.currentTimeMillis() + timeout;
		socket.setSoTimeout(1000);

		int cmd;
		while (true) {
			try {
				cmd = readInt();
			} catch (InterruptedIOException e) {
				if ((System.currentTimeMillis() >= deadline) || ((WorkerThread) Thread.currentThread()).isShutdown())
					throw e;
				Thread.interrupted(); // clear the interrupted status
				continue;
			}
			// Once a first command has arrived, the rest of the request is read under the full
			// timeout.
			socket.setSoTimeout(timeout);

			switch (cmd) {
				case PROXY_SERVICE:
					sendIndividualHeaders = false;
					parseHeaders(readString());
					hasRequest = true;
					proxyIn.setContentLength(getContentLength());
					return;
				case PROXY_SET_ATTRIBUTE:
					String name = readString();
					setAttribute(name, readString());
					externalAttributeNames.addElement(name);
					break;
				case PROXY_SET_JRUN_TARGET:
					jrunTarget = new DispatchTarget(readString());
					break;
				case PROXY_SERVICE_30:
					sendIndividualHeaders = true;
					// The whole binary block is read into intBuf first; parseHeaders then walks it
					// from offset 0 with no further socket reads.
					int len = readInt();
					readFully(len);
					off = 0;
					reqString = new String(intBuf, 0, 0, len);
					parseHeaders();
					hasRequest = true;
					proxyIn.setContentLength(getContentLength());
					return;
				// Property requests are answered at once and the loop keeps waiting for a service
				// command.
				case PROXY_GET_PROPS:
					proxyGetProps();
					break;
				default:
					// unknown commands are ignored
					break;
			}
		}
	}

	/**
	 * Only the "servlet-mappings" key gets data: one mapping per line ending in CRLF. Any other
	 * key gets an empty PROXY_PUT_PROPS reply, so the web server always receives an answer.
	 */
	protected void proxyGetProps() throws IOException {
		if (readString().equals("servlet-mappings")) {
			// dump the servlet mappings to a string buffer
			Mapping[] maps = null;
			JRunSE ctx = context;
			if (ctx instanceof JvmContext)
				maps = ((JvmContext) ctx).getExpandedMappings();
			else
				maps = ctx.getServletMappings();
			StringBuffer mapStr = new StringBuffer();
			for (int i = 0; i < maps.length; i++) {
				mapStr.append(maps[i].toString());
				mapStr.append("\r\n");
			}
			// send the mappings
			writeInt(PROXY_PUT_PROPS);
			writeString(mapStr.toString());
		} else {
			writeInt(PROXY_PUT_PROPS);
			writeString("");
		}
		connOut.flush();
	}

	/**
	 * A synchronous round trip on the request connection. An empty or missing reply and any
	 * IOException all return null.
	 */
	public String getWebserverRealPath(String virtualPath) {
		try {
			writeInt(PROXY_GET_REALPATH);
			writeString(virtualPath);
			connOut.flush();
			String path = readString();
			return (path == null || path.length() == 0) ? null : path;
		} catch (IOException e) {
			logger.logError(RB.getString(this, "ProxyEndpoint.GetRealPathError"), e);
			return null;
		}
	}

	/**
	 * The buffer doubles as data arrives, capped at length. Example for length 10: from 4 bytes it
	 * reads 4, grows to 8 and reads 4 more, then grows to 10 and reads the last 2.
	 */
	void readFully(int length) throws IOException {
		// grow the buffer as the data arrives rather than trusting the
		// announced length up front
		int have = 0;
		while (have < length) {
			if (have == intBuf.length) {
				int size = (int) Math.min((long) length, (long) intBuf.length * 2);
				byte[] grown = new byte[size];
				System.arraycopy(intBuf, 0, grown, 0, have);
				intBuf = grown;
			}
			int n = Math.min(length, intBuf.length) - have;
			readFully(intBuf, have, n);
			have += n;
		}
	}

	/**
	 * A read that returns 0 or less before len bytes arrive counts as the connection closing.
	 */
	void readFully(byte[] buf, int off, int len) throws IOException {
		int read;
		while (len > 0) {
			read = connIn.read(buf, off, len);
			if (read <= 0)
				throw new EOFException();
			off += read;
			len -= read;
		}
	}

	int readInt() throws IOException {
		readFully(4);
		off = 0;
		return parseInt();
	}

	/**
	 * Reads four bytes at off in big-endian order and moves off past them; bytes 00 00 01 02 give
	 * 258.
	 */
	int parseInt() {
		int i = off;
		int val = (intBuf[i++] << 24)
			| ((intBuf[i++] << 16)&0xff0000)
			| ((intBuf[i++] << 8)&0xff00)
			| (intBuf[i++] & 0xff);
		off = i;
		return val;
	}

	/**
	 * Reads a length at off, then takes that many chars of reqString; a length of 0 or less
	 * returns null, so empty strings come back as null.
	 */
	String parseString() {
		int len = parseInt();
		if (len > 0) {
			off += len;
			return reqString.substring(off - len, off);
		}
		return null;
	}

	/**
	 * A length of 0 or less returns null with no further read; the text is built from intBuf, one
	 * char per byte.
	 */
	String readString() throws IOException {
		int len = readInt();
		if (len > 0) {
			readFully(len);
			return new String(intBuf, 0, 0, len);
		}
		return null;
	}

	void writeInt(int val) throws IOException {
		intBuf[0] = (byte)(val >>> 24);
		intBuf[1] = (byte)((val >>> 16)&0xff);
		intBuf[2] = (byte)((val >>> 8)&0xff);
		intBuf[3] = (byte)(val&0xff);
		connOut.write(intBuf, 0, 4);
	}

	/**
	 * The length prefix is the char count of s.
	 */
	void writeString(String s) throws IOException {
		writeInt(s.length());
		connOut.print(s);
	}

	/**
	 * Nothing is dispatched unless readRequest ended with a service command. A target set by
	 * PROXY_SET_JRUN_TARGET sends the request to that named target instead of the normal mapping.
	 */
	public void run() {
		if (hasRequest) {
			if (jrunTarget == null) {
				context.dispatch(this, this);
				svc.updateRequestMetrics();
			} else {
				context.dispatch(jrunTarget.getName(), this, this);
				svc.updateRequestMetrics();
			}
		}
	}

	/**	Method sends the status immediately and, unless headers are
		sent individually, starts a new header buffer
	*/
	public void setStatus(int status, String reason) {
		// A write failure is stored rather than thrown, and getOutputStream reports it.
		try {
			writeInt(PROXY_PUT_STATUS);
			writeInt(status);
			writeString(reason);
		} catch (IOException e) {
			delayedEx = e;
		}
		// In buffered mode each status starts an empty header block; this is the only place
		// responseHeaders is created, so setStatus must come before addHeader.
		if (!sendIndividualHeaders)
			responseHeaders = new StringBuffer();
	}

	/**	Method accumulates headers if servlet is emulating headers,
		Else, immediately puts the name/value pair
	*/
	public void addHeader(String name, String value) {
		if (sendIndividualHeaders) {
			try {
				writeInt(PROXY_PUT_HEADER_VALUE);
				writeString(name);
				writeString(value);
			} catch (IOException e) {
				delayedEx = e;
			}
		} else {
			// Each buffered header becomes one "Name: value" line ending in CRLF, the same layout
			// parseHeaders reads.
			responseHeaders.append(name);
			responseHeaders.append(": ");
			responseHeaders.append(value);
			responseHeaders.append("\r\n");
		}
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (delayedEx != null) {
			throw delayedEx;
		}
		// Only the first call commits the response, sending the buffered header block once; later
		// calls just return the same stream.
		if (!committed) {
			committed = true;
			if (!sendIndividualHeaders) {
				writeInt(PROXY_PUT_HEADER);
				writeString(responseHeaders.toString());
				responseHeaders.toString();
			}
		}
		return proxyOut;
	}

	/**
	 * Headers from the request block are checked first and an empty value is reported as null. For
	 * other names, a cached extraHeaders entry is used; failing that, the web server is asked with
	 * PROXY_GET_HEADER and the answer is cached.
	 */
	public String getHeader(String name) {
		String result = null;
		Object value = headers.get(name);
		if (value instanceof String) {
			result = (String) value;
			if (result != null && result.length() == 0)
				result = null;
		} else if (name == "Host"
			|| name == "Content-Type"
			|| name == "Content-Length"
			|| name == "Cookie"
			|| name == "Accept-Language"
			|| name == "Accept-Charset"
			|| name == "Connection") {
			return null;
		} else {
			value = extraHeaders.get(name);
			if (value instanceof String) {
				result = (String) value;
				if (result != null && result.length() == 0)
					result = null;
			} else {
				try {
					writeInt(PROXY_GET_HEADER);
					writeString(name);
					connOut.flush();
					result = readString();
				} catch (Exception e) {
					logger.logError(RB.getString(this, "JrppRequest.ErrorReadingHeader", name), e);
					result = null;
				}
				extraHeaders.put(name, result == null ? "" : result);
			}
		}
		return result;
	}

	/**
	 * getHeader decides whether any value exists, which may cost a round trip; the values then
	 * come from whichever container holds them, or an empty enumeration.
	 */
	public Enumeration getHeaders(String name) {
		String values[];
		if (getHeader(name) != null) {
			values = headers.getAll(name);
			if (values == null)
				values = extraHeaders.getAll(name);
			if (values == null)
				values = new String[0];
		} else
			values = new String[0];

		return new ObjectArrayEnumeration(values);
	}

	/**
	 * Only headers sent in the request block are listed, not ones later fetched into extraHeaders.
	 */
	public Enumeration getHeaderNames() {
		return headers.keys();
	}

	/**
	 * Reads "Key: value" lines ending in CRLF. The +2 skips the colon and the space, and cr+2
	 * skips CRLF, so "SERVER_PORT: 80\r\n" gives key SERVER_PORT and value "80". Parsing stops at
	 * a line with no CR.
	 */
	protected void parseHeaders(String reqString) {
		int semiIndex;
		int cr;
		String key;
		String value;
		int i = 0;
		while ((semiIndex = reqString.indexOf(':', i)) != -1) {
			key = reqString.substring(i, semiIndex);
			value = null;
			semiIndex += 2;
			if ((cr = reqString.indexOf('\r', semiIndex)) == -1)
				break;

			value = reqString.substring(semiIndex, cr);

			i = cr+2;

			// The hash is compared before equals so most ordinary headers are rejected with one
			// int comparison; CGI-style keys become request fields and everything else goes into
			// headers.
			int hash = key.hashCode();
			if (hash == REMOTE_HOST_HASH && key.equals("REMOTE_HOST")) {
				remoteHost = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == REMOTE_ADDRESS_HASH && key.equals("REMOTE_ADDR")) {
				remoteAddr = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == QUERY_STRING_HASH && key.equals("QUERY_STRING")) {
				query = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == SERVER_NAME_HASH && key.equals("SERVER_NAME")) {
				serverName = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == SERVER_PORT_HASH && key.equals("SERVER_PORT")) {
				try {
					serverPort = Integer.parseInt(value);
				} catch (IllegalArgumentException e) {
					serverPort = -1;
				}
				continue;
			}
			if (hash == SERVER_PORT_SECURE_HASH && key.equals("SERVER_PORT_SECURE")) {
				try {
					secure = (Integer.parseInt(value) != 0);
				} catch (IllegalArgumentException e) {
					secure = false;
				}
				continue;
			}
			if (hash == REQUEST_URI_HASH && key.equals("URI")) {
				uri = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == PATH_INFO_HASH && key.equals("PATH_INFO")) {
				pathInfo = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == PATH_TRANSLATED_HASH && key.equals("PATH_TRANSLATED")) {
				pathTranslated = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == SCRIPT_NAME_HASH && key.equals("SCRIPT_NAME")) {
				servletPath = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == REQUEST_METHOD_HASH && key.equals("REQUEST_METHOD")) {
				method = (value.length() > 0) ? value : null;
				continue;
			}
			if (hash == SERVER_PROTOCOL_HASH && key.equals("SERVER_PROTOCOL")) {
				protocol = (value.length() > 0) ? value : null;
				continue;
			}
			headers.add(key, value);
		}

		// Without a URI, it is built from the script name plus path info. For example "/servlet/x"
		// and "/a" give "/servlet/x/a", and path info equal to the script name is not added again.
		if (uri == null) {
			uri = servletPath;
			if (pathInfo != null && !pathInfo.equals(uri))
				uri = (uri == null) ? pathInfo : uri + pathInfo;
		}
	}

	/**
	 * Reads command ints from intBuf, each followed by its strings, until the PROXY_SERVICE_30 end
	 * marker. Any command not listed throws, because its arguments could not be skipped.
	 */
	void parseHeaders() throws IOException {
		String key;

		int cmd;
		while ((cmd = parseInt()) != PROXY_SERVICE_30) {
			switch (cmd) {
				case PROXY_SET_HEADER:
					key = parseString();
					String val = parseString();
					if (key != null)
						headers.add(key, (val == null) ? "" : val);
					break;
				case PROXY_SET_SERVER_PORT:
					try {
						serverPort = Integer.parseInt(parseString());
					} catch (IllegalArgumentException e) {
						serverPort = -1;
					}
					break;
				case PROXY_SET_SCRIPT_NAME:
					servletPath = parseString();
					break;
				case PROXY_SET_PATH_INFO:
					pathInfo = parseString();
					break;
				case PROXY_SET_REMOTE_USER:
					remoteUser = parseString();
					break;
				case PROXY_SET_AUTH_TYPE:
					authType = parseString();
					break;
				case PROXY_SET_SERVER_NAME:
					serverName = parseString();
					break;
				case PROXY_SET_SERVER_PROTOCOL:
					protocol = parseString();
					break;
				case PROXY_SET_PATH_TRANSLATED:
					pathTranslated = parseString();
					break;
				case PROXY_SET_REQUEST_METHOD:
					method = parseString();
					break;
				case PROXY_SET_REQUEST_URI:
					uri = parseString();
					break;
				case PROXY_SET_REMOTE_ADDRESS:
					remoteAddr = parseString();
					break;
				case PROXY_SET_REMOTE_HOST:
					remoteHost = parseString();
					break;
				case PROXY_SET_SECURE:
					// Only the exact string "1" marks the request secure; any other value leaves
					// it false.
					if ("1".equals(parseString()))
						secure = true;
					break;
				case PROXY_SET_QUERY_STRING:
					query = parseString();
					break;
				case PROXY_SET_JRUN_TARGET:
					jrunTarget = new DispatchTarget(parseString());
					break;
				case PROXY_SET_ATTRIBUTE:
					String attrib = parseString();
					setAttribute(attrib, parseString());
					externalAttributeNames.addElement(attrib);
					break;
				default:
					throw new IOException(RB.getString(
						this,
						"JrppRequest.UnknownCommand", "" + cmd));
			}
		}
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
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

	public String getServletPath() {
		return servletPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public String getAuthType() {
		return authType;
	}

	/**
	 * The scheme is derived only from the secure flag set while parsing.
	 */
	public String getScheme() {
		if (isSecure())
			return "https";
		else
			return "http";
	}

	/**
	 * Requests from this connection always report an empty context path.
	 */
	public String getContextPath() {
		return "";
	}
}
