/*
 * Watches packets passing through user sessions and turns them into audit entries, each queued as
 * an iq append stanza sent from componentJid in the namespace that AuditLogComponent handles.
 * filter first applies the configured LoggingLevel through shouldLogPacket. It then routes auth,
 * challenge and response elements to processAuthPackets and everything else to
 * processOtherPackets. Both read the reply packets already in the results queue to learn the
 * outcome, and they add the audit packet to that same queue. stopped records a disconnect. The
 * chosen auth mechanism is carried between stages in the session data key audit-log#mechanism.
 */
package telnolor.auditlog;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.db.NonAuthUserRepository;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.server.Packet;
import telnolor.server.xmppsession.SessionManager;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPPacketFilterIfc;
import telnolor.xmpp.XMPPProcessor;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPStopListenerIfc;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = AuditLogProcessor.COMPONENT_NAME, parent = SessionManager.class, active = false)
public class AuditLogProcessor
		extends XMPPProcessor
		implements XMPPPacketFilterIfc, XMPPStopListenerIfc {

	private static final Logger LOG = Logger.getLogger(AuditLogProcessor.class.getCanonicalName());

	public static final String COMPONENT_NAME = "audit-log";

	public static final String XMLNS = "http://telnolor.org/protocol/auditlog";

	private static final String ONLY_USER_PACKETS_KEY = "only-user-packets";

	private static final String ONLY_FROM_USER_CONNECTION_KEY = "only-from-user-connection";

	private static final String AUTH = "auth";

	private static final String CHALLENGE = "challenge";

	private static final String RESPONSE = "response";

	private static final String SUCCESS = "success";

	private static final String FAILURE = "failure";

	private static final String TYPE = "type";

	private static final String FROM = "from";

	private static final String TO = "to";

	private static final String[] JINGLE_PATH = {"iq", "jingle"};

	private static final String JINGLE_XMLNS = "urn:xmpp:jingle:1";

	private static final String[] MESSAGE_THREAD_PATH = {"message", "thread"};

	/**
	 * Both vcard-temp paths match the vCard element in either letter case; the lowercase vcard
	 * path is checked against the vCard 4 namespace instead.
	 */
	private static final String[] VCARD_PATH = {"iq", "vCard"};

	private static final String[] VCARD_UPPER_PATH = {"iq", "VCARD"};

	private static final String VCARD_TEMP_XMLNS = "vcard-temp";

	private static final String[] VCARD_LOWER_PATH = {"iq", "vcard"};

	private static final String VCARD4_XMLNS = "urn:ietf:params:xml:ns:vcard-4.0";

	/**
	 * Define logging level:
	 * <p>
	 * All - log all packets passing by
	 * <p>
	 * UserPackets - log only packets sent from/to user connections
	 * <p>
	 * UserPacketsSentByUser - log only packets that are sent directly by user's
	 * connection
	 * <p>
	 * Authentication - log only authentication stages
	 */
	public enum LoggingLevel {
		All,
		UserPackets,
		UserPacketsSentByUser,
		Authentication
	}

	/**
	 * This is the sender of every append packet, and its domain becomes each entry's clusterNode.
	 * By default the local part is audit-log at the resolver's default host.
	 */
	@ConfigField(desc = "Component JID", alias = "component-jid")
	private JID componentJid = null;
	/**
	 * Selects the branch taken in shouldLogPacket; UserPacketsSentByUser is the default.
	 */
	@ConfigField(desc = "Logging level", alias = "logging-level")
	private LoggingLevel loggingLevel = LoggingLevel.UserPacketsSentByUser;

	private final SimpleDateFormat dateFormat;

	public AuditLogProcessor() {
		this.componentJid = JID.jidInstanceNS(COMPONENT_NAME, DNSResolverFactory.getInstance().getDefaultHost(), null);
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String id() {
		return COMPONENT_NAME;
	}

	@Override
	public void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo, Queue<Packet> results) {
		if (packet == null) {
			return;
		}

		// Packets seen without a session are never logged, not even at level All.
		if (session == null) {
			return;
		}

		if (!shouldLogPacket(packet, session)) {
			return;
		}

		// Only auth, response and challenge take the authentication path. Any other element,
		// including success or failure when they pass filter themselves, is logged by
		// processOtherPackets.
		switch (packet.getElemName()) {
			case AUTH:
			case RESPONSE:
			case CHALLENGE:
				processAuthPackets(packet, session, results);
				break;
			default:
				processOtherPackets(packet, session, results);
				break;
		}
	}

	@Override
	public void stopped(XMPPResourceConnection session, Queue<Packet> results, Map<String, Object> settings) {
		// A disconnect is recorded as an auth entry with subtype disconnected; newBuilder fills in
		// the user, session and connection ids from the ending session.
		results.offer(newBuilder(session, AUTH, null).ofSubtype("disconnected").buildAppendPacket(componentJid));
	}

	/**
	 * Starts from the element name and folds the four subscription presence types into subscribe.
	 * It then overrides the result with vcard or jingle when the iq child matches. For example, a
	 * presence of type subscribed gives subscribe, and an iq holding jingle in urn:xmpp:jingle:1
	 * gives jingle.
	 */
	protected String getEntryTypeFromPacket(Packet packet) {
		String type = packet.getElemName();
		if (type == "presence" && packet.getType() != null) {
			switch (packet.getType()) {
				case subscribe:
				case subscribed:
				case unsubscribe:
				case unsubscribed:
					type = "subscribe";
					break;
				default:
					break;
			}
		}
		if (packet.isXMLNSStaticStr(VCARD_PATH, VCARD_TEMP_XMLNS) ||
				packet.isXMLNSStaticStr(VCARD_UPPER_PATH, VCARD_TEMP_XMLNS) ||
				packet.isXMLNSStaticStr(VCARD_LOWER_PATH, VCARD4_XMLNS)) {
			type = "vcard";
		} else if (packet.isXMLNSStaticStr(JINGLE_PATH, JINGLE_XMLNS)) {
			type = "jingle";
		}
		return type;
	}

	/**
	 * Identity hook applied in newBuilder; a subclass can override it to rename entry types before
	 * they are stored.
	 */
	protected String mapType(String type) {
		return type;
	}

	/**
	 * Server sessions pass only at level All. At level Authentication, every packet of a session
	 * that is not yet authorized is considered, but once the session is authorized only auth,
	 * challenge, response, success and failure remain. Packets that remain then face the
	 * sent-by-user connection check.
	 */
	protected boolean shouldLogPacket(Packet packet, XMPPResourceConnection session) {
		switch (loggingLevel) {
			case All:
				return true;
			case UserPackets:
				return !session.isServerSession() && shouldLogForConnection(packet, session, false);
			case UserPacketsSentByUser:
				return !session.isServerSession() && shouldLogForConnection(packet, session, true);
			case Authentication:
				if (session.isServerSession()) {
					return false;
				} else if (session.isAuthorized()) {
					switch (packet.getElemName()) {
						case AUTH:
						case CHALLENGE:
						case RESPONSE:
						case SUCCESS:
						case FAILURE:
							break;
						default:
							return false;
					}
				}
				return shouldLogForConnection(packet, session, true);
		}
		return false;
	}

	/**
	 * A packet whose packetFrom equals this connection's id passes. Any other packet must have no
	 * to address or be addressed to the session's user. With sentByUser set, that branch returns
	 * the same equality, which is false there, so only packets from the connection itself pass.
	 */
	private boolean shouldLogForConnection(Packet packet, XMPPResourceConnection connection, boolean sentByUser) {
		try {
			JID connId = connection.getConnectionId();
			if (!connId.equals(packet.getPacketFrom())) {
				JID packetTo = packet.getStanzaTo();
				if (packetTo == null || connection.isUserId(packetTo.getBareJID())) {
					if (sentByUser) {
						return connId.equals(packet.getPacketFrom());
					}
					return true;
				}
				return false;
			}
		} catch (NoConnectionIdException e) {
			LOG.log(Level.FINE,
					"This should not happen, this is not a server session and still connection id is not set: " +
							connection + ", packet: " + packet, e);
			return true;
		} catch (NotAuthorizedException ex) {
			LOG.log(Level.FINE,
					"Packet to a user session which is not yet authenticated: " + connection + ", packet: " + packet);
			return true;
		}
		return true;
	}

	/**
	 * nextMechanism is the auth element's mechanism attribute, the stored session value for a
	 * challenge, and null for a response. It is written to audit-log#mechanism whenever a queued
	 * reply is a response element. A success or failure reply in the queue produces an auth entry
	 * whose subtype is that reply's name.
	 */
	private void processAuthPackets(Packet packet, XMPPResourceConnection connection, Queue<Packet> queue) {
		String nextMechanism = null;
		switch (packet.getElemName()) {
			case AUTH:
				nextMechanism = packet.getAttributeStaticStr("mechanism");
				break;
			case CHALLENGE:
				// mechanism remembered in session data
				nextMechanism = connection != null ? (String) connection.getSessionData("audit-log#mechanism")
												   : null;
				break;
		}

		// New packets are created lazily and added after the loop, since offering to the queue
		// while iterating over it could disturb the iteration.
		Queue<Packet> newPackets = null;
		// packets sent in reply
		for (Packet outPacket : queue) {
			switch (outPacket.getElemName()) {
				case RESPONSE: {
					if (connection != null) {
						connection.putSessionData("audit-log#mechanism", nextMechanism);
					} else {
						if (LOG.isLoggable(Level.FINE)) {
							LOG.log(Level.FINE, "authorization packet without session, should not happen: {0}",
									packet.toString());
						}
					}
					break;
				}
				case SUCCESS: {
					try {
						Entry.Builder builder = newBuilder(connection, AUTH, null).ofSubtype(outPacket.getElemName());
						if (newPackets == null) {
							newPackets = new ArrayDeque<Packet>();
						}
						newPackets.offer(builder.buildAppendPacket(componentJid));
					} catch (Exception ex) {
						LOG.log(Level.SEVERE, "exception during creation of auditlog entry", ex);
					}
					break;
				}
				case FAILURE: {
					try {
						// The failure's text child, if present, becomes the message, while the
						// condition and code always come from Authorization.NOT_AUTHORIZED,
						// whatever the failure element holds.
						Element error = outPacket.getElement().getChild("text");
						String errorMsg = error == null ? null : error.getCData();
						Entry.Builder builder = newBuilder(connection, AUTH, null).ofSubtype(outPacket.getElemName())
								.withError(Authorization.NOT_AUTHORIZED, errorMsg);
						if (newPackets == null) {
							newPackets = new ArrayDeque<Packet>();
						}
						newPackets.offer(builder.buildAppendPacket(componentJid));
					} catch (Exception ex) {
						LOG.log(Level.SEVERE, "exception during creation of auditlog entry", ex);
					}
					break;
				}
			}
		}

		if (newPackets != null) {
			queue.addAll(newPackets);
		}
	}

	/**
	 * An entry is made only when the session already queued at least one reply; with an empty
	 * results queue nothing is recorded.
	 */
	private void processOtherPackets(Packet packet, XMPPResourceConnection connection, Queue<Packet> queue) {
		if (queue.isEmpty()) {
			return;
		}

		String type = getEntryTypeFromPacket(packet);

		Entry.Builder builder = newBuilder(connection, type, packet.getAttributeStaticStr("id"))
				.from(packet.getStanzaFrom()).to(packet.getStanzaTo());

		// A message takes its conversation id from the thread text, and a jingle takes it from the
		// sid attribute of the jingle element.
		switch (type) {
			default:
				break;
			case "message":
				builder.withConversationId(packet.getElemCDataStaticStr(MESSAGE_THREAD_PATH));
				break;
			case "jingle":
				builder.withConversationId(packet.getAttributeStaticStr(JINGLE_PATH, "sid"));
				break;
		}

		// For a non-error stanza, the first queued reply with an error child supplies
		// errorCondition, errorCode and errorMessage. An incoming error stanza is not matched
		// against replies.
		if (packet.getType() != StanzaType.error) {
			for (Packet outPacket : queue) {
				if (applyError(builder, outPacket)) {
					break;
				}
			}
		}
		queue.offer(builder.buildAppendPacket(componentJid));
	}

	private boolean applyError(Entry.Builder builder, Packet packet) {
		Element errorEl = packet.getElement().getChild("error");
		if (errorEl == null) {
			return false;
		}

		builder.withError(errorEl);

		return true;
	}

	/**
	 * An authorized session contributes its full JID; before authorization, the bare JID stored
	 * under authentication-jid is used if present. The session id and connection id are then
	 * added. If a NoConnectionIdException is thrown, it is logged and the connection id is left
	 * out, but any user JID already set is kept. A null stanzaId is not stored.
	 */
	private Entry.Builder newBuilder(XMPPResourceConnection session, String type, String stanzaId) {
		Entry.Builder builder = new Entry.Builder();
		if (session != null) {
			try {
				if (session.isAuthorized()) {
					try {
						builder.withUserJID(session.getJID());
					} catch (NotAuthorizedException ex) {
						LOG.log(Level.SEVERE, "should not happen", ex);
					}
				} else {
					BareJID userJID = (BareJID) session.getSessionData("authentication-jid");
					if (userJID != null) {
						builder.withUserJID(JID.jidInstance(userJID));
					}
				}
				builder.withSessionId(session.getSessionId()).withConnectionId(session.getConnectionId());
			} catch (NoConnectionIdException e) {
				LOG.log(Level.SEVERE, "should not happen", e);
			}
		}
		return builder.withStanzaId(stanzaId).ofType(mapType(type)).onClusterNode(componentJid.getDomain());
	}
}
