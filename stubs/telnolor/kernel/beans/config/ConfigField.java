/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.kernel.beans.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigField {

	String desc();

	String alias() default "";
}
