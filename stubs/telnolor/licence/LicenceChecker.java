/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.licence;

import java.util.logging.Logger;

/**
 * Holds no licence and accepts none: each component that asks gets the missing-licence warning logged. It sends
 * nothing anywhere.
 */
public class LicenceChecker {

	private static final Logger LOG = Logger.getLogger(LicenceChecker.class.getName());

	private LicenceChecker() {
	}

	public static LicenceChecker getLicenceChecker(String componentName, LicenceCheckerUpdateCallbackImpl callback) {
		LOG.warning(callback.getMissingLicenseWarning());
		return new LicenceChecker();
	}
}
