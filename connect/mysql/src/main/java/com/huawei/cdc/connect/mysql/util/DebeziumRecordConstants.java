package com.huawei.cdc.connect.mysql.util;

/**
 * Defines the field names of Debezium change records
 */
public class DebeziumRecordConstants {

  /**
   * Common fields present in all debezium records
   */

  // Type of operation
  public static final String DBZ_OPERATION = "op";

  // Database name
  public static final String DBZ_DATABASE = "db";

  // Before values
  public static final String DBZ_BEFORE = "before";

  // After values
  public static final String DBZ_AFTER = "after";

  // Source information
  public static final String DBZ_SOURCE = "source";

  // Timestamp of record
  public static final String DBZ_TIMESTAMP = "ts_ms";

  // Table name
  public static final String DBZ_TABLE = "table";

  // Transaction Id
  public static final String DBZ_GTID = "gtid";

  // Binlog file name
  public static final String DBZ_FILE = "file";

  // Binlog position
  public static final String DBZ_POSITION = "pos";

  // Values for various operations
  public static final String DBZ_INSERT = "c";

  /**
   * Values of the "op" field. An insert is "c", not "i".
   */
  public static final String DBZ_UPDATE = "u";

  public static final String DBZ_DELETE = "d";

  /**
   * Operation value used for schema change events.
   */
  public static final String DBZ_DDL = "ddl";

  /**
   * Key names for the new and old primary key when an update changes the key.
   */
  public static final String DBZ_NEW_KEY_ID = "__debezium.newkey";

  public static final String DBZ_OLD_KEY_ID = "__debezium.oldkey";
}
