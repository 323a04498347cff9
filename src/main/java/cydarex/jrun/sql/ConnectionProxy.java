/*
 * Lends one physical JDBC connection through a single object that is both the Connection a caller
 * uses and the PooledConnection a pool manages. Most Connection methods go through check(), which
 * throws once closed is set and otherwise forwards the call unchanged to con. The exceptions are
 * isClosed, isValid, the two setClientInfo methods and the self-checks in unwrap and isWrapperFor.
 * close() sets closed and sends a connectionClosed event to each registered
 * ConnectionEventListener. Nothing in this class clears closed again, and the timestamp, prev and
 * next fields are left for the package's pool code to set.
 */
package cydarex.jrun.sql;

import cydarex.jrun.util.RB;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection: wraps a physical connection and hands it out as both the Connection and
 * its PooledConnection. close() is the logical close: it tells the listeners (the pool), which
 * put the proxy back on its idle list. The pool closes the physical connection con itself.
 */
class ConnectionProxy implements Connection, PooledConnection {

    // the physical connection
    Connection con;
    // credentials the connection was opened with
    String user;
    String password;
    // set by the pool when the proxy goes back on the idle list
    long timestamp;
    // true once the user closed the connection; cleared by the pool on reuse
    boolean closed;
    // links in the pool's in and out lists
    ConnectionProxy prev;
    ConnectionProxy next;

    /**
     * The Vector is synchronized and keeps registration order, which is also the order of
     * notification. addElement does not check for duplicates, so a listener added twice is told
     * twice, and removeElement drops only its first occurrence.
     */
    private Vector listeners = new Vector();

    /**
     * References are stored as given, with no null checks. A new proxy starts open with no
     * listeners.
     */
    ConnectionProxy(Connection con, String user, String password) {
        this.con = con;
        this.user = user;
        this.password = password;
    }

    // Throws if the connection was closed by its user, and returns the physical connection.
    private Connection check() throws SQLException {
        // Only the logical flag is tested here. If con itself has been closed physically, this
        // still returns it and the driver's own call reports the failure.
        if (closed)
            throw new SQLException(RB.getString(this, "ConnectionProxy.Closed"));
        return con;
    }

    // PooledConnection ------------------------------------------------------------------

    public Connection getConnection() throws SQLException {
        // Returns this rather than a fresh handle, so every caller shares one closed flag. After
        // close(), the object returned here throws on most calls until closed is cleared.
        return this;
    }

    public void close() throws SQLException {
        // A repeated close() returns before notifying anyone, so listeners hear about it at most
        // once per open period.
        if (closed)
            return;
        // The flag is set before the listeners run, so a listener that calls back into this proxy
        // already finds it closed and gets an exception from check().
        closed = true;
        // listeners remove themselves while being told, so work on a copy
        Vector v = (Vector) listeners.clone();
        // One event, whose source is this proxy, is shared by every listener in the loop.
        ConnectionEvent event = new ConnectionEvent(this);
        for (int i = 0; i < v.size(); i++)
            ((ConnectionEventListener) v.elementAt(i)).connectionClosed(event);
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.addElement(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Statement listeners are accepted and discarded; no statement events are ever raised here.
     */
    public void addStatementEventListener(StatementEventListener listener) {
    }

    public void removeStatementEventListener(StatementEventListener listener) {
    }

    // Connection ------------------------------------------------------------------------

    public boolean isClosed() throws SQLException {
        // Never throws for a closed proxy. It reports true if either the logical flag is set or
        // the driver says con is closed.
        return closed || con.isClosed();
    }

    public Statement createStatement() throws SQLException {
        // Statements come straight from con and are not wrapped, so close() on the proxy leaves
        // them open, and their getConnection() gives the physical connection.
        return check().createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return check().prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return check().prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        return check().nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Settings like this one land on con itself. close() does not restore them, so they stay
        // on con after the proxy is closed.
        check().setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return check().getAutoCommit();
    }

    public void commit() throws SQLException {
        check().commit();
    }

    public void rollback() throws SQLException {
        check().rollback();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return check().getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        check().setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return check().isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        check().setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return check().getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        check().setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return check().getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return check().getWarnings();
    }

    public void clearWarnings() throws SQLException {
        check().clearWarnings();
    }

    public Statement createStatement(int type, int concurrency) throws SQLException {
        return check().createStatement(type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return check().prepareStatement(sql, type, concurrency);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return check().prepareCall(sql, type, concurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return check().getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        check().setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        check().setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return check().getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return check().setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return check().setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        check().rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        check().releaseSavepoint(savepoint);
    }

    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        return check().createStatement(type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        return check().prepareStatement(sql, type, concurrency, holdability);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        return check().prepareCall(sql, type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return check().prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return check().prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return check().prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException {
        return check().createClob();
    }

    public Blob createBlob() throws SQLException {
        return check().createBlob();
    }

    public NClob createNClob() throws SQLException {
        return check().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return check().createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException {
        // Returns false instead of throwing when the proxy is closed. Because of the
        // short-circuit, con is not asked at all in that case.
        return !closed && con.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // This method may throw only SQLClientInfoException, so check() cannot be used. An empty
        // SQLClientInfoException is thrown instead when the proxy is closed.
        if (closed)
            throw new SQLClientInfoException();
        con.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        if (closed)
            throw new SQLClientInfoException();
        con.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return check().getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {
        return check().getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return check().createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return check().createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        check().setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return check().getSchema();
    }

    public void abort(Executor executor) throws SQLException {
        // Goes through check(), so a proxy that is already closed throws instead of aborting con.
        check().abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        check().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return check().getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The proxy's own types come first. For example, unwrap(PooledConnection.class) returns
        // this without touching con, even after close(). Any other interface is passed to con
        // through check(), so it throws when the proxy is closed.
        if (iface.isInstance(this))
            return iface.cast(this);
        return check().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Short-circuits in the same order as unwrap. Interfaces the proxy implements give true
        // even when closed, while any other interface throws when the proxy is closed.
        return iface.isInstance(this) || check().isWrapperFor(iface);
    }
}
