/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.server;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class Iq
		extends Packet {

	/** An iq stanza from and to the given addresses; a null one is left out. */
	public Iq(Element element, JID stanzaFrom, JID stanzaTo) {
		super(element);
		if (stanzaFrom != null) {
			element.setAttribute("from", stanzaFrom.toString());
		}
		if (stanzaTo != null) {
			element.setAttribute("to", stanzaTo.toString());
		}
	}
}
