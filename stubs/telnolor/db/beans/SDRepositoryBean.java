/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.db.beans;

import java.sql.SQLException;

import telnolor.db.DBInitException;
import telnolor.db.DataRepository;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;

/** A bean that opens the data source at its uri and hands it to the repository class chosen for it. */
public abstract class SDRepositoryBean<T>
		implements Initializable, UnregisterAware {

	@ConfigField(desc = "Bean name")
	private String name;
	@ConfigField(desc = "Data source URI")
	private String uri;
	private DataRepository dataSource;
	private T repository;

	protected abstract Class<?> findClassForDataSource(DataSource dataSource) throws DBInitException;

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void initialize() {
		try {
			dataSource = new DataRepository(uri);
			repository = (T) findClassForDataSource(dataSource).getDeclaredConstructor().newInstance();
			((DataSourceAware) repository).setDataSource(dataSource);
		} catch (Exception ex) {
			throw new IllegalStateException("Could not open repository at " + uri, ex);
		}
	}

	public String getName() {
		return name;
	}

	public T getRepository() {
		return repository;
	}

	@Override
	public void beforeUnregister() {
		try {
			dataSource.close();
		} catch (SQLException ex) {
			throw new IllegalStateException("Could not close " + uri, ex);
		}
	}
}
