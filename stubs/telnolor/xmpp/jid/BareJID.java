/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp.jid;

import java.util.Objects;

public class BareJID {

	private final String localpart;
	private final String domain;

	public static BareJID bareJIDInstanceNS(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return new BareJID(at < 0 ? null : bare.substring(0, at), bare.substring(at + 1));
	}

	BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BareJID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(localpart, domain);
	}
}
