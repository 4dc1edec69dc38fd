/*
 * Defines and reads the OBS sink connector's settings on top of Kafka's AbstractConfig. conf()
 * builds the ConfigDef that both constructors parse against, so required keys and validators apply
 * as soon as an instance is created. The getters then return the parsed values, trimming a leading
 * slash from the LOB path and passing key values through CrypterUtils.decryptString.
 */
package com.huawei.cdc.connect.obs.config;

import static org.apache.kafka.common.config.ConfigDef.NO_DEFAULT_VALUE;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.NonEmptyString;
import org.apache.kafka.common.config.ConfigDef.Type;

public class ObsConnectorConfig extends AbstractConfig {

  public static final String CONNECTOR_NAME = "name";
  public static final String OBS_ENDPOINT = "endpoint";
  public static final String OBS_SECRET_KEY = "sk";
  public static final String OBS_AUTHENTICATION_KEY = "ak";
  public static final String OBS_BUCKET = "bucket";
  public static final String OBS_PATH = "path";
  public static final String LOB_DIRECT_DOWNLOAD = "lob.direct.download";
  public static final String HDFS_AUTH_PRINCIPAL = "auth.principal";
  public static final String HDFS_AUTH_KEYTABFILE = "auth.keytabFile";
  public static final String HDFS_AUTH_TYPE = "auth.type";

  public static final String LOB_PATH = "lob.path";
  public static final String SOURCE_OBS_ENDPOINT = "source.endpoint";
  public static final String SOURCE_OBS_SECRET_KEY = "source.sk";
  public static final String SOURCE_OBS_AUTHENTICATION_KEY = "source.ak";
  public static final String SOURCE_OBS_BUCKET = "source.bucket";
  public static final String TASKS_MAX = "tasks.max";
  public static final String TABLES = "tables";
  public static final String TARGET_CONNECTION_ID = "connection.id";
  public static final String JOB_DEFINITION_ID = "job.definition.id";
  public static final String JOB_EXECUTION_ID = "job.submission.id";
  public static final String MODE = "mode";
  /**
   * Replaced with a new CrypterUtils on each call to one of the four key getters; no other member
   * reads it.
   */
  private CrypterUtils crypterUtils;
  
  public ObsConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
    super(config, parsedConfig);
  }

  /**
   * Parses against a fresh definition from conf() each time, so the key rules there decide whether
   * construction succeeds.
   */
  public ObsConnectorConfig(Map<String, String> parsedConfig) {
    this(conf(), parsedConfig);
  }

  /**
   * Keys defined with NO_DEFAULT_VALUE (name, endpoint, sk, ak, bucket, topics, tasks.max, mode)
   * must be present or parsing fails. NonEmptyString also rejects an empty value for the STRING
   * ones among them, which leaves the PASSWORD keys sk and ak free to be empty. Optional strings
   * default to the empty string, and the three id keys default to "-1". PASSWORD values come back
   * through getPassword as Password objects and are unwrapped with value().
   */
  public static ConfigDef conf() {
    return new ConfigDef()
        .define(CONNECTOR_NAME, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "name")
        .define(OBS_ENDPOINT, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "obs endpoint")
        .define(OBS_SECRET_KEY, Type.PASSWORD, NO_DEFAULT_VALUE, Importance.HIGH, "obs secret key")
        .define(OBS_AUTHENTICATION_KEY, Type.PASSWORD, NO_DEFAULT_VALUE, Importance.HIGH,
            "obs authentication key")
        .define(OBS_BUCKET, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "obs Bucket name")
        .define(OBS_PATH, Type.STRING, "", Importance.HIGH, "obs path")
        .define(LOB_DIRECT_DOWNLOAD, Type.STRING, "", Importance.MEDIUM, "If LOB data should be directly downloaded")
        .define(LOB_PATH, Type.STRING, "", Importance.LOW, "lob path")
        .define(HDFS_AUTH_PRINCIPAL, Type.STRING, "", Importance.LOW, "hdfs auth principal")
        .define(HDFS_AUTH_KEYTABFILE, Type.STRING, "", Importance.LOW, "hdfs auth keytab")
        .define(HDFS_AUTH_TYPE, Type.STRING, "", Importance.LOW, "hdfs auth type")
        .define(SOURCE_OBS_ENDPOINT, Type.STRING, "", Importance.HIGH, "source obs endpoint")
        .define(SOURCE_OBS_SECRET_KEY, Type.PASSWORD, "", Importance.HIGH, "source obs secret key")
        .define(SOURCE_OBS_AUTHENTICATION_KEY, Type.PASSWORD, "", Importance.HIGH,
            "source obs authentication key")
        .define(SOURCE_OBS_BUCKET, Type.STRING, "", Importance.HIGH, "source obs Bucket name")
        .define("topics", Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH,
            "topic name")
        .define(TASKS_MAX, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "no of tasks")
        .define(MODE, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "mode")
        .define(TABLES, Type.STRING, "", Importance.HIGH, "tables")
        .define("cache.size", Type.STRING, "", Importance.LOW, "cache size")
        .define(TARGET_CONNECTION_ID, Type.STRING, "-1", Importance.LOW, "Target Connection ID")
        .define(JOB_DEFINITION_ID, Type.STRING, "-1", Importance.LOW, "Job Definition ID")
        .define(JOB_EXECUTION_ID, Type.STRING, "-1", Importance.LOW, "Job Execution ID");
  }

  public String getConnectorName() {
    return this.getString(CONNECTOR_NAME);
  }

  public String getObsEndpoint() {
    return this.getString(OBS_ENDPOINT);
  }
  
  public String getObsSecretKey() {
    crypterUtils = new CrypterUtils();
    // Decrypts whatever value is set, even an empty one, unlike the source key getters.
    return crypterUtils.decryptString(this.getPassword(OBS_SECRET_KEY).value());
  }
  
  public String getObsAuthenticationKey() {
    crypterUtils = new CrypterUtils();
    return crypterUtils.decryptString(this.getPassword(OBS_AUTHENTICATION_KEY).value());
  }

  public String getObsBucket() {
    return this.getString(OBS_BUCKET);
  }

  public String getObsPath() {
    return this.getString(OBS_PATH);
  }

  public String getLobDirectDownload() {
    return this.getString(LOB_DIRECT_DOWNLOAD);
  }

  public String getLobPath() {
    String lobPath = this.getString(LOB_PATH);
    // Removes one leading slash only: "/data/lob" becomes "data/lob", "//data" becomes "/data",
    // and the empty default stays empty.
    lobPath = (lobPath.startsWith("/")) ? lobPath.substring(1) : lobPath;
    return lobPath;

  }

  public String getSourceObsEndpoint() {
    return this.getString(SOURCE_OBS_ENDPOINT);
  }
  
  public String getSourceObsSecretKey() {
    String sourceObsSecretKey = this.getPassword(SOURCE_OBS_SECRET_KEY).value();
    // An unset source key keeps the empty default, which is returned as is without decryption, so
    // the blank check in ObsConnector.validate treats it as missing.
    if (!sourceObsSecretKey.isEmpty()) {
      crypterUtils = new CrypterUtils();
      return crypterUtils.decryptString(sourceObsSecretKey);
    }
    return sourceObsSecretKey;
  }
  
  public String getSourceObsAuthenticationKey() {
    // Same empty-value rule as the source secret key.
    String sourceObsAuthKey = this.getPassword(SOURCE_OBS_AUTHENTICATION_KEY).value();
    if (!sourceObsAuthKey.isEmpty()) {
      crypterUtils = new CrypterUtils();
      return crypterUtils.decryptString(sourceObsAuthKey);
    }
    return sourceObsAuthKey;
  }

  public String getSourceObsBucket() {
    return this.getString(SOURCE_OBS_BUCKET);
  }

  /**
   * The topics key has no named constant and is read by its literal name, as is cache.size.
   */
  public String getTOPICS() {
    return this.getString("topics");
  }

  public String getTasksMax() {
    return this.getString(TASKS_MAX);
  }

  public String getTABLES() {
    return this.getString(TABLES);
  }

  /**
   * Returns "-1" when the key is not supplied.
   */
  public String getTargetConnectionId() {
    return this.getString(TARGET_CONNECTION_ID);
  }

  public String getMODE() {
    return this.getString(MODE);
  }

  public String getCacheSize() {
    return this.getString("cache.size");
  }

  public String getHdfsAuthPrincipal() {
    return this.getString(HDFS_AUTH_PRINCIPAL);
  }

  public String getHdfsAuthKeytabfile() {
    return this.getString(HDFS_AUTH_KEYTABFILE);
  }

  public String getHdfsAuthType() {
    return this.getString(HDFS_AUTH_TYPE);
  }

  /**
   * Both job ids also default to "-1" when not supplied.
   */
  public String getJobDefinitionId() {
    return this.getString(JOB_DEFINITION_ID);
  }

  public String getJobExecutionId() {
    return this.getString(JOB_EXECUTION_ID);
  }

}
