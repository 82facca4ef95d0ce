/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.server;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import telnolor.kernel.beans.config.ConfigField;
import telnolor.xmpp.jid.JID;

/** A component: it gets the packets addressed to it and sends packets back. */
public abstract class AbstractMessageReceiver {

	private final Queue<Packet> outPackets = new ConcurrentLinkedQueue<>();
	@ConfigField(desc = "Bare JIDs of the administrators")
	private String[] admins = new String[0];

	public void initialize() {
	}

	public abstract void processPacket(Packet packet);

	public abstract int hashCodeForPacket(Packet packet);

	public abstract String getDiscoDescription();

	public void addOutPacket(Packet packet) {
		outPackets.offer(packet);
	}

	/** Host side: the next packet that the component sent, or null. */
	public Packet pollOutPacket() {
		return outPackets.poll();
	}

	public boolean isAdmin(JID jid) {
		return jid != null && Arrays.asList(admins).contains(jid.getBareJID().toString());
	}
}
