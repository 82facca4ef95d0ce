/*
 * Basic audit log store contract: a configured name, appending entries and reading cached ones.
 */
package telnolor.auditlog;

import java.util.List;

import telnolor.component.exceptions.RepositoryException;

public interface LogRepository {
	
	String getName();

	void append(Entry entry) throws RepositoryException;
	
	List<Entry> getCachedEntries(int offset, int limit);
			
}
