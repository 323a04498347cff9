/*
 * Presents the Properties bound at "/system/properties" as a two-column VARCHAR table of name and
 * value, with one row per property key in the order that Properties.keys yields the keys.
 */
package cydarex.jrun.naming.server;

import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.naming.jdbc.NameSpaceColumn;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class NameSpaceServerSystem implements NameSpaceServerTable {
	
	Properties props;
	Vector columns = null;
    public static final String NAME = "name";
    public static final String VALUE = "value";
    
	/**
	 * Fails if nothing is bound at that name, and getTable's caller reports this as an error
	 * reply.
	 */
	public NameSpaceServerSystem() throws Exception {
		props = (Properties) (GlobalNameSpace.getNameSpace()).
			resolveName("/system/properties");
		if (props == null) {
			throw new Exception("Missing Properties");
        }
	}

	public Vector getColumnInfo() {
		NameSpaceColumn column;
		
		if (columns == null) {
			columns = new Vector();			
			column = new NameSpaceColumn();
			column.name = NAME;
			column.type = Types.VARCHAR;
			column.typeName = "VARCHAR";
			// The maximum int is used for display size and precision, so no length limit is
			// declared.
			column.displaySize = Integer.MAX_VALUE;
			column.precision = column.displaySize;
			columns.addElement(column);

			column = new NameSpaceColumn();
			column.name = VALUE;
			column.type = Types.VARCHAR;
			column.typeName = "VARCHAR";
			column.displaySize = Integer.MAX_VALUE;
			column.precision = column.displaySize;
			columns.addElement(column);
		}
		return columns;
	}
		
	public Vector read (Vector columnList) throws Exception {
    	Vector result = new Vector();
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
    		Vector row = new Vector();
    		// Keys are cast to String, so a non-String key throws ClassCastException.
    		String name = (String) keys.nextElement();
    		String value = (String) props.get(name);
    		for (int i=0; i<columnList.size(); i++) {
                // The comparison is case-sensitive, and every requested name other than "name"
                // gets the value, including unknown names. For example, ["value", "name"] gives
                // [value, key].
                if (((String) columnList.elementAt(i)).equals(NAME))
                    row.addElement(name);
                else
                    row.addElement(value);
            }
            result.addElement(row);
        }
		return result;
	}
}
