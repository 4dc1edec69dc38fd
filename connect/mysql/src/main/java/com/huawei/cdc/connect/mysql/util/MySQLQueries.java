/*
 * Holds SQL text run against INFORMATION_SCHEMA and server status, plus the 1-based JDBC parameter
 * and column indexes and result column labels used to bind and read it.
 */
package com.huawei.cdc.connect.mysql.util;

/**
 * MySQL Constants used for accessing metadata
 */
public class MySQLQueries {

  /**
   * Constants used for retrieving table list
   */
  public static final String TABLE_LIST_QUERY = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
      + "WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = ?";

  public static final String TABLE_SCHEMA_QUERY = "SELECT TABLE_NAME , COLUMN_NAME , COLUMN_TYPE "
      + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ?";

  public static final int TABLE_LIST_SCHEMA_INDEX = 1;

  public static final String TABLE_COLUMN = "TABLE_NAME";

  public static final String COLUMN_NAME = "COLUMN_NAME";

  public static final String COLUMN_TYPE = "COLUMN_TYPE";

  public static final String DATABASE_SHOW_QUERY = "SHOW DATABASES";

  /**
   * The $TABLENAMES token (TABLE_NAMES_PLACEHOLDER) is literal SQL text, not a JDBC parameter, so
   * it has to be substituted before the query runs.
   */
  public static final String TABLE_COLUMNS_QUERY = "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE "
      + "FROM INFORMATION_SCHEMA.COLUMNS "
      + "WHERE TABLE_SCHEMA = ? "
      + "AND TABLE_NAME IN ($TABLENAMES)";

  public static final String TABLE_NAMES_PLACEHOLDER = "$TABLENAMES";

  public static final int TABLE_SCHEMA_INDEX = 1;

  public static final int TABLE_NAME_INDEX = 2;

  /**
   * Query to retrieve DDL information from MySQL table
   */
  public static final String TABLE_EXTRACT_DDL = "SHOW CREATE TABLE ";

  /**
   * SHOW CREATE TABLE returns the table name in column 1 and the CREATE statement in column 2; the
   * table name is appended after the trailing space.
   */
  public static final int TABLE_EXTRACT_DDL_TABLE_INDEX = 1;

  public static final int TABLE_EXTRACT_DDL_INDEX = 2;

  /**
   * Constants used for managing connector/task startup configs
   */
  public static final String DB_TIMESTAMP_QUERY = "SELECT UNIX_TIMESTAMP(CURRENT_TIMESTAMP) * 1000";

  /**
   * The global zone can read SYSTEM, in which case SYSTEM_TIMEZONE_QUERY gives the server's system
   * zone; both are read from column 1.
   */
  public static final String DB_TIMEZONE_QUERY = "SELECT @@global.time_zone";

  public static final String SYSTEM_TIMEZONE_QUERY = "SELECT @@system_time_zone;";

  public static final int DB_TIMESTAMP_INDEX = 1;

  /**
   * Queries to retrieve the binlog name and position
   */

  public static final String BINLOG_QUERY = "SHOW MASTER STATUS";

  /**
   * Column labels of the SHOW MASTER STATUS row, matching the three fields of BinlogPosition.
   */
  public static final String BINLOG_FILE = "File";

  public static final String BINLOG_POSITION = "Position";

  public static final String GTID_SET = "Executed_Gtid_Set";

  public static final int DB_TIMEZONE_INDEX = 1;
}
