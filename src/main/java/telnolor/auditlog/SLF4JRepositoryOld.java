/*
 * Writes audit log entries to an SLF4J debug logger in the same line format as the active
 * repository, but first reshapes each entry's values. It adds an allowed flag, renames some
 * fields, joins type and subtype, and drops error fields from auth entries. The bean is registered
 * as inactive.
 */
package telnolor.auditlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.xmpp.Authorization;

@Bean(name = "slf4jRepositoryOld", parent = AuditLogComponent.class, active = false)
public class SLF4JRepositoryOld implements LogRepository {

	private static final Logger LOG = LoggerFactory.getLogger(SLF4JRepositoryOld.class);

	/**
	 * Error conditions that count as a denial; any other condition, or none, yields allowed=true.
	 */
	private static final Set<String> DENIED_CONDITIONS;

	static {
		Set<String> set = new CopyOnWriteArraySet<>();
		set.add(Authorization.NOT_AUTHORIZED.getCondition());
		set.add(Authorization.FORBIDDEN.getCondition());
		set.add(Authorization.NOT_ALLOWED.getCondition());
		set.add(Authorization.PAYMENT_REQUIRED.getCondition());
		set.add(Authorization.POLICY_VIOLATION.getCondition());
		set.add(Authorization.RESOURCE_CONSTRAINT.getCondition());
		set.add(Authorization.SUBSCRIPTION_REQUIRED.getCondition());
		DENIED_CONDITIONS = Collections.unmodifiableSet(set);
	}

	@ConfigField(desc = "Repository name")
	private String name;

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
		if (LOG.isDebugEnabled()) {
			String json = toJson(toMap(entry));
			if (json != null) {
				LOG.debug(json);
			}
		}
	}

	@Override
	public List<Entry> getCachedEntries(int offset, int limit) {
		return null;
	}

	protected Map<String, String> toMap(Entry entry) {
		// The values are copied so that the renames and removals below leave the entry's own map
		// unchanged.
		Map<String, String> map = new HashMap<>(entry.getValues());
		String errorCondition = map.get("errorCondition");
		// E.g. the FORBIDDEN condition gives allowed=false, while a condition outside the set or
		// no condition gives true.
		map.put("allowed", errorCondition != null ? DENIED_CONDITIONS.contains(errorCondition) ? "false" : "true" : "true");
		// clusterNode is renamed to serverName, replacing any serverName already present.
		String clusterNode = map.remove("clusterNode");
		if (clusterNode != null) {
			map.put("serverName", clusterNode);
		}
		String subtype = map.get("subtype");
		if (subtype != null) {
			// E.g. type auth with subtype login gives auth.login; if type is absent, the result is
			// null. plus the subtype.
			map.put("type", map.get("type") + "." + subtype);
		}
		// Type is read after the join, so the auth. prefix test sees the combined type.
		String type = map.get("type");
		if (type != null && type.startsWith("auth.")) {
			// remove error fields only for authentication logs
			String message = map.remove("errorMessage");
			if (message != null) {
				map.put("cause", message);
			}
			map.remove("errorCode");
			map.remove("errorCondition");
		}
		// conversationId is renamed to callId for every entry type, not just auth ones.
		String conversationId = map.remove("conversationId");
		if (conversationId != null) {
			map.put("callId", conversationId);
		}
		return map;
	}

	/**
	 * The format matches the active repository: sorted, single-quoted pairs with null left
	 * unquoted.
	 */
	protected String toJson(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();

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
				sb.append("null");
			}
		}
		sb.append(" }");

		return sb.toString();
	}

}
