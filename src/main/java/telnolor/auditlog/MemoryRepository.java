/*
 * Keeps the newest audit entries in memory, up to the configured limit, and drops the oldest
 * first.
 */
package telnolor.auditlog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;

@Bean(name = "memoryRepository", parent = AuditLogComponent.class, active = false)
public class MemoryRepository
		implements LogRepository {

	private final LinkedList<Entry> entries = new LinkedList<>();
	@ConfigField(desc = "Repository name") private String	  name;

	@ConfigField(desc = "Limit of entries kept in repository") private int limit = 10000;

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Each append adds one entry, so removing one is enough to stay within the limit.
	 */
	@Override
	public synchronized void append(Entry entry) {
		entries.offer(entry);
		if (entries.size() > limit) {
			entries.poll();
		}
	}

	/**
	 * offset counts back from the newest entry, and the limit parameter hides the field. With 10
	 * entries, offset 2 and limit 3, the copy holds indices 5 to 7. An offset past the end gives
	 * an empty list, and a limit larger than what remains is cut down.
	 */
	@Override
	public synchronized List<Entry> getCachedEntries(int offset, int limit) {
		offset = entries.size() - offset;
		if (offset < 0) {
			offset = 0;
		}
		if (offset - limit < 0) {
			limit = offset;
		}

		return new ArrayList<>(entries.subList(offset - limit, offset));
	}
}
