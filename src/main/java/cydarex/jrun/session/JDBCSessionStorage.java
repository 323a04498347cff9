package cydarex.jrun.session;

import cydarex.jrun.LogManager;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;

/**
 * Session storage implementation that stores data in a database which
 * can be accessed using a specified JDBC driver.
 * 
 *
 */
public class JDBCSessionStorage implements SessionStorage
{
    String driver;
    String url;

    String user;
    String password;
    Properties connectionProps;

    Connection connection;

    String table;
    String idPrefix;
    String idColumn;
    String dataColumn;

    Stack queryStack = new Stack();
    Stack deleteStack = new Stack();
    Stack insertStack = new Stack();

    /**
     * Initializes the session storage prior to its use by the
     * session manager.
     * 
     * @param props Properties for this session storage instance.
     * 
     * @exception IOException If an error occurs during initialization.
     */
    public void init(OrderedProperties props) throws IOException
    {
        // work on a copy so that consumed keys can be removed
        Properties props2 = new Properties();

        // Keys are copied into a plain Properties object so that consume can remove recognized
        // keys without altering the caller's properties. Whatever remains is passed through to the
        // driver as connection properties.
        Enumeration en = props.keys();
        String key;
        while(en.hasMoreElements())
        {
          key = (String) en.nextElement();
          props2.put(key,props.get(key));
        }

        // no longer needed, we know it's a jdbc storage
        consume( props2, "class", false );

        driver = consume(props2, "JDBCDriver", true);

        url = consume(props2, "JDBCConnectionURL", true);

        table = consume(props2, "JDBCSessionTable", true);
        idColumn = consume(props2, "JDBCSessionIDColumn", true);
        dataColumn = consume(props2, "JDBCSessionDataColumn", true);

        user = consume(props2, "user", false);
        password = consume(props2, "password", false);

        idPrefix = consume(props2, "JDBCSessionIDPrefix", false);


        // load the driver
        try
        {
            // Instantiating the driver class triggers its registration with DriverManager before
            // connect is called.
            Class.forName(driver).newInstance();
        }
        catch (Exception e)
        {
            throw new IOException(RB.getString(this, "JDBCSessionStorage.ErrorLoadingDriver", driver, e.getMessage()));
        }

        // copy the rest of the properties for connecting
        if (props2.size() > 0)
        {
            if (user != null)
                props2.put("user", user);
            if (password != null)
                props2.put("password", password);
            connectionProps = props2;
        }
        else
        {
            // A null connectionProps tells connect to use the URL-only or user/password overload
            // instead.
            connectionProps = null;
        }

        // open the connection
        connect();
    }

    /**
     * Called just before the session storage instance is discarded,
     * typically on shutdown.
     */
    public void destroy()
    {
        close();
    }

    /**
     * Store the specified session into this storage.
     * 
     * @param sessionID The unique identifier for the target session.
     * @param data A stream containing the serialized session data.
     * @param length The size of the serialized session data.
     * 
     * @exception Exception If an error occurs while storing the
     *                      session.
     */
    public void store(String sessionID, InputStream data, int length) throws Exception
    {
        // Storing is delete-then-insert rather than an update. The two statements are not in one
        // transaction here, so a failed insert leaves no row for the session.
        remove(sessionID);

        PreparedStatement insertStmt = null;

        try
        {
            insertStmt = getInsertStatement();
            // Parameter order must match the column order in the insert statement: the ID first,
            // then the data.
            insertStmt.setString(1, getKey(sessionID));
            insertStmt.setBinaryStream(2, data, length);
            insertStmt.execute();
            // Statements are returned to their pool only after a successful execute. On an
            // SQLException they are closed instead, so the pool never holds a statement that has
            // failed.
            returnInsertStatement(insertStmt);
        }
        catch (SQLException e)
        {
            try
            {
                if (insertStmt != null)
                    insertStmt.close();
            }
            catch (Exception ignore) {}
            throw e;
        }
    }

    /**
     * Retrieve a session from this storage.
     * 
     * @param sessionID The unique identifier for the target session.
     * 
     * @return A stream from which the session can be deserialized, or
     *         <code>null</code> if the session was not found.
     * 
     * @exception Exception If an I/O error occurs while reading the
     * session data.
     */
    public InputStream retrieve(String sessionID) throws Exception
    {
        ByteArrayInputStream result = null;
        PreparedStatement queryStmt = null;
        ResultSet rset = null;

        try
        {
            queryStmt = getQueryStatement();
            queryStmt.setString(1, getKey(sessionID));

            rset = queryStmt.executeQuery();

            if (rset.next())
            {
                // Only the first matching row is read. If prefixed IDs ever collide, any further
                // rows are ignored.
                byte[] bytes = rset.getBytes(1);
                result = new ByteArrayInputStream(bytes);

            }
            returnQueryStatement(queryStmt);
        }
        catch (SQLException e)
        {
            try
            {
                if (queryStmt != null)
                    queryStmt.close();
            }
            catch (Exception ignore) {}
            throw e;
        }
        finally
        {
            if (rset != null)
                try { rset.close(); }  catch (Exception ignore) {}
        }

        // The result is null when no row matches, unlike the file storage, which throws when the
        // file is missing.
        return result;
    }

    /**
     * Remove a session from this storage.
     * 
     * @param sessionID The unique identifier for the target session.
     * 
     * @exception Exception If an error occurs while removing the
     *                      session.
     */
    public void remove(String sessionID) throws Exception
    {
        PreparedStatement deleteStmt = null;
        try
        {
            deleteStmt = getDeleteStatement();
            deleteStmt.setString(1, getKey(sessionID));

            deleteStmt.execute();
            returnDeleteStatement(deleteStmt);
        }
        catch (SQLException e)
        {
            try {
                if (deleteStmt != null)
                    deleteStmt.close();
            }
            catch (Exception ignore) {}
            throw e;
        }
    }

    /**
     * Returns the value and removes the key when it is present. A missing optional key yields
     * null; a missing required key throws.
     */
    protected String consume(Properties props, String key, boolean required) throws IOException
    {
        String value = props.getProperty(key);
        if (value != null)
            props.remove(key);
        else if (required)
            throw new IOException(RB.getString(this, "JDBCSessionStorage.MissingProperty", key));

        return value;
    }

    protected void connect() throws IOException
    {
        // Closing first makes connect usable for reconnection. It also discards pooled statements,
        // which are tied to the old connection.
        close();

        try
        {
            if (connectionProps == null)
            {
                if (user == null)
                {
                    connection = DriverManager.getConnection(url);
                }
                else
                {
                    connection = DriverManager.getConnection(url, user, password);
                }
            }
            else
            {
                connection = DriverManager.getConnection(url, connectionProps);
            }
        }
        catch (Exception e)
        {
            throw new IOException(RB.getString(this, "JDBCSessionStorage.ErrorConnecting", driver, url, e.getMessage()));
        }
    }

    /**
     * Synchronized because statements are prepared on the single shared connection. The stack pops
     * and pushes rely on Stack's own per-call synchronization.
     */
    protected synchronized PreparedStatement prepare(String query) throws SQLException
    {
        PreparedStatement stmt = null;

        try
        {
            stmt = connection.prepareStatement(query);
        }
        catch (SQLException e)
        {
            // log the failing statement before rethrowing
            LogManager.getLogger().logInfo("JDBCSessionStorage: " + query);
            throw e;
        }
        return stmt;
    }

    /**
     * Each get/return pair lets concurrent callers each hold their own statement. A new one is
     * prepared only when the pool is empty.
     */
    protected PreparedStatement getQueryStatement()throws SQLException
    {
        PreparedStatement stmt = null;

        try
        {
            stmt = (PreparedStatement) queryStack.pop();
        }
        catch (EmptyStackException e)
        {
            // Table and column names come from configuration and are concatenated into the SQL.
            // Only the session key is passed as a bound parameter.
            stmt = prepare("select " + dataColumn + " from " + table + " where " + idColumn + " = ?");
        }

        return stmt;
    }

    protected void returnQueryStatement(PreparedStatement stmt)
    {
        queryStack.push(stmt);
    }

    protected PreparedStatement getDeleteStatement() throws SQLException
    {
        PreparedStatement stmt = null;

        try
        {
            stmt = (PreparedStatement) deleteStack.pop();
        }
        catch (EmptyStackException e)
        {
            stmt = prepare("delete from " + table + " where " + idColumn + " = ?");
        }

        return stmt;
    }

    protected void returnDeleteStatement(PreparedStatement stmt)
    {
        deleteStack.push(stmt);
    }

    protected PreparedStatement getInsertStatement() throws SQLException
    {
        PreparedStatement stmt = null;

        try
        {
                stmt = (PreparedStatement) insertStack.pop();
        }
        catch (EmptyStackException e)
        {
            stmt = prepare("insert into " + table + " (" + idColumn + "," + dataColumn +") values(?,?)");
        }

        return stmt;
    }

    protected void returnInsertStatement(PreparedStatement stmt)
    {
        insertStack.push(stmt);
    }

    protected void close()
    {
        close(queryStack);
        close(deleteStack);
        close(insertStack);

        if (connection != null)
        {
            try { connection.close(); } catch (Exception ignore) {}
            connection = null;
        }
    }

    /**
     * The statements are closed but stay in the stack.
     */
    protected void close(Stack stack)
    {
        for (int i = 0; i < stack.size(); i++)
        {
            PreparedStatement stmt = (PreparedStatement) stack.elementAt(i);
            try { stmt.close(); } catch (SQLException ignore) {}
        }
    }

    /**
     * Example: with prefix "app1-" and ID "abc", the stored key is "app1-abc". This lets several
     * applications share one table.
     */
    protected String getKey(String id)
    {
        if (idPrefix != null)
            return idPrefix + id;
        else
            return id;
    }
}
