/*
 * Builds the PostgreSQL side of the comparison. It connects through the driver's PgConnection,
 * reads key and column metadata from information_schema, and assembles column-list, md5 row-hash
 * and checksum SQL fragments. These fragments normalise values so they can be compared with
 * another source. Each metadata method lower-cases the schema, doubles single quotes in the schema
 * and table names, runs the query on a plain Statement and loops over the rows. Three private
 * converters apply per-type rules: one for select lists with aliases, one for hash arguments and
 * one for checksum text. getConnection stores its host, properties and connection in fields, so
 * each call replaces the previous ones.
 */
package com.huawei.cdc.datacomparison;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.jdbc.PgConnection;
import org.postgresql.util.HostSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database operations for a PostgreSQL database.
 */
public class PostgresConnectorImpl implements DatabaseOperations{
    /**
     * These fields hold the state of the most recent getConnection call.
     */
    HostSpec hostSpec;
    Properties properties;

    PgConnection connection;
    static final Logger log = LoggerFactory.getLogger(PostgresConnectorImpl.class);


    @Override
    public Connection getConnection(Map<String,String > config) throws SQLException {

        // A missing or non-numeric port makes parseInt throw NumberFormatException. That exception
        // is not an SQLException, so it escapes the catch below.
        hostSpec = new HostSpec(config.get("host"), Integer.parseInt(config.get("port")));
        properties = new Properties();
        properties.put("password",config.get("password"));

        try {
            // The database name comes from db.name.alias, and only the password goes into the
            // connection properties.
            connection = new PgConnection(new HostSpec[]{hostSpec}, config.get("user"), config.get("db.name.alias"), properties, "");
            // Setting the schema makes unqualified names in later queries on this connection
            // resolve to that schema.
            connection.setSchema(config.get("schema"));
            log.info("Successfully tested Connection to postgresQL DB with user {}", connection.getUserName());
        } catch (SQLException e) {
            log.error("Error while connecting to PostgreSQL database to get tables info: ", e);
            throw new SQLException("Error while connecting to PostgreSQL database to get tables info ", e);
        }

        return connection;
    }
    @Override
    public String getDbPrimaryKeyColumn(Connection sourceConnection,String tableName, String userSchema) throws SQLException {

        // A null table name returns early, before tableName.replace would throw.
        if(tableName == null)
        {
            return null;
        }
        String primaryKeyColumn=null;
        // The table name keeps its case while the schema is lower-cased. The loop below keeps only
        // the last row, so for a composite key one column name is returned, and with no ORDER BY
        // it is not fixed which one.
        String primaryKeyQuery = "SELECT  c.column_name, c.data_type FROM information_schema.table_constraints tc JOIN information_schema.constraint_column_usage AS ccu USING (constraint_schema, constraint_name)  JOIN information_schema.columns AS c ON c.table_schema = tc.constraint_schema AND tc.table_name = c.table_name AND ccu.column_name = c.column_name WHERE constraint_type = 'PRIMARY KEY' and tc.table_name = '$TABLE_NAME' and tc.table_schema = '$USER_SCHEMA'"
                .replace("$USER_SCHEMA", userSchema.toLowerCase(Locale.ENGLISH).replace("'", "''")).replace("$TABLE_NAME", tableName.replace("'", "''"));
        try(Statement stmt = sourceConnection.createStatement()) {

            try(ResultSet rset = stmt.executeQuery(primaryKeyQuery)) {
                while (rset.next()) {
                        primaryKeyColumn= rset.getString(1);
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }

        return primaryKeyColumn;
    }

    @Override
    public String getDbPrimaryKeyDataType(Connection connection, String tableName,String primaryKeyColumn,String userSchema) throws SQLException {
        if(tableName == null)
        {
            return null;
        }
        String primaryKeyColumnDataType=null;
        // This returns the type name as information_schema reports it, such as integer or
        // character varying, or null when no row matches. primaryKeyColumn must be non-null for
        // the replace to run.
        String primaryKeyDataQuery = "select data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA' and column_name = '$COL_NAME'"
                .replace("$USER_SCHEMA", userSchema.toLowerCase(Locale.ENGLISH).replace("'", "''")).
                replace("$TABLE_NAME", tableName.replace("'", "''")).replace("$COL_NAME", primaryKeyColumn.replace("'", "''"));
        try(Statement stmt = connection.createStatement()) {

            try(ResultSet rset = stmt.executeQuery(primaryKeyDataQuery)) {
                while (rset.next()) {
                    primaryKeyColumnDataType= rset.getString(1);
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        return primaryKeyColumnDataType;
    }

    @Override
    public String getNonPkColumnsQuery(Connection connection, String tableName, String primaryKeyColumn, String userSchema ) throws SQLException {
        StringBuilder postgresHashBuilder = new StringBuilder();
        // With no ORDER BY, the columns come in whatever order the catalog returns them.
        String postgresColumnsQuery = "select column_name, data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA'"
                .replace("$USER_SCHEMA", userSchema.toLowerCase(Locale.ENGLISH).replace("'", "''")).replace("$TABLE_NAME", tableName.replace("'", "''"));

        try(Statement stmt = connection.createStatement()) {
            try(ResultSet rset = stmt.executeQuery(postgresColumnsQuery)){
                while (rset.next()) {
                   // Each non-key column is quoted and passed through convertColumn. A character
                   // column "name" becomes BTRIM("name", ' ') as "name".
                   if (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
                        if (rset.isLast()) {
                            postgresHashBuilder.append(convertColumn("\"" + rset.getString(1) + "\"", rset.getString(2)));
                            break;
                        }
                        postgresHashBuilder.append(convertColumn("\"" + rset.getString(1) + "\"", rset.getString(2))).append(",");
                    }
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("\"Error while creating a Statement or executing a query ",e);
        }

        // a key column in last place leaves a trailing comma
        return StringUtils.removeEnd(postgresHashBuilder.toString(), ",");
    }



    /**
     * The numeric rule trims zeros only when the text has a decimal point. So 12.500 becomes 12.5
     * and 12.000 becomes 12., while 100 stays 100 instead of being trimmed to 1. Character values
     * lose padding spaces and booleans become text.
     */
    private String convertColumn(String columnName, String dataType) {
        switch(dataType){
            case "boolean":
                return columnName + "::text";
            case "character":
                return  "BTRIM(" + columnName + ", ' ') as "+ columnName;
            case "numeric":
                return "CASE WHEN " + columnName + "::text LIKE '%.%' THEN RTRIM(" + columnName + "::text, '0') ELSE "
                        + columnName + "::text END as " + columnName;
            default:
                return columnName;
        }



    }

    /**
     * These rules match convertColumn but add no alias, because the output is placed inside
     * concat().
     */
    private String convertColumnForHash(String columnName, String dataType) {
        switch(dataType){
            case "boolean":
                return columnName + "::text";
            case "character":
                return  "BTRIM(" + columnName + ", ' ')";
            case "numeric":
                return "CASE WHEN " + columnName + "::text LIKE '%.%' THEN RTRIM(" + columnName + "::text, '0') ELSE "
                        + columnName + "::text END";
            default:
                return columnName;
        }



    }

    /**
     * This converter quotes the bare name itself and matches type names ignoring case. Any type
     * other than character and numeric is cast to text, so every piece can be joined with ||.
     */
    private String convertColumnForChecksum(String columnName, String dataType) {

        if(dataType.equalsIgnoreCase("character")) {
            return  "BTRIM(" + "\"" + columnName   + "\"" + ", ' ')";
        }

        if(dataType.equalsIgnoreCase("numeric")) {
            return "CASE WHEN \"" + columnName + "\"::text LIKE '%.%' THEN RTRIM(\"" + columnName + "\"::text, '0') "
                    + "ELSE \"" + columnName + "\"::text END";
        }

        return "\"" + columnName + "\"" +"::text";
    }

    @Override
    public Object executeAggQuery(Connection connection, String query, String columnName, String tableName, String userSchema ) throws SQLException {
        // The placeholders are substituted exactly as passed. The loop keeps the first column of
        // the last row, and the result is null when there are no rows.
        Object value = null;
        try(Statement stmt = connection.createStatement()) {

            try(ResultSet rset = stmt.executeQuery(query.replace("$USER_SCHEMA", userSchema).replace("$COL_NAME", columnName).replace("$TABLE_NAME", tableName))) {
                while (rset.next()) {
                    value = rset.getObject(1);
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        return value;

    }

    @Override
    public String getHashKeyQuery(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException {
        // Non-key columns become hash arguments in catalog order. The key column is left out.
        StringBuilder hashBuilder = new StringBuilder();
        String getGaussColumnsQuery = "select column_name, data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA'"
                .replace("$USER_SCHEMA", userSchema.toLowerCase(Locale.ENGLISH).replace("'", "''")).replace("$TABLE_NAME", tableName.replace("'", "''"));
        try(Statement stmt = connection.createStatement()){
            try(ResultSet rset = stmt.executeQuery(getGaussColumnsQuery)) {
                while (rset.next()) {
                    if (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
                        if (rset.isLast()) {
                            hashBuilder.append(convertColumnForHash("\"" + rset.getString(1) + "\"", rset.getString(2)));
                            break;
                        }
                        hashBuilder.append(convertColumnForHash("\"" +  rset.getString(1) +"\"", rset.getString(2))).append(",");
                    }
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        // The result looks like md5(concat(BTRIM("name", ' '),"id2")) as ROWHASH. PostgreSQL's
        // concat skips NULL arguments, and removeEnd drops the comma left when the key column came
        // last.
        String hashQuery = "md5(concat($COL_NAMES)) as ROWHASH ".replace("$USER_SCHEMA",userSchema).
                replace("$TABLE_NAME", tableName).replace("$COL_NAMES", StringUtils.removeEnd(hashBuilder.toString(), ","));

        return hashQuery;
    }

    public String buildChecksumAllColumnsQuery(Connection connection, String tableName, String userSchema) throws SQLException {

        // Every column, the key included, is wrapped as COALESCE(expr, ''). A NULL then becomes
        // empty text instead of making the whole || chain NULL.
        StringBuilder postgresChecksumColumnsBuilder = new StringBuilder();
        postgresChecksumColumnsBuilder.append("checksum_agg_func(");

        String hiveColumnsQuery = "select column_name, data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA'"
                .replace("$USER_SCHEMA", userSchema.toLowerCase(Locale.ENGLISH).replace("'", "''")).replace("$TABLE_NAME", tableName.replace("'", "''"));
        try(Statement stmt = connection.createStatement()){

            try(ResultSet rset = stmt.executeQuery(hiveColumnsQuery)) {
                while (rset.next()) {
                    // The last row gets no || separator. The continue ends the loop because next()
                    // then returns false.
                    if (rset.isLast()) {

                        postgresChecksumColumnsBuilder.append("COALESCE(").append(convertColumnForChecksum(rset.getString(1),rset.getString(2))).append(", '')");
                        continue;
                    }
                    postgresChecksumColumnsBuilder.append("COALESCE(").append(convertColumnForChecksum(rset.getString(1),rset.getString(2))).append(", '')").append("||");
                }
            }
        }
        catch(SQLException e){
            log.error("Error while creating a Statement or executing a query: ", e);
            throw new SQLException("Error while creating a Statement or executing a query ",e);
        }
        // This closes the checksum_agg_func call. A table with no columns yields
        // checksum_agg_func().
        postgresChecksumColumnsBuilder.append(")");
        return postgresChecksumColumnsBuilder.toString();
    }


}
