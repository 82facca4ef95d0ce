/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

public class PacketErrorTypeException
		extends XMPPException {

	public PacketErrorTypeException(String message) {
		super(message);
	}
}
