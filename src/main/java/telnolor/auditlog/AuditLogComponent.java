/*
 * Receives iq stanzas in the audit log namespace and either stores the entries they carry or
 * returns a page of cached entries. processPacket walks each child of an iq and passes those in
 * the namespace to processAction. When no child was handled, it answers with
 * feature-not-implemented, and processAction returns false for unknown actions or wrong stanza
 * types so that this fallback applies. Appended entries go to every injected LogRepository in list
 * order, while a retrieval asks the repositories in turn and uses the first non-null page.
 */
package telnolor.auditlog;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.core.Kernel;
import telnolor.licence.LicenceChecker;
import telnolor.licence.LicenceCheckerUpdateCallbackImpl;
import telnolor.server.AbstractMessageReceiver;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.PacketErrorTypeException;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPException;

@Bean(name = "audit-log", parent = Kernel.class, active = false)
public class AuditLogComponent
        extends AbstractMessageReceiver
        implements Initializable, RegistrarBean {

	public static final String COMPONENT_ID = "auditlog";
	protected static final String REPOSITORY_CLASSES_KEY = "repository-classes";
	private static final String[] SLF4J_REPOSITORY_CLASSES = {SLF4JRepository.class.getCanonicalName()};
	private static final Logger LOG = Logger.getLogger(AuditLogComponent.class.getCanonicalName());
	private static final String XMLNS = AuditLogProcessor.XMLNS;
	/**
	 * Repositories that each appended entry is written to. The constructor sets an empty list so
	 * the loops in processAction run before anything is injected, and the copy-on-write list lets
	 * those loops work on a snapshot if the list changes concurrently.
	 */
	@Inject
	private CopyOnWriteArrayList<LogRepository> repos;
	/**
	 * Injection allows null here, so callers of getSearchableRepository must handle a null result.
	 */
	@Inject(nullAllowed = true)
	private LogSearchableRepository searchableRepository;
	private LicenceChecker licenceChecker;

	public AuditLogComponent() {
		repos = new CopyOnWriteArrayList<LogRepository>();
	}

	/**
	 * Uses the packet object's own hash code rather than one derived from its addresses.
	 */
	@Override
	public int hashCodeForPacket(Packet packet) {
		return packet.hashCode();
	}

	@Override
	public void initialize() {
		super.initialize();
		// The licence checker is created after the superclass is initialized; the callback only
		// supplies the warning text used when no licence is installed.
		this.licenceChecker = LicenceChecker.getLicenceChecker("auditlog", new LicenceCheckerUpdateCallbackImpl("auditlog") {

			@Override
			public String getMissingLicenseWarning() {
				return "\nThis installation contains Telnolor Auditlog package, not an open source software.\n" +
						"The Telnolor Auditlog is only available under a commercial license.\n" +
						"The full text of the commercial license agreement is available upon request.\n" +
						"\n" + "The Telnolor Auditlog component is provided free of charge for testing and\n" +
						"development purposes only. Any use of the component on production systems,\n" +
						"either commercial or not-for-profit, requires the purchase of a license.\n" +
						"\n" + "If the Telnolor Auditlog component is activated without a valid license, it will\n" +
						"continue to work, including its full set of features, but it will send\n" +
						"certain statistical information to Telnolor's servers on a regular basis.\n" +
						"If the Telnolor Auditlog component cannot access our servers to send information,\n" +
						"it will stop working. Once a valid license is installed, the Telnolor Auditlog\n" +
						"component will stop sending statistical information to Telnolor's servers.\n" + "\n" +
						"By activating the Telnolor Auditlog component without a valid license you agree\n" +
						"and accept that the component will send certain statistical information\n" +
						"(such as DNS domain names, vhost names, number of online users, number of\n" +
						"cluster nodes, etc.) which may be considered confidential and proprietary\n" +
						"by the user. You accept and confirm that such information, which may be\n" +
						"considered confidential or proprietary, will be transferred to Telnolor's\n" +
						"servers and that you will not pursue any remedy at law as a result of the\n" +
						"information transfer.\n" +
						"If the Telnolor Auditlog component is installed but not activated, no statistical\n" +
						"information will be sent to Telnolor's servers.";
			}
		});
	}

	@Override
	public void processPacket(Packet packet) {
		try {
			// Set once any child action is handled, including one answered with an error, so only
			// an iq with no handled child gets feature-not-implemented.
			boolean processed = false;
			if ("iq" == packet.getElemName()) {
				for (Element element : packet.getElement().getChildren()) {
					if (XMLNS == element.getXMLNS()) {
						try {
							// OR-accumulation lets several namespace children in one iq each be
							// processed, and one true result is enough to suppress the fallback
							// error.
							processed |= processAction(packet, element);
						} catch (XMPPException ex) {
							// An XMPPException from an action still counts as handled, and an
							// internal-server-error reply is sent in its place.
							processed = true;
							addOutPacket(Authorization.INTERNAL_SERVER_ERROR.getResponseMessage(packet, null, true));
						}
					}
				}
			}
			if (!processed) {
				addOutPacket(Authorization.FEATURE_NOT_IMPLEMENTED.getResponseMessage(packet, null, true));
			}
		} catch (PacketErrorTypeException ex) {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, "could not send ''error'' result for ''error'' type packet = {0}",
						packet.toString());
			}
		}
	}

	/**
	 * Registers nothing with the kernel; the same holds for unregister.
	 */
	@Override
	public void register(Kernel kernel) {

	}

	@Override
	public void unregister(Kernel kernel) {

	}

	@Override
	public String getDiscoDescription() {
		return "Audit Log Component";
	}

	public LogSearchableRepository getSearchableRepository() {
		return searchableRepository;
	}

	/**
	 * Handles one action element and returns whether it consumed it; false sends processPacket to
	 * its feature-not-implemented fallback.
	 */
	protected boolean processAction(Packet packet, Element actionEl) throws XMPPException {
		switch (actionEl.getName()) {
			case "append":
				// stanza type must be set
				if (packet.getType() != StanzaType.set) {
					return false;
				}

				// entries come from the server itself, with no sender address, or from an admin
				if (packet.getStanzaFrom() != null && !isAdmin(packet.getStanzaFrom())) {
					addOutPacket(Authorization.FORBIDDEN.getResponseMessage(packet, null, true));
					return true;
				}

				// Children that Entry.fromElement rejects, because they are not named entry or
				// have no fields, are skipped silently.
				for (Element element : actionEl.getChildren()) {
					Entry entry = Entry.fromElement(element);
					if (entry == null) {
						continue;
					}
					// Each entry goes to every repository. A RepositoryException from one
					// repository is logged at FINEST and stops neither the other repositories nor
					// the remaining entries.
					for (LogRepository repository : repos) {
						try {
							repository.append(entry);
						} catch (RepositoryException ex) {
							if (LOG.isLoggable(Level.FINEST)) {
								LOG.log(Level.FINEST, "failed to append entry to " + repository.getName(), ex);
							}
						}
					}
				}

				// A successful append queues no result stanza; it only marks the action as
				// handled.
				return true;
			case "retrieve":
				// stanza type must be get
				if (packet.getType() != StanzaType.get) {
					return false;
				}

				// Unlike append, a stanza with no sender gets no exemption here, and isAdmin is
				// called even when getStanzaFrom is null.
				if (!isAdmin(packet.getStanzaFrom())) {
					addOutPacket(Authorization.FORBIDDEN.getResponseMessage(packet, null, true));
					return true;
				}

				String offsetStr = actionEl.getAttributeStaticStr("offset");
				String limitStr = actionEl.getAttributeStaticStr("limit");
				int offset, limit;
				try {
					// A missing attribute defaults to offset 0 or a limit of Integer.MAX_VALUE.
					// For example, offset="20" with no limit calls getCachedEntries(20,
					// 2147483647).
					offset = offsetStr != null ? Integer.parseInt(offsetStr) : 0;
					limit = limitStr != null ? Integer.parseInt(limitStr) : Integer.MAX_VALUE;
				} catch (NumberFormatException ex) {
					addOutPacket(Authorization.BAD_REQUEST.getResponseMessage(packet, null, true));
					return true;
				}

				Packet resultPacket = null;
				List<Entry> entries = null;
				// Repositories are tried in list order, and the first to return a non-null list
				// wins; an empty list counts as found and gives an empty entries element.
				for (LogRepository repository : repos) {
					entries = repository.getCachedEntries(offset, limit);
					if (entries != null) {
						break;
					}
				}
				if (entries != null) {
					// The reply echoes the parsed offset and limit, so an omitted limit comes back
					// as 2147483647.
					Element entriesEl = new Element("entries", new String[]{"xmlns", "offset", "limit"},
							new String[]{AuditLogProcessor.XMLNS, String.valueOf(offset), String.valueOf(limit)});
					for (Entry entry : entries) {
						entriesEl.addChild(entry.toElement());
					}

					resultPacket = packet.okResult(entriesEl, 0);
				} else {
					// If every repository returned null, the reply is item-not-found.
					resultPacket = Authorization.ITEM_NOT_FOUND.getResponseMessage(packet, null, true);
				}

				if (packet != null) {
					addOutPacket(resultPacket);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * This is a read-only view over the live list, so later changes to repos show through it.
	 */
	protected Collection<LogRepository> getRepositories() {
		return Collections.unmodifiableCollection(repos);
	}

}
