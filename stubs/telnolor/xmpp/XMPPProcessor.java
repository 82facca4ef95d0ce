/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

public abstract class XMPPProcessor {

	public abstract String id();
}
