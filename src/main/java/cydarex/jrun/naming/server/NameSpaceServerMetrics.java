/*
 * Exposes the metrics manager stored at "/metrics" in the global namespace as a table. It has one
 * INTEGER column for each listed metric that the manager knows, plus a startTime TIMESTAMP column.
 * read returns one row for the current snapshot and then one row per history snapshot; each row
 * holds values for the requested columns, in order. Column definitions and an index by name are
 * built on first use and reused afterward.
 */
package cydarex.jrun.naming.server;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.metrics.MetricsSnapshot;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.naming.jdbc.NameSpaceColumn;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class NameSpaceServerMetrics implements NameSpaceServerTable {
	
	MetricsManager metricsManager;
	Vector columns = null;
	Hashtable columnsByName = null;

	/**
	 * Fails if nothing is bound at "/metrics"; getTable's caller reports this as an error reply.
	 */
	public NameSpaceServerMetrics() throws Exception {
		metricsManager = (MetricsManager) (GlobalNameSpace.getNameSpace()).resolveName("/metrics");
		if (metricsManager == null)
			throw new Exception("Missing MetricsManager");
	}

	public Vector getColumnInfo() {
		NameSpaceColumn column;
		int index;
		
		if (columns == null) {
			columns = new Vector();			
			String [] metricNames = new String [] {"jcp.bytesIn", "jcp.bytesOut", "jcp.handledRq", 
				"jcp.handledMs", "jcp.listenTh", "jcp.delayTh", "jcp.idleTh", "jcp.busyTh", 
				"jcp.totalTh", "jcp.delayRq", "jcp.droppedRq", "jcp.delayMs", "web.bytesIn", 
				"web.bytesOut", "web.handledRq", "web.handledMs", "web.listenTh", "web.delayTh", 
				"web.idleTh", "web.busyTh", "web.totalTh", "web.delayRq", "web.droppedRq", 
				"web.delayMs", "sessions", "sessionsInMem", "freeMemory", "totalMemory"};
			for (int i=0; i<metricNames.length; i++) {
				index = metricsManager.findMetric(metricNames[i]);
				// Metrics the manager does not know get no column, so the set of columns depends
				// on the manager.
				if (index < 0)
					continue;
				column = new NameSpaceColumn();
				column.alias = metricNames[i];
				column.type = Types.INTEGER;
				column.typeName = "INTEGER";
				column.displaySize = 10;
				// The metric's index into the snapshot arrays; getRow treats a non-null info as
				// marking a metric column.
				column.info = new Integer(index);
				column.precision = 10;
				column.signed = false;
				// The column name replaces dots with hyphens, so "jcp.bytesIn" becomes
				// "jcp-bytesIn", while the alias keeps the dotted form; requests must use the
				// hyphen form, because lookups go by name.
				column.name = metricNames[i].replace('.','-');
				columns.addElement(column);
			}

			column = new NameSpaceColumn();
			column.name = "startTime";
			column.alias = column.name;
			column.type = Types.TIMESTAMP;
			column.typeName = "TIMESTAMP";
			column.displaySize = 20;
			columns.addElement(column);
		}
		return columns;
	}
		
	public Vector read (Vector columnList) throws Exception {
		MetricsSnapshot snapshot;
		Vector result = new Vector();
		Hashtable columnInfo = getColumnInfoByName();
		// The first row holds the current snapshot and its time; the history rows follow.
		result.addElement(getRow(columnList, columnInfo, metricsManager.getSnapshot(), metricsManager.getSnapshotTime()));
		Vector history = metricsManager.getSnapshotHistory();
		for (int i=0; i<history.size(); i++) {
			snapshot = (MetricsSnapshot) history.elementAt(i);
			result.addElement(getRow(columnList, columnInfo, snapshot.getSnapshot(), snapshot.getSnapshotTime()));
		}
		return result;
	}
	
	/**
	 * Indexes the columns by name rather than alias, so getRow can look up requested names.
	 */
	protected Hashtable getColumnInfoByName() {
		if (columnsByName == null) {
			Vector columnInfo = getColumnInfo();
			NameSpaceColumn column;
			
			columnsByName = new Hashtable();
			
			for (int i=0; i<columnInfo.size(); i++) {
				column = (NameSpaceColumn) columnInfo.elementAt(i);
				columnsByName.put(column.name, column);
			}
		}
		return columnsByName;
	}
	
	/**
	 * For each requested name, a metric column yields an Integer read from the snapshot, startTime
	 * yields a Timestamp of time, and an unknown name yields null, so each row has exactly one
	 * entry per requested column. For example, ["startTime", "sessions"] gives [Timestamp(time),
	 * Integer(snapshot[index])].
	 */
	protected Vector getRow(Vector columnList, Hashtable columnInfo, int [] snapshot, long time) {
		String name;
		Vector row = new Vector();
		int index;
		Object value;
		NameSpaceColumn column;
		for (int i=0; i<columnList.size(); i++) {
			name = (String) columnList.elementAt(i);
			value = null;
			column = (NameSpaceColumn) columnInfo.get(name);
			if (column != null && column.info != null) {
				index = ((Integer) column.info).intValue();
				value = new Integer(snapshot[index]);
			} else if (column != null && column.alias.equals("startTime")) {
				value = new Timestamp(time);
			}
			row.addElement(value);
		}
		return row;		
	}
}
