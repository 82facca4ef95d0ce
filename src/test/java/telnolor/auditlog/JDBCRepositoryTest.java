/*
 * Integration tests of the JDBC-backed searchable repository, run against the database given by
 * the auditlog.db.uri property. The schema is loaded once with the mysql client. Each test plays
 * logins, failures and logouts through the session manager under a domain used only here. The rows
 * of that domain are deleted after every test, so runs do not see each other's sessions. The
 * queries checked are active and last connections, statistics, history, and connected or
 * disconnected users, along with how starting and stopping the plug-in ends open sessions.
 */
package telnolor.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telnolor.auditlog.LogSearchableRepository.ConnectionEntry;
import telnolor.auditlog.LogSearchableRepository.ConnectionHistory;
import telnolor.auditlog.LogSearchableRepository.ConnectionStatistics;
import telnolor.db.DataRepository;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.server.xmppsession.SessionManager;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

class JDBCRepositoryTest {

	private static final String DB_URI = System.getProperty("auditlog.db.uri",
															"jdbc:mysql://localhost:3306/test?user=root&password=");
	/**
	 * A domain used only by these tests limits the cleanup delete to rows they wrote.
	 */
	private static final String DOMAIN = "auditlog-test.example";
	private static final BareJID ALICE = BareJID.bareJIDInstanceNS("alice@" + DOMAIN);
	private static final BareJID BOB = BareJID.bareJIDInstanceNS("bob@" + DOMAIN);

	/** Loads the schema as the README tells: mysql DB &lt; database/mysql-auditlog.sql */
	@BeforeAll
	static void loadSchema() throws Exception {
		// Dropping the jdbc: prefix leaves a URI that java.net.URI splits into host, port, path
		// (whose text after the slash is the database name) and query.
		URI uri = URI.create(DB_URI.substring("jdbc:".length()));
		Map<String, String> params = new HashMap<>();
		// Query parameters go into a map; a parameter without a value maps to an empty string.
		for (String param : uri.getQuery().split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		// The schema file is fed to the mysql client over TCP with the host, port and credentials
		// from the URI; a non-zero exit fails every test in the class.
		Process mysql = new ProcessBuilder("mysql", "--protocol=TCP", "-h", uri.getHost(), "-P",
										   String.valueOf(uri.getPort()), "-u", params.get("user"),
										   "--password=" + params.get("password"), uri.getPath().substring(1))
				.inheritIO()
				.redirectInput(new File("database/mysql-auditlog.sql"))
				.start();
		assertEquals(0, mysql.waitFor());
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Deleting by domain runs after each test even when it failed, so leftover sessions do not
		// leak into the next test's counts.
		try (Connection connection = DriverManager.getConnection(DB_URI);
			 PreparedStatement delete = connection.prepareStatement(
					 "DELETE FROM tig_auditlog_entries WHERE domain = ?")) {
			delete.setString(1, DOMAIN);
			delete.executeUpdate();
		}
	}

	private static Kernel start() {
		Kernel kernel = new Kernel(Map.of("audit-log/active", "true", "audit-log/searchableRepository/active", "true",
										  "audit-log/searchableRepository/uri", DB_URI, "sess-man/audit-log/active",
										  "true"));
		new Activator().start(kernel);
		return kernel;
	}

	/** A session of user from the client at clientIP, logged in as the server does it. */
	private static XMPPResourceConnection login(Kernel kernel, BareJID user, String clientIP, boolean success) {
		// The client IP sits inside the connection id's resource, and the repository's client IP
		// column is filled from it.
		JID connectionId = JID.jidInstanceNS("c2s@" + DOMAIN + "/10.0.0.1_5222_" + clientIP + "_40000");
		XMPPResourceConnection session = new XMPPResourceConnection(connectionId, UUID.randomUUID().toString(), false);
		session.putSessionData("authentication-jid", user);
		if (success) {
			session.authorizeJID(JID.jidInstanceNS(user + "/res"));
		}
		((SessionManager) kernel.getInstance("sess-man")).process(session, Packet.packetInstance(
				"<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'/>", connectionId), Packet.packetInstance(
				success ? "<success/>" : "<failure><not-authorized/><text>bad password</text></failure>", null));
		return session;
	}

	private static List<String> users(List<ConnectionEntry> entries) {
		return entries.stream().map(e -> e.getUserJID().toString()).toList();
	}

	@Test
	void appendedEntriesAnswerTheSearchableHistory() throws Exception {
		Date from = new Date(System.currentTimeMillis() - 1000);
		Kernel kernel = start();
		SessionManager sessionManager = (SessionManager) kernel.getInstance("sess-man");
		XMPPResourceConnection ended = login(kernel, ALICE, "192.168.1.7", true);
		// The wait makes the ended session last at least one second, so the duration asserted
		// below cannot be zero.
		Thread.sleep(1100); // MariaDB gets whole seconds from this driver
		sessionManager.close(ended);
		XMPPResourceConnection open = login(kernel, ALICE, "192.168.1.8", true);
		login(kernel, ALICE, "192.168.1.9", false);
		// From here on, alice has one ended session, one open session and one failed login, and
		// bob has one ended session.
		sessionManager.close(login(kernel, BOB, "192.168.1.10", true));
		Date to = new Date(System.currentTimeMillis() + 1000);
		LogSearchableRepository<?> repository = ((AuditLogComponent) kernel.getInstance(
				"audit-log")).getSearchableRepository();

		List<ConnectionHistory> active = repository.getActiveConnections(ALICE);
		assertEquals(1, active.size());
		assertEquals(open.getSessionId(), active.get(0).getSessionId());
		assertEquals("192.168.1.8", active.get(0).getClientIP());
		assertEquals(DNSResolverFactory.getInstance().getDefaultHost(), active.get(0).getClusterNode());

		List<ConnectionHistory> last = repository.getLastConnections(ALICE);
		assertEquals(1, last.size());
		assertEquals(ended.getSessionId(), last.get(0).getSessionId());
		assertEquals("192.168.1.7", last.get(0).getClientIP());
		double duration = last.get(0).getDuration();
		assertTrue(duration >= 1 && duration < 60, "duration " + duration);

		ConnectionStatistics statistics = repository.getConnectionStatistics(ALICE, from, to);
		// Two connections (the two successful logins), one disconnection and one failure; with one
		// ended session, the average equals its duration.
		assertEquals(List.of(2, 1, 1), List.of(statistics.getNumberOfConnections(),
											   statistics.getNumberOfDisconnections(),
											   statistics.getNumberOfConnectionFailures()));
		assertEquals(duration, statistics.getAvgConnectionDuration(), 1e-9);
		// A window whose start equals its end counts no connections.
		assertEquals(0, repository.getConnectionStatistics(ALICE, to, to).getNumberOfConnections());

		List<ConnectionHistory> history = repository.getConnectionHistory(ALICE, from, to);
		// Four rows for alice: two connections, one disconnection and one failure.
		assertEquals(4, history.size());
		ConnectionHistory failure = history.stream().filter(h -> "failure".equals(h.getSubtype())).findFirst().get();
		assertEquals(ALICE, failure.getUserJID());
		assertEquals("not-authorized", failure.getErrorConditon());
		assertEquals("bad password", failure.getErrorMessage());
		assertEquals(duration, history.stream()
				.filter(h -> "disconnected".equals(h.getSubtype()))
				.findFirst()
				.get()
				.getDuration(), 1e-9);

		// The second argument filters user names: ali matches alice and bob matches no connected
		// user, while bob appears only among the disconnected.
		assertEquals(List.of(ALICE.toString()), users(repository.getConnectedUsers(DOMAIN, null)));
		assertEquals(List.of(ALICE.toString()), users(repository.getConnectedUsers(DOMAIN, "ali")));
		assertEquals(List.of(), users(repository.getConnectedUsers(DOMAIN, "bob")));
		assertEquals(List.of(BOB.toString()), users(repository.getDisconnectedUsers(DOMAIN, null)));
		assertEquals(List.of(), users(repository.getDisconnectedUsers(DOMAIN, "ali")));
		new Activator().stop(kernel);
	}

	@Test
	void startAndStopEndTheOpenSessionsOfThisNode() throws Exception {
		// A separate repository on its own connection reads the same tables, so its answers do not
		// depend on the kernels it observes.
		JDBCRepository repository = new JDBCRepository();
		repository.setDataSource(new DataRepository(DB_URI));

		Kernel stopped = start();
		login(stopped, ALICE, "192.168.1.7", true);
		assertEquals(1, repository.getActiveConnections(ALICE).size());
		// Stopping the plug-in ends the sessions open on this node, so nothing is active
		// afterwards.
		new Activator().stop(stopped);
		assertEquals(List.of(), repository.getActiveConnections(ALICE));

		Kernel running = start();
		login(running, ALICE, "192.168.1.7", true);
		// Starting another kernel on the same node ends the session the running kernel left open.
		// No connection stays active, and alice has two ended sessions, one from each half of this
		// test.
		Kernel restarted = start();
		assertEquals(List.of(), repository.getActiveConnections(ALICE));
		assertEquals(2, repository.getLastConnections(ALICE).size());
		// Both kernels are stopped so that neither leaves a session open.
		new Activator().stop(running);
		new Activator().stop(restarted);
	}
}
