/*
 * Picks the LogSearchableRepository class that suits the configured data source, then forwards
 * queries, append and markUsersAsDisconnected to that delegate through getRepository. After the
 * base initialization, and again before the base unregistration, it marks users of this host's
 * cluster node as disconnected. The DNS resolver's default host serves as the node name. A failure
 * there is logged as a warning and does not stop either step.
 */
package telnolor.auditlog;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DBInitException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceHelper;
import telnolor.db.beans.SDRepositoryBean;
import telnolor.kernel.beans.Bean;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.xmpp.jid.BareJID;

/**
 * Searchable log repository bean delegating all calls to the repository
 * selected for the configured data source.
 */
@Bean(name = "searchableRepository", parent = AuditLogComponent.class, active = false)
public class LogSearchableSDRepositoryBean
		extends SDRepositoryBean<LogSearchableRepository>
		implements LogSearchableRepository {

	private static final Logger log = Logger.getLogger(LogSearchableSDRepositoryBean.class.getCanonicalName());

	/**
	 * The base initialization runs before the mark call, which goes through getRepository; the
	 * current time is used as the disconnect timestamp.
	 */
	@Override
	public void initialize() {
		super.initialize();

		String clusterNode = DNSResolverFactory.getInstance()
				.getDefaultHost();
		try {
			markUsersAsDisconnected(clusterNode, new Date());
		} catch (RepositoryException ex) {
			log.log(Level.WARNING, "could not update users from node " + clusterNode + " as disconnected", ex);
		}

	}

	/**
	 * The mark runs before the base unregistration, while the delegate is still reachable through
	 * getRepository.
	 */
	@Override
	public void beforeUnregister() {
		String clusterNode = DNSResolverFactory.getInstance()
				.getDefaultHost();
		try {
			markUsersAsDisconnected(clusterNode, new Date());
		} catch (RepositoryException ex) {
			log.log(Level.WARNING, "could not update users from node " + clusterNode + " as disconnected", ex);
		}
		super.beforeUnregister();
	}

	@Override
	public List<ConnectionHistory> getActiveConnections(BareJID userJID) throws RepositoryException {
		return getRepository().getActiveConnections(userJID);
	}

	@Override
	public List<ConnectionHistory> getLastConnections(BareJID userJID) throws RepositoryException {
		return getRepository().getLastConnections(userJID);
	}

	@Override
	public ConnectionStatistics getConnectionStatistics(BareJID userJID, Date from, Date to) throws RepositoryException {
		return getRepository().getConnectionStatistics(userJID, from, to);
	}

	@Override
	public List<ConnectionHistory> getConnectionHistory(BareJID userJID, Date from, Date to) throws RepositoryException {
		return getRepository().getConnectionHistory(userJID, from, to);
	}

	@Override
	public List<ConnectionEntry> getConnectedUsers(String domain, String filter) throws RepositoryException {
		return getRepository().getConnectedUsers(domain, filter);
	}

	@Override
	public List<ConnectionEntry> getDisconnectedUsers(String domain, String filter) throws RepositoryException {
		return getRepository().getDisconnectedUsers(domain, filter);
	}

	@Override
	public void markUsersAsDisconnected(String clusterNode, Date timestamp) throws RepositoryException {
		getRepository().markUsersAsDisconnected(clusterNode, timestamp);
	}

	@Override
	public void append(Entry entry) throws RepositoryException {
		getRepository().append(entry);
	}

	/**
	 * Not forwarded to the delegate; always returns null.
	 */
	@Override
	public List<Entry> getCachedEntries(int offset, int limit) {
		return null;
	}

	/**
	 * Ignores the data source passed in; data access goes only through the delegate returned by
	 * getRepository.
	 */
	@Override
	public void setDataSource(DataSource dataSource) throws RepositoryException {
	}

	/**
	 * The class is chosen from the data source's resource URI; JDBCRepository, for example,
	 * declares jdbc:mysql:.* as the URIs it supports.
	 */
	@Override
	protected Class<?> findClassForDataSource(DataSource dataSource) throws DBInitException {
		return DataSourceHelper.getDefaultClass(LogSearchableRepository.class, dataSource.getResourceUri());
	}

}
