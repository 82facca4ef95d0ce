/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.jid.BareJID;

/** A data source over one JDBC connection to its URI, keeping its prepared statements by key. */
public class DataRepository
		implements DataSource {

	private final String resourceUri;
	private final Connection connection;
	private final Map<String, PreparedStatement> statements = new ConcurrentHashMap<>();

	public DataRepository(String resourceUri) throws SQLException {
		this.resourceUri = resourceUri;
		this.connection = DriverManager.getConnection(resourceUri);
	}

	@Override
	public String getResourceUri() {
		return resourceUri;
	}

	/** Prepares the query, a callable statement where it is a <code>{ call ... }</code>. */
	public void initPreparedStatement(String key, String query) throws SQLException {
		statements.put(key, query.trim().startsWith("{") ? connection.prepareCall(query)
															: connection.prepareStatement(query));
	}

	public PreparedStatement getPreparedStatement(BareJID userJID, String key) {
		return statements.get(key);
	}

	public PreparedStatement getPreparedStatement(int hashCode, String key) {
		return statements.get(key);
	}

	public void release(Statement statement, ResultSet resultSet) throws SQLException {
		if (resultSet != null) {
			resultSet.close();
		}
		if (statement != null) {
			statement.close();
		}
	}

	/** Host side: closes the connection and its statements. */
	public void close() throws SQLException {
		connection.close();
	}
}
