/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.db;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

public class DataSourceHelper {

	/** The class on the class path that implements iface and whose @Repository.Meta supports the uri. */
	public static Class<?> getDefaultClass(Class<?> iface, String uri) throws DBInitException {
		try (ScanResult scan = new ClassGraph().enableAnnotationInfo().scan()) {
			for (ClassInfo info : scan.getClassesImplementing(iface.getName())) {
				Class<?> cls = info.loadClass();
				Repository.Meta meta = cls.getAnnotation(Repository.Meta.class);
				for (String pattern : meta == null ? new String[0] : meta.supportedUris()) {
					if (uri.matches(pattern)) {
						return cls;
					}
				}
			}
		}
		throw new DBInitException("No implementation of " + iface.getName() + " for " + uri);
	}
}
