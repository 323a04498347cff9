/*
 * Keeps a pool of physical JDBC connections wrapped in ConnectionProxy objects. They are held in
 * two doubly linked lists, in for idle proxies and out for proxies handed to callers, plus a junk
 * vector of proxies waiting to be closed. A request takes a matching live, unexpired idle proxy or
 * opens a new connection; when the caller closes it, connectionClosed moves it back to the head of
 * in, stamped with the current time. A PoolMonitor thread refreshes that time once a second and
 * calls cleanup every interval. done closes everything and stops the monitor.
 */
package cydarex.jrun.sql;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class PooledDataSource 
  implements ConnectionPoolDataSource,DataSource,Serializable,
             ConnectionEventListener {

    protected String driver;
    protected String url;        
    protected Properties prop;	
    protected String user;
    protected String password;
    protected int timeout;
    protected int interval;	
    protected boolean otherExists;

    public PooledDataSource(String driver,String url,Properties prop,
                            int timeout,int interval) { 
	this.driver = driver;
	this.url = url;
	this.prop = prop;
	// otherExists is true if props hold any key besides user and password
	Enumeration e = prop.keys(); 
	otherExists = false;
	while (e.hasMoreElements()) { 
	    String key = (String) e.nextElement(); 
	    if ("user".equals(key)) 
		user = prop.getProperty("user");
	    else if ("password".equals(key))
		password = prop.getProperty("password");
	    else
		otherExists = true;
	}

        // Seconds become milliseconds to match currentTimeMillis. The service default of 300 gives
        // 300000, and an interval of 60 gives 60000, which PoolMonitor divides by its 1000 ms tick
        // into 60 ticks between cleanups.
        this.timeout = timeout * 1000;
	this.interval = interval * 1000;
	
	init();
    }

    // transient fields for serialization
    //
    protected transient long current;
    /**
     * junk holds proxies taken off in whose physical connection still has to be closed. in and out
     * are list heads, linked through each proxy's prev and next.
     */
    protected transient Vector junk;
    protected transient ConnectionProxy in;
    protected transient ConnectionProxy out;
    protected transient PrintWriter writer;
    
    // Methods to support Serializable interface
    //

    // Write this object to a Stream.
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
	if (writer != null) writer.flush();

        // serializing drains the pool
        //
        done();
    }

    // Read this object from a Stream.
    //
    private void readObject(ObjectInputStream in) 
      throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	init();
    }

    // Common initialization code here
    //
    private void init() {

        try {
            Class.forName(driver).newInstance();
        }
        catch (Exception excep) {
            driver = null;
        }

        this.junk = new Vector();
        this.writer = null;
        this.current = System.currentTimeMillis();

        // A new monitor starts on every init, including after deserialization. As a daemon it
        // never keeps the JVM alive, and it ends once done sets the done flag.
        Thread th = new PoolMonitor(this);
        th.setDaemon(true);
        th.start();
    }
    
    public int getLoginTimeout() throws SQLException {
	return DriverManager.getLoginTimeout();
    }

    public PrintWriter getLogWriter() throws SQLException {
	return writer;
    }

    public PooledConnection getPooledConnection() throws SQLException {
	// Uses the credentials from the configured properties; if they are absent, getConnectionProxy
	// treats them as empty strings.
	return getPooledConnection(user,password);
    }

    public PooledConnection getPooledConnection(String user,String password) 
        throws SQLException {
	ConnectionProxy conn;
	
	if (driver == null)
	    throw new SQLException(RB.getString(this, "PooledDataSource.error.jdbc_driver"));

	conn = getConnectionProxy(user,password);
	// Registering as listener is what brings the proxy back to the pool when its user closes it.
	conn.addConnectionEventListener(this);
	return conn;
    }
		
    public void setLoginTimeout(int seconds) throws SQLException {
	DriverManager.setLoginTimeout(seconds);
    }
    
    public void setLogWriter(PrintWriter out) throws SQLException {
	writer = out;
    }

    // JDBC 4 members: no parent logger, and nothing is wrapped
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { throw new java.sql.SQLFeatureNotSupportedException(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException(iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    
    private boolean authenticate(String user,String password,String user2,
                                 String password2) {
	// Any null means no match, so a proxy is reused only for the exact same non-null user and
	// password.
	if ((user == null) || (password == null) || (user2 == null) || 
	    (password2 == null)) return false;
	return ((user.equals(user2)) && (password.equals(password2)));
    }

    
    // Get an appropriate connection proxy:
    // reuse a matching idle one from the in list, moving expired or
    // closed ones to junk; otherwise open a new connection.
    // The returned proxy is put on the out list.
    protected synchronized ConnectionProxy getConnectionProxy(String user,String password) 
      throws SQLException {
	ConnectionProxy p;
	
	// Nulls become empty strings, so a request without credentials can still match an idle proxy
	// that was opened the same way.
	if (user == null) user = "";
	if (password == null) password = "";

	p = in;
	while (p != null) {
	    // Age is measured against current, which the monitor updates about once a second. With
	    // timeout 300000, a proxy recycled at current 1000 can still be reused at 301000 and goes
	    // to junk at 301001.
	    if ((current - p.timestamp) <= timeout) {
		if (validate(p)) {
		    if (authenticate(user,password,p.user,p.password)) {
			// Unlink p from in, then push it on the head of out, marked open again.
			if (in == p) in = in.next;
			if (p.prev != null) p.prev.next = p.next;
			if (p.next != null) p.next.prev = p.prev;		    
			p.prev = null;
			p.next = null;
			p.closed = false;
			if (out != null) {
			    out.prev = p;	
			    p.next = out;
			}
			out = p;
			return p;
		    }
		}
		else {
		    if (in == p) in = in.next;
		    if (p.prev != null) p.prev.next = p.next;
		    if (p.next != null) p.next.prev = p.prev;		    
		    junk.addElement(p);
		}
	    }
	    else {
		if (in == p) in = in.next;
		if (p.prev != null) p.prev.next = p.next;
		if (p.next != null) p.next.prev = p.prev;
		junk.addElement(p);
	    }
	    // An unlinked proxy keeps its own next pointer, so the walk still reaches its old
	    // successor.
	    p = p.next;
	}

	ConnectionProxy conn;
	if (otherExists) {
	    // The requested credentials go into the shared properties only for the connect call, and
	    // the configured ones are put back afterwards. The method is synchronized, so no other
	    // request on this data source sees the swap.
	    prop.put("user",user);
	    prop.put("password",password);
	    conn = new ConnectionProxy(DriverManager.getConnection(url,prop),
				       user,password);		
	    // restore the configured credentials
	    if (this.user != null) prop.put("user",this.user);
	    else prop.remove("user");
	    if (this.password != null) prop.put("password",this.password);
	    else prop.remove("password");
	}
	else
	    conn = new ConnectionProxy(DriverManager.getConnection(url,user,
								   password),
				       user,password);
	// A new proxy also starts at the head of out; it gets no timestamp until recycle.
	if (out != null) {
	    out.prev = conn;
	    conn.next = out;
	}
	out = conn;
	return conn;
    }

    public Connection getConnection() throws SQLException { 
	return getConnection(user,password);
    }

    public Connection getConnection(String user,String password) 
        throws SQLException {
	// The proxy serves as the Connection itself, with this pool already registered as its
	// listener.
	return (Connection) getPooledConnection(user,password); 
    }
    
    protected synchronized void recycle(ConnectionProxy conn) {
	// Unlink conn from out, moving the head if conn was first. Then push it on the head of in,
	// with the current time as the start of its idle period.
	if (conn.prev != null) conn.prev.next = conn.next;
        if (conn.next != null) conn.next.prev = conn.prev;
	if (out == conn) out = out.next;		
	conn.prev = null;
	conn.next = null;
	conn.timestamp = current;
	if (in != null) {
	    in.prev = conn;
	    conn.next = in;
	}
	in = conn;
    }
    
    public void connectionClosed(ConnectionEvent event) {
	ConnectionProxy conn = (ConnectionProxy) event.getSource();
        
	// Removing the listener keeps it from being registered twice when getPooledConnection adds it
	// again on reuse.
	conn.removeConnectionEventListener(this);
	recycle(conn);
    }
    
    public void connectionErrorOccurred(ConnectionEvent event) {
	// The error is printed only if a log writer has been set.
	if (writer != null)
	    writer.println(event.getSQLException().getMessage());	
	// The failed connection is closed, so validate sends it to junk instead of handing it out.
	try {
	    ((ConnectionProxy) event.getSource()).con.close();
	}
	catch (SQLException e) {
	}
	connectionClosed(event);
    }
    
    // lightweight check. no net trip here.
    private boolean validate(ConnectionProxy conn) { 
	try { 
	    // Any SQLException from isClosed counts as a dead connection.
	    return !conn.con.isClosed(); 
	} 
	catch (SQLException e) {
	}

	return false;
    }

    // cleanup all junk connections
    protected void cleanup() {
        // The size is read once, so proxies added to junk while this runs wait for the next round.
        // A failure to close one is ignored.
        int i,size = junk.size();
        ConnectionProxy p;

        for (i = 0;i < size;i++) {
            p = (ConnectionProxy) junk.elementAt(0);
            junk.removeElementAt(0);
            try {
 		p.con.close();
            }
	    catch (Exception excep) {}
        }
    }

    // set the current time
    protected synchronized void setTime(long time) {
        // Synchronized with getConnectionProxy and recycle, so they read a consistent time.
        current = time;
    }

    // private boolean to indicate the pool is done
    //
    private boolean is_done = false;

    // check to see if the pool is done
    //
    protected boolean isDone() {
        return is_done;
    }

    // cleanup the connection pool
    //
    public synchronized void done() {
        // Closes the physical connection behind every junk, idle and handed-out proxy, then drops
        // the lists. The done flag, set last, makes the monitor return on its next tick.
        int i,size = junk.size();
        ConnectionProxy p;

        for (i = 0;i < size;i++) {
            p = (ConnectionProxy) junk.elementAt(i);
            try {
		p.con.close();
            }
	    catch (Exception excep) {}
        }

	p = in;
	while (p != null) {
	    try {
		p.con.close();
	    }
	    catch (Exception excep1) {}
	    p = p.next;
	}

	p = out;
	while (p != null) {
	    try {
		p.con.close();
	    }
	    catch (Exception excep2) {}
	    p = p.next;
	}

        in = null;
        out = null;
        junk = null;
        is_done = true;
    }

    protected void finalize() {
        // Drains the pool when the object is garbage collected, in case done was never called.
        done();
    }
}
