/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Repository {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface SchemaId {

		String id();

		String name();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface Meta {

		String[] supportedUris();
	}
}
