/*
 * Implements a JDBC Statement that accepts only SELECT text. executeQuery tokenizes the SQL,
 * passes the tokens to NameSpaceSelect to be validated and read, and returns the result set it
 * builds. execute keeps that result so that one later getResultSet call can hand it out. Most
 * other options are accepted and ignored, and the batch methods throw.
 */
package cydarex.jrun.naming.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class NameSpaceStatement implements Statement {
	
	Connection connection;
	NameSpaceClient client;
	ResultSet lastResultSet;
	
	public NameSpaceStatement(Connection connection, NameSpaceClient client) {
		this.connection = connection;
		this.client = client;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		String [] tokens = NameSpaceUtil.parseSQL(sql.trim());
		// Leading spaces are trimmed before parsing, so text that is empty or blank gives no
		// tokens and is rejected here along with any non-SELECT statement.
		if (tokens.length == 0 || ! tokens[0].equalsIgnoreCase("select"))
			throw new SQLException("Malformed SQL statement: " + sql);
		NameSpaceSelect select = new NameSpaceSelect(client, tokens);
		select.validate();
		NameSpaceResultSet result = select.read();
		// A direct executeQuery drops any result an earlier execute left behind; execute assigns
		// its own result only after this call returns.
		lastResultSet = null;
		return result;
	}
	
	public int executeUpdate(String sql) throws SQLException {
		// The text still has to be a SELECT; its rows are discarded and zero rows are reported as
		// changed.
		executeQuery(sql);
		return 0;
	}
	
	public void close() throws SQLException {
	}
	
	public int getMaxFieldSize() throws SQLException {
		return 0;
	}
	
	public void setMaxFieldSize(int max) throws SQLException {
	}
	
	public int getMaxRows() throws SQLException {
		return 0;
	}
	
	public void setMaxRows(int max) throws SQLException {
	}
	
	public void setEscapeProcessing(boolean enable) throws SQLException {
	}
	
	public int getQueryTimeout() throws SQLException {
		return 0;
	}
	
	public void setQueryTimeout(int seconds) throws SQLException {
	}
	
	public void cancel() throws SQLException {
	}
	
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}
	
	public void clearWarnings() throws SQLException {
	}
	
	public void setCursorName(String name) throws SQLException {
	}
	
	public boolean execute(String sql) throws SQLException {
		lastResultSet = executeQuery(sql);
		// Any text that is not a query has already thrown, so a normal return always means a
		// result set exists.
		return true;
	}
	
	public ResultSet getResultSet() throws SQLException {
		ResultSet result = lastResultSet;
		// The stored result is handed out once; a second call returns null, consistent with
		// getMoreResults returning false.
		lastResultSet = null;
		return result;
	}
	
	public int getUpdateCount() throws SQLException {
		return -1;
	}
	
	public boolean getMoreResults() throws SQLException {
		return false;
	}
	
	public void clearBatch() throws SQLException {
		throw notSupported();
	}
	
	public int getResultSetConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}
	
	public void addBatch(String sql) throws SQLException {
		throw notSupported();
	}
	
	public int [] executeBatch() throws SQLException {
		throw notSupported();
	}
	
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}
	
	public void setFetchSize(int rows) throws SQLException {
	}
	
	public Connection getConnection() throws SQLException {
		return connection;
	}
	
	public int getFetchSize() throws SQLException {
		return -1;
	}
	
	/**
	 * Only FETCH_FORWARD is accepted; any other direction throws.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		if (direction != ResultSet.FETCH_FORWARD)
			throw notSupported();
	}
	
	/**
	 * Builds the exception without throwing it, so callers write "throw notSupported()".
	 */
	protected SQLException notSupported() throws SQLException {
		return new SQLException("Not supported");
	}
}
