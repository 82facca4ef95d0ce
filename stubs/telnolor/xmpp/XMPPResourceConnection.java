/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

import java.util.HashMap;
import java.util.Map;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/** A session of a client connection (or the server's own session) and what it holds. */
public class XMPPResourceConnection {

	private final JID connectionId;
	private final String sessionId;
	private final boolean serverSession;
	private final Map<String, Object> sessionData = new HashMap<>();
	private JID userJID;

	/** Host side: connectionId is like c2s@host/localIP_localPort_clientIP_clientPort, or null while unset. */
	public XMPPResourceConnection(JID connectionId, String sessionId, boolean serverSession) {
		this.connectionId = connectionId;
		this.sessionId = sessionId;
		this.serverSession = serverSession;
	}

	/** Host side: the user has logged in. */
	public void authorizeJID(JID userJID) {
		this.userJID = userJID;
	}

	public boolean isServerSession() {
		return serverSession;
	}

	public boolean isAuthorized() {
		return userJID != null;
	}

	public JID getConnectionId() throws NoConnectionIdException {
		if (connectionId == null) {
			throw new NoConnectionIdException("Connection id is not set");
		}
		return connectionId;
	}

	public JID getJID() throws NotAuthorizedException {
		if (userJID == null) {
			throw new NotAuthorizedException("Session is not authorized yet");
		}
		return userJID;
	}

	public boolean isUserId(BareJID bareJID) throws NotAuthorizedException {
		return getJID().getBareJID().equals(bareJID);
	}

	public String getSessionId() {
		return sessionId;
	}

	public Object getSessionData(String key) {
		return sessionData.get(key);
	}

	public void putSessionData(String key, Object value) {
		sessionData.put(key, value);
	}
}
