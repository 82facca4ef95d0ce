/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.db;

public class DBInitException
		extends Exception {

	public DBInitException(String message) {
		super(message);
	}
}
