/*
 * Tests how the audit-log component handles its protocol requests. Append stores entries in the
 * repositories, retrieve answers the listed admins from a caching repository, and other requests
 * get errors. Each SLF4J repository writes one debug line for every appended entry. The start
 * helper builds a fresh kernel with two admins plus any extra settings, and every reply is read
 * back from the component's out queue.
 */
package telnolor.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.xml.Element;

class AuditLogComponentTest {

	private static final String XMLNS = "xmlns='http://telnolor.org/protocol/auditlog'";

	/**
	 * Each call to start replaces this, so send and append always go to the most recently started
	 * component.
	 */
	private AuditLogComponent component;

	/**
	 * Settings are given as key and value in turn, so their count must be even.
	 */
	private AuditLogComponent start(String... settings) {
		Map<String, Object> config = new HashMap<>(Map.of("audit-log/active", "true", "audit-log/admins",
														  "admin@example.com,other@example.com"));
		for (int i = 0; i < settings.length; i += 2) {
			config.put(settings[i], settings[i + 1]);
		}
		Kernel kernel = new Kernel(config);
		new Activator().start(kernel);
		return component = (AuditLogComponent) kernel.getInstance("audit-log");
	}

	private void send(String xml) {
		component.processPacket(Packet.packetInstance(xml, null));
	}

	private void append(String entries) {
		// Sent with no from address; such appends are stored and get no reply.
		send("<iq type='set' to='audit-log@example.com' id='a1'><append " + XMLNS + ">" +
					 entries + "</append></iq>");
	}

	/**
	 * Asserts that the reply is an error and returns the first child of its error element, which
	 * is the condition.
	 */
	private Element errorCondition(Element reply) {
		assertEquals("error", reply.getAttributeStaticStr("type"));
		return reply.getChild("error").getChildren().get(0);
	}

	@Test
	void appendStoresEachEntryInEveryRepositoryAndOtherRequestsAreNotImplemented() {
		start("audit-log/memoryRepository/active", "true", "audit-log/memoryRepository/limit", "10");
		// The empty entry and the unknown element are skipped, so only e1 and e2 are stored, in
		// the order sent.
		append("<entry><id>e1</id><type>message</type></entry><entry/><other/><entry><id>e2</id></entry>");
		MemoryRepository memory = (MemoryRepository) component.getRepositories().stream()
				.filter(MemoryRepository.class::isInstance)
				.findFirst()
				.get();
		List<Entry> entries = memory.getCachedEntries(0, 10);
		assertEquals(List.of("e1", "e2"), entries.stream().map(Entry::getId).toList());
		assertEquals("message", entries.get(0).getType());
		assertNull(component.pollOutPacket());

		// An append from a user who is not an admin is refused with forbidden, and nothing is
		// stored: the count stays at two.
		send("<iq type='set' from='mallory@example.com/pc' id='f'><append " + XMLNS + "><entry><id>e3</id></entry></append></iq>");
		assertEquals("forbidden", errorCondition(component.pollOutPacket().getElement()).getName());
		assertEquals(2, memory.getCachedEntries(0, 10).size());

		// A get of type append, an unknown remove request and an append inside a message all get
		// feature-not-implemented, sent back to the sender.
		for (String request : new String[]{"<iq type='get' from='a@example.com' id='g'><append " + XMLNS + "/></iq>",
				"<iq type='set' from='a@example.com' id='u'><remove " + XMLNS + "/></iq>",
				"<message from='a@example.com' id='m'><append " + XMLNS + "/></message>"}) {
			send(request);
			Element reply = component.pollOutPacket().getElement();
			assertEquals("a@example.com", reply.getAttributeStaticStr("to"));
			assertEquals("feature-not-implemented", errorCondition(reply).getName());
		}
	}

	@Test
	void retrieveAnswersAdminsFromTheFirstCachingRepository() {
		start("audit-log/memoryRepository/active", "true");
		append("<entry><id>e1</id></entry><entry><id>e2</id></entry><entry><id>e3</id></entry>");

		// Offset 1 and limit 1 over e1, e2 and e3 select only e2; the reply's entries element
		// repeats the offset.
		send("<iq type='get' from='admin@example.com/pc' id='r1'><retrieve " + XMLNS + " offset='1' limit='1'/></iq>");
		Element reply = component.pollOutPacket().getElement();
		assertEquals("result", reply.getAttributeStaticStr("type"));
		assertEquals("admin@example.com/pc", reply.getAttributeStaticStr("to"));
		Element entries = reply.getChild("entries");
		assertEquals("1", entries.getAttributeStaticStr("offset"));
		assertEquals("e2", entries.getChildren().get(0).getChild("id").getCData());
		assertEquals(1, entries.getChildren().size());

		send("<iq type='get' from='mallory@example.com/pc' id='r2'><retrieve " + XMLNS + "/></iq>");
		assertEquals("forbidden", errorCondition(component.pollOutPacket().getElement()).getName());

		// A new component without the memory repository has nothing to retrieve from, so even a
		// listed admin gets item-not-found.
		start();
		send("<iq type='get' from='other@example.com/pc' id='r3'><retrieve " + XMLNS + "/></iq>");
		assertEquals("item-not-found", errorCondition(component.pollOutPacket().getElement()).getName());
	}

	/** The debug lines that the repository of that class writes while the entries are appended. */
	private List<String> logLines(Class<?> repository, String entries) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Debug output is read from standard error, so System.err is replaced by a buffer while
		// appending and restored in finally, even if the append throws.
		System.setErr(new PrintStream(out, true));
		try {
			append(entries);
		} finally {
			System.setErr(err);
		}
		// Each matching line is cut after the DEBUG class-name prefix, which drops whatever the
		// log format writes before it.
		String prefix = "DEBUG " + repository.getName() + " - ";
		return Arrays.stream(out.toString().split("\\R"))
				.filter(line -> line.contains(prefix))
				.map(line -> line.substring(line.indexOf(prefix) + prefix.length()))
				.toList();
	}

	@Test
	void slf4jRepositoryLogsEachEntryAsOneLine() {
		start();
		// Fields are written sorted by name, and the apostrophe in it's is escaped with a
		// backslash.
		assertEquals(List.of("{ 'errorMessage':'it\\'s', 'id':'e1', 'type':'message' }"),
					 logLines(SLF4JRepository.class,
							  "<entry><type>message</type><id>e1</id><errorMessage>it's</errorMessage></entry>"));
	}

	@Test
	void slf4jRepositoryOldLogsTheOldFormatAndDeniesOnlyDeniedConditions() {
		start("audit-log/slf4jRepositoryOld/active", "true");
		// In the old format, auth with subtype failure becomes auth.failure; conversationId
		// becomes callId, clusterNode becomes serverName and errorMessage becomes cause. errorCode
		// is not written, and neither is a failed login's condition. allowed is false for
		// forbidden and for the failed login and true otherwise, so item-not-found stays allowed.
		assertEquals(List.of(
				"{ 'allowed':'false', 'callId':'t1', 'errorCondition':'forbidden', 'id':'e1', 'serverName':'node1', 'type':'message' }",
				"{ 'allowed':'true', 'errorCondition':'item-not-found', 'id':'e2', 'type':'iq' }",
				"{ 'allowed':'true', 'id':'e3', 'type':'presence' }",
				"{ 'allowed':'false', 'cause':'bad password', 'id':'e4', 'subtype':'failure', 'type':'auth.failure' }"),
					 logLines(SLF4JRepositoryOld.class,
							  "<entry><id>e1</id><type>message</type><clusterNode>node1</clusterNode>" +
									  "<conversationId>t1</conversationId><errorCondition>forbidden</errorCondition></entry>" +
									  "<entry><id>e2</id><type>iq</type><errorCondition>item-not-found</errorCondition></entry>" +
									  "<entry><id>e3</id><type>presence</type></entry>" +
									  "<entry><id>e4</id><type>auth</type><subtype>failure</subtype><errorCode>401</errorCode>" +
									  "<errorCondition>not-authorized</errorCondition><errorMessage>bad password</errorMessage></entry>"));
	}
}
