/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.kernel.beans;

public interface Initializable {

	void initialize();
}
