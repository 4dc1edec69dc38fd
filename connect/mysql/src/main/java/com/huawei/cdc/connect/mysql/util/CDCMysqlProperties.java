/*
 * Collects the configuration key strings the MySQL connector reads, many paired with a _DOC string
 * holding user-facing description text. Keys cover connection, topic-to-table mapping with its
 * JSON field names, LOB storage on HDFS or OBS, alternate primary keys, the startup binlog
 * position, and dbz.-prefixed security and Kerberos settings. Only constants live here, so nothing
 * reads or checks values.
 */
package com.huawei.cdc.connect.mysql.util;

/**
 *
 * Defines the properties used by MySQL connector
 *
 */
public class CDCMysqlProperties {

  /**
   * Property to set the name of the connector
   */
  public static final String CONNECTOR_NAME = "name";

  /**
   * Property to start from the start of binlog position
   */
  public static final String START_POS_BEG = "start.posFromBeginning";

  /**
   * Description for START_POS_BEG; _DOC constants are prose for users, not keys, so editing them
   * does not change which config entry is read.
   */
  public static final String START_POS_BEG_DOC = "start events from beginning position";

  /**
   * Config key for the timezone setting; its description below frames it as a yes-or-no choice for
   * date types.
   */
  public static final String TIMEZONE_REGION = "timezone";

  public static final String TIMEZONE_REGION_DOC = "Is timezone required for date types";

  public static final String CONNECTOR_NAME_DOC = "Name of the connector";

  /**
   * Host of the database to read events from
   */
  public static final String HOST = "host";

  public static final String HOST_DOC = "Host IP address of MySQL database";

  /**
   * Port of MySQL server
   */
  public static final String PORT = "port";

  public static final String PORT_DOC = "Port number of MySQL database";

  /**
   * Username to login into MySQL server
   */
  public static final String USER = "user";

  public static final String USER_DOC = "Username of MySQL database";

  /**
   * Password to login into MySQL server
   */
  public static final String PAD = "password";

  public static final String PAD_DOC = "Password of MySQL database";

  /**
   * Name of database/schema to read data
   */
  public static final String SCHEMA = "schema";

  public static final String SCHEMA_DOC = "Database/Schema name of MySQL database";

  /**
   * Global topic name to be used if the mapping is not available
   */
  public static final String TOPIC = "global.topic";

  /**
   * Describes TOPIC: DML records of tables with no mapping go to this single fallback topic.
   */
  public static final String TOPIC_DOC = "Kafka topic to which DML records of unmapped tables are written";

  /**
   * Json string for storing topic and list of tables
   */
  public static final String TABLES = "tables";

  /**
   * Description for the TABLES key, whose value is a JSON string; per this text one topic may hold
   * several tables, but each table maps to exactly one topic.
   */
  public static final String TOPIC_TABLE_MAPPING_DOC =
      "Topic to table mapping. A topic can have more than 1 tables but "
          + "a table is mapped to 1 topic.";

  /**
   * JSON property names
   */
  public static final String JSON_TOPIC_NAME = "topicName";

  /**
   * Same string value as TABLE_NAME further down, so either constant matches the same JSON field.
   */
  public static final String JSON_TABLE_NAME  = "tableName";

  public static final String JSON_PARTITION_NUMBER  = "noOfPartitions";

  /**
   * Task id property
   */
  public static final String INT_TASK_ID = "internal.task.id";

  public static final String INT_TASK_ID_DOC = "Internally generated task id used for CDC";

  /**
   * Describes spreading a table's records over several partitions of the same topic when that is
   * enabled for the table in the mapping.
   */
  public static final String MULTIPLE_TOPIC_PARTITIONS_DOC = "If enabled,"
      + " pushes data to multiple partitions of the"
      + "same topic if enabled for the table at topic.table.mapping";


  /**
   * Flag for direct upload of LOB files
   */
  public static final String LOB_DIRECT_UPLOAD = "lob.direct.upload";

  /**
   * HDFS authentication properties
   */
  public static final String HDFS_AUTH_PRINCIPAL = "auth.principal";

  public static final String HDFS_AUTH_KEYTABFILE = "auth.keytabFile";

  public static final String HDFS_AUTH_TYPE = "auth.type";


  /**
   *
   * Obs properties used by MySQL
   *
   */
  public static final String OBS_ENDPOINT = "obs.endpoint";

  /**
   * These OBS constants are only the names of config entries; the endpoint, keys and bucket values
   * themselves come from the connector configuration.
   */
  public static final String OBS_SECRET_KEY = "obs.secret.key";

  public static final String OBS_AUTHENTICATION_KEY = "obs.authentication.key";

  public static final String OBS_BUCKET = "obs.bucket";

  /**
   * Keys selecting the path pattern for LOB files written to OBS or to HDFS.
   */
  public static final String OBS_LOB_PATTERN = "obs.lob.file.pattern";

  public static final String HDFS_LOB_PATTERN = "hdfs.lob.file.pattern";

  /**
   * Default LOB path built from $-prefixed tokens: $TABLENAME appears twice, once as a directory
   * and once in the file name, alongside $CHANGETIME, $SCHEMANAME, $COLUMN, $UNIQUE and
   * $TRANSACTION.
   */
  public static final String DEFAULT_LOB_PATTERN = "/data/tables/$TABLENAME"
      + "/$CHANGETIME/$SCHEMANAME.$TABLENAME"
      + ".$COLUMN.$UNIQUE.$TRANSACTION";

  /**
   * Key for alternate primary keys, columns to be treated as unique keys for tables, per the
   * description below.
   */
  public static final String ALTERNATE_PRIMARY_KEY_CONFIG = "table.alt.pk";

  public static final String ALTERNATE_PRIMARY_KEY_CONFIG_DOC =
      "Alternate primary keys for tables to be treated as unique keys";

  /**
   * Same value as JSON_TABLE_NAME, so both constants name one JSON field.
   */
  public static final String TABLE_NAME = "tableName";

  public static final String ALT_PRIMARY_KEY = "altPrimaryKey";

  public static final String SOURCE_CONNECTION_ID = "connection.id";

  public static final String JOB_EXECUTION_ID = "job.submission.id";

  public static final String ENABLE_DDL = "enable.ddl";

  public static final String DDL_CHANGES_DOC = "Specifies whether a task should capture DDL statements";

  public static final String AUTO_CREATE_SCHEMA_DOC = "Specifies if schema creation "
      + "messages should be disabled";

  /**
   * Start up config properties
   */
  public static final String BINLOG_FILENAME = "start.binlog";

  public static final String BINLOG_FILENAME_DOC = "Bin log file name to start reading";

  /**
   * Together with BINLOG_FILENAME and GTID_SET, names the same three values a BinlogPosition
   * holds: file, offset within it, and GTID set.
   */
  public static final String BINLOG_POSITION = "start.position";

  public static final String BINLOG_POSITION_DOC = "Position to start reading";

  public static final String GTID_SET = "start.gtidset";

  public static final String GTID_SET_DOC = "Global transaction identifier set";

  /**
   * Description for a mode setting that takes a comma-separated subset of insert, update and
   * delete.
   */
  public static final String MODE_DOC = "Comma separated strings of DML operations to be captured. "
      + "Valid values: insert,update,delete";

  /**
   *
   *  Security and Kerberos properties used within MySQL connector
   *
   */
  public static final String DATABASE_HISTORY_CONSUMER_SECURITY_PROTOCOL =
      "dbz.database.history.consumer.security.protocol";

  /**
   * The security and Kerberos keys in this group all start with "dbz.", the same text as
   * CommonConstants.DEBEZIUM_PREFIX.
   */
  public static final String DATABASE_HISTORY_PRODUCER_SECURITY_PROTOCOL =
      "dbz.database.history.producer.security.protocol";

  public static final String DBZ_CONSUMER_SECURITY_PROTOCOL = "dbz.consumer.override.security.protocol";

  public static final String DBZ_PRODUCER_SECURITY_PROTOCOL = "dbz.producer.override.security.protocol";

  public static final String DATABASE_HISTORY_OVERRIDE_CONSUMER_SECURITY_PROTOCOL =
      "dbz.database.history.consumer.override.security.protocol";

  public static final String DATABASE_HISTORY_OVERRIDE_PRODUCER_SECURITY_PROTOCOL =
      "dbz.database.history.producer.override.security.protocol";

  /**
   * Kerberos domain name keys for the database history producer and consumer, each with an
   * override form below.
   */
  public static final String DBZ_PRODUCER_KERBEROS_DOMAIN_NAME =
      "dbz.database.history.producer.kerberos.domain.name";

  public static final String DBZ_CONSUMER_KERBEROS_DOMAIN_NAME =
      "dbz.database.history.consumer.kerberos.domain.name";

  public static final String DBZ_PRODUCER_OVERRIDE_KERBEROS_DOMAIN_NAME =
      "dbz.database.history.producer.override.kerberos.domain.name";

  public static final String DBZ_CONSUMER_OVERRIDE_KERBEROS_DOMAIN_NAME =
      "dbz.database.history.consumer.override.kerberos.domain.name";

  // List of tables to be excluded
  public static final String EXCL_TABLES = "exclude.tables";
}
