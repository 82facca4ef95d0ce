/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

import java.util.Queue;

import telnolor.db.NonAuthUserRepository;
import telnolor.server.Packet;

public interface XMPPPacketFilterIfc {

	void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo, Queue<Packet> results);
}
