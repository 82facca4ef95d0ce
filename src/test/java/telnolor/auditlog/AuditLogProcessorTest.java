/*
 * Tests the session manager's audit-log processor, which turns what a session handles into entries
 * kept by a memory repository. Each test starts a kernel at a given logging level and plays SASL
 * logins on one fixed client connection. It then sends stanzas through the session manager
 * together with their results and reads back the logged entries. The logging level decides which
 * packets are recorded.
 */
package telnolor.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.server.xmppsession.SessionManager;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.JID;

class AuditLogProcessorTest {

	private static final JID CONNECTION = JID.jidInstanceNS("c2s@example.com/10.0.0.1_5222_192.168.1.7_51234");
	private static final JID ALICE = JID.jidInstanceNS("alice@example.com/phone");

	private SessionManager sessionManager;
	private MemoryRepository memory;
	/**
	 * One session object is reused throughout, so every login and stanza in a test belongs to
	 * session-1.
	 */
	private final XMPPResourceConnection session = new XMPPResourceConnection(CONNECTION, "session-1", false);

	private void start(String loggingLevel) {
		Kernel kernel = new Kernel(Map.of("audit-log/active", "true", "audit-log/memoryRepository/active", "true",
										  "sess-man/audit-log/active", "true", "sess-man/audit-log/logging-level",
										  loggingLevel));
		new Activator().start(kernel);
		sessionManager = (SessionManager) kernel.getInstance("sess-man");
		memory = (MemoryRepository) kernel.getInstance("audit-log/memoryRepository");
	}

	/** As the server's SASL step: the JID trying to log in, and on success the login. */
	private void login(boolean success) {
		// Set before the auth packet, so a failed login still carries alice's bare JID; only
		// success binds the full JID with the resource phone.
		session.putSessionData("authentication-jid", ALICE.getBareJID());
		if (success) {
			session.authorizeJID(ALICE);
		}
		String reply = success ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
							   : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/>" +
									   "<text>bad password</text></failure>";
		sessionManager.process(session, fromUser("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'/>"),
							   Packet.packetInstance(reply, null));
	}

	private static Packet fromUser(String xml) {
		return Packet.packetInstance(xml, CONNECTION);
	}

	private Entry lastEntry() {
		List<Entry> entries = memory.getCachedEntries(0, 1);
		return entries.get(0);
	}

	@Test
	void loginSuccessAndFailureAreLogged() {
		start("UserPacketsSentByUser");
		// A failed exchange is logged as auth/failure under the bare JID, with not-authorized, its
		// 401 code and the reply's text.
		login(false);
		Entry failure = lastEntry();
		assertEquals("auth", failure.getType());
		assertEquals("failure", failure.getSubtype());
		assertEquals("alice@example.com", failure.getUserJID().toString());
		assertEquals("not-authorized", failure.getErrorCondition());
		assertEquals("401", failure.getValues().get("errorCode"));
		assertEquals("bad password", failure.getErrorMessage());

		// A success records the full JID, the session and connection ids, the client IP taken from
		// the connection id, and the default host as cluster node.
		login(true);
		Entry success = lastEntry();
		assertEquals("success", success.getSubtype());
		assertEquals(ALICE, success.getUserJID());
		assertEquals("session-1", success.getSessionId());
		assertEquals(CONNECTION, success.getConnectionId());
		assertEquals("192.168.1.7", success.getClientIP());
		assertEquals(DNSResolverFactory.getInstance().getDefaultHost(), success.getClusterNode());
		// Both logins stay in the repository; the success does not replace the failure.
		assertEquals(2, memory.getCachedEntries(0, 10).size());
	}

	@Test
	void stanzasAreLoggedWithTheirTypeAndError() throws Exception {
		start("UserPacketsSentByUser");
		login(true);

		Packet message = fromUser("<message from='alice@example.com/phone' to='bob@example.com' id='m1' type='chat'>" +
										  "<body>hi</body><thread>t1</thread></message>");
		// For a message, the thread element becomes the entry's conversation id, and from and to
		// are kept among the values.
		sessionManager.process(session, message, message);
		Entry entry = lastEntry();
		assertEquals("message", entry.getType());
		assertEquals("t1", entry.getConversationId());
		assertEquals("m1", entry.getStanzaId());
		assertEquals("alice@example.com/phone", entry.getValues().get("from"));
		assertEquals("bob@example.com", entry.getValues().get("to"));

		Packet vcard = fromUser("<iq from='alice@example.com/phone' to='bob@example.com' id='v1' type='get'>" +
										"<vCard xmlns='vcard-temp'/></iq>");
		// The iq's type is taken from its vCard child; the error reply supplies the condition, the
		// 404 code and the text.
		sessionManager.process(session, vcard, Authorization.ITEM_NOT_FOUND.getResponseMessage(vcard, "no vcard", true));
		entry = lastEntry();
		assertEquals("vcard", entry.getType());
		assertEquals("v1", entry.getStanzaId());
		assertEquals("item-not-found", entry.getErrorCondition());
		assertEquals("404", entry.getValues().get("errorCode"));
		assertEquals("no vcard", entry.getErrorMessage());

		Packet jingle = fromUser("<iq from='alice@example.com/phone' to='bob@example.com/pc' id='j1' type='set'>" +
										 "<jingle xmlns='urn:xmpp:jingle:1' action='session-initiate' sid='call-7'/></iq>");
		// For Jingle, the sid attribute becomes the conversation id; an ok result leaves no error
		// condition.
		sessionManager.process(session, jingle, jingle.okResult(null, 0));
		entry = lastEntry();
		assertEquals("jingle", entry.getType());
		assertEquals("call-7", entry.getConversationId());
		assertEquals(null, entry.getErrorCondition());

		Packet subscribe = fromUser("<presence from='alice@example.com/phone' to='bob@example.com' id='p1' type='subscribe'/>");
		// A presence is logged under its type attribute, subscribe, rather than as presence.
		sessionManager.process(session, subscribe, subscribe);
		assertEquals("subscribe", lastEntry().getType());
		assertEquals("p1", lastEntry().getStanzaId());
	}

	@ParameterizedTest
	@CsvSource({"All, true, true, true, true", "UserPackets, true, true, false, true",
			"UserPacketsSentByUser, true, false, false, true", "Authentication, false, false, false, true"})
	void loggingLevelChoosesWhatIsLogged(String level, boolean sentByUser, boolean sentToUser, boolean serverSession,
										 boolean login) {
		start(level);
		login(true);
		Packet byUser = fromUser("<message from='alice@example.com/phone' to='bob@example.com' id='out'/>");
		// Comes from sess-man rather than the user's connection, so it stands for a packet sent to
		// the user.
		Packet toUser = Packet.packetInstance("<message from='bob@example.com/pc' to='alice@example.com' id='in'/>",
											  JID.jidInstanceNS("sess-man@example.com"));
		// A second session, built with the flag true, carries the server-to-server message of the
		// serverSession column.
		XMPPResourceConnection server = new XMPPResourceConnection(JID.jidInstanceNS("sess-man@example.com"), "server",
																   true);
		Packet toServer = Packet.packetInstance("<message from='example.org' to='example.com' id='server'/>",
												JID.jidInstanceNS("s2s@example.com/1"));
		sessionManager.process(session, byUser, byUser);
		sessionManager.process(session, toUser, toUser);
		sessionManager.process(server, toServer, toServer);

		// Entries are reduced to type:stanzaId; the login has no stanza id, so it shows as
		// auth:null.
		List<String> logged = memory.getCachedEntries(0, 10).stream().map(e -> e.getType() + ":" + e.getStanzaId()).toList();
		// The logged list is the failure message, so a wrong level shows what was actually
		// recorded.
		assertEquals(login, logged.contains("auth:null"), logged.toString());
		assertEquals(sentByUser, logged.contains("message:out"), logged.toString());
		assertEquals(sentToUser, logged.contains("message:in"), logged.toString());
		assertEquals(serverSession, logged.contains("message:server"), logged.toString());
	}

	@Test
	void closedSessionIsLoggedAsDisconnected() {
		start("UserPacketsSentByUser");
		login(true);
		// Closing logs an auth entry with subtype disconnected, for the same full JID and session
		// id.
		sessionManager.close(session);
		Entry entry = lastEntry();
		assertEquals("auth", entry.getType());
		assertEquals("disconnected", entry.getSubtype());
		assertEquals(ALICE, entry.getUserJID());
		assertEquals("session-1", entry.getSessionId());
	}
}
