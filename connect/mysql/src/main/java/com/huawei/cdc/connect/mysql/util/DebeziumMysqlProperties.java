package com.huawei.cdc.connect.mysql.util;

/**
 *
 * Defines the properties used by MySQL Debezium connector
 *
 */
public class DebeziumMysqlProperties {

  /**
   * Database host name
   */
  public static final String HOSTNAME = "database.hostname";

  /**
   * Database port number
   */
  public static final String PORT = "database.port";

  /**
   * Database login user name
   */
  public static final String USER = "database.user";

  /**
   * Database login password
   */
  public static final String PAD = "database.password";

  /**
   * Database/Schema from which to capture the data
   */
  public static final String DATABASE = "database.include.list";

  /**
   * Database ID to identify database instance
   */
  public static final String DATABASE_SERVER_ID = "database.server.id";

  /**
   * Database name to identify database instance
   */
  public static final String DATABASE_SERVER_NAME = "database.server.name";

  /**
   * Kafka servers for the database history topic, not for the captured database.
   */
  public static final String BOOTSTRAP_SERVERS = "database.history.kafka.bootstrap.servers";

  public static final String DATABASE_HISTORY_KAFKA_TOPIC = "database.history.kafka.topic";

  public static final String SNAPSHOT_MODE = "snapshot.mode";

  /**
   * Defaults in this class are kept as strings to match property values.
   */
  public static final String SNAPSHOT_MODE_DEFAULT = "initial";

  public static final String INCLUDE_SCHEMA_CHANGES = "include.schema.changes";

  /**
   * Same text as CommonConstants.VAL_TRUE.
   */
  public static final String INCLUDE_SCHEMA_CHANGES_DEFAULT = "true";

  /**
   * List of tables to be included
   */
  public static final String TABLE_INCLUDE = "table.include.list";

  /**
   * List of tables to be excluded
   */
  public static final String TABLE_EXCLUDE = "table.exclude.list";

  public static final String DECIMAL_HANDLING = "decimal.handling.mode";

  public static final String DECIMAL_HANDLING_DEFAULT = "precise";

  public static final String TIME_PRECISION = "time.precision.mode";

  public static final String TIME_PRECISION_DEFAULT = "connect";

  /**
   * Its default "false" below means deletes emit no extra tombstone record.
   */
  public static final String TOMBSTONES_ON_DELETE = "tombstones.on.delete";

  public static final String TOMBSTONES_ON_DELETE_DEFAULT = "false";

}
