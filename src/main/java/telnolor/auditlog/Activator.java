/*
 * Bundle activator for the audit log package; all of its behaviour comes from AbstractActivator.
 */
package telnolor.auditlog;

import telnolor.osgi.AbstractActivator;

public class Activator
        extends AbstractActivator {

}
