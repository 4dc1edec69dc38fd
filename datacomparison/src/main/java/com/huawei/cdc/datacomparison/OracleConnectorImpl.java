/*
 * Builds the Oracle side of a data comparison. It opens a JDBC thin connection, reads column names
 * and types from the data dictionary, and assembles SQL fragments: a column list, a row-hash
 * expression and a checksum expression. Each column-based method gets the same dictionary query
 * from getOracleColumnsQuery and runs it through initializeStmtAndRset. It then walks the rows in
 * column_id order, using isLast() on the scrollable result set to decide whether to add a
 * separator. Schema and table names are upper-cased and single quotes are doubled before
 * substitution, so lookups match Oracle's stored upper-case identifiers.
 */
package com.huawei.cdc.datacomparison;

import com.huawei.cdc.common.util.DBDriverManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database operations for an Oracle database.
 */
public class OracleConnectorImpl implements DatabaseOperations {

    static final Logger log = LoggerFactory.getLogger(HiveConnectorImpl.class);



    @Override
    public Connection getConnection(Map<String, String> config) throws SQLException {

        Connection conn = null;
        // The URL uses the host:port/service form, so host db1, port 1521 and sid ORCL give
        // jdbc:oracle:thin:@db1:1521/ORCL. A missing key concatenates as the text null.
        String sourceUrl = "jdbc:oracle:thin:@" + config.get("host") + ":" + config.get("port") + "/" + config.get("sid");

        //check for Oracle driver
        DBDriverManager.getInstance().checkForOracleDriver(config.get("db.driver.file.name"));

        try {
            // A failed connect is logged by message only and rethrown as a new SQLException that
            // keeps the original as its cause.
            conn = DBDriverManager.getInstance().getConnection(sourceUrl, config.get("user"), config.get("password"),
                    config.get("db.driver.file.name"));
        } catch (SQLException e) {
            log.error("Oracle connection failed with the following exception: {}",e.getMessage());
            throw new SQLException("Oracle connection failed with the following exception ",e);

        }
        return conn;
    }

    @Override
    public String getDbPrimaryKeyColumn(Connection connection, String tableName, String userSchema) throws SQLException {

        return null;
    }



    @Override
    public String getDbPrimaryKeyDataType(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException {

        // This query lists every column of the table. The key column is matched in Java rather
        // than in SQL. Names with quotes are escaped, so O'Brien becomes O''BRIEN.
        String primaryKeyDataTypeQuery = "select col.column_name ,col.data_type from sys.dba_tab_columns col inner join sys.dba_tables t on col.owner = t.owner and col.table_name = t.table_name where col.owner = '$USER_SCHEMA' and col.table_name = '$TABLE_NAME' order by col.column_id "
                .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH).replace("'", "''"))
                .replace("$TABLE_NAME", tableName.toUpperCase(Locale.ENGLISH).replace("'", "''"));

        try(ResultSet rset  = initializeStmtAndRset(connection, primaryKeyDataTypeQuery)) {
            while (rset.next()) {
                // The comparison ignores case, so a key name passed in lower case still matches
                // the upper-case dictionary name. The first match wins, and null is returned when
                // no column matches.
                if (rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
                    return rset.getString(2);
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        return null;
    }

    @Override
    public String getNonPkColumnsQuery(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException{
        // The result is the unquoted, comma-separated list of non-key columns in definition order.
        // For columns ID, NAME, AGE with key ID it is NAME,AGE.
        StringBuilder oracleHashBuilder = new StringBuilder();
        String getOracleColumnsQuery = getOracleColumnsQuery(userSchema, tableName);
        try(ResultSet rset  = initializeStmtAndRset(connection, getOracleColumnsQuery)){
            while (rset.next()) {
                // A non-key column in last place is appended without a comma and ends the loop.
                // When the key column is last, the loop ends normally and leaves a trailing comma.
                if ((rset.isLast() && (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)))) {
                    oracleHashBuilder.append(rset.getString(1));
                    break;
                } else if (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
                    oracleHashBuilder.append(rset.getString(1)).append(",");
                }
            }
            // This trims the comma left when the key column comes last. Columns NAME, AGE, ID with
            // key ID build NAME,AGE, which becomes NAME,AGE. The length check covers a table with
            // no non-key columns.
            if (oracleHashBuilder.length() > 0 && oracleHashBuilder.charAt(oracleHashBuilder.length() - 1) == ',') {
                oracleHashBuilder.setLength(oracleHashBuilder.length() - 1);
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        return oracleHashBuilder.toString();
    }

    @Override
    public Object executeAggQuery(Connection connection, String aggQuery, String columnName, String tableName, String userSchema) throws SQLException
    {

        return null;
    }

    @Override
    public String getHashKeyQuery(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException {

        // Non-key columns are joined with || inside rawtohex, which in turn sits inside
        // DBMS_CRYPTO.HASH. The call is closed with the ,2) appended after the loop.
        StringBuilder oracleHashBuilder = new StringBuilder("DBMS_CRYPTO.HASH(rawtohex(");

        String getOracleColumnsQuery = getOracleColumnsQuery(userSchema, tableName);

        try(ResultSet rset  = initializeStmtAndRset(connection, getOracleColumnsQuery)) {
            while (rset.next()) {
                if ((rset.isLast() && (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)))) {
                    // contains() catches every TIMESTAMP variant the dictionary reports, such as
                    // TIMESTAMP(6). The cast to date and the format to whole seconds drop
                    // fractional seconds from the hashed text.
                    if (rset.getString(2).contains("TIMESTAMP")) {
                        oracleHashBuilder.append("TO_CHAR(cast(").append(rset.getString(1))
                                .append(" as date),'yyyy-mm-dd HH24:MI:SS')");
                    } else {
                        oracleHashBuilder.append(rset.getString(1));
                    }
                    break;
                } else if (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
                    if (rset.getString(2).contains("TIMESTAMP")) {
                        oracleHashBuilder.append("TO_CHAR(cast(").append(rset.getString(1))
                                .append(" as date),'yyyy-mm-dd HH24:MI:SS')").append("||");
                    } else {
                        oracleHashBuilder.append(rset.getString(1)).append("||");
                    }
                }
            }
            // This removes the separator left when the key column was the last row, so NAME||ID
            // with key ID leaves NAME.
            if (oracleHashBuilder.toString().endsWith("||")) {
                oracleHashBuilder.setLength(oracleHashBuilder.length() - 2);
            }
            // For NAME and CREATED TIMESTAMP(6) with key ID, the result is
            // DBMS_CRYPTO.HASH(rawtohex(NAME||TO_CHAR(cast(CREATED as date),'yyyy-mm-dd
            // HH24:MI:SS')),2).
            oracleHashBuilder.append("),2)");
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        return oracleHashBuilder.toString();


    }

    /**
     * The inner join with dba_tables limits the rows to tables, excluding views. The ordering by
     * column_id makes every built expression follow the table's column definition order.
     */
    private String getOracleColumnsQuery(String userSchema,String tableName){
        return  "select col.column_name, col.data_type from sys.dba_tab_columns col inner join sys.dba_tables t on col.owner = t.owner and col.table_name = t.table_name where col.owner = '$USER_SCHEMA' and col.table_name = '$TABLE_NAME' order by col.column_id "
                .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH).replace("'", "''"))
                .replace("$TABLE_NAME", tableName.toUpperCase(Locale.ENGLISH).replace("'", "''"));
    }

    /**
     * Unlike the hash, this expression includes every column, the key among them. Each column is
     * turned into text and joined with ||. Columns are read by the labels COLUMN_NAME and
     * DATA_TYPE, which match the unquoted aliases that Oracle reports in upper case.
     */
    public String buildChecksumAllColumnsToStringQuery(Connection connection, String tableName, String userSchema )
            throws SQLException
    {

        String oracleColumnsQuery = getOracleColumnsQuery(userSchema, tableName);

        StringBuilder oracleChecksumColBuilder = new StringBuilder("/*+ parallel (1)*/ MD5_XOR_v2(");

        try(ResultSet rset  = initializeStmtAndRset(connection, oracleColumnsQuery)) {
            while (rset.next()){
                // Only the last column appends the second closing parenthesis, which ends the
                // MD5_XOR_v2( call opened in the builder.
                if(rset.isLast()){
                        if (rset.getString("DATA_TYPE").contains("TIMESTAMP"))
                        {
                            oracleChecksumColBuilder.append("to_char(cast(").append(rset.getString("COLUMN_NAME")).append(" as date),'yyyy-mm-dd HH24:MI:SS'))");
                        } else
                        {
                            oracleChecksumColBuilder.append("TO_CHAR(").append(rset.getString("COLUMN_NAME")).append("))");
                        }
                        break;
                }
                else
                {
                    if (rset.getString("DATA_TYPE").contains("TIMESTAMP"))
                    {
                        oracleChecksumColBuilder.append("to_char(cast(").append(rset.getString("COLUMN_NAME")).append(" as date),'yyyy-mm-dd HH24:MI:SS')").append("||");
                    }
                    else
                    {
                        oracleChecksumColBuilder.append("TO_CHAR(").append(rset.getString("COLUMN_NAME")).append(")").append("||");
                    }
                }

            }
        }
        catch(SQLException e){
            log.error("Error while getting columns from oracle: ", e);
            throw new SQLException("Error while getting columns from oracle ",e);
        }
        return oracleChecksumColBuilder.toString();
    }

    // Scrollable, read-only result set so that isLast() can be used
    private ResultSet initializeStmtAndRset(Connection connection, String query) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // The statement closes itself when the returned result set is closed by the caller's
        // try-with-resources, so callers never hold the statement.
        stmt.closeOnCompletion();
        return stmt.executeQuery();
    }
}
