/*
 * Declares and reads the settings of the MySQL CDC Kafka Connect connector. conf() builds the
 * Kafka ConfigDef of keys, types, defaults and docs. Constructing the class hands the raw string
 * map to AbstractConfig, which parses and validates it against that definition, so bad or missing
 * values fail at construction rather than later. The getters then read typed values by key, and
 * the ones holding secrets decrypt the stored text with CrypterUtils on each call.
 */
package com.huawei.cdc.connect.mysql.config;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Keys defined without a default (name, host, port, user, password, schema, global.topic) are
 * required, so AbstractConfig rejects a map lacking any of them with a ConfigException.
 */
public class ConnectorConfig extends AbstractConfig {
  /**
   * Replaced by a new instance in each decrypting getter, so it holds whichever instance the
   * latest such call created.
   */
  private CrypterUtils crypterUtils;

  /**
   * Parsing happens in the super constructor: a value of the wrong type, such as a non-numeric
   * port or a flag that is neither true nor false, throws ConfigException here rather than in a
   * getter.
   */
  public ConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
    super(config, parsedConfig);
  }

  public ConnectorConfig(Map<String, String> parsedConfig) {
    // conf() builds a fresh ConfigDef on every call, so each instance gets its own definition.
    this(conf(), parsedConfig);
  }

  /**
   * Get Kafka Connect config definition for MySQL CDC.
   *
   * @return ConfigDef
   */
  public static ConfigDef conf() {
     // Defines the parameter configuration for the CDC connector
    return new ConfigDef()
        .define(
            "name",
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            "Name of the connector")
        .define(
            "host",
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            "Host IP address of MySQL database")
        .define(
            "port",
            ConfigDef.Type.INT,
            ConfigDef.Importance.HIGH,
            "Port number of MySQL database")
        .define(
            "user",
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            "Username of MySQL database")
        .define(
            "password",
            ConfigDef.Type.PASSWORD,
            ConfigDef.Importance.HIGH,
            "Password of MySQL database")
        .define(
            "schema",
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            "Database/Schema name of MySQL database")
        .define(
            "global.topic",
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            "Kafka topic to which DML records of unmapped tables are written")
        .define(
            "topic.table.mapping",
            ConfigDef.Type.STRING,
            " ",
            ConfigDef.Importance.LOW,
            "Topic to table mapping. A topic can have more than 1 tables but a table is mapped to "
                + "1 topic.")
        .define(
            "internal.task.id",
            ConfigDef.Type.STRING,
            "0",
            ConfigDef.Importance.LOW,
            "Internally generated task id used for CDC")
        .define(
            "multiple.topic.partitions.enable",
            ConfigDef.Type.BOOLEAN,
            false,
            ConfigDef.Importance.MEDIUM,
            "If enabled, pushes data to multiple partitions of the"
                + "same topic if enabled for the table at topic.table.mapping")
        .define(
            "timezone",
            ConfigDef.Type.BOOLEAN,
            false,
            ConfigDef.Importance.MEDIUM,
            "Is timezone required for date types")
        .define(
            "lob.direct.upload",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "If LOB data should be directly uploaded")
        .define(
            "auth.principal",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "hdfs auth principal")
        .define(
            "auth.keytabFile",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "hdfs auth keytab")
        .define(
            "auth.type",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "hdfs auth type")
        .define(
            "obs.endpoint",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "OBS endpoint")
        .define(
            "obs.secret.key",
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.LOW,
            "OBS Secret Key")
        .define(
            "obs.authentication.key",
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.LOW,
            "OBS Authentication Key")
        .define(
            "obs.bucket",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "OBS Bucket")
        .define(
            "obs.lob.file.pattern",
            ConfigDef.Type.STRING,
            "/data/tables/$TABLENAME/$CHANGETIME/$SCHEMANAME.$TABLENAME.$COLUMN.$UNIQUE"
                + ".$TRANSACTION",
            ConfigDef.Importance.LOW,
            "OBS LOB Pattern")
        .define(
            "hdfs.lob.file.pattern",
            ConfigDef.Type.STRING,
            "/data/tables/$TABLENAME/$CHANGETIME/$SCHEMANAME.$TABLENAME.$COLUMN.$UNIQUE"
                + ".$TRANSACTION",
            ConfigDef.Importance.LOW,
            "HDFS LOB Pattern")
        .define(
            "connection.id",
            ConfigDef.Type.STRING,
            "-1",
            ConfigDef.Importance.LOW,
            "Source Connection ID")
        .define(
            "job.submission.id",
            ConfigDef.Type.STRING,
            "-1",
            ConfigDef.Importance.LOW,
            "Job Execution ID")
        .define(
            "table.alt.pk",
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            "Alternate primary keys for tables to be treated as unique keys")
        .define(
            "enable.ddl",
            ConfigDef.Type.BOOLEAN,
            false,
            ConfigDef.Importance.LOW,
            "Specifies whether a task should capture DDL statements")
        .define(
            "start.posFromBeginning",
            ConfigDef.Type.BOOLEAN,
            false,
            ConfigDef.Importance.LOW,
            "start events from beginning position")
        .define(
            "schema.auto.creation",
            ConfigDef.Type.BOOLEAN,
            true,
            ConfigDef.Importance.LOW,
            "Specifies if schema creation messages should be disabled")
        .define("start.binlog",
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.LOW,
            "Bin log file name to start reading")
        .define("start.position",
            ConfigDef.Type.LONG,
            null,
            ConfigDef.Importance.LOW,
            "Position to start reading")
        .define("start.gtidset",
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.LOW,
            "Global transaction identifier set")
        .define("mode",
            ConfigDef.Type.STRING,
            "insert,update,delete",
            ConfigDef.Importance.MEDIUM,
            "Comma separated strings of DML operations to be captured."
                + " Valid values: insert,update,delete")
        .define("db.driver.file.name",
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.MEDIUM,
            "DB driver file name");

  }

  /**
   * start.gtidset, start.binlog and start.position default to null, so these three getters return
   * null when no start point was given.
   */
  public String getGtid() {
    return this.getString("start.gtidset");
  }

  public String getBinlogFileName() {
    return this.getString("start.binlog");
  }

  /**
   * Returns a boxed Long because the default is null; unboxing it to a long without a check throws
   * NullPointerException.
   */
  public Long getBinlogPosition() {
    return this.getLong("start.position");
  }

  /**
   * Defaults to true, unlike the other boolean flags here, which all default to false.
   */
  public boolean isSchemaAutoCreateEnabled() {
    return this.getBoolean("schema.auto.creation");
  }

  public boolean isStartFromBeginning() {
    return this.getBoolean("start.posFromBeginning");
  }

  /**
   * Parsed as a BOOLEAN by ConfigDef, so the text "true" or "false" is accepted in any letter
   * case.
   */
  public boolean isDDLCaptured() {
    return this.getBoolean("enable.ddl");
  }

  public String getAlternatePrimaryKey() {
    return this.getString("table.alt.pk");
  }

  public boolean isMultipleTopicPartition() {
    return this.getBoolean("multiple.topic.partitions.enable");
  }

  public boolean isTimeZoneRequired() {
    return this.getBoolean("timezone");
  }

  /**
   * Defaults to "0" when the task id is not supplied.
   */
  public String getIntTaskId() {
    return this.getString("internal.task.id");
  }

  public String getConnectorName() {
    return this.getString("name");
  }

  public String getHost() {
    return this.getString("host");
  }

  /**
   * port is typed INT, so the value was already converted to an int during construction.
   */
  public int getPort() {
    return this.getInt("port");
  }

  public String getUser() {
    return this.getString("user");
  }

  /**
   * The password is stored encrypted; each call creates a CrypterUtils, keeps it in the field and
   * returns the decrypted text. Since password is required, a value is present to decrypt.
   */
  public String getPad() {
    this.crypterUtils = new CrypterUtils();
    return this.crypterUtils.decryptString(
        this.getPassword("password").value());
  }

  public String getSchemaName() {
    return this.getString("schema");
  }

  public String getTopic() {
    return this.getString("global.topic");
  }

  /**
   * Defaults to a single space when unset, so an isEmpty test on the default is false; a blank
   * check is needed to detect it.
   */
  public String getTopicTableMapping() {
    return this.getString("topic.table.mapping");
  }

  public String getObsLobPattern() {
    String obsLobPattern = this.getString("obs.lob.file.pattern");
    // Drops one leading slash: the default "/data/tables/..." becomes "data/tables/...", while
    // "//x" would keep "/x". The HDFS pattern below is returned unchanged, leading slash included.
    obsLobPattern = obsLobPattern.startsWith("/") ? obsLobPattern.substring(1) : obsLobPattern;
    return obsLobPattern;
  }

  public String getHdfsLobPattern() {
    return this.getString("hdfs.lob.file.pattern");
  }

  /**
   * Typed STRING rather than BOOLEAN, with an empty default, so callers interpret the text
   * themselves.
   */
  public String getLobDirectUpload() {
    return this.getString("lob.direct.upload");
  }

  public String getObsEndpoint() {
    return this.getString("obs.endpoint");
  }

  public String getHdfsAuthPrincipal() {
    return this.getString("auth.principal");
  }

  public String getHdfsAuthKeytabfile() {
    return this.getString("auth.keytabFile");
  }

  public String getHdfsAuthType() {
    return this.getString("auth.type");
  }

  public String getObsSecretKey() {
    String obsSecretKey = this.getPassword("obs.secret.key").value();
    // An empty value, the default when no key is set, is returned as is; only a non-empty value is
    // decrypted, with a new CrypterUtils stored in the field.
    if (!obsSecretKey.isEmpty()) {
      this.crypterUtils = new CrypterUtils();
      return this.crypterUtils.decryptString(obsSecretKey);
    }
    return obsSecretKey;
  }

  public String getObsAuthenticationKey() {
    String obsAuthKey = this.getPassword("obs.authentication.key").value();
    // Same rule as the secret key: an empty value stays empty, anything else is decrypted.
    if (!obsAuthKey.isEmpty()) {
      this.crypterUtils = new CrypterUtils();
      return this.crypterUtils.decryptString(obsAuthKey);
    }
    return obsAuthKey;
  }

  public String getObsBucket() {
    return this.getString("obs.bucket");
  }

  /**
   * This and getJobExecutionId both default to "-1" when unset.
   */
  public String getConnectionId() {
    return this.getString("connection.id");
  }

  public String getJobExecutionId() {
    return this.getString("job.submission.id");
  }

  public String[] getMode() {
    // Splits on commas without trimming: the default gives insert, update and delete, while
    // "insert, update" gives "insert" and " update" with a leading space; String.split drops
    // trailing empty parts.
    return this.getString("mode").split(",");
  }

  /**
   * Defaults to null, so this returns null when no driver file name was configured.
   */
  public String getDBDriverFileName() {
    return this.getString("db.driver.file.name");
  }

}
