package cydarex.jrun.naming.jdbc;

/**
 * Codes of the protocol between the name-space SQL client and NameSpaceServer. A request is a
 * command code followed by its arguments; a reply starts with a status code, followed by the
 * result, or by a message for STATUS_ERROR.
 */
public interface NameSpaceConstants {

	/** Reply status: the result follows. */
	public static final int STATUS_OK = 0;
	/** Reply status: an error message (UTF) follows. */
	public static final int STATUS_ERROR = 1;

	/** Command: ping; the reply echoes the command code. */
	public static final int CMD_PING = 1;
	/** Command: column information of a table (UTF table name); the reply is a Vector of NameSpaceColumn. */
	public static final int CMD_COLUMN_INFO = 2;
	/** Command: read rows (UTF table name, Vector of column names); the reply is a Vector of rows, each a Vector. */
	public static final int CMD_READ = 3;
}
