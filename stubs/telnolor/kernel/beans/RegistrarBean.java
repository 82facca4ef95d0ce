/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.kernel.beans;

import telnolor.kernel.core.Kernel;

public interface RegistrarBean {

	void register(Kernel kernel);

	void unregister(Kernel kernel);
}
