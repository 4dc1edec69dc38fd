/*
 * Declares and parses the HDFS sink connector's settings on top of Kafka's AbstractConfig, with
 * one getter per key. conf builds the ConfigDef, and the map constructor hands it to
 * AbstractConfig, which parses the raw map, fills in defaults and throws a ConfigException when a
 * required key is missing or fails its validator. Three keys are typed PASSWORD. Their getters
 * unwrap the Password and run it through CrypterUtils.decryptString on every call, while all other
 * getters return the parsed string as is.
 */
package com.huawei.cdc.connect.hdfs.config;

import static org.apache.kafka.common.config.ConfigDef.NO_DEFAULT_VALUE;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.NonEmptyString;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Parsing happens at construction, so a bad map fails before any getter runs; the connector's
 * validate relies on this to reject missing required keys.
 */
public class HdfsConnectorConfig extends AbstractConfig {
    public static final String CONNECTOR_NAME = "name";
    public static final String AUTH_TYPE = "auth.type";
    public static final String CLIENT_PATH = "clientPath";
    public static final String TASKS_MAX = "tasks.max";
    public static final String AUTH_PRINCIPAL = "auth.principal";
    public static final String CAS_MANAGER_PORT = "casManagerPort";
    public static final String MODE = "mode";
    public static final String PATH = "path";
    public static final String TABLES = "tables";
    public static final String KEYTAB_FILE_PATH = "auth.keytabFile";
    public static final String CLUSTER_TYPE = "clusterType";
    public static final String TARGET_CONNECTION_ID = "connection.id";
    public static final String LOB_DIRECT_DOWNLOAD = "lob.direct.download";
    public static final String LOB_PATH = "lob.path";
    public static final String SOURCE_OBS_ENDPOINT = "source.endpoint";
    public static final String SOURCE_OBS_SECRET_KEY = "source.sk";
    public static final String SOURCE_OBS_AUTHENTICATION_KEY = "source.ak";
    public static final String SOURCE_OBS_BUCKET = "source.bucket";
    public static final String LOG_TIME = "log.time";
    public static final String MRS_PAD = "mrs.password";
    public static final String MRS_USERNAME = "mrs.username";
    public static final String JOB_DEFINITION_ID = "job.definition.id";
    public static final String JOB_EXECUTION_ID = "job.submission.id";
    /**
     * Replaced by a new CrypterUtils on every password getter call; nothing else reads it.
     */
    private CrypterUtils crypterUtils;

    /**
     * Accepts any ConfigDef, so a caller may parse with a definition other than conf; a getter
     * whose key that definition lacks makes AbstractConfig throw a ConfigException.
     */
    public HdfsConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
        super(config, parsedConfig);
    }

    public HdfsConnectorConfig(Map<String, String> parsedConfig) {
        this(conf(), parsedConfig);
    }

    /**
     * Six keys, name, auth.type, tasks.max, topics, mode and path, have no default and a
     * NonEmptyString validator, so each must be present and non-empty. The rest default to an
     * empty string, or to "-1" for the connection, job definition and job execution IDs. Every key
     * is typed STRING or PASSWORD, so numeric-looking values such as tasks.max and casManagerPort
     * are neither parsed nor range-checked here.
     */
    public static ConfigDef conf() {
        // PASSWORD entries are held as Kafka Password objects, whose toString masks the value when
        // the config is printed; only the getters below expose the text.
        return new ConfigDef()
                .define(CONNECTOR_NAME, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "name")
                .define(AUTH_TYPE, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "auth type")
                .define(TASKS_MAX, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "no of  tasks")
                .define("topics", Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "topic name")
                .define(CAS_MANAGER_PORT, Type.STRING, "", Importance.HIGH, "cas manager port")
                .define(MODE, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "mode of operation")
                .define(PATH, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "hdfs path")
                .define(TABLES, Type.STRING, "", Importance.HIGH, "tables")
                .define(KEYTAB_FILE_PATH, Type.STRING, "", Importance.HIGH, "path of keytab file")
                .define(CLUSTER_TYPE, Type.STRING, "", Importance.HIGH, "cluster Type")
                .define(AUTH_PRINCIPAL, Type.STRING, "", Importance.HIGH, "auth principal")
                .define(CLIENT_PATH, Type.STRING, "", Importance.HIGH, "client path")
                .define("cache.size", Type.STRING, "", Importance.LOW, "cache size")
                .define(LOB_DIRECT_DOWNLOAD, Type.STRING, "", Importance.MEDIUM,
                        "If LOB data should be directly downloaded")
                .define(LOB_PATH, Type.STRING, "", Importance.LOW, "lob path")
                .define(SOURCE_OBS_ENDPOINT, Type.STRING, "", Importance.HIGH, "source obs endpoint")
                .define(SOURCE_OBS_SECRET_KEY, Type.PASSWORD, "", Importance.HIGH, "source obs secret key")
                .define(SOURCE_OBS_AUTHENTICATION_KEY, Type.PASSWORD, "", Importance.HIGH, "source obs authentication key")
                .define(SOURCE_OBS_BUCKET, Type.STRING, "", Importance.HIGH, "source obs Bucket name")
                .define(LOG_TIME, Type.STRING, "", Importance.HIGH, "log.time is true/false for perf logs")
                .define(MRS_USERNAME, Type.STRING, "", Importance.HIGH, "Mrs username")
                .define(MRS_PAD, Type.PASSWORD, "", Importance.HIGH, "Mrs password")
                .define(TARGET_CONNECTION_ID, Type.STRING, "-1", Importance.LOW, "Target Connection ID")
                .define(JOB_DEFINITION_ID, Type.STRING, "-1", Importance.LOW, "Job Definition ID")
                .define(JOB_EXECUTION_ID, Type.STRING, "-1", Importance.LOW, "Job Execution ID");
    }

    public String getConnectorName() {
        return getString(CONNECTOR_NAME);
    }

    public String getAuthType() {
        return getString(AUTH_TYPE);
    }

    public String getClientPath() {
        return getString(CLIENT_PATH);
    }

    public String getTasksMax() {
        return getString(TASKS_MAX);
    }

    /**
     * topics has no constant and is read by its literal key, and cache.size is read the same way,
     * so renaming either means changing conf and the getter together.
     */
    public String getTOPICS() {
        return getString("topics");
    }

    public String getAuthPrincipal() {
        return getString(AUTH_PRINCIPAL);
    }

    public String getCasManagerPort() {
        return getString(CAS_MANAGER_PORT);
    }

    public String getMODE() {
        return getString(MODE);
    }

    public String getPATH() {
        return getString(PATH);
    }

    public String getTABLES() {
        return getString(TABLES);
    }

    public String getKeytabFilePath() {
        return getString(KEYTAB_FILE_PATH);
    }

    public String getClusterType() {
        return getString(CLUSTER_TYPE);
    }

    /**
     * Returns the string "-1" when the key is unset, as the job definition and execution ID
     * getters do.
     */
    public String getTargetConnectionId() {
        return getString(TARGET_CONNECTION_ID);
    }

    public String getCacheSize() {
        return getString("cache.size");
    }

    /**
     * Empty by default; the connector's validate compares it with OBS ignoring case.
     */
    public String getLobDirectDownload() {
        return getString(LOB_DIRECT_DOWNLOAD);
    }

    public String getLobPath() {
        return getString(LOB_PATH);
    }

    public String getSourceObsEndpoint() {
        return getString(SOURCE_OBS_ENDPOINT);
    }

    /**
     * Each call creates a fresh CrypterUtils and decrypts the raw Password value again; the parsed
     * config itself is never altered, so repeated calls repeat the decryption.
     */
    public String getSourceObsSecretKey() {
        crypterUtils = new CrypterUtils();
        return crypterUtils.decryptString(getPassword(SOURCE_OBS_SECRET_KEY).value());
    }

    /**
     * Same decrypt-on-every-call pattern as the secret key getter, applied to source.ak.
     */
    public String getSourceObsAuthenticationKey() {
        crypterUtils = new CrypterUtils();
        return crypterUtils.decryptString(getPassword(SOURCE_OBS_AUTHENTICATION_KEY).value());
    }

    public String getSourceObsBucket() {
        return getString(SOURCE_OBS_BUCKET);
    }

    /**
     * Returns the raw text; no true/false parsing happens here, so callers must interpret the
     * string themselves.
     */
    public String getLogTime() {
        return getString(LOG_TIME);
    }

    /**
     * Same decrypt-on-every-call pattern for mrs.password, while mrs.username is returned as a
     * plain string.
     */
    public String getMrsPassword() {
        crypterUtils = new CrypterUtils();
        return crypterUtils.decryptString(getPassword(MRS_PAD).value());
    }

    public String getJobDefinitionId() {
        return getString(JOB_DEFINITION_ID);
    }

    public String getJobExecutionId() {
        return getString(JOB_EXECUTION_ID);
    }

    public String getMRSUsername() {
        return getString(MRS_USERNAME);
    }
}
