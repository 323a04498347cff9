/*
 * Contract for server tables: column definitions, and rows for the requested column names.
 */
package cydarex.jrun.naming.server;

import java.util.Vector;

public interface NameSpaceServerTable {
	
	public Vector getColumnInfo () throws Exception;
	
	public Vector read (Vector columnList) throws Exception;
}
