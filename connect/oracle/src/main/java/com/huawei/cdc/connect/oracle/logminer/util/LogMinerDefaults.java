/*
 * Supplies the fixed inputs of a LogMiner session: the DBMS_LOGMNR option names used when mining
 * starts, the column list to select from the mined contents, and the operation codes used to pick
 * rows. Option lists start from a common set built fresh on each call, then take any
 * comma-separated extras from ConnectorConfig, and finally one dictionary option. That option is
 * the online catalog for normal starts, and DDL dictionary tracking for the variant without a
 * dictionary and for DDL starts. Operation codes are returned as decimal strings.
 */
package com.huawei.cdc.connect.oracle.logminer.util;

import com.huawei.cdc.connect.oracle.config.ConnectorConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LogMinerDefaults {

    /**
     * Also appended as the last selected column by getLogMinerColumnNames.
     */
    public static final String SEG_TYPE = "seg_type";
    public static final String SEG_TYPE_TABLE = "2";
    public static final String SEG_TYPE_TABLE_PART = "19";
    public static final String SEG_TYPE_TABLE_SUB_PART = "34";
    /**
     * The common set uses the six options other than DICT_FROM_ONLINE_CATALOG and
     * DDL_DICT_TRACKING, which getLogMinerStartOptions and getLogMinerStartOptionsWithoutDict add
     * respectively.
     */
    private static final String LOGMNR_START_SKIP_CORRUPTION = "DBMS_LOGMNR.SKIP_CORRUPTION";
    private static final String LOGMNR_START_NO_SQL_DELIMITER = "DBMS_LOGMNR.NO_SQL_DELIMITER";
    private static final String LOGMNR_START_NO_ROWID_IN_STMT = "DBMS_LOGMNR.NO_ROWID_IN_STMT";
    private static final String LOGMNR_START_DICT_FROM_ONLINE_CATALOG = "DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG";
    private static final String LOGMNR_START_CONTINUOUS_MINE = "DBMS_LOGMNR.CONTINUOUS_MINE";
    private static final String LOGMNR_START_COMMITTED_DATA_ONLY = "DBMS_LOGMNR.COMMITTED_DATA_ONLY";
    private static final String LOGMNR_START_STRING_LITERALS_IN_STMT = "DBMS_LOGMNR.STRING_LITERALS_IN_STMT";
    private static final String LOGMNR_START_STRING_DDL_TRACKING = "DBMS_LOGMNR.DDL_DICT_TRACKING";

    /**
     * Column names returned by getLogMinerColumnNames; their case is left as written.
     */
    private static final String OBJ_ID = "DATA_OBJ#";
    private static final String THREAD_NUM = "thread#";
    private static final String SCN = "scn";
    private static final String START_SCN = "start_scn";
    private static final String COMMIT_SCN = "commit_scn";
    private static final String TIMESTAMP = "timestamp";
    private static final String OPERATION_CODE = "operation_code";
    private static final String OPERATION = "operation";
    private static final String STATUS = "status";
    private static final String SEG_TYPE_NAME = "seg_type_name";
    private static final String INFO = "info";
    private static final String SEG_OWNER = "seg_owner";
    private static final String TABLE_NAME = "table_name";
    private static final String USERNAME = "username";
    private static final String SQL_REDO = "sql_redo";
    private static final String ROW_ID = "row_id";
    private static final String CSF = "csf";
    private static final String TABLE_SPACE = "table_space";
    private static final String SESSION_INFO = "session_info";
    private static final String RS_ID = "rs_id";
    private static final String RBASQN = "rbasqn";
    private static final String RBABLK = "rbablk";
    private static final String SEQUENCE_NUM = "sequence#";
    private static final String TX_NAME = "tx_name";
    private static final String SEG_NAME = "seg_name";
    /**
     * Oracle TO_CHAR pattern: day-month-year with a 12-hour clock and AM/PM marker.
     */
    public static final String TIMESTAMP_FORMAT = "DD-MM-YYYY HH.MI.SS AM";
    /**
     * Numeric LogMiner operation codes; getDMLOperations and getDDLOperations turn a subset of
     * them into strings.
     */
    public static final int OPERATION_INTERNAL = 0;
    public static final int OPERATION_CODE_INSERT = 1;
    public static final int OPERATION_CODE_DELETE = 2;
    public static final int OPERATION_CODE_UPDATE = 3;
    public static final int OPERATION_CODE_DDL = 5;
    public static final int OPERATION_CODE_START = 6;
    public static final int OPERATION_CODE_COMMIT = 7;
    public static final int OPERATION_CODE_SELECT_LOB_LOCATOR = 9;
    public static final int OPERATION_CODE_LOB_WRITE = 10;
    public static final int OPERATION_CODE_LOB_TRIM = 11;
    public static final int OPERATION_CODE_LONG_DATA = 24;
    public static final int OPERATION_CODE_SELECT_FOR_UPDATE = 25;
    public static final int OPERATION_CODE_LOB_ERASE = 28;
    public static final int OPERATION_CODE_MISSING_SCN = 34;
    public static final int OPERATION_CODE_ROLLBACK = 36;
    public static final int OPERATION_CODE_XML_DOC_BEGIN = 68;
    public static final int OPERATION_CODE_XML_DOC_WRITE = 70;
    public static final int OPERATION_CODE_XML_DOC_END = 71;
    public static final int OPERATION_CODE_UNSUPPORTED = 255;

    /**
     * Returns a new mutable list on each call, so callers can append their dictionary option
     * without touching other calls' lists; the six fixed options come first, then the extras.
     */
    private static List<String> getLogMinerStartCommonOptions(ConnectorConfig config) {
        List<String> optionsList = new ArrayList<>();

        optionsList.add(LOGMNR_START_SKIP_CORRUPTION);
        optionsList.add(LOGMNR_START_NO_SQL_DELIMITER);
        optionsList.add(LOGMNR_START_NO_ROWID_IN_STMT);
        optionsList.add(LOGMNR_START_CONTINUOUS_MINE);
        optionsList.add(LOGMNR_START_COMMITTED_DATA_ONLY);
        optionsList.add(LOGMNR_START_STRING_LITERALS_IN_STMT);

        String extraOptions = config.getLogMinerOptions();
        // A blank or null setting adds nothing; otherwise the text is split on commas with no
        // trimming, so "A, B" adds "A" and " B", and an empty piece such as the one in "A,,B" is
        // kept.
        if (StringUtils.isNotBlank(extraOptions)) {
            String[] extra = extraOptions.split(",");
            for (String option : extra) {
                optionsList.add(option);
            }
        }

        return optionsList;
    }

    static List<String> getLogMinerStartOptions(ConnectorConfig config) {
        List<String> optionsList = getLogMinerStartCommonOptions(config);
        // Appended after any extra options, so it is always the last entry.
        optionsList.add(LOGMNR_START_DICT_FROM_ONLINE_CATALOG);

        return optionsList;
    }

    /**
     * Replaces the online-catalog option with DDL dictionary tracking; getLogMinerDDLStartOptions
     * returns exactly this list.
     */
    static List<String> getLogMinerStartOptionsWithoutDict(ConnectorConfig config) {
        List<String> optionsList = getLogMinerStartCommonOptions(config);
        optionsList.add(LOGMNR_START_STRING_DDL_TRACKING);

        return optionsList;
    }

    static List<String> getLogMinerDDLStartOptions(ConnectorConfig config) {
        return getLogMinerStartOptionsWithoutDict(config);
    }

    /**
     * Returns 27 entries in a fixed order, with the timestamp selected both raw and, seventh, as
     * formatted text aliased TIME.
     */
    static List<String> getLogMinerColumnNames(ConnectorConfig config) {
        List<String> columnsList = new ArrayList<>();

        columnsList.add(OBJ_ID);
        columnsList.add(THREAD_NUM);
        columnsList.add(SCN);
        columnsList.add(START_SCN);
        columnsList.add(COMMIT_SCN);
        columnsList.add(TIMESTAMP);
        // The pattern is written inline but matches TIMESTAMP_FORMAT; keep the two equal when
        // changing either.
        columnsList.add("TO_char(" + TIMESTAMP +
                ", 'DD-MM-YYYY HH.MI.SS AM') AS TIME");
        columnsList.add(OPERATION_CODE);
        columnsList.add(OPERATION);
        columnsList.add(STATUS);
        columnsList.add(SEG_TYPE_NAME);
        columnsList.add(INFO);
        columnsList.add(SEG_OWNER);
        columnsList.add(TABLE_NAME);
        columnsList.add(USERNAME);
        columnsList.add(SQL_REDO);
        columnsList.add(ROW_ID);
        columnsList.add(CSF);
        columnsList.add(TABLE_SPACE);
        columnsList.add(SESSION_INFO);
        columnsList.add(RS_ID);
        columnsList.add(RBASQN);
        columnsList.add(RBABLK);
        columnsList.add(SEQUENCE_NUM);
        columnsList.add(TX_NAME);
        columnsList.add(SEG_NAME);
        columnsList.add(SEG_TYPE);

        return columnsList;
    }

    /**
     * Yields "1", "2", "3", "10", "24", "68", "70", "71" in that order, in a fresh ArrayList that
     * getAllOperations then appends to.
     */
    static List<String> getDMLOperations() {
        List<String> operationsList = new ArrayList<>();
        operationsList.add(String.valueOf(OPERATION_CODE_INSERT));
        operationsList.add(String.valueOf(OPERATION_CODE_DELETE));
        operationsList.add(String.valueOf(OPERATION_CODE_UPDATE));
        operationsList.add(String.valueOf(OPERATION_CODE_LOB_WRITE));
        operationsList.add(String.valueOf(OPERATION_CODE_LONG_DATA));
        operationsList.add(String.valueOf(OPERATION_CODE_XML_DOC_BEGIN));
        operationsList.add(String.valueOf(OPERATION_CODE_XML_DOC_WRITE));
        operationsList.add(String.valueOf(OPERATION_CODE_XML_DOC_END));

        return operationsList;
    }

    static List<String> getDDLOperations() {
        // The list is immutable, so adding to it would throw UnsupportedOperationException;
        // getAllOperations copies its element instead.
        return Collections.singletonList(String.valueOf(OPERATION_CODE_DDL));
    }

    static List<String> getAllOperations() {
        // Result is the eight DML codes followed by "5", nine strings in all.
        List<String> operationsList = getDMLOperations();
        operationsList.add(getDDLOperations().get(0));
        return operationsList;
    }
}
