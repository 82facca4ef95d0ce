/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

public class XMPPException
		extends Exception {

	public XMPPException(String message) {
		super(message);
	}
}
