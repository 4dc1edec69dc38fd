/*
 * Static helpers that drive an Oracle LogMiner session over JDBC. They map SCNs to and from
 * timestamps, find the first log change covering an offset, start and end LogMiner with different
 * option sets, write a flat-file dictionary, and prepare queries over v$logmnr_contents. The start
 * methods execute their call and return the still-open statement. The select methods return
 * statements that are prepared with fetch size, SCN and schema bound but are not yet executed. The
 * private build*Sql helpers return a StringBuilder ending in " AND " (the DML ones also leave a
 * parenthesis open), which each public select method completes before binding.
 */
package com.huawei.cdc.connect.oracle.logminer.util;

import com.huawei.cdc.connect.oracle.config.ConnectorConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMinerUtil {
    static final Logger log = LoggerFactory.getLogger(LogMinerUtil.class);

    /**
     * Returns the smallest FIRST_CHANGE# among online logs and non-standby archived logs whose
     * range contains the SCN; both placeholders get the same value. For example, offset 1500 with
     * an online log 1000–2000 and an archived log 1200–1800 yields 1000. SQL errors are logged
     * rather than thrown.
     */
    public static long getLastScnFirstPosition(Connection conn, long streamOffsetScn) throws SQLException {
        // BETWEEN is inclusive at both ends, so an SCN equal to one log's NEXT_CHANGE# and the
        // next log's FIRST_CHANGE# matches both, and min picks the earlier log.
        String SQL_SCN_END_DICT = "select min(FIRST_CHANGE#) FIRST_CHANGE# from (select FIRST_CHANGE# from v$log where ? between FIRST_CHANGE# and NEXT_CHANGE# union select FIRST_CHANGE# from v$archived_log where ? between FIRST_CHANGE# and NEXT_CHANGE# and standby_dest='NO')";
        try (PreparedStatement ps = conn.prepareCall(
                SQL_SCN_END_DICT)) {
            ps.setLong(1, streamOffsetScn);
            ps.setLong(2, streamOffsetScn);
            try (ResultSet rs = ps.executeQuery()) {
                try {
                    // min() always yields exactly one row. When no log covers the SCN that row is
                    // NULL, so wasNull is checked and the caller gets streamOffsetScn rather than 0.
                    while (rs.next()) {
                        long firstChange = rs.getLong("FIRST_CHANGE#");
                        if (!rs.wasNull()) {
                            return firstChange;
                        }
                    }
                } catch (SQLException ex) {
                    log.error("Error getting Scn ", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("Error initializing or closing resources", ex);
        }
        // Reached both when the minimum is NULL and when either catch swallowed an error, so a
        // result equal to the input does not say which happened.
        return streamOffsetScn; //Fail-safe case. Should not hapen normally
    }

    /**
     * A blank time short-circuits to 0 without querying. Otherwise the string must match the mask
     * 'DD-MM-YYYY HH.MI.SS AM', e.g. "05-03-2021 02.15.30 PM", the same mask getTimeForScn
     * produces, so its output can be fed back here.
     */
    public static long getScnForTime(Connection connection, String time) throws SQLException {
        if (StringUtils.isBlank(time)) {
            return 0L;
        }
        String SQL_SCN_FOR_TIME = "SELECT timestamp_to_scn(to_date(?, 'DD-MM-YYYY HH.MI.SS AM')) AS SCN FROM dual";
        log.debug(SQL_SCN_FOR_TIME);
        try (PreparedStatement ps = connection.prepareStatement(
                SQL_SCN_FOR_TIME)) {
            ps.setString(1, time);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    //send this back to mining
                    return rs.getLong("SCN");
                }
            } catch (SQLException ex) {
                log.error("Error initializing or closing resources", ex);
            }
        } catch (SQLException ex) {
            log.error("Error initializing or closing resources", ex);
        }
        // Reached when the query returns no row or when a SQL error was logged above, so every
        // failure surfaces as a ConnectException.
        throw new ConnectException("SCN not found");
    }

    /**
     * Converts an SCN to text in the 'DD-MM-YYYY HH.MI.SS AM' mask. It returns an empty string
     * when no row comes back or a SQL error occurs; errors while reading the row are logged at
     * info, others at error.
     */
    public static String getTimeForScn(Connection connection, long scn) throws SQLException {
        String SQL_TIME_FOR_SCN = "select TO_char(scn_to_timestamp($SCN), 'DD-MM-YYYY HH.MI.SS AM') AS TIME FROM DUAL";
        // The SCN is spliced into the text instead of bound, but String.valueOf on a long yields
        // only digits and an optional minus sign.
        SQL_TIME_FOR_SCN = SQL_TIME_FOR_SCN.replace("$SCN", String.valueOf(scn));
        try (PreparedStatement ps = connection.prepareStatement(
                SQL_TIME_FOR_SCN)) {
            try (ResultSet rs = ps.executeQuery()) {
                try {
                    while (rs.next()) {
                        //send this back to mining
                        return rs.getString("TIME");
                    }
                } catch (SQLException ex) {
                    log.info("Time not found, defaulting time");
                }
            }
        } catch (SQLException ex) {
            log.error("Error initializing or closing resources", ex);
        }
        return "";
    }

    /**
     * Takes the minimum current_scn across the rows of gv$database, so the result is not ahead of
     * any row. No row or any SQL error ends in a ConnectException instead of a default.
     */
    public static long getCurrentScn(Connection conn) {
        String SQL_SCN = "select min(current_scn) CURRENT_SCN from gv$database";
        try (PreparedStatement ps = conn.prepareCall(
                SQL_SCN)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    //send this back to mining
                    return rs.getLong("CURRENT_SCN");
                }
            } catch (SQLException ex) {
                log.error("Error initializing or closing resources", ex);
            }
        } catch (SQLException ex) {
            log.error("Error initializing or closing resources", ex);
        }
        throw new ConnectException("Can not get current SCN from database");
    }
    /**
     * Assembles an anonymous PL/SQL block calling DBMS_LOGMNR.START_LOGMNR from the given SCN and
     * runs it at once. On failure the statement, if created, is closed with any close error kept
     * as suppressed, and the original exception is rethrown.
     */
    public static PreparedStatement startLogMiner(Connection conn, ConnectorConfig config, long startScn)
            throws SQLException {
        final StringBuilder startLogMinerBuilder= new StringBuilder();
        startLogMinerBuilder.append("BEGIN \n");
        startLogMinerBuilder.append("DBMS_LOGMNR.START_LOGMNR(\n");
        startLogMinerBuilder.append("STARTSCN => ?,\n");
        startLogMinerBuilder.append("OPTIONS  => ");
        // Option names are joined with " +", so options A and B render as "OPTIONS => A +\nB" and
        // Oracle adds the flag constants; an empty list would leave OPTIONS with no value.
        startLogMinerBuilder.append(String.join(" +\n", LogMinerDefaults.getLogMinerStartOptions(config)));
        startLogMinerBuilder.append(");\n");
        startLogMinerBuilder.append("END;");
        log.info(startLogMinerBuilder.toString());
        // Starts as null so closeQuietly can tell whether prepareCall failed before a statement
        // existed.
        PreparedStatement ps = null;
        try {
            ps = conn.prepareCall(startLogMinerBuilder.toString());
            ps.setLong(1, startScn);
            ps.execute();
            return ps;
        } catch (SQLException sqlException) {
            closeQuietly(ps, sqlException);
            log.error("Error at database tier, Please check : {}", sqlException.getMessage());
            throw sqlException;
        }
    }


    /**
     * Same as the start-only overload but also binds an upper bound, so placeholder 1 is the start
     * SCN and placeholder 2 the end SCN.
     */
    public static PreparedStatement startLogMiner(Connection conn, ConnectorConfig config, long startScn, long endScn) throws SQLException {
        final StringBuilder startLogMinerBuilder = new StringBuilder();
        startLogMinerBuilder.append("BEGIN \n");
        startLogMinerBuilder.append("DBMS_LOGMNR.START_LOGMNR(\n");
        startLogMinerBuilder.append("STARTSCN => ?,\n");
        startLogMinerBuilder.append("ENDSCN => ?,\n");
        startLogMinerBuilder.append("OPTIONS  => ");
        startLogMinerBuilder.append(String.join(" +\n", LogMinerDefaults.getLogMinerStartOptions(config)));
        startLogMinerBuilder.append(");\n");
        startLogMinerBuilder.append("END;");
        //dictionary not specified, online used in this case
        log.info(startLogMinerBuilder.toString());
        PreparedStatement ps = null;
        try {
            ps = conn.prepareCall(startLogMinerBuilder.toString());
            ps.setLong(1, startScn);
            ps.setLong(2, endScn);
            ps.execute();
            return ps;
        } catch (final SQLException sqlException) {
            closeQuietly(ps, sqlException);
            log.error("Error at database tier, Please check : {}", sqlException.getMessage());
            throw sqlException;
        }
    }

    /**
     * Differs from the start-only startLogMiner only in taking its option list from
     * getLogMinerStartOptionsWithoutDict.
     */
    public static PreparedStatement startLogMinerWithoutDict(Connection conn, ConnectorConfig config, long startScn)
            throws SQLException {
        final StringBuilder startLogMinerBuilder= new StringBuilder();
        startLogMinerBuilder.append("BEGIN \n");
        startLogMinerBuilder.append("DBMS_LOGMNR.START_LOGMNR(\n");
        startLogMinerBuilder.append("STARTSCN => ?,\n");
        startLogMinerBuilder.append("OPTIONS  => ");
        startLogMinerBuilder.append(String.join(" +\n", LogMinerDefaults.getLogMinerStartOptionsWithoutDict(config)));
        startLogMinerBuilder.append(");\n");
        startLogMinerBuilder.append("END;");
        //dictionary not specified, online used in this case
        log.info(startLogMinerBuilder.toString());
        PreparedStatement ps = null;
        try {
            ps = conn.prepareCall(startLogMinerBuilder.toString());
            ps.setLong(1, startScn);
            ps.execute();
            return ps;
        } catch (SQLException sqlException) {
            closeQuietly(ps, sqlException);
            log.error("Error at database tier, Please check : {}", sqlException.getMessage());
            throw sqlException;
        }
    }

    //Needs flat file based DDL dictionary
    public static PreparedStatement startLogMinerWithDDL(Connection conn, ConnectorConfig config, long startScn)
            throws SQLException {
        // Adds a dictfilename argument, so the block has two placeholders: the start SCN, then the
        // dictionary file path.
        final StringBuilder startLogMinerBuilder= new StringBuilder();
        startLogMinerBuilder.append("BEGIN \n");
        startLogMinerBuilder.append("DBMS_LOGMNR.START_LOGMNR(\n");
        startLogMinerBuilder.append("STARTSCN => ?,\n");
        startLogMinerBuilder.append("dictfilename => ?,\n");
        startLogMinerBuilder.append("OPTIONS  => ");
        startLogMinerBuilder.append(String.join(" +\n", LogMinerDefaults.getLogMinerDDLStartOptions(config)));
        startLogMinerBuilder.append(");\n");
        startLogMinerBuilder.append("END;");
        log.info(startLogMinerBuilder.toString());
        PreparedStatement ps = null;
        try {
            ps = conn.prepareCall(startLogMinerBuilder.toString());
            ps.setLong(1, startScn);
            // Location and name are concatenated with no separator inserted, so location
            // "/u01/dict/" and name "dict.ora" give "/u01/dict/dict.ora"; the file is the kind
            // buildDictionary writes.
            ps.setString(2, config.getDdlFileLocation() + config.getDdlFileName());
            ps.execute();
            log.info("LogMiner start executed successfully");
            return ps;
        } catch (SQLException sqlException) {
            closeQuietly(ps, sqlException);
            log.error("Error at database tier, Please check : {}", sqlException.getMessage());
            throw sqlException;
        }
    }


    /**
     * Closes the LogMiner session; unlike the lookup helpers, any SQL error propagates to the
     * caller, and the statement is always closed by try-with-resources.
     */
    public static void endLogMiner(Connection conn) throws SQLException {
        String end = "begin \nSYS.DBMS_LOGMNR.END_LOGMNR; \nend;";
        try (PreparedStatement ps = conn.prepareCall(end)) {
            ps.execute();
        }
    }

    /**
     * Runs dbms_logmnr_d.build with the file name first and the location second, storing the
     * dictionary as a flat file that startLogMinerWithDDL can later read.
     */
    public static void buildDictionary(Connection connection, String fileName, String location) throws SQLException {
        final StringBuilder dictBuilder = new StringBuilder();
        dictBuilder.append("BEGIN \n");
        dictBuilder.append("dbms_logmnr_d.build(");
        dictBuilder.append("?");
        dictBuilder.append(", ?");
        dictBuilder.append(", dbms_logmnr_d.store_in_flat_file);\n");
        dictBuilder.append("END;");
        log.info(dictBuilder.toString());
        try (PreparedStatement ps = connection.prepareCall(dictBuilder.toString())) {
            ps.setString(1, fileName);
            ps.setString(2, location);
            ps.execute();
        }
    }

    /**
     * @param conn     JDBC Connection
     * @param startScn SCN
     * @return SELECT prepareStatement
     * Selects records from GIS table
     */
    public static PreparedStatement selectGisRecords(Connection conn, long startScn) throws SQLException {
        final String sql = "SELECT ID,CREATE_DATE,CREATE_USER,TABLE_NAME," +
                "TXN_IDENTIFIER,OPERATION,SQL_REDO,BEFORE_STATE,METADATA" +
                " FROM DAYU_CDC_GIS_INFO where ID > ? AND TXN_IDENTIFIER > ? ORDER BY ID";
        // Only placeholder 2 (TXN_IDENTIFIER) is bound here; the ID placeholder at index 1 has to
        // be set by the caller before executing.
        PreparedStatement ps = conn.prepareCall(sql);
        ps.setLong(2, startScn);
        return ps;
    }

    /**
     * Filters on SCN rather than COMMIT_SCN, and the fixed OPERATION_CODE = 5 completes the
     * trailing " AND " left by buildCommonSql. Placeholder 1 gets commitScn and placeholder 2 the
     * schema.
     */
    public static PreparedStatement selectLogMinerContentDDL(Connection conn, ConnectorConfig config, long commitScn) throws SQLException {
        String schema = config.getSchema();
        int fetchSize = config.getDbFetchSize();
        final StringBuilder sqlBuilder = buildCommonSql(config);
        sqlBuilder.append("OPERATION_CODE").append(" = ")
                .append(5);
        return setPlaceholderAndReturnPreparedStatement(sqlBuilder, conn, fetchSize, commitScn, schema);
    }

    /**
     * Produces "SELECT cols FROM v$logmnr_contents WHERE SCN >= ? AND SEG_OWNER = ? [AND
     * src_con_name = 'pdb'] AND ", leaving the final predicate to the caller.
     */
    private static StringBuilder buildCommonSql(ConnectorConfig config) {
        final StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        sqlBuilder.append(String.join(",", LogMinerDefaults.getLogMinerColumnNames(config)));
        sqlBuilder.append(" FROM ").append("v$logmnr_contents").append(" WHERE ");
        sqlBuilder.append("SCN").append(" >= ?");
        sqlBuilder.append(" AND ");
        sqlBuilder.append("SEG_OWNER").append(" = ?");
        //+multitenant
        if (config.getMultitenant()) {
            sqlBuilder.append(" AND ");
            // The container name is inlined as a quoted literal, so the placeholder positions stay
            // 1 and 2 whether or not multitenant is on.
            sqlBuilder.append("src_con_name").append(" = '")
                    .append(escapeLiteral(config.getPdbName())).append("'");
        }
        sqlBuilder.append(" AND ");
        return sqlBuilder;
    }

    /**
     * Doubles single quotes so the value stays inside its SQL literal, e.g. O'X becomes O''X; null
     * is returned unchanged.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Closes the statement if it was created, keeping any close error attached to the cause.
     */
    private static void closeQuietly(PreparedStatement ps, SQLException cause) {
        // ps is null when prepareCall itself threw, leaving nothing to close.
        if (ps == null) {
            return;
        }
        try {
            ps.close();
        } catch (SQLException closeEx) {
            // The close failure is attached to the original exception, so the caller still
            // receives the original as the thrown error.
            cause.addSuppressed(closeEx);
        }
    }

    /**
     * Parses each comma-separated item as a long, which admits only numbers into the SQL, and
     * appends a trailing 0 so the list never ends in a comma. For example, "101, 202" becomes
     * "101,202,0". An empty or non-numeric item throws NumberFormatException.
     */
    private static String toNumberList(String values) {
        final StringBuilder list = new StringBuilder();
        for (String item : values.split(",")) {
            list.append(Long.parseLong(item.trim())).append(",");
        }
        return list.append("0").toString();
    }

    /**
     * Selects committed DML rows for the schema whose object id is not in the configured
     * getConfTables list and whose segment type is 2, 19 or 34. Placeholder 1 is commitScn and
     * placeholder 2 the schema.
     */
    public static PreparedStatement selectLogMinerOrphanContent(Connection conn, ConnectorConfig config, long commitScn) throws SQLException {
        String schema = config.getSchema();
        String tableList = config.getConfTables();
        int fetchSize = config.getDbFetchSize();
        final StringBuilder sqlBuilder = buildBasicSql(config);
        sqlBuilder.append("DATA_OBJ#").append(" NOT IN ")
                .append("(").append(toNumberList(tableList)).append(")");
        sqlBuilder.append(" AND ");
        // restrict to the listed segment types
        sqlBuilder.append("seg_type").append(" IN ")
                .append("(").append(String.join(",", new String[]{"2", "19", "34"})).append(")");
        // Closes the parenthesis that buildBasicSql opened before OPERATION_CODE, so the object-id
        // and segment-type predicates stay grouped with it.
        sqlBuilder.append(")");
        return setPlaceholderAndReturnPreparedStatement(sqlBuilder, conn, fetchSize, commitScn, schema);
    }

    /**
     * Like buildCommonSql but filters on COMMIT_SCN and opens "(OPERATION_CODE IN (dml ops) AND ",
     * so callers have to append their predicate and then ")".
     */
    private static StringBuilder buildBasicSql(ConnectorConfig config) {
        final StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        sqlBuilder.append(String.join(",", LogMinerDefaults.getLogMinerColumnNames(config)));
        sqlBuilder.append(" FROM ").append("v$logmnr_contents").append(" WHERE ");
        sqlBuilder.append("COMMIT_SCN").append(" >= ?");
        sqlBuilder.append(" AND ");
        sqlBuilder.append("SEG_OWNER").append(" = ?");
        //+multitenant
        if (config.getMultitenant()) {
            sqlBuilder.append(" AND ");
            sqlBuilder.append("src_con_name").append(" = '")
                    .append(escapeLiteral(config.getPdbName())).append("'");
        }
        sqlBuilder.append(" AND ");
        sqlBuilder.append("(");
        sqlBuilder.append("OPERATION_CODE").append(" IN ")
                .append("(").append(String.join(",", LogMinerDefaults.getDMLOperations())).append(")");
        sqlBuilder.append(" AND ");
        return sqlBuilder;
    }

    /**
     * Adds an SCN <= ? upper bound between the COMMIT_SCN and owner predicates, giving three
     * placeholders in order: commit SCN, end SCN, schema. That order is what
     * setPlaceholderAndReturnPreparedStatementDML binds.
     */
    private static StringBuilder buildBasicDMLSql(ConnectorConfig config) {
        final StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        sqlBuilder.append(String.join(",", LogMinerDefaults.getLogMinerColumnNames(config)));
        sqlBuilder.append(" FROM ").append("v$logmnr_contents").append(" WHERE ");
        sqlBuilder.append("COMMIT_SCN").append(" >= ?");
        sqlBuilder.append(" AND ");
        sqlBuilder.append("SCN").append(" <= ?");
        sqlBuilder.append(" AND ");
        sqlBuilder.append("SEG_OWNER").append(" = ?");
        //+multitenant
        if (config.getMultitenant()) {
            sqlBuilder.append(" AND ");
            sqlBuilder.append("src_con_name").append(" = '")
                    .append(escapeLiteral(config.getPdbName())).append("'");
        }
        sqlBuilder.append(" AND ");
        sqlBuilder.append("(");
        sqlBuilder.append("OPERATION_CODE").append(" IN ")
                .append("(").append(String.join(",", LogMinerDefaults.getDMLOperations())).append(")");
        sqlBuilder.append(" AND ");
        return sqlBuilder;
    }

    /**
     * Binds positions 1–3 in the order buildBasicDMLSql emits them and sets the fetch size (rows
     * per round trip); the statement is returned unexecuted.
     */
    private static PreparedStatement setPlaceholderAndReturnPreparedStatementDML(StringBuilder sqlBuilder, Connection conn, int fetchSize, long commitScn, long endScn, String schema) throws SQLException {
        final String sql = sqlBuilder.toString();
        log.debug(sql);
        try {
            final PreparedStatement ps = conn.prepareCall(sql);
            ps.setFetchSize(fetchSize);
            ps.setLong(1, commitScn);
            ps.setLong(2, endScn);
            ps.setString(3, schema);
            return ps;
        } catch (final SQLException sqlException) {
            log.error("Error at database tier, Please check : {}", sqlException.getMessage());
            throw sqlException;
        }
    }

    /**
     * Two-placeholder counterpart for the SQL from buildCommonSql and buildBasicSql: position 1 is
     * the SCN bound and position 2 the schema.
     */
    private static PreparedStatement setPlaceholderAndReturnPreparedStatement(StringBuilder sqlBuilder, Connection conn, int fetchSize, long commitScn, String schema) throws SQLException {
        final String sql = sqlBuilder.toString();
        log.debug(sql);
        try {
            final PreparedStatement ps = conn.prepareCall(sql);
            ps.setFetchSize(fetchSize);
            ps.setLong(1, commitScn);
            ps.setString(2, schema);
            return ps;
        } catch (final SQLException sqlException) {
            log.error("Error at database tier, Please check : {}", sqlException.getMessage());
            throw sqlException;
        }
    }


    /**
     * Selects DML records from the LogMiner contents.
     *
     * @param conn     conn
     * @param config
     * @param commitScn
     * @param endScn
     * @return preparedStatement
     */
    public static PreparedStatement selectLogMinerContentDML(Connection conn, ConnectorConfig config, long commitScn,
                                                             long endScn) throws SQLException {
        // Uses getTables (not getConfTables), so the SQL ends "... AND (OPERATION_CODE IN (...)
        // AND DATA_OBJ# IN (101,202,0))". Rows returned have COMMIT_SCN at or above commitScn and
        // SCN at or below endScn.
        String schema = config.getSchema();
        String tableList = config.getTables();
        int fetchSize = config.getDbFetchSize();
        final StringBuilder sqlBuilder = buildBasicDMLSql(config);
        sqlBuilder.append("DATA_OBJ#").append(" IN ")
                .append("(").append(toNumberList(tableList)).append(")");
        sqlBuilder.append(")");
        return setPlaceholderAndReturnPreparedStatementDML(sqlBuilder, conn, fetchSize, commitScn, endScn, schema);
    }
}
