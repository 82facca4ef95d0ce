/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

public class NoConnectionIdException
		extends XMPPException {

	public NoConnectionIdException(String message) {
		super(message);
	}
}
