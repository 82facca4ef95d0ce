/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.server.xmppsession;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.core.Kernel;
import telnolor.server.AbstractMessageReceiver;
import telnolor.server.Packet;
import telnolor.xmpp.XMPPPacketFilterIfc;
import telnolor.xmpp.XMPPProcessor;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPStopListenerIfc;
import telnolor.xmpp.jid.JID;

/** Runs its processors on the sessions' packets and hands what they send to components to those components. */
@Bean(name = "sess-man", parent = Kernel.class, active = true)
public class SessionManager
		implements RegistrarBean {

	@Inject(nullAllowed = true)
	private List<XMPPProcessor> processors;
	private Kernel kernel;

	@Override
	public void register(Kernel kernel) {
		this.kernel = kernel;
	}

	@Override
	public void unregister(Kernel kernel) {
		this.kernel = null;
	}

	/** A packet of the session, with the replies that the server made to it. */
	public void process(XMPPResourceConnection session, Packet packet, Packet... replies) {
		Queue<Packet> results = new ArrayDeque<>(Arrays.asList(replies));
		for (XMPPProcessor processor : processors) {
			if (processor instanceof XMPPPacketFilterIfc) {
				((XMPPPacketFilterIfc) processor).filter(packet, session, null, results);
			}
		}
		deliver(results);
	}

	/** The session is closed. */
	public void close(XMPPResourceConnection session) {
		Queue<Packet> results = new ArrayDeque<>();
		for (XMPPProcessor processor : processors) {
			if (processor instanceof XMPPStopListenerIfc) {
				((XMPPStopListenerIfc) processor).stopped(session, results, Collections.emptyMap());
			}
		}
		deliver(results);
	}

	private void deliver(Queue<Packet> results) {
		for (Packet packet : results) {
			JID to = packet.getStanzaTo();
			Object bean = to == null ? null : kernel.getInstance(to.getLocalpart());
			if (bean instanceof AbstractMessageReceiver) {
				((AbstractMessageReceiver) bean).processPacket(packet);
			}
		}
	}
}
