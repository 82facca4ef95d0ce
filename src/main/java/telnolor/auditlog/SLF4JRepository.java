/*
 * Writes each audit log entry to an SLF4J debug logger as one line of single-quoted key/value
 * pairs, sorted by key. The line is built only when debug output is enabled. The cached-entry
 * query returns null.
 */
package telnolor.auditlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;

@Bean(name = "slf4jRepository", parent = AuditLogComponent.class, active = true)
public class SLF4JRepository implements LogRepository {

	private static final Logger LOG = LoggerFactory.getLogger(SLF4JRepository.class);

	@ConfigField(desc = "Repository name")
	private String name;

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again; e.g. a'b\ becomes a\'b\\. Null passes through as null.
	 */
	protected static String escapeJsonString(String string) {
		if (string == null) {
			return null;
		}
		return string.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void append(Entry entry) {
		// The check skips building the string when debug is off, so entries then cost no
		// formatting.
		if (LOG.isDebugEnabled()) {
			String json = toJson(entry);
			if (json != null) {
				LOG.debug(json);
			}
		}
	}

	@Override
	public List<Entry> getCachedEntries(int offset, int limit) {
		return null;
	}

	protected String toJson(Entry entry) {
		StringBuilder sb = new StringBuilder();

		Map<String, String> map = entry.getValues();

		// Sorting gives a fixed field order, e.g. {b=2, a=1} prints as { 'a':'1', 'b':'2' }.
		List<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys);

		sb.append("{ ");
		boolean first = true;
		for (String k : keys) {
			String v = map.get(k);
			if (!first) {
				sb.append(", ");
			} else {
				first = false;
			}
			k = escapeJsonString(k);
			v = escapeJsonString(v);
			sb.append("'").append(k).append("'").append(":");
			if (v != null) {
				sb.append("'").append(v).append("'");
			} else {
				// A null value prints as the bare word null, unquoted, while keys are always
				// quoted.
				sb.append("null");
			}
		}
		sb.append(" }");

		return sb.toString();
	}

}
