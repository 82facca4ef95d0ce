/*
 * Runs the audit-log plug-in end to end inside one kernel. It enables the memory, old SLF4J and
 * searchable repositories, starts the plug-in, and then sends these through the session manager: a
 * successful login, a chat message, a vCard request answered with an error, a logout and a failed
 * login. Next it sends an admin retrieve request to the component and asks the searchable
 * repository about the user's connections inside a time window taken around that activity. The
 * activator has to start before any kernel instance is looked up, and it stops at the end.
 */
package telnolor.example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import telnolor.auditlog.Activator;
import telnolor.auditlog.AuditLogComponent;
import telnolor.auditlog.LogSearchableRepository;
import telnolor.auditlog.LogSearchableRepository.ConnectionEntry;
import telnolor.auditlog.LogSearchableRepository.ConnectionHistory;
import telnolor.auditlog.LogSearchableRepository.ConnectionStatistics;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.server.xmppsession.SessionManager;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Does the server's part: loads the plug-in, runs a user's session and a failed login through the session manager,
 * asks the component and its searchable repository, and unloads the plug-in.
 */
public class AuditLogExample {

	/**
	 * Bare JID of the one user whose sessions are played here; every repository query below asks
	 * about it.
	 */
	private static final BareJID ALICE = BareJID.bareJIDInstanceNS("alice@example.com");

	public static void main(String[] args) throws Exception {
		// The window starts one second before now, so entries logged just after this point stay
		// inside the range given to the statistics and history queries.
		Date from = new Date(System.currentTimeMillis() - 1000);
		Map<String, Object> config = new HashMap<>();
		config.put("audit-log/active", "true");
		config.put("audit-log/admins", "admin@example.com");
		config.put("audit-log/memoryRepository/active", "true");
		config.put("audit-log/slf4jRepositoryOld/active", "true");
		config.put("audit-log/searchableRepository/active", "true");
		// The auditlog.db.uri system property can override the database URI; the searchable
		// repository needs a reachable database there.
		config.put("audit-log/searchableRepository/uri",
				   System.getProperty("auditlog.db.uri", "jdbc:mysql://localhost:3306/test?user=root&password="));
		// Turns on the session manager's audit-log processor, through which the sessions played
		// below are logged.
		config.put("sess-man/audit-log/active", "true");
		Kernel kernel = new Kernel(config);
		Activator activator = new Activator();
		// Starting the activator puts the plug-in's instances into the kernel, so the two lookups
		// must come after it.
		activator.start(kernel);
		SessionManager sessionManager = (SessionManager) kernel.getInstance("sess-man");
		AuditLogComponent component = (AuditLogComponent) kernel.getInstance("audit-log");

		XMPPResourceConnection session = login(sessionManager, "192.168.1.7", true);
		Packet message = Packet.packetInstance("<message from='alice@example.com/laptop' to='bob@example.com' " +
													   "id='m1' type='chat'><body>Hi Bob</body><thread>t1</thread></message>",
											   session.getConnectionId());
		// A message is passed both as the incoming packet and as its own result.
		sessionManager.process(session, message, message);
		Packet iq = Packet.packetInstance("<iq from='alice@example.com/laptop' to='bob@example.com' id='v1' " +
												  "type='get'><vCard xmlns='vcard-temp'/></iq>", session.getConnectionId());
		// The result is an item-not-found error built from the request, so its condition and its
		// text are what the entry records.
		sessionManager.process(session, iq, Authorization.ITEM_NOT_FOUND.getResponseMessage(iq, "No vCard", true));
		// Closing logs a disconnection, which ends the session that the searchable repository then
		// reports with a duration.
		sessionManager.close(session);
		// The failing login comes from a second address; its session is not kept because it never
		// authorized.
		login(sessionManager, "192.168.1.8", false);
		Date to = new Date(System.currentTimeMillis() + 1000);

		// The sender is listed in audit-log/admins, and retrieve needs that; the reply is queued
		// in the component and read with pollOutPacket rather than returned.
		component.processPacket(Packet.packetInstance(
				"<iq type='get' from='admin@example.com/console' id='r1'><retrieve " +
						"xmlns='http://telnolor.org/protocol/auditlog' limit='10'/></iq>", null));
		System.out.println("retrieve: " + component.pollOutPacket());

		LogSearchableRepository<?> searchable = component.getSearchableRepository();
		System.out.println("active connections of " + ALICE + ":");
		// Sessions of alice that have no disconnection logged; the closed session and the failed
		// login do not count as active.
		searchable.getActiveConnections(ALICE).forEach(AuditLogExample::print);
		System.out.println("last connections of " + ALICE + ":");
		searchable.getLastConnections(ALICE).forEach(AuditLogExample::print);
		// This run adds one connection, one disconnection and one failure to the window; the
		// average duration comes from ended sessions.
		ConnectionStatistics statistics = searchable.getConnectionStatistics(ALICE, from, to);
		System.out.println("statistics: connections " + statistics.getNumberOfConnections() + ", disconnections " +
								   statistics.getNumberOfDisconnections() + ", failures " +
								   statistics.getNumberOfConnectionFailures() + ", average duration " +
								   statistics.getAvgConnectionDuration() + " s");
		System.out.println("history:");
		searchable.getConnectionHistory(ALICE, from, to).forEach(AuditLogExample::print);
		System.out.println("connected users:");
		// A null second argument means the domain's users are not filtered by name.
		searchable.getConnectedUsers("example.com", null).forEach(AuditLogExample::print);
		System.out.println("disconnected users:");
		searchable.getDisconnectedUsers("example.com", null).forEach(AuditLogExample::print);

		activator.stop(kernel);
	}

	/** A session of alice as the server sets it up, with its login. */
	private static XMPPResourceConnection login(SessionManager sessionManager, String clientIP, boolean success) {
		JID connectionId = JID.jidInstanceNS("c2s@example.com/10.0.0.1_5222_" + clientIP + "_51234");
		// A random session id keeps each login separate in the repository.
		XMPPResourceConnection session = new XMPPResourceConnection(connectionId, UUID.randomUUID().toString(), false);
		// The JID trying to log in is set even when the login fails, so a failed login is still
		// logged under alice's bare JID.
		session.putSessionData("authentication-jid", ALICE);
		if (success) {
			// Only a successful login binds the full JID with the resource laptop.
			session.authorizeJID(JID.jidInstanceNS(ALICE + "/laptop"));
		}
		// The SASL auth request together with its success or failure reply is logged as an auth
		// entry; a failure's condition and text become the entry's error fields.
		sessionManager.process(session, Packet.packetInstance(
				"<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'/>", connectionId), Packet.packetInstance(
				success ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
						: "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/><text>Wrong password</text></failure>",
				null));
		return session;
	}

	/**
	 * Type and subtype are printed only when a type is set, and the error part only when there is
	 * an error condition.
	 */
	private static void print(ConnectionHistory h) {
		System.out.println("  " + h.getTimestamp() + " session " + h.getSessionId() + " " +
								   (h.getType() == null ? "" : h.getType() + "/" + h.getSubtype() + " ") + "from " +
								   h.getClientIP() + " on " + h.getClusterNode() + ", " + h.getDuration() + " s" +
								   (h.getErrorConditon() == null ? "" : ", " + h.getErrorConditon() + ": " + h.getErrorMessage()));
	}

	private static void print(ConnectionEntry e) {
		System.out.println("  " + e.getUserJID() + " since " + e.getFrom() + ", " + e.getDuration() + " s");
	}
}
