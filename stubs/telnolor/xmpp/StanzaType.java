/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

public enum StanzaType {
	set,
	get,
	result,
	error,
	subscribe,
	subscribed,
	unsubscribe,
	unsubscribed
}
