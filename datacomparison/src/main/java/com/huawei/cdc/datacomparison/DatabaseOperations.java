/*
 * Defines what each database connector provides: opening a connection from a config map, and,
 * within a given schema, finding a table's primary key column and its type, its non-key columns,
 * an aggregate value and a row-hash expression. The MySQL connector implements it.
 */
package com.huawei.cdc.datacomparison;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface DatabaseOperations {

    public Connection getConnection(Map<String,String> dbconfig) throws SQLException, ClassNotFoundException;
    public String getDbPrimaryKeyColumn(Connection connection, String tableName, String user_schema) throws SQLException;
    public String getDbPrimaryKeyDataType(Connection connection, String tableName, String PKColumnName, String user_schema) throws SQLException;
    public String getNonPkColumnsQuery(Connection connection, String tableName, String primaryKeyColumn, String user_schema) throws SQLException;
    public Object executeAggQuery(Connection connection, String aggQuery, String pkDataType, String columnName, String user_schema) throws SQLException;
    public String getHashKeyQuery(Connection connection, String tableName, String pkColName, String user_schema) throws SQLException;
    
}
