/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.util.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolverFactory {

	private static final DNSResolverFactory INSTANCE = new DNSResolverFactory();

	private final String defaultHost;

	private DNSResolverFactory() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			host = "localhost";
		}
		defaultHost = host.toLowerCase();
	}

	public static DNSResolverFactory getInstance() {
		return INSTANCE;
	}

	/** This machine's host name. */
	public String getDefaultHost() {
		return defaultHost;
	}
}
