-- Telnolor AuditLog Component schema for MySQL/MariaDB: mysql DB < database/mysql-auditlog.sql
-- A session (session_id) is open from its auth/success entry until its auth/disconnected entry.
-- Durations are seconds; from and to bound the entries' time, both included.

CREATE TABLE IF NOT EXISTS tig_auditlog_entries (
	id VARCHAR(64) NOT NULL,
	session_id VARCHAR(128),
	client_ip VARCHAR(64),
	cluster_node VARCHAR(255),
	domain VARCHAR(255),
	jid VARCHAR(1024),
	resource VARCHAR(1024),
	ts DATETIME(3) NOT NULL,
	type VARCHAR(32),
	subtype VARCHAR(32),
	stanza_id VARCHAR(255),
	conversation_id VARCHAR(255),
	error_condition VARCHAR(64),
	error_message TEXT,
	PRIMARY KEY (id),
	KEY tig_auditlog_entries_jid (jid(255), ts),
	KEY tig_auditlog_entries_session (session_id)
);

-- One row a session, with its end where it has ended.
CREATE OR REPLACE VIEW tig_auditlog_sessions AS
	SELECT s.session_id, s.jid, s.domain, s.resource, s.client_ip, s.cluster_node, s.ts AS connected_at,
		d.ts AS disconnected_at
	FROM tig_auditlog_entries s
		LEFT JOIN tig_auditlog_entries d
			ON d.session_id = s.session_id AND d.type = 'auth' AND d.subtype = 'disconnected'
	WHERE s.type = 'auth' AND s.subtype = 'success';

DROP PROCEDURE IF EXISTS Tig_AuditLog_Append;
DROP PROCEDURE IF EXISTS Tig_AuditLog_GetActiveConnections;
DROP PROCEDURE IF EXISTS Tig_AuditLog_GetLastConnections;
DROP PROCEDURE IF EXISTS Tig_AuditLog_GetConnectionsStatistics;
DROP PROCEDURE IF EXISTS Tig_AuditLog_GetConnectionsStates;
DROP PROCEDURE IF EXISTS Tig_AuditLog_GetConnectedUsers;
DROP PROCEDURE IF EXISTS Tig_AuditLog_GetDisconnectedUsers;
DROP PROCEDURE IF EXISTS Tig_AuditLog_ClusterNodeShutdown;

DELIMITER //

CREATE PROCEDURE Tig_AuditLog_Append(_id VARCHAR(64), _sessionId VARCHAR(128), _clientIp VARCHAR(64),
	_clusterNode VARCHAR(255), _domain VARCHAR(255), _jid VARCHAR(1024), _resource VARCHAR(1024), _ts DATETIME(3),
	_type VARCHAR(32), _subtype VARCHAR(32), _stanzaId VARCHAR(255), _conversationId VARCHAR(255),
	_errorCondition VARCHAR(64), _errorMessage TEXT)
BEGIN
	INSERT INTO tig_auditlog_entries (id, session_id, client_ip, cluster_node, domain, jid, resource, ts, type, subtype,
		stanza_id, conversation_id, error_condition, error_message)
	VALUES (_id, _sessionId, _clientIp, _clusterNode, _domain, _jid, _resource, _ts, _type, _subtype, _stanzaId,
		_conversationId, _errorCondition, _errorMessage);
END //

CREATE PROCEDURE Tig_AuditLog_GetActiveConnections(_jid VARCHAR(1024), _domain VARCHAR(255))
BEGIN
	SELECT session_id, connected_at, client_ip, cluster_node, TIMESTAMPDIFF(MICROSECOND, connected_at, NOW(3)) / 1e6
	FROM tig_auditlog_sessions
	WHERE disconnected_at IS NULL AND (jid = _jid OR (_jid IS NULL AND domain = _domain))
	ORDER BY connected_at DESC;
END //

CREATE PROCEDURE Tig_AuditLog_GetLastConnections(_jid VARCHAR(1024), _domain VARCHAR(255))
BEGIN
	SELECT session_id, connected_at, client_ip, cluster_node,
		TIMESTAMPDIFF(MICROSECOND, connected_at, disconnected_at) / 1e6
	FROM tig_auditlog_sessions
	WHERE disconnected_at IS NOT NULL AND (jid = _jid OR (_jid IS NULL AND domain = _domain))
	ORDER BY connected_at DESC;
END //

CREATE PROCEDURE Tig_AuditLog_GetConnectionsStatistics(_jid VARCHAR(1024), _from DATETIME(3), _to DATETIME(3))
BEGIN
	SELECT SUM(subtype = 'success'), SUM(subtype = 'disconnected'), SUM(subtype = 'failure'),
		(SELECT AVG(TIMESTAMPDIFF(MICROSECOND, connected_at, disconnected_at) / 1e6) FROM tig_auditlog_sessions
			WHERE jid = _jid AND disconnected_at BETWEEN _from AND _to)
	FROM tig_auditlog_entries
	WHERE type = 'auth' AND jid = _jid AND ts BETWEEN _from AND _to;
END //

CREATE PROCEDURE Tig_AuditLog_GetConnectionsStates(_jid VARCHAR(1024), _domain VARCHAR(255), _from DATETIME(3),
	_to DATETIME(3))
BEGIN
	SELECT e.session_id, e.ts, e.jid, e.type, e.subtype, e.client_ip, e.cluster_node,
		COALESCE(TIMESTAMPDIFF(MICROSECOND, s.connected_at, e.ts) / 1e6, 0), e.error_condition, e.error_message
	FROM tig_auditlog_entries e
		LEFT JOIN tig_auditlog_sessions s ON e.subtype = 'disconnected' AND s.session_id = e.session_id
	WHERE e.type = 'auth' AND (e.jid = _jid OR (_jid IS NULL AND e.domain = _domain)) AND e.ts BETWEEN _from AND _to
	ORDER BY e.ts;
END //

CREATE PROCEDURE Tig_AuditLog_GetConnectedUsers(_domain VARCHAR(255), _filter VARCHAR(1024))
BEGIN
	SELECT jid, MIN(connected_at), TIMESTAMPDIFF(MICROSECOND, MIN(connected_at), NOW(3)) / 1e6
	FROM tig_auditlog_sessions
	WHERE disconnected_at IS NULL AND domain = _domain AND (_filter IS NULL OR LOCATE(_filter, jid) > 0)
	GROUP BY jid
	ORDER BY jid;
END //

CREATE PROCEDURE Tig_AuditLog_GetDisconnectedUsers(_domain VARCHAR(255), _filter VARCHAR(1024))
BEGIN
	SELECT jid, MAX(disconnected_at), TIMESTAMPDIFF(MICROSECOND, MAX(disconnected_at), NOW(3)) / 1e6
	FROM tig_auditlog_sessions
	WHERE domain = _domain AND (_filter IS NULL OR LOCATE(_filter, jid) > 0)
	GROUP BY jid
	HAVING COUNT(disconnected_at) = COUNT(*)
	ORDER BY jid;
END //

CREATE PROCEDURE Tig_AuditLog_ClusterNodeShutdown(_clusterNode VARCHAR(255), _ts DATETIME(3))
BEGIN
	INSERT INTO tig_auditlog_entries (id, session_id, client_ip, cluster_node, domain, jid, resource, ts, type, subtype)
	SELECT UUID(), session_id, client_ip, cluster_node, domain, jid, resource, _ts, 'auth', 'disconnected'
	FROM tig_auditlog_sessions
	WHERE disconnected_at IS NULL AND cluster_node = _clusterNode;
END //

DELIMITER ;
