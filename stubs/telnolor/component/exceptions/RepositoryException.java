/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.component.exceptions;

public class RepositoryException
		extends Exception {

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
