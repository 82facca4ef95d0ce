/*
 * Stores audit log entries in a JDBC database and reads per-user and per-domain connection data
 * back; each operation calls a stored procedure whose call text can be configured. setDataSource
 * must run first. It registers each call string with the DataRepository under its key, then keeps
 * that repository, which every other method uses. Each operation fetches the prepared statement
 * for its key and holds the statement's monitor while it binds parameters, executes and reads
 * rows. Rows are mapped into the nested holder classes, and any SQLException is rethrown as
 * RepositoryException.
 */
package telnolor.auditlog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataRepository;
import telnolor.db.Repository;
import telnolor.db.util.RepositoryVersionAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Declares the audit log schema this repository serves and, through supportedUris, that it handles
 * only data source URIs matching jdbc:mysql:.*.
 */
@Repository.SchemaId(id = Schema.AUDITLOG_SCHEMA_ID, name = Schema.AUDITLOG_SCHEMA_NAME)
@Repository.Meta(supportedUris = {"jdbc:mysql:.*"})
public class JDBCRepository implements LogRepository, LogSearchableRepository<DataRepository>, RepositoryVersionAware {

	@ConfigField(desc = "Repository name") private String name;

	private static final Logger						 log						   = Logger.getLogger(JDBCRepository.class.getCanonicalName());
	// Each key below names one prepared statement in the DataRepository. setDataSource registers
	// the matching query under it and the operations look the statement up by the same string, so
	// both uses must stay in step.
	private static final String						 APPEND_ENTRY_QUERY_KEY				   = "append-entry-query";
	private static final String						 GET_ACTIVE_CONNECTIONS_QUERY_KEY	   = "get-active-connections-query";
	private static final String						 GET_LAST_CONNECTIONS_QUERY_KEY		   = "get-last-connections-query";
	private static final String						 GET_CONNECTIONS_STATS_QUERY_KEY	   = "get-connections-stats-query";
	private static final String						 GET_CONNECTIONS_STATES_QUERY_KEY	   = "get-connections-states-query";
	private static final String						 GET_CONNECTED_USERS_QUERY_KEY		   = "get-connected-users-query";
	private static final String						 GET_DISCONNECTED_USERS_QUERY_KEY	   = "get-disconnected-users-query";
	private static final String						 MARK_USERS_FROM_CLUSTER_NODE_AS_DISCONNECTED_QUERY_KEY = "mark-users-from-cluster-node-as-disconnected-query";
	// The fourteen placeholders are bound by position in append, so the order listed here must
	// match both the procedure and those bindings.
	@ConfigField(alias = APPEND_ENTRY_QUERY_KEY, desc = "Append entry query") private String appendQuery				= "{ call Tig_AuditLog_Append(" + //
			// 1 id, 2 sessionId, 3 clientIp, 4 clusterNode, 5 domain, 6 jid, 7 resource, 8 when, 9 type, 10 subtype, 11 stanzaId, 12 conversationId, 13 errorCondition, 14 errorMessage
			"?,?,?,?,?, ?,?,?,?,?, ?,?,?,?" + ") }";
	// Null until setDataSource succeeds; every operation dereferences it without a check.
	private DataRepository						dataRepository;
	// getActiveConnections binds only the JID here and always sends the domain as SQL NULL;
	// getLastConnectionsQuery has the same shape and use.
	@ConfigField(alias = GET_ACTIVE_CONNECTIONS_QUERY_KEY, desc = "Get active connections query") private String getActiveConnectionsQuery		= "{ call Tig_AuditLog_GetActiveConnections(" + //
			// 1 jid, 2 domain
			"?,?" + ") }";
	// Same shape as getDisconnectedUsersQuery: the domain, then a name filter, both bound exactly
	// as given, null included.
	@ConfigField(alias = GET_CONNECTED_USERS_QUERY_KEY, desc = "Get connected users query") private String getConnectedUsersQuery		= "{ call Tig_AuditLog_GetConnectedUsers(" + //
			// 1 domain, 2 filter
			"?,?" + ") }";
	// Backs getConnectionHistory, which binds the JID, a NULL domain and the from/to range as
	// timestamps.
	@ConfigField(alias = GET_CONNECTIONS_STATES_QUERY_KEY, desc = "Get connections states query") private String getConnectionsStatesQuery		= "{ call Tig_AuditLog_GetConnectionsStates(" + //
			// 1 jid, 2 domain, 3 from, 4 to
			"?,?,?,?" + ") }";
	// Backs getConnectionStatistics; there is no domain slot, so the range bounds sit in positions
	// 2 and 3.
	@ConfigField(alias = GET_CONNECTIONS_STATS_QUERY_KEY, desc = "Get connections statistics query") private String getConnectionsStatsQuery		= "{ call Tig_AuditLog_GetConnectionsStatistics(" + //
			// 1 jid, 2 from, 3 to
			"?,?,?" + ") }";
	@ConfigField(alias = GET_DISCONNECTED_USERS_QUERY_KEY, desc = "Get disconnected users query") private String getDisconnectedUsersQuery	= "{ call Tig_AuditLog_GetDisconnectedUsers(" + //
			// 1 domain, 2 filter
			"?,?" + ") }";
	@ConfigField(alias = GET_LAST_CONNECTIONS_QUERY_KEY, desc = "Get last connections query") private String getLastConnectionsQuery	      = "{ call Tig_AuditLog_GetLastConnections(" + //
			// 1 jid, 2 domain
			"?,?" + ") }";
	// Run by markUsersAsDisconnected; no rows are read back from it.
	@ConfigField(alias = MARK_USERS_FROM_CLUSTER_NODE_AS_DISCONNECTED_QUERY_KEY, desc = "Mark users from cluster node as disconnected query") private String markUsersFromClusterNodeAsDisconnectedQuery	= "{ call Tig_AuditLog_ClusterNodeShutdown(" + //
			// 1 clusterNode, 2 timestamp
			"?,?" + ") }";

	// Row view for the connected and disconnected user listings; only read creates instances, and
	// no setter is public.
	public static class ConnectionEntryImpl
			implements ConnectionEntry {

		/**
		 * Reads columns by position: 1 is bare JID text, 2 a timestamp, 3 a duration. A NULL JID
		 * column leaves userJID null instead of being parsed, and getDouble yields 0 for SQL NULL,
		 * so duration is then 0.0, not null.
		 */
		private static ConnectionEntry read(ResultSet rs) throws SQLException {
			ConnectionEntryImpl ce = new ConnectionEntryImpl();

			Optional.ofNullable(rs.getString(1))
					.map(BareJID::bareJIDInstanceNS)
					.ifPresent(ce::setUserJID);
			ce.from = rs.getTimestamp(2);
			ce.duration = rs.getDouble(3);

			return ce;
		}

		private BareJID userJID;

		private Date from;

		private Double duration;

		@Override
		public BareJID getUserJID() {
			return userJID;
		}

		private void setUserJID(BareJID userJID) {
			this.userJID = userJID;
		}

		@Override
		public Date getFrom() {
			return from;
		}

		@Override
		public Double getDuration() {
			return duration;
		}

	}

	// One row view shared by three queries with different column layouts; each static reader fills
	// only the fields its layout carries, and the rest stay null.
	public static class ConnectionHistoryImpl
			implements ConnectionHistory {

		/**
		 * Active-connection layout: session id, timestamp, client IP, cluster node, duration; user
		 * JID, type, subtype and error fields stay null.
		 */
		private static ConnectionHistory readActive(ResultSet rs) throws SQLException {
			ConnectionHistoryImpl ch = new ConnectionHistoryImpl();

			ch.sessionId = rs.getString(1);
			ch.timestamp = rs.getTimestamp(2);
			ch.clientIP = rs.getString(3);
			ch.clusterNode = rs.getString(4);
			ch.duration = rs.getDouble(5);

			return ch;
		}

		/**
		 * Ten-column history layout, the only reader that fills every field. For a row (s1, t,
		 * u@d, x, y, ip, n1, 12.5, NULL, NULL) this gives session s1, user JID u@d, type x,
		 * subtype y, duration 12.5, and null error fields.
		 */
		private static ConnectionHistory readHistory(ResultSet rs) throws SQLException {
			ConnectionHistoryImpl ch = new ConnectionHistoryImpl();

			ch.sessionId = rs.getString(1);
			ch.timestamp = rs.getTimestamp(2);
			Optional.ofNullable(rs.getString(3))
					.map(BareJID::bareJIDInstanceNS)
					.ifPresent(ch::setUserJID);
			ch.type = rs.getString(4);
			ch.subtype = rs.getString(5);
			ch.clientIP = rs.getString(6);
			ch.clusterNode = rs.getString(7);
			ch.duration = rs.getDouble(8);
			ch.errorCondition = rs.getString(9);
			ch.errorMessage = rs.getString(10);

			return ch;
		}

		/**
		 * Same five-column mapping as readActive, used for the last-connections procedure.
		 */
		private static ConnectionHistory readLast(ResultSet rs) throws SQLException {
			ConnectionHistoryImpl ch = new ConnectionHistoryImpl();

			ch.sessionId = rs.getString(1);
			ch.timestamp = rs.getTimestamp(2);
			ch.clientIP = rs.getString(3);
			ch.clusterNode = rs.getString(4);
			ch.duration = rs.getDouble(5);

			return ch;
		}

		private String sessionId;

		private Date timestamp;

		private String clientIP;

		private String clusterNode;

		private Double duration;

		private BareJID userJID;

		private String type;

		private String subtype;

		private String errorCondition;

		private String errorMessage;

		@Override
		public String getSessionId() {
			return sessionId;
		}

		@Override
		public Date getTimestamp() {
			return timestamp;
		}

		@Override
		public String getClientIP() {
			return clientIP;
		}

		@Override
		public String getClusterNode() {
			return clusterNode;
		}

		@Override
		public Double getDuration() {
			return duration;
		}

		@Override
		public BareJID getUserJID() {
			return userJID;
		}

		private void setUserJID(BareJID userJID) {
			this.userJID = userJID;
		}

		@Override
		public String getType() {
			return type;
		}

		public String getSubtype() {
			return subtype;
		}

		public String getErrorConditon() {
			return errorCondition;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

	}

	// Maps one statistics row: counts from columns 1 to 3 and the average duration from column 4;
	// SQL NULL reads as 0 in each.
	public static class ConnectionStatisticsImpl
			implements ConnectionStatistics {

		private static ConnectionStatistics read(ResultSet rs) throws SQLException {
			ConnectionStatisticsImpl cs = new ConnectionStatisticsImpl();

			cs.numberOfConnections = rs.getInt(1);
			cs.numberOfDisconnections = rs.getInt(2);
			cs.numberOfConnectionFailures = rs.getInt(3);
			cs.avgConnectionDuration = rs.getDouble(4);

			return cs;
		}

		private Double avgConnectionDuration;

		private int numberOfConnections;

		private int numberOfDisconnections;

		private int numberOfConnectionFailures;

		@Override
		public int getNumberOfConnections() {
			return numberOfConnections;
		}

		@Override
		public int getNumberOfDisconnections() {
			return numberOfDisconnections;
		}

		@Override
		public int getNumberOfConnectionFailures() {
			return numberOfConnectionFailures;
		}

		@Override
		public Double getAvgConnectionDuration() {
			return avgConnectionDuration;
		}

	}

	@Override
	public String getName() {
		return name;
	}

	// Registers all eight procedure calls, then keeps the data source. If any registration throws,
	// the error is wrapped and dataRepository is left unchanged.
	@Override
	public void setDataSource(DataRepository dataSource) throws RepositoryException {
		try {
			dataSource.initPreparedStatement(APPEND_ENTRY_QUERY_KEY, appendQuery);
			dataSource.initPreparedStatement(GET_ACTIVE_CONNECTIONS_QUERY_KEY, getActiveConnectionsQuery);
			dataSource.initPreparedStatement(GET_LAST_CONNECTIONS_QUERY_KEY, getLastConnectionsQuery);
			dataSource.initPreparedStatement(GET_CONNECTIONS_STATS_QUERY_KEY, getConnectionsStatsQuery);
			dataSource.initPreparedStatement(GET_CONNECTIONS_STATES_QUERY_KEY, getConnectionsStatesQuery);
			dataSource.initPreparedStatement(GET_CONNECTED_USERS_QUERY_KEY, getConnectedUsersQuery);
			dataSource.initPreparedStatement(GET_DISCONNECTED_USERS_QUERY_KEY, getDisconnectedUsersQuery);
			dataSource.initPreparedStatement(MARK_USERS_FROM_CLUSTER_NODE_AS_DISCONNECTED_QUERY_KEY,
											 markUsersFromClusterNodeAsDisconnectedQuery);
			this.dataRepository = dataSource;
		} catch (SQLException e) {
			throw new RepositoryException("Failed to initialize " + getClass().getCanonicalName(), e);
		}
	}

	@Override
	public void append(Entry entry) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "adding entry for jid: {0}, session: {1}, ip: {2}, time: {3}, cluster node: {4}, type: {5}, subtype: {6}",
						new Object[] { entry.getUserJID(), entry.getSessionId(), entry.getClientIP(), entry.getWhen(), entry.getClusterNode(), entry.getType(), entry.getSubtype() });
			}
			
			// The int argument goes with the key to getPreparedStatement. If the same statement
			// object reaches another thread, the lock below keeps one caller's bindings from being
			// overwritten by another's before execute.
			PreparedStatement pst = dataRepository.getPreparedStatement(entry.hashCode(), APPEND_ENTRY_QUERY_KEY);
			synchronized (pst) {
				// 1 id
				pst.setString(1, entry.getId());
				// 2 sessionId
				pst.setString(2, entry.getSessionId());
				// 3 clientIp
				pst.setString(3, entry.getClientIP());
				// 4 clusterNode
				pst.setString(4, entry.getClusterNode());
				// 5 domain
				pst.setString(5, entry.getDomain());

				// A null user JID sends both slots as NULL; otherwise slot 6 gets the bare JID
				// text and slot 7 the resource.
				JID userJID = entry.getUserJID();
				if (userJID != null) {
					// 6 jid
					pst.setString(6, userJID.getBareJID().toString());
					// 7 resource					
					pst.setString(7, userJID.getResource());
				} else {
					// 6 jid
					pst.setString(6, null);
					// 7 resource					
					pst.setString(7, null);
				}

				// 8 when
				pst.setTimestamp(8, new Timestamp(entry.getWhen().getTime()));
				// 9 type
				pst.setString(9, entry.getType());
				// 10 subtype
				pst.setString(10, entry.getSubtype());
				// 11 stanzaId
				pst.setString(11, entry.getStanzaId());
				// 12 conversationId
				pst.setString(12, entry.getConversationId());
				// 13 errorCondition
				pst.setString(13, entry.getErrorCondition());
				// 14 errorMessage
				pst.setString(14, entry.getErrorMessage());

				// Runs only once all fourteen slots are set. entry.getWhen() must not be null:
				// building the Timestamp would throw NullPointerException, which the SQLException
				// handler does not wrap.
				pst.execute();
			}
		} catch (SQLException ex) {
			throw new RepositoryException("could not append entry to auditlog", ex);
		}
	}

	// Keeps no entries; callers get null, not an empty list.
	@Override
	public List<Entry> getCachedEntries(int offset, int limit) {
		return null;
	}

	// Returns one readActive row per result row, in the order the procedure returns them, or an
	// empty list. The statement is looked up with the JID itself, and a null JID fails at toString
	// with NullPointerException.
	@Override
	public List<ConnectionHistory> getActiveConnections(BareJID userJID) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "quering active connections of user " + userJID);
			}
			 
			List<ConnectionHistory> results = new ArrayList<>();
			PreparedStatement pst = dataRepository.getPreparedStatement(userJID, GET_ACTIVE_CONNECTIONS_QUERY_KEY);
			synchronized (pst) {
				// 1 jid
				pst.setString(1, userJID.toString());
				// 2 domain
				pst.setNull(2, Types.VARCHAR);
				// Rows are read while the lock is held, because executing the same statement again
				// would close this result set.
				ResultSet rs = pst.executeQuery();
				try {
					while (rs.next()) {
						results.add(ConnectionHistoryImpl.readActive(rs));
					}
				} finally {
					// Only the result set goes to release, and the finally runs even if mapping a
					// row throws.
					dataRepository.release(null, rs);
				}
			}

			return results;
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve list of active connections", ex);
		}
	}

	// Same flow as getActiveConnections against the last-connections procedure, with rows mapped
	// by readLast.
	@Override
	public List<ConnectionHistory> getLastConnections(BareJID userJID) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "quering last active connections of user " + userJID);
			}

			List<ConnectionHistory> results = new ArrayList<>();
			PreparedStatement pst = dataRepository.getPreparedStatement(userJID, GET_LAST_CONNECTIONS_QUERY_KEY);
			synchronized (pst) {
				// 1 jid
				pst.setString(1, userJID.toString());
				// 2 domain
				pst.setNull(2, Types.VARCHAR);
				ResultSet rs = pst.executeQuery();
				try {
					while (rs.next()) {
						results.add(ConnectionHistoryImpl.readLast(rs));
					}
				} finally {
					dataRepository.release(null, rs);
				}
			}

			return results;
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve list of last connections", ex);
		}
	}

	// Returns the first row as statistics, or null when the procedure returns no rows; further
	// rows are ignored. Both bounds must be non-null, since getTime is called on them.
	@Override
	public ConnectionStatistics getConnectionStatistics(BareJID userJID, Date from, Date to) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "quering connection statistics of user {0} between {1} and {2}",
						new Object[] { userJID, from, to });
			}
			PreparedStatement pst = dataRepository.getPreparedStatement(userJID, GET_CONNECTIONS_STATS_QUERY_KEY);
			synchronized (pst) {
				// 1 jid
				pst.setString(1, userJID.toString());
				// 2 from
				pst.setTimestamp(2, new Timestamp(from.getTime()));
				// 3 to
				pst.setTimestamp(3, new Timestamp(to.getTime()));
				ResultSet rs = pst.executeQuery();
				try {
					if (rs.next()) {
						// Returning here still runs the finally, so the result set is released
						// before the value leaves the method.
						return ConnectionStatisticsImpl.read(rs);
					}
				} finally {
					dataRepository.release(null, rs);
				}
			}
			return null;
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve connection statistics", ex);
		}
	}

	// Lists every row the history procedure returns for the user between from and to; readHistory
	// fills user JID, type, subtype and error fields, and the domain goes as NULL.
	@Override
	public List<ConnectionHistory> getConnectionHistory(BareJID userJID, Date from, Date to) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "quering connections history of user {0} between {1} and {2}",
						new Object[] { userJID, from, to });
			}

			List<ConnectionHistory> result = new ArrayList<>();

			PreparedStatement pst = dataRepository.getPreparedStatement(userJID, GET_CONNECTIONS_STATES_QUERY_KEY);
			synchronized (pst) {
				// 1 jid
				pst.setString(1, userJID.toString());
				// 2 domain
				pst.setNull(2, Types.VARCHAR);
				// 3 from
				pst.setTimestamp(3, new Timestamp(from.getTime()));
				// 4 to
				pst.setTimestamp(4, new Timestamp(to.getTime()));
				ResultSet rs = pst.executeQuery();
				try {
					while (rs.next()) {
						result.add(ConnectionHistoryImpl.readHistory(rs));
					}
				} finally {
					dataRepository.release(null, rs);
				}
			}

			return result;
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve list of last connections", ex);
		}

	}

	// Maps each row with ConnectionEntryImpl.read. The statement key uses domain.hashCode(), so a
	// null domain throws NullPointerException before any SQL runs; a null filter is sent as NULL.
	@Override
	public List<ConnectionEntry> getConnectedUsers(String domain, String userNameFilter) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "quering list of connected users for domain {0} matching filter {1}",
						new Object[] { domain, userNameFilter });
			}

			List<ConnectionEntry> result = new ArrayList<>();
			PreparedStatement pst = dataRepository.getPreparedStatement(domain.hashCode(), GET_CONNECTED_USERS_QUERY_KEY);
			synchronized (pst) {
				// 1 domain
				pst.setString(1, domain);
				// 2 userNameFilter
				pst.setString(2, userNameFilter);
				ResultSet rs = pst.executeQuery();
				try {
					while (rs.next()) {
						result.add(ConnectionEntryImpl.read(rs));
					}
				} finally {
					dataRepository.release(null, rs);
				}
			}

			return result;
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve list of connected users", ex);
		}

	}

	// Mirrors getConnectedUsers against the disconnected-users procedure, with the same null
	// rules.
	@Override
	public List<ConnectionEntry> getDisconnectedUsers(String domain, String userNameFilter) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "quering list of disconnected users for domain {0} matching filter {1}",
						new Object[] { domain, userNameFilter });
			}

			List<ConnectionEntry> result = new ArrayList<>();
			PreparedStatement pst = dataRepository.getPreparedStatement(domain.hashCode(), GET_DISCONNECTED_USERS_QUERY_KEY);
			synchronized (pst) {
				// 1 domain
				pst.setString(1, domain);
				// 2 userNameFilter
				pst.setString(2, userNameFilter);
				ResultSet rs = pst.executeQuery();
				try {
					while (rs.next()) {
						result.add(ConnectionEntryImpl.read(rs));
					}
				} finally {
					dataRepository.release(null, rs);
				}
			}

			return result;
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve list of disconnected users", ex);
		}
	}

	// Runs the cluster node shutdown procedure once with the node name and the timestamp, reading
	// nothing back; both arguments must be non-null.
	@Override
	public void markUsersAsDisconnected(String clusterNode, Date timestamp) throws RepositoryException {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "marking all users connected to cluster node {0} as disconnected with timestamp {1}",
						new Object[] { clusterNode, timestamp });
			}
			PreparedStatement pst = dataRepository.getPreparedStatement(clusterNode.hashCode(),
					MARK_USERS_FROM_CLUSTER_NODE_AS_DISCONNECTED_QUERY_KEY);
			synchronized (pst) {
				// 1 cluster node
				pst.setString(1, clusterNode);
				// 2 timestamp
				pst.setTimestamp(2, new Timestamp(timestamp.getTime()));
				pst.execute();
			}
		} catch (SQLException ex) {
			throw new RepositoryException("could not retrieve list of disconnected users", ex);
		}
	}

}
