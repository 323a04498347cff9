/*
 * A servlet that answers binary requests about named tables. Each request body is a
 * Java-serialized stream holding an int command and its arguments. The reply is built in memory
 * and then sent with its length. A success reply starts with int 0 followed by the payload; a
 * failure starts with int 1 followed by a UTF message. Table names map to class names in
 * tableClass, and getTable creates the table objects on demand.
 */
package cydarex.jrun.naming.server;

import cydarex.jrun.naming.jdbc.NameSpaceConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NameSpaceServer extends HttpServlet implements NameSpaceConstants {

	/**
	 * Maps each table name to the class that implements it; init fills this map.
	 */
	Hashtable tableClass = new Hashtable();
	/**
	 * getTable checks this map before creating a table.
	 */
	Hashtable tables = new Hashtable();
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		tableClass.put("metrics", "cydarex.jrun.naming.server.NameSpaceServerMetrics");
		tableClass.put("system", "cydarex.jrun.naming.server.NameSpaceServerSystem");
	}

	public void service (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// Deserialization is limited to the classes that isAllowedClass names; any other class
			// fails with InvalidClassException, which the catch below turns into an error reply.
			ObjectInputStream in = new ObjectInputStream(((ServletRequest) request).getInputStream()) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in request");
					return super.resolveClass(desc);
				}
			};
			((ServletResponse) response).setContentType("application/octet-stream");
			// Buffering lets an unknown command discard the partial success reply, and lets send
			// set Content-Length.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeInt(0);
			int cmd = in.readInt();
			switch (cmd) {
				case 1:
					// Echo the command code after the success status
					out.writeInt(1);
					break;
				case 2:
					// Command 2 reads a table name and replies with that table's column
					// definitions.
					out.writeObject(getColumnInfo(in.readUTF()));
					break;
				case 3:
					// Command 3 reads a table name and then a Vector of column names, and replies
					// with a Vector of rows.
					out.writeObject(read(in.readUTF(), (Vector) in.readObject()));
					break;
				default:
					sendException(response, "Unknown command: " + cmd);
					// A null buffer marks that an error reply has already been sent, so nothing is
					// sent a second time.
					bout = null;
			}
			if (bout != null) {
				out.flush();
				send(response, bout.toByteArray());
			}
		} catch (Exception e) {
			// Every failure, including an unknown table or a rejected class, is reported to the
			// client as an error reply.
			sendException(response, e.getMessage());
		}
	}
	
	/**
	 * Names are matched exactly; Vector serializes its elements as an Object array, so that array
	 * type must also be allowed.
	 */
	private static boolean isAllowedClass(String name) {
		return "java.util.Vector".equals(name)
			|| "[Ljava.lang.Object;".equals(name)
			|| "java.lang.String".equals(name);
	}

	protected void sendException(HttpServletResponse response, String message) throws IOException, ServletException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		// Status 1 marks an error, followed by the message.
		out.writeInt(1);
		out.writeUTF(message);
		out.flush();
		send(response, bout.toByteArray());
	}
	
	protected void send(HttpServletResponse response, byte [] data) throws IOException, ServletException {
		((ServletResponse) response).setContentLength(data.length);		
		DataOutputStream out = new DataOutputStream(((ServletResponse) response).getOutputStream());
		out.write(data, 0, data.length);
		// Closing the stream ends the response, so each request gets exactly one reply.
		out.close();
	}
	
	/**
	 * Unknown names throw "No table". Otherwise the class is loaded with this servlet's class
	 * loader and created through its no-argument constructor, and any exception from that
	 * constructor propagates.
	 */
	protected NameSpaceServerTable getTable(String tableName) throws Exception {
		NameSpaceServerTable table = (NameSpaceServerTable) tables.get(tableName);
		if (table == null) {
			String tableClassName = (String) tableClass.get(tableName);
			if (tableClassName == null)
			    throw new Exception("No table " + tableName);
			Class c = this.getClass().getClassLoader().loadClass(tableClassName);
			table = (NameSpaceServerTable) c.newInstance();
        }
		return table;
	}
	
	protected Vector getColumnInfo(String tableName) throws Exception {
		NameSpaceServerTable table = getTable(tableName);
		return table.getColumnInfo();
	}

	protected Vector read (String tableName, Vector columnList) throws Exception {
		NameSpaceServerTable table = getTable(tableName);
		return table.read(columnList);
	}
}
