/*
 * Connects to MySQL over JDBC and reads table metadata from information_schema using bound
 * parameters: the primary key column and its data type, the non-key columns, and an MD5 row-hash
 * expression over those columns. Each of the four lookup methods runs one prepared statement on
 * the caller's connection, reads the rows, and closes the statement and result set in finally.
 * Connection and query failures are logged and rethrown as a new SQLException that keeps the
 * original as its cause.
 */
package com.huawei.cdc.datacomparison;

import com.huawei.cdc.common.util.DBDriverManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlConnectorImpl implements DatabaseOperations {
    static final Logger log = LoggerFactory.getLogger(PostgresConnectorImpl.class);
    /**
     * Every query method assigns these shared fields and then closes them in finally, so calls on
     * one instance must not run concurrently.
     */
    private PreparedStatement stmt;
    private ResultSet rset;

    @Override
    public Connection getConnection(Map<String,String> dbconfig) throws SQLException{
        Connection conn = null;

        // The driver check runs before the try, so the catch below does not wrap its failures.
        DBDriverManager.getInstance().checkForMySqlDriver(dbconfig.get("db.driver.file.name"));
        String sourceUrl = "jdbc:mysql://" +
                dbconfig.get("host") +
                ":" + dbconfig.get("port") +
                "/" + dbconfig.get("schema");
        try {
            conn = DBDriverManager.getInstance().getConnection(sourceUrl, dbconfig.get("user"), dbconfig.get("password"),
                    dbconfig.get("db.driver.file.name"));

        }catch (SQLException e){
            log.error("Mysql connection failed with the following exception: ", e);
            throw new SQLException("Error while connecting to Mysql database to get tables info ", e);
        }
        return conn;
    }

    @Override
    public String getDbPrimaryKeyColumn(Connection connection, String tableName, String user_schema) throws SQLException {
        // A null table name returns null without using the connection.
        if (tableName == null){
            return null;
        }
        String primaryKeyColumn = null;
        // Joins the constraint list with key_column_usage on constraint name, schema and table,
        // keeping only PRIMARY KEY entries; parameter 1 is the schema and parameter 2 is the
        // table.
        String primaryKeyQuery = "SELECT k.column_name FROM information_schema.table_constraints t JOIN information_schema.key_column_usage k USING(constraint_name,table_schema,table_name) WHERE t.constraint_type='PRIMARY KEY'" +
                "   AND t.table_schema= ?" +
                "   AND t.table_name= ? ";
        try {
            stmt = connection.prepareStatement(primaryKeyQuery);
            stmt.setString(1, user_schema);
            stmt.setString(2, tableName);
            rset = stmt.executeQuery();
            // Each row overwrites the previous one, so a multi-column key yields the column from
            // the final row returned, and a table without a key yields null.
            while (rset.next()) {
                primaryKeyColumn = rset.getString(1);
            }
        } catch (SQLException e) {
            log.error("Error while creating a Statement or executing a query: ", e);
            throw  new SQLException("Error while creating a Statement or executing a query ", e);
        }finally {
            closeStmtAndRset();
        }
        return primaryKeyColumn;
    }

    /**
     * The statement is closed first; under JDBC this also closes its result set, which the
     * isClosed check then skips. Errors are logged rather than thrown, so cleanup cannot replace
     * the query's result or its exception.
     */
    private void closeStmtAndRset() {
        try {
            if (stmt != null && !stmt.isClosed()){
                stmt.close();
            }
            if (rset != null && !rset.isClosed()){
                rset.close();
            }
        }catch (SQLException e){
            log.info("Closing connections failed with the following exception {}", e.getMessage());
        }
    }

    @Override
    public String getDbPrimaryKeyDataType(Connection connection, String tableName, String primaryKeyColumn, String user_schema) throws SQLException {
        if (tableName == null){
            return null;
        }
        String primaryKeyColumnDataType = null;
        // The bind order here is table, schema, column, unlike the schema-then-table order of the
        // key query.
        String primaryKeyDataTypeQuery = "select data_type from information_schema.columns where table_name = ? and table_schema = ? and column_name = ?" ;
        try {
            stmt = connection.prepareStatement(primaryKeyDataTypeQuery);
            stmt.setString(1, tableName);
            stmt.setString(2, user_schema);
            stmt.setString(3, primaryKeyColumn);
            rset = stmt.executeQuery();
            // Keeps the data_type text from the last matching row, or null when the column is not
            // found.
            while (rset.next()) {
                primaryKeyColumnDataType = rset.getString(1);
            }
        } catch (SQLException e) {
            log.error("Error while creating a Statement or executing a query: ", e);
            throw  new SQLException("Error while creating a Statement or executing a query ", e);
        }finally {
            closeStmtAndRset();
        }
        return primaryKeyColumnDataType;
    }

    @Override
    public String getNonPkColumnsQuery(Connection connection, String tableName, String primaryKeyColumn, String user_schema) throws SQLException {
        StringBuilder mysqlHashBuilder = new StringBuilder();
        String getMysqlColumnsQuery = "SELECT column_name " +
                " FROM information_schema.columns" +
                " WHERE table_name   = ? and table_schema = ? order by ordinal_position" ;

        try {
            stmt = connection.prepareStatement(getMysqlColumnsQuery);
            stmt.setString(1, tableName);
            stmt.setString(2, user_schema);
            rset = stmt.executeQuery();
            while (rset.next()){
                // isLast lets the final non-key column be appended without a comma and ends the
                // loop.
                if(rset.isLast() && !rset.getString(1).equalsIgnoreCase(primaryKeyColumn)){
                    mysqlHashBuilder.append(rset.getString(1));
                    break;
                }
                if(!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
                    mysqlHashBuilder.append(rset.getString(1) + ",");
                }
            }
        } catch (SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ", e);
        } finally {
            closeStmtAndRset();
        }
        // a key column in last place leaves a trailing comma
        return StringUtils.removeEnd(mysqlHashBuilder.toString(), ",");
    }

    @Override
    public Object executeAggQuery(Connection connection, String aggQuery, String pkDataType, String columnName, String user_schema) throws SQLException {
        // This connector provides no aggregate result; it returns null whatever the arguments.
        return null;
    }

    /**
     * Builds a row-hash select expression; the data query adds the ROWHASH alias. For example,
     * columns id,name,age with key id give "MD5(CONCAT_WS('',name,age))". Like PostgreSQL's concat,
     * CONCAT_WS skips NULL values, so a row holding a NULL still has a hash.
     */
    @Override
    public String getHashKeyQuery(Connection conne, String tableName, String pkColName, String user_schema) throws SQLException {

        StringBuilder mysqlHashBuilder = new StringBuilder();
        // The empty-string separator joins the column values with nothing between them before
        // hashing.
        mysqlHashBuilder.append("MD5(CONCAT_WS('',");
        String getMysqlColumnsQuery = "SELECT column_name " +
                " FROM information_schema.columns" +
                " WHERE table_name   = ? and table_schema = ? order by ordinal_position" ;

        try {
            stmt = conne.prepareStatement(getMysqlColumnsQuery);
            stmt.setString(1, tableName);
            stmt.setString(2, user_schema);
            rset = stmt.executeQuery();
            while (rset.next()){
                // The last column ends the list unless it is the key column.
                if(rset.isLast() && !rset.getString(1).equalsIgnoreCase(pkColName)){
                    mysqlHashBuilder.append(rset.getString(1));
                    break;
                }
                if(!rset.getString(1).equalsIgnoreCase(pkColName)) {
                    mysqlHashBuilder.append(rset.getString(1) + ",");
                }
            }
            // a key column in last place leaves a trailing comma
            mysqlHashBuilder.setLength(StringUtils.removeEnd(mysqlHashBuilder.toString(), ",").length());
            // Closes CONCAT_WS and MD5. On a query failure, the partial builder is discarded
            // because the wrapped exception is thrown instead.
            mysqlHashBuilder.append("))");
        } catch (SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ", e);
        } finally {
            closeStmtAndRset();
        }
        return mysqlHashBuilder.toString();
    }
}
