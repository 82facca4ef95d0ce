/*
 * Holds the identifier and display name constants for the audit log schema.
 */
package telnolor.auditlog;

public class Schema {

	public static final String AUDITLOG_SCHEMA_ID = "auditlog";
	public static final String AUDITLOG_SCHEMA_NAME = "Telnolor AuditLog Component";

}
