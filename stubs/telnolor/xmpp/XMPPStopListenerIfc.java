/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

import java.util.Map;
import java.util.Queue;

import telnolor.server.Packet;

public interface XMPPStopListenerIfc {

	void stopped(XMPPResourceConnection session, Queue<Packet> results, Map<String, Object> settings);
}
