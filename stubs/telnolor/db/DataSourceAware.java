/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.db;

import telnolor.component.exceptions.RepositoryException;

public interface DataSourceAware<DS extends DataSource> {

	void setDataSource(DS dataSource) throws RepositoryException;
}
