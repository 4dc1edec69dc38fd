/*
 * Defines and reads the file connector's configuration through Kafka's AbstractConfig. conf()
 * builds the ConfigDef, and the constructors parse a raw property map against it, checking types
 * and required keys; the getters then read the parsed values. name, topics, tasks.max and mode
 * have no default and a non-empty validator, so a map lacking any of them, or holding an empty
 * string for one, throws ConfigException at construction. The other keys default to an empty
 * string or "-1". The two access keys are stored as PASSWORD values and are returned through
 * CrypterUtils.decryptString.
 */
package com.huawei.cdc.connect.file.config;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * FileConnectorConfig class
 *
 */
public class FileConnectorConfig extends AbstractConfig {

    public static final String CONNECTOR_NAME = "name";

    public static final String TASKS_MAX = "tasks.max";

    public static final String TABLES = "tables";

    public static final String PATH = "path";

    public static final String TARGET_CONNECTION_ID = "connection.id";

    public static final String MODE = "mode";

    private static final String OBS_PATH = "obs.path";

    public static final String SOURCE_OBS_ENDPOINT = "source.endpoint";

    public static final String SOURCE_OBS_SECRET_KEY = "source.sk";

    public static final String SOURCE_OBS_AUTHENTICATION_KEY = "source.ak";

    public static final String SOURCE_OBS_BUCKET = "source.bucket";

    public static final String LOB_PATH = "lob.path";

    /**
     * Holds the CrypterUtils built by the most recent key getter; each key getter replaces it with
     * a new instance.
     */
    private CrypterUtils crypterUtils;

    public static final String LOB_DIRECT_DOWNLOAD = "lob.direct.download";

    public static final String JOB_DEFINITION_ID = "job.definition.id";

    public static final String JOB_EXECUTION_ID = "job.submission.id";

    /**
     * Construct Configuration object
     * @param definition definition
     * @param parsedConfig parsedConfig
     **/
    public FileConnectorConfig(final ConfigDef definition, final Map<String, String> parsedConfig) {
        super(definition, parsedConfig);
    }

    /**
     * Parses against the full definition from conf(). FileConnector.validate uses this form to
     * check a connector's map.
     */
    public FileConnectorConfig(final Map<String, String> parsedConfig) {
        this(conf(), parsedConfig);
    }

    /**
     * Method to set the properties of configuration
     *
     * @return ConfigDef configuration properties
     */
    public static ConfigDef conf() {
        // Each call builds a new ConfigDef. Optional keys default to "" or, for the three
        // identifiers, "-1", so their getters return that text rather than null when the property
        // is absent. tasks.max and cache.size are typed STRING, so no numeric check happens here.
        return new ConfigDef()
            .define(CONNECTOR_NAME, ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                ConfigDef.Importance.HIGH, "name")
            .define("topics", ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                ConfigDef.Importance.HIGH, "topic name")
            .define(TASKS_MAX, ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                ConfigDef.Importance.HIGH, "no of tasks")
            .define(MODE, ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                ConfigDef.Importance.HIGH, "mode")
            .define(PATH, ConfigDef.Type.STRING, "", ConfigDef.Importance.HIGH, "path")
            .define(TABLES, ConfigDef.Type.STRING, "", ConfigDef.Importance.HIGH, "tables")
            .define("cache.size", ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW, "cache size")
            .define(LOB_DIRECT_DOWNLOAD, ConfigDef.Type.STRING, "", ConfigDef.Importance.MEDIUM,
                "LOB data should be directly downloaded")
            .define(LOB_PATH, ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW, "lob path")
            .define("auth.principal", ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW, "hdfs auth principal")
            .define("auth.keytabFile", ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW, "hdfs auth keytab")
            .define("auth.type", ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW,
                "hdfs auth type")
            .define(SOURCE_OBS_ENDPOINT, ConfigDef.Type.STRING, "", ConfigDef.Importance.HIGH,
                "source obs endpoint")
            .define(SOURCE_OBS_SECRET_KEY, ConfigDef.Type.PASSWORD, "", ConfigDef.Importance.HIGH,
                "source obs secret key")
            .define(SOURCE_OBS_AUTHENTICATION_KEY, ConfigDef.Type.PASSWORD, "", ConfigDef.Importance.HIGH,
                "source obs authentication key")
            .define(SOURCE_OBS_BUCKET, ConfigDef.Type.STRING, "", ConfigDef.Importance.HIGH,
                "source obs Bucket name")
            .define(OBS_PATH, ConfigDef.Type.STRING, "", ConfigDef.Importance.HIGH, "obs path")
            .define(TARGET_CONNECTION_ID, ConfigDef.Type.STRING, "-1", ConfigDef.Importance.LOW, "Target Connection ID")
            .define(JOB_DEFINITION_ID, ConfigDef.Type.STRING, "-1", ConfigDef.Importance.LOW, "Job Definition ID")
            .define(JOB_EXECUTION_ID, ConfigDef.Type.STRING, "-1", ConfigDef.Importance.LOW, "Job Execution ID");
    }

    /**
     * Getter for TargetConnectionId
     *
     * @return targetConnectionId
     */
    public String getTargetConnectionId() {
        // Reads the same key as TARGET_CONNECTION_ID and returns "-1" when the property was not
        // given.
        return this.getString("connection.id");
    }

    /**
     * MODE
     *
     * @return String
     */
    public String getMODE() {
        // mode is required and non-empty, so after a successful construction this is never null or
        // "".
        return this.getString(MODE);
    }

    /**
     * Getter for topics
     *
     * @return topic list
     */
    public String getTOPICS() {
        // topics has no constant; the key is written literally both here and in conf(), so the two
        // must change together.
        return this.getString("topics");
    }

    /**
     * No of Tasks
     *
     * @return String
     */
    public String getTasksMax() {
        return this.getString(TASKS_MAX);
    }

    /**
     * Tables
     *
     * @return tablelist
     */
    public String getTABLES() {
        return this.getString(TABLES);
    }

    /**
     * Getter for path
     *
     * @return String
     */
    public String getPATH() {
        return this.getString(PATH);
    }

    /**
     * Getter for cache size
     *
     * @return String
     */
    public String getCacheSize() {
        // Returned as raw text, and the empty default means no size was given; no numeric parsing
        // happens here.
        return this.getString("cache.size");
    }

    /**
     * Getter for name
     *
     * @return String
     */
    public String getConnectorName() {
        return this.getString(CONNECTOR_NAME);
    }

    /**
     * Getter for lobDirectDownload
     *
     * @return String
     */
    public String getLobDirectDownload() {
        return this.getString(LOB_DIRECT_DOWNLOAD);
    }

    /**
     * Getter for HdfsAuthPrincipal
     *
     * @return String
     */
    public String getHdfsAuthPrincipal() {
        return this.getString("auth.principal");
    }

    /**
     * Getter for HdfsAuthKeytabFile
     *
     * @return String
     */
    public String getHdfsAuthKeytabfile() {
        return this.getString("auth.keytabFile");
    }

    /**
     * Getter for HdfsAuthType
     *
     * @return String
     */
    public String getHdfsAuthType() {
        return this.getString("auth.type");
    }

    /**
     * Getter for lobPath
     *
     * @return String
     */
    public String getLobPath() {
        // Removes at most one leading slash: "/data/lob" becomes "data/lob", "//data" becomes
        // "/data", and the empty default stays empty.
        String lobPath = this.getString(LOB_PATH);
        lobPath = lobPath.startsWith("/") ? lobPath.substring(1) : lobPath;
        return lobPath;
    }

    /**
     * Getter for source obs authentication key
     *
     * @return String
     */
    public String getSourceObsAuthenticationKey() {
        crypterUtils = new CrypterUtils();
        // The PASSWORD value is unwrapped with value() and given to decryptString, and that call's
        // output is what this getter returns.
        return crypterUtils.decryptString(this.getPassword(SOURCE_OBS_AUTHENTICATION_KEY).value());
    }

    /**
     * Getter for source obs secret key
     *
     * @return String
     */
    public String getSourceObsSecretKey() {
        crypterUtils = new CrypterUtils();
        // Uses the same decryption path as the authentication key, with a fresh CrypterUtils.
        return crypterUtils.decryptString(this.getPassword(SOURCE_OBS_SECRET_KEY).value());
    }

    /**
     * Getter for Job Definition ID
     *
     * @return String
     */
    public String getJobDefinitionId() {
        // Returns "-1" when the property is absent, as does getJobExecutionId.
        return this.getString(JOB_DEFINITION_ID);
    }

    /**
     * Getter for Job Execution ID
     *
     * @return String
     */
    public String getJobExecutionId() {
        return this.getString(JOB_EXECUTION_ID);
    }

    /**
     * Getter for source obs endpoint
     *
     * @return String
     */
    public String getSourceObsEndpoint() {
        return this.getString(SOURCE_OBS_ENDPOINT);
    }
}
