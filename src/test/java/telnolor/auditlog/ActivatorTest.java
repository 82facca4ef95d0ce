/*
 * Checks the plug-in's lifecycle inside a kernel. Starting with only the component active gives
 * one SLF4J repository and logs a licence warning, and stopping removes the component. An enabled
 * memory repository keeps only its newest entries, up to the configured limit.
 */
package telnolor.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import telnolor.kernel.core.Kernel;
import telnolor.licence.LicenceChecker;

class ActivatorTest {

	@Test
	void startCreatesComponentWithDefaultRepositoryAndShowsLicenceWarning() {
		List<String> warnings = new ArrayList<>();
		// A handler on the licence checker's logger captures the warning; it is removed in
		// finally, so a failing start does not leave it collecting messages for other tests.
		Logger licenceLog = Logger.getLogger(LicenceChecker.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		licenceLog.addHandler(handler);
		Kernel kernel = new Kernel(Map.of("audit-log/active", "true"));
		Activator activator = new Activator();
		try {
			activator.start(kernel);
		} finally {
			licenceLog.removeHandler(handler);
		}

		AuditLogComponent component = (AuditLogComponent) kernel.getInstance("audit-log");
		assertEquals(1, component.getRepositories().size());
		assertTrue(component.getRepositories().iterator().next() instanceof SLF4JRepository);
		// Only part of the warning is matched, so the text around it may change.
		assertTrue(warnings.stream().anyMatch(w -> w.contains("only available under a commercial license")));

		activator.stop(kernel);
		assertNull(kernel.getInstance("audit-log"));
	}

	@Test
	void memoryRepositoryKeepsTheNewestEntriesUpToItsLimit() {
		Kernel kernel = new Kernel(Map.of("audit-log/active", "true", "audit-log/memoryRepository/active", "true",
										  "audit-log/memoryRepository/limit", "5"));
		new Activator().start(kernel);
		AuditLogComponent component = (AuditLogComponent) kernel.getInstance("audit-log");
		MemoryRepository memory = (MemoryRepository) kernel.getInstance("audit-log/memoryRepository");
		assertTrue(component.getRepositories().contains(memory));

		// Six entries, s0 to s5, go into a cache of five: s0 is dropped, leaving s1 to s5 with the
		// oldest first.
		for (int i = 0; i < 6; i++) {
			// With a null sender, buildAppendPacket makes an append request that has no from
			// address.
			component.processPacket(new Entry.Builder().withStanzaId("s" + i).buildAppendPacket(null));
		}
		List<Entry> entries = memory.getCachedEntries(0, 10);
		assertEquals(5, entries.size());
		assertEquals("s1", entries.get(0).getStanzaId());
		assertEquals("s5", entries.get(4).getStanzaId());
	}
}
