/*
 * Opens JDBC connections to Oracle from connector settings and runs small catalog queries for the
 * container id, supplemental logging flags, character sets, version, and table and partition
 * names. Each query method takes an open Connection owned by the caller, prepares one statement,
 * binds its parameters and closes statement and result set through try-with-resources. Methods
 * that take a container id read the CDB_ views filtered by con_id; the others read the ALL_ views.
 * SQLException propagates, except that the two charset readers log errors raised while stepping
 * through rows and return what they had read.
 */
package com.huawei.cdc.connect.oracle.logminer.util;

import com.huawei.cdc.common.util.DBDriverManager;
import com.huawei.cdc.connect.oracle.config.ConnectorConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleUtil {

    /**
     * Used only by the two charset readers to log row-reading errors they do not rethrow.
     */
    final static Logger log = LoggerFactory.getLogger(OracleUtil.class);

    public static Connection getConnection(ConnectorConfig config) throws SQLException {

        // The driver check runs against the configured driver file before a connection is
        // requested with that same file name.
        DBDriverManager.getInstance().checkForOracleDriver(config.getDBDriverFileName());

        return DBDriverManager.getInstance().getConnection( 
            "jdbc:oracle:thin:@" + 
            config.getDbHostName() + ":" + config.getDbPort() + 
            "/" + config.getSID(), 
            config.getDbUser(), 
            config.getDbUserPad(), 
            config.getDBDriverFileName());
    }

    /**
     * Returns -1 when no container has the given name; if several rows match, only the first is
     * read.
     */
    public static int getContainerId(
            Connection connection,
            String containerName)
        throws SQLException {
        int containerId = -1;

        String sql = "SELECT CON_ID FROM V$CONTAINERS WHERE NAME = ?";

        // prepareCall returns a CallableStatement, which extends PreparedStatement, so a plain
        // SELECT can be run through it.
        try(PreparedStatement ps = connection.prepareCall(sql))
        {
           ps.setString(1, containerName);
           try(ResultSet rs = ps.executeQuery())
           {
            if(rs.next())
            {
                containerId = rs.getInt(OracleLogMinerSchema.CON_ID);
            }   
           }                
        }

        return containerId;
    }

    
    /**
     * Returns an empty map when v$database yields no rows; if it yielded several, later rows would
     * overwrite earlier ones. Values are the column strings exactly as returned, null included.
     */
    public static Map<String,String> getSupplementLogLevel(Connection connection) throws SQLException {
        Map<String,String> logLevelMap = new HashMap<String,String>();

        try(PreparedStatement ps = connection.prepareCall("SELECT SUPPLEMENTAL_LOG_DATA_MIN, SUPPLEMENTAL_LOG_DATA_PK, SUPPLEMENTAL_LOG_DATA_UI, SUPPLEMENTAL_LOG_DATA_FK, SUPPLEMENTAL_LOG_DATA_PL, SUPPLEMENTAL_LOG_DATA_ALL FROM v$database"))
        {
           try(ResultSet rs = ps.executeQuery())
           {
            while(rs.next())
            {
                logLevelMap.put(OracleLogMinerSchema.SUPP_LOG_LEVEL_MIN, rs.getString(OracleLogMinerSchema.SUPP_LOG_LEVEL_MIN) );
                logLevelMap.put(OracleLogMinerSchema.SUPP_LOG_LEVEL_PK, rs.getString(OracleLogMinerSchema.SUPP_LOG_LEVEL_PK) );
                logLevelMap.put(OracleLogMinerSchema.SUPP_LOG_LEVEL_UI, rs.getString(OracleLogMinerSchema.SUPP_LOG_LEVEL_UI) );
                logLevelMap.put(OracleLogMinerSchema.SUPP_LOG_LEVEL_FK, rs.getString(OracleLogMinerSchema.SUPP_LOG_LEVEL_FK) );
                logLevelMap.put(OracleLogMinerSchema.SUPP_LOG_LEVEL_PL, rs.getString(OracleLogMinerSchema.SUPP_LOG_LEVEL_PL) );
                logLevelMap.put(OracleLogMinerSchema.SUPP_LOG_LEVEL_ALL, rs.getString(OracleLogMinerSchema.SUPP_LOG_LEVEL_ALL) );
            }   
           }                
        }

        return logLevelMap;
    }    

    /**
     * Returns "" when no row comes back, or when reading fails before any value is read.
     */
    public static String getDatabaseCharset(Connection connection) throws SQLException {
        String dbCharSet = "";

        try(PreparedStatement dbCharSetPs = connection.prepareCall("SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'"))
        {
           try(ResultSet dbCharSetRs = dbCharSetPs.executeQuery())
           {
            // Row-reading errors are logged and swallowed, but errors from preparing or executing
            // the query still propagate.
            try {
                while (dbCharSetRs.next()) //should return a single row.
                {
                    dbCharSet = dbCharSetRs.getString("VALUE");
                }
            } catch (SQLException ex) {
                log.error("SQL Exception: ", ex);
            }
           }                
        }

        return dbCharSet;
    }

    /**
     * Same pattern as getDatabaseCharset, for the national character set parameter.
     */
    public static String getDatabaseNationalCharset(Connection connection) throws SQLException {
        String dbNCharSet = "";

        try(PreparedStatement dbNCharSetPs = connection.prepareCall("SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_NCHAR_CHARACTERSET'"))
        {
           try(ResultSet dbNCharSetRs = dbNCharSetPs.executeQuery())
           {
            try {
                while (dbNCharSetRs.next()) //should return a single row.
                {
                    dbNCharSet = dbNCharSetRs.getString("VALUE");
                }
            } catch (SQLException ex) {

                log.error("SQL Exception", ex);
            }
           }                
        }
        return dbNCharSet;
    }

    /**
     * Returns "0" when v$instance has no row; unlike the charset readers, any SQLException here
     * propagates.
     */
    public static String getDbVersion(Connection connection) throws SQLException {
        String dbVersion = "0";

        try(PreparedStatement dbVersionPs = connection.prepareCall("select version from v$instance"))
        {
           try(ResultSet dbVersionRs =  dbVersionPs.executeQuery())
           {
                while (dbVersionRs.next()) //should return a single row.
                {
                    dbVersion = dbVersionRs.getString("VERSION");
                }
           }                
        }

        return dbVersion;
    }

    /**
     * The owner is compared exactly as passed and only the returned names are upper-cased, so the
     * schema argument must match the stored case.
     */
    public static List<String> getTables(Connection connection, String schema) throws SQLException {
        List<String> tables = new ArrayList<String>();
        String query = "select table_name from ALL_tables WHERE owner = ?";
        
        
        try(PreparedStatement tableStatement = connection.prepareCall(query))
        {
           tableStatement.setString(1, schema);
           try(ResultSet tableRs = tableStatement.executeQuery())
           {
                while ( tableRs.next() )
                {
                    tables.add(tableRs.getString("TABLE_NAME").toUpperCase());
            
                } 
           }                
        }

        return tables;

    }

    public static Set<String> getPartitions(Connection connection, String schema, String table) throws SQLException {

        String query = "select partition_name from ALL_TAB_PARTITIONS where table_owner = ? and table_name = ?";

        return getPartitions(connection,query, new String[] {schema, table});
    }

    /**
     * Binds conId as a string, so callers pass the container number in text form.
     */
    public static Set<String> getPartitions(Connection connection, String schema, String table, String conId)
        throws SQLException {

        String query = "select partition_name from CDB_TAB_PARTITIONS where table_owner = ? and table_name = ? and con_id = ?";

        return getPartitions(connection,query, schema, table, conId);
    }

    // Runs the partition query, binding the given values to its placeholders in order.
    private static  Set<String> getPartitions(Connection connection,String query, String... params)  throws SQLException{
        // A HashSet drops duplicate names and keeps no order.
        Set<String> partitions = new HashSet<String>();

        try(PreparedStatement tableStatement = connection.prepareCall(query))
        {
           for (int i = 0; i < params.length; i++)
           {
                tableStatement.setString(i + 1, params[i]);
           }
           try(ResultSet tableRs = tableStatement.executeQuery())
           {
                while ( tableRs.next() )
                {
                    partitions.add(tableRs.getString("PARTITION_NAME").toUpperCase());
            
                } 
           }                
        }

        return partitions;

    }

    /**
     * CDB_TAB_COLS has one row per column, so DISTINCT is needed to return each table once.
     */
    public static List<String> getTables(Connection connection, String schema, String conId) throws SQLException {
        List<String> tables = new ArrayList<String>();

        String query = "SELECT DISTINCT TABLE_NAME FROM CDB_TAB_COLS WHERE owner = ? AND con_id = ?";

        try(PreparedStatement tableStatement = connection.prepareCall(query))
        {
           tableStatement.setString(1, schema);
           tableStatement.setString(2, conId);
           try(ResultSet tableRs = tableStatement.executeQuery())
           {
                while ( tableRs.next() )
                {
                    tables.add(tableRs.getString("TABLE_NAME").toUpperCase());
            
                } 
           }                
        }

        return tables;

    }

}
