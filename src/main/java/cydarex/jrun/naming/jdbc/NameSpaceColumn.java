package cydarex.jrun.naming.jdbc;

import java.io.Serializable;

/**
 * Description of one column of a name-space table, sent by NameSpaceServer to its clients. The
 * fields follow ResultSetMetaData: name, label (alias), java.sql.Types code and type name,
 * display size, precision and sign. info is private to the server's table.
 */
public class NameSpaceColumn implements Serializable {

	public String name;
	public String alias;
	public int type;
	public String typeName;
	public int displaySize;
	public int precision;
	public boolean signed;
	/**
	 * Serialized with the column, so whatever is stored here must itself be serializable for the
	 * column to be sent.
	 */
	public Object info;
}
