/*
 * Opens a new physical JDBC connection through DriverManager on every getConnection call, with no
 * pooling. The driver class is loaded when the object is built and again after deserialization. If
 * loading fails, the driver field is nulled and every connection request throws SQLException.
 * Which keys the connection properties hold decides whether the full property set or only user and
 * password are passed to DriverManager.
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

import javax.sql.DataSource;

public class NonPooledDataSource implements DataSource, Serializable {
    protected String driver;
    protected String url;
    protected Properties prop;
    protected boolean otherExists;

    public NonPooledDataSource(String driver,String url,Properties prop) { 
	this.driver = driver;
	this.url = url;
	this.prop = prop;
	// otherExists is true if props hold any key besides user and password
	Enumeration e = prop.keys(); 
	otherExists = false;
	while (e.hasMoreElements()) 
	    { 
		String key = (String) e.nextElement(); 
		if (("user".equals(key)) || ("password".equals(key)))
		    ;
		else
		    otherExists = true;
	    }
	
	init();
    }

    private void init() {
	
        try {
            // Loading the class lets the driver register itself with DriverManager; the new
            // instance is discarded.
            Class.forName(driver).newInstance();
        }
        catch (Exception excep) {
            driver = null;
        }

        // writer is transient, so after deserialization it starts empty and has to be set again.
        writer = null;
    }
    
    // transient fields for serialization
    //
    protected transient PrintWriter writer = null;

    // Methods to support Serializable interface
    //

    //  Write this object to a Stream.
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
	if (writer != null) writer.flush();
    }

    // Read this object from a Stream.
    //
    private void readObject(ObjectInputStream in) 
      throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	// The driver is loaded again in the receiving JVM, where its class may not be loaded yet.
	init();
    }

    /**
     * The login timeout is DriverManager's global value, so it is shared by every data source in
     * the JVM.
     */
    public int getLoginTimeout() throws SQLException {
	return DriverManager.getLoginTimeout();
    }

    public PrintWriter getLogWriter() throws SQLException {
	return writer;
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

    public Connection getConnection() throws SQLException {
	if (driver == null)
	    throw new SQLException(RB.getString(this, "NonPooledDataSource.error.jdbc_driver"));

	if (otherExists)
	    return DriverManager.getConnection(url,prop);
	else
	    return DriverManager.getConnection(url,
					       prop.getProperty("user"),
					       prop.getProperty("password"));
    }

    public Connection getConnection(String user, String password) throws SQLException {
	if (driver == null)
	    throw new SQLException(RB.getString(this, "NonPooledDataSource.error.jdbc_driver"));

	if (otherExists) {
	    // override user and password in props with params
	    Properties p = (Properties) prop.clone();
	    p.put("user",user);
	    p.put("password",password);
	    return DriverManager.getConnection(url,p);
	}
	else
	    return DriverManager.getConnection(url,user,password);
    }
}
