package cydarex.jrun.jrpp;

/**
 * @exclude
 */
public interface JRunProxyProtocol {
	/**
	 * Command codes travel as four-byte big-endian ints, and the web server side uses the same
	 * numbers, so existing values must not change.
	 */
	public final int PROXY_SERVICE = 0;
	public final int PROXY_MAP = 1;
	public final int PROXY_MAP_CHECK = 2;
	public final int PROXY_GET_HEADER = 3;
	public final int PROXY_GET_REALPATH = 4;
	public final int PROXY_GET_POSTDATA = 5;

	public final int PROXY_PUT_STATUS = 6;
	public final int PROXY_PUT_HEADER = 7;
	public final int PROXY_PUT_CLIENT = 8;

	/**
	 * Ends one request. Any PROXY_SET_ATTRIBUTE replies for web-server attributes are sent before
	 * it.
	 */
	public final int PROXY_FINISH = 9;
	public final int PROXY_DESTROYALL = 10;
	public final int PROXY_DESTROYALL_QUIT = 11;

	public final int PROXY_PING = 12;

	/**
		The PROXY_GET_PROPS command is sent by the web server to request
		JRun's servlet mappings.
	*/
	public final int PROXY_GET_PROPS = 13;
	/**
		The PROXY_PUT_PROPS command is JRun's reply to a
		PROXY_GET_PROPS command.
	*/
	public final int PROXY_PUT_PROPS = 14;

	public final int PROXY_GET_DATA = 15; // get request data from web server
	public final int PROXY_PUT_DATA = 16; // request data sent by the web server

	public final int PROXY_GET_ATTRIBUTE = 17; // ask for a custom variable -not used
	public final int PROXY_SET_ATTRIBUTE = 18; // send back a custom variable

	public final int PROXY_SET_QUERY_STRING = 19;
	public final int PROXY_SET_REMOTE_HOST = 20;
	public final int PROXY_SET_REMOTE_ADDRESS = 21;
	public final int PROXY_SET_REQUEST_METHOD = 22;
	public final int PROXY_SET_REQUEST_URI = 23;
	public final int PROXY_SET_SERVER_NAME = 24;
	public final int PROXY_SET_SERVER_PORT = 25;
	public final int PROXY_SET_SERVER_PROTOCOL = 26;
	public final int PROXY_SET_PATH_TRANSLATED = 27;
	public final int PROXY_SET_PATH_INFO = 28;
	public final int PROXY_SET_SCRIPT_NAME = 29;
	public final int PROXY_SET_JRUN_TARGET = 30;

	/**
	 * Besides opening a binary request block, this code also marks the end of the command list
	 * inside that block.
	 */
	public final int PROXY_SERVICE_30 = 31;
	public final int PROXY_SET_HEADER = 32;
	public final int PROXY_SET_SECURE = 33;
	public final int PROXY_SET_REMOTE_USER = 34;
	public final int PROXY_SET_AUTH_TYPE = 35;
	public final int PROXY_PUT_MORE_DATA = 36;

	public final int PROXY_PUT_HEADER_VALUE = 37;

	/**
	 * Sent to the web server when an endpoint is dropped with reason 1, just before the socket
	 * closes.
	 */
	public final int PROXY_BUSY = 38;
}
