/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.licence;

public class LicenceCheckerUpdateCallbackImpl {

	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	public String getMissingLicenseWarning() {
		return "No licence is installed for " + componentName;
	}
}
