/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.osgi;

import java.util.List;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.core.Kernel;

/** What the server calls when it loads and unloads a plug-in: the beans of the activator's package. */
public abstract class AbstractActivator {

	public void start(Kernel kernel) {
		kernel.registerBeans(getBeanClasses());
	}

	public void stop(Kernel kernel) {
		kernel.unregisterBeans(getBeanClasses());
	}

	private List<Class<?>> getBeanClasses() {
		try (ScanResult scan = new ClassGraph().enableAnnotationInfo()
				.acceptPackagesNonRecursive(getClass().getPackageName())
				.scan()) {
			return scan.getClassesWithAnnotation(Bean.class).loadClasses();
		}
	}
}
