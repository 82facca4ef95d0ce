/*
 * Adds to the basic log store the per-user and per-domain connection queries and a bulk disconnect
 * for one cluster node. Through DataSourceAware, an implementation receives its data source via
 * setDataSource. The three nested interfaces are read-only row views returned by those queries.
 */
package telnolor.auditlog;

import java.util.Date;
import java.util.List;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.xmpp.jid.BareJID;

/**
 * DS bounds the data source type; JDBCRepository fixes it to DataRepository.
 */
public interface LogSearchableRepository<DS extends DataSource> extends LogRepository, DataSourceAware<DS> {   

    List<ConnectionHistory> getActiveConnections(BareJID userJID) throws RepositoryException;
    
    List<ConnectionHistory> getLastConnections(BareJID userJID) throws RepositoryException;
    
    ConnectionStatistics getConnectionStatistics(BareJID userJID, Date from, Date to) throws RepositoryException;
    
    List<ConnectionHistory> getConnectionHistory(BareJID userJID, Date from, Date to) throws RepositoryException;
    
    List<ConnectionEntry> getConnectedUsers(String domain, String filter) throws RepositoryException;
    
    List<ConnectionEntry> getDisconnectedUsers(String domain, String filter) throws RepositoryException;  
    
    void markUsersAsDisconnected(String clusterNode, Date timestamp) throws RepositoryException;  
    
    /**
     * Not every query fills every accessor: in JDBCRepository only the history query sets user
     * JID, type, subtype and error fields, and the others leave them null.
     */
    interface ConnectionHistory {
        
        String getSessionId();
        
        Date getTimestamp();
        
        String getClientIP();
        
        String getClusterNode();
        
        Double getDuration();
        
        BareJID getUserJID();
        
        String getType();

	String getSubtype();

	String getErrorConditon();

	String getErrorMessage();

        
    }
    
    interface ConnectionStatistics {
        
        int getNumberOfConnections();
        
        int getNumberOfDisconnections();
        
        int getNumberOfConnectionFailures();
        
        Double getAvgConnectionDuration();
        
    }
    
    /**
     * Returned by the connected and disconnected user listings.
     */
    interface ConnectionEntry {
        
        BareJID getUserJID();
        
        Date getFrom();
        
        Double getDuration();
        
    }
    
}
