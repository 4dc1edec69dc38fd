/*
 * Declares, validates and reads the settings of a PostgreSQL change-capture source connector on
 * top of Kafka's AbstractConfig. The static conf() builds a ConfigDef listing every key with its
 * type, default, validator and importance. The constructors pass that definition and the user's
 * map to AbstractConfig, which parses and checks the values once, at construction. The getters
 * then read typed values by key. The password-style getters run stored values through
 * CrypterUtils.decryptString, and getObsLobPattern and getMode reshape the raw string before
 * returning it.
 */
package com.huawei.cdc.connect.pgsql.config;

import static org.apache.kafka.common.config.ConfigDef.NO_DEFAULT_VALUE;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.NonEmptyString;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Parsed values are fixed once the constructor returns; the only field that changes afterwards is
 * crypterUtils.
 */
public class ConnectorConfig extends AbstractConfig {
    /*
     * Configuration specification for this connector.
     */

    private static final String CONNECTOR_NAME = "name";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String USER = "user";
    /**
     * Defined as Type.PASSWORD, so AbstractConfig wraps the value in a Password object; it must be
     * read through getPassword rather than getString.
     */
    private static final String PAD = "password";

    private static final String SCHEMA = "schema";
    private static final String SNAPSHOT_MODE = "snapshot.mode";
    /**
     * The public keys from here on use the same strings that conf() registers, so code elsewhere
     * can look them up directly.
     */
    public static final String LSN = "start.position";
    public static final String TXID = "start.txid";
    public static final String DROP_SLOT = "slot.drop";
    public static final String START_POS_BEG = "start.posFromBeginning";
    public static final String USE_EXIST_PUBLICATION = "use.exist.publication";
    public static final String PUBLICATION_AUTOCREATE_MODE = "publication.autocreate.mode";
    public static final String PUBLICATION_NAME = "publication.name";
    private static final String PLUGIN_NAME = "plugin.name";
    public static final String SLOT_NAME = "slot.name";

    /**
     * Despite the constant's name, this key is defined as a boolean flag defaulting to false and
     * is read by isTimeZoneRequired, not as a region string.
     */
    public static final String TIMEZONE_REGION = "timezone";

    public static final String WHITELIST = "whitelist";

    /**
     * Kept as a string with default "0" rather than an int, so callers receive text.
     */
    public static final String INT_TASK_ID = "internal.task.id";

    public static final String LOB_DIRECT_UPLOAD = "lob.direct.upload";
    public static final String OBS_ENDPOINT = "obs.endpoint";
    public static final String OBS_SECRET_KEY = "obs.secret.key";
    public static final String OBS_AUTHENTICATION_KEY = "obs.authentication.key";
    public static final String OBS_BUCKET = "obs.bucket";
    public static final String OBS_LOB_PATTERN = "obs.lob.file.pattern";

    public static final String HDFS_AUTH_PRINCIPAL = "auth.principal";
    public static final String HDFS_AUTH_KEYTABFILE = "auth.keytabFile";
    public static final String HDFS_AUTH_TYPE = "auth.type";
    public static final String HDFS_LOB_PATTERN = "hdfs.lob.file.pattern";

    /**
     * Default for both obs.lob.file.pattern and hdfs.lob.file.pattern. The concatenation yields
     * data/tables/$TABLENAME/$CHANGETIME/$SCHEMANAME.$TABLENAME.$COLUMN.$UNIQUE.$LSN, a relative
     * path whose $-prefixed tokens stay literal text in this class.
     */
    public static final String DEFAULT_LOB_PATTERN = "data/" +
            "tables/$TABLENAME" + "/$CHANGETIME" + "/$SCHEMANAME.$TABLENAME.$COLUMN.$UNIQUE.$LSN";

    /**
     * Defaults to the string "-1" when the key is absent, as does job.submission.id below.
     */
    public static final String SOURCE_CONNECTION_ID = "connection.id";

    public static final String JOB_EXECUTION_ID = "job.submission.id";

    public static final String TABLE_ALT_PK = "table.alt.pk";

    /**
     * Private, so it is reachable only through getStartTime; it defaults to 0 like the other start
     * positions.
     */
    private static final String START_TIME = "start.time";

    /**
     * Each decrypting getter replaces this with a new CrypterUtils before use, and no other method
     * reads it, so it carries nothing between calls.
     */
    private CrypterUtils crypterUtils;

    /**
     * AbstractConfig throws a ConfigException here if a key without a default is missing, if a
     * value cannot be parsed as its declared type, or if a NonEmptyString key holds an empty
     * string.
     */
    public ConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
        // ConfigDef config defines the various parameters of the connector
        // Map<String,String> parsedConfig is the key-value pair which is from
        // KC Framework.
        super(config, parsedConfig);
    }

    /**
     * Calls conf() each time, so every instance is validated against a newly built ConfigDef.
     */
    public ConnectorConfig(Map<String, String> parsedConfig) {
        // Use the configuration passed by user and static config defined in conf()
        this(conf(), parsedConfig);
    }

    public static ConfigDef conf() {
        // Keys given NO_DEFAULT_VALUE are required: name, db.name.alias, host, port, user,
        // password, schema and global.topic. Most of the string ones also reject "". The
        // publication.autocreate.mode key has no validator, so any string is accepted even though
        // only the PublicationMode values are described. Several keys are registered by literal
        // string rather than by constant, and the getters below must repeat those exact strings.
        return new ConfigDef()
                .define(CONNECTOR_NAME, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(),
                        Importance.HIGH, "Name of the connector")
                .define("db.name.alias", Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(),
                Importance.HIGH, "The name of the database created in postgres")
                .define(HOST, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(),
                        Importance.HIGH, "Host IP of the PostgreSQL")
                .define(PORT, Type.INT, NO_DEFAULT_VALUE,
                        Importance.HIGH, "Port number of the PostgreSQL")
                .define(USER, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(),
                        Importance.HIGH, "Name of the PostgreSQL user")
                .define(PAD, Type.PASSWORD, NO_DEFAULT_VALUE,
                        Importance.HIGH, "Password of the PostgreSQL user")
                .define(SCHEMA, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(),
                        Importance.HIGH, "Schema Name in the database")
                .define(SNAPSHOT_MODE, Type.STRING, "never",
                        Importance.HIGH, "Postgres snapshot mode. Default: never")
                .define(SLOT_NAME, Type.STRING, "cdcslot",
                        Importance.MEDIUM, "Name of the logical decoding " +
                                "postgres slot created to stream changes. Default: cdc")
                .define(PLUGIN_NAME, Type.STRING, "pgoutput",
                        Importance.MEDIUM, "Logical decoding plugin installed " +
                                "on the database server. Default: pgoutput")
                .define(LSN, Type.LONG, 0,
                        Importance.LOW, "Start LSN position to read")
                .define(TXID, Type.LONG, 0,
                        Importance.LOW, "Start transaction id to read")
                .define(START_TIME, Type.LONG, 0,
                        Importance.LOW, "Start time to read")
                .define(DROP_SLOT, Type.BOOLEAN, false,
                        Importance.MEDIUM, "Drop replication slot on connector stop")
                .define(START_POS_BEG, Type.BOOLEAN, false,
                        Importance.LOW, "Start events from last stored offset")
                .define(USE_EXIST_PUBLICATION, Type.BOOLEAN,
                        false, Importance.MEDIUM, "used to control weh auto create publication")
                .define(PUBLICATION_AUTOCREATE_MODE, Type.STRING,
                        "filtered", Importance.MEDIUM, "Applies only for pgoutput plugin. " +
                        "Values: all_tables, disabled, filtered. Default: filtered")
                .define(PUBLICATION_NAME, Type.STRING, "cdcpub",
                        Importance.MEDIUM, "Name of the logical decoding " +
                        "postgres publication created to consume changes. Default: cdc_pub")
                .define(WHITELIST, Type.STRING, "*",
                        Importance.MEDIUM, "Comma separated list or regex of " +
                                "tables to capture the changes from database.")
                .define("blacklist", Type.STRING, "",
                        Importance.MEDIUM, "Comma separated list or regex of " +
                                "tables not to capture the changes from database.")
                .define("global.topic", Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(),
                        Importance.MEDIUM, "Global Topic Name.")
                .define("topic.table.mapping", Type.STRING, "",
                        Importance.MEDIUM, "Topic to table mapping. " +
                                "A topic can have more than 1 tables but a table is mapped to 1 topic.")
                .define("multiple.topic.partitions.enable", Type.BOOLEAN, false,
                        Importance.MEDIUM, "Multiple partitions topic per table")
                .define(TIMEZONE_REGION, Type.BOOLEAN, false,
                        Importance.MEDIUM, "timezone of postgres database")
                .define(INT_TASK_ID, Type.STRING, "0",
                        Importance.LOW, "Internal Task Id")
                .define(LOB_DIRECT_UPLOAD, Type.STRING, "",
                        Importance.LOW, "If LOB data should be directly uploaded")
                .define(OBS_ENDPOINT, Type.STRING, "",
                        Importance.LOW, "OBS endpoint")
                .define(OBS_SECRET_KEY, Type.PASSWORD, "",
                        Importance.LOW, "OBS Secret Key")
                .define(OBS_AUTHENTICATION_KEY, Type.PASSWORD, "",
                        Importance.LOW, "OBS Authentication Key")
                .define(OBS_BUCKET, Type.STRING, "",
                        Importance.LOW, "OBS Bucket")
                .define(OBS_LOB_PATTERN, Type.STRING,
                        DEFAULT_LOB_PATTERN,
                        Importance.LOW, "OBS LOB File Name Pattern")
                .define(SOURCE_CONNECTION_ID, Type.STRING, "-1",
                        Importance.LOW, "Source Connection ID")
                .define(JOB_EXECUTION_ID, Type.STRING, "-1",
                        Importance.LOW, "Job Execution ID")
                .define(TABLE_ALT_PK, Type.STRING, "",
                        Importance.LOW, "Table and their respective " +
                                "columns which is to be used as primary key.")
                .define("schema.auto.creation", Type.BOOLEAN, true,
                        Importance.LOW, "Auto creation of schema of tables and index of postgresql")
                .define(HDFS_AUTH_PRINCIPAL, Type.STRING, "",
                        Importance.LOW, "hdfs auth principal")
                .define(HDFS_AUTH_KEYTABFILE, Type.STRING, "",
                        Importance.LOW, "hdfs auth keytab")
                .define(HDFS_AUTH_TYPE, Type.STRING, "",
                        Importance.LOW, "hdfs; auth type")
                .define(HDFS_LOB_PATTERN, Type.STRING, DEFAULT_LOB_PATTERN,
                        Importance.LOW, "HDFS LOB Pattern")
                .define("mode", Type.STRING, "insert,update,delete",
                        Importance.MEDIUM, "Comma separated strings of DML operations " +
                        "to be captured. Valid values: insert,update,delete");
    }

    public String getConnectorName() {
        return this.getString(CONNECTOR_NAME);
    }

    public String getDbHostName() {
        return this.getString(HOST);
    }

    public int getDbPort() {
        return this.getInt(PORT);
    }

    /**
     * Returns 0 when start.position was not supplied, because that is its declared default.
     */
    public long getLSN() {
        return this.getLong(LSN);
    }

    /**
     * Returns 0 when start.txid was not supplied.
     */
    public long getTXID() {
        return this.getLong(TXID);
    }

    public boolean isDropSlot() {
        return this.getBoolean(DROP_SLOT);
    }

    public boolean isStartFromBeginning() {
        return this.getBoolean(START_POS_BEG);
    }

    public String getDbNameAlias() {
        return this.getString("db.name.alias");
    }
    public String getDbUser() {
        return this.getString(USER);
    }

    /**
     * Unlike the OBS key getters, this decrypts without checking for an empty string. The password
     * key has no default, so a value is always present after construction.
     */
    public String getDbUserPad() {
        crypterUtils = new CrypterUtils();
        return crypterUtils.decryptString(this.getPassword(PAD).value());
    }

    public String getSnapshotMode() {
        return this.getString(SNAPSHOT_MODE);
    }

    public String getPluginName() {
        return this.getString(PLUGIN_NAME);
    }

    public String getSlotName() {
        return this.getString(SLOT_NAME);
    }

    public boolean isUseExistPublication() {
        return this.getBoolean(USE_EXIST_PUBLICATION);
    }

    public String getPublicationAutocreateMode() {
        return this.getString(PUBLICATION_AUTOCREATE_MODE);
    }

    public String getPublicationName() {
        return this.getString(PUBLICATION_NAME);
    }

    public String getSchema() {
        return this.getString(SCHEMA);
    }

    public String getWhitelist() {
        return this.getString(WHITELIST);
    }

    public String getBlacklist() {
        return this.getString("blacklist");
    }

    public String getGlobalTopic() {
        return this.getString("global.topic");
    }

    public String getTopicTableMapping() {
        return this.getString("topic.table.mapping");
    }

    public boolean isMultiplePartitionEnabled() {
        return this.getBoolean("multiple.topic.partitions.enable");
    }

    public String getIntTaskId() {
        return this.getString(INT_TASK_ID);
    }

    public String getLobDirectUpload() {
        return this.getString(LOB_DIRECT_UPLOAD);
    }

    public String getObsLobPattern() {
        // The value comes from the user or from DEFAULT_LOB_PATTERN.
        String obsLobPattern = this.getString(OBS_LOB_PATTERN);
        // Removes only one leading slash, making the pattern relative. For example, "/data/x"
        // becomes "data/x", while "//data" becomes "/data". The HDFS pattern getter does no such
        // stripping.
        obsLobPattern = obsLobPattern.startsWith("/") ? obsLobPattern.substring(1) : obsLobPattern;
        return obsLobPattern;
    }

    public String getObsBucket() {
        return this.getString(OBS_BUCKET);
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


    public String getHdfsLobPattern() {
        return this.getString(HDFS_LOB_PATTERN);
    }

    public String getObsSecretKey() {
        String obsSecretKey = this.getPassword(OBS_SECRET_KEY).value();

        // The key defaults to "", and an empty value is returned as is, skipping decryption. Only
        // non-empty configured keys are decrypted.
        if (!obsSecretKey.isEmpty()) {
            crypterUtils = new CrypterUtils();
            return crypterUtils.decryptString(obsSecretKey);
        }

        return obsSecretKey;
    }

    public String getObsAuthenticationKey() {
        String obsAuthKey = this.getPassword(OBS_AUTHENTICATION_KEY).value();

        // Follows the same rule as getObsSecretKey: an empty default is passed through, and
        // anything else is decrypted.
        if (!obsAuthKey.isEmpty()) {
            crypterUtils = new CrypterUtils();
            return crypterUtils.decryptString(obsAuthKey);
        }

        return obsAuthKey;
    }

    public String getObsEndpoint() {
        return this.getString(OBS_ENDPOINT);
    }

    public String getConnectionId() {
        return this.getString(SOURCE_CONNECTION_ID);
    }

    public boolean isTimeZoneRequired() {
        return this.getBoolean(TIMEZONE_REGION);
    }

    public String getJobExecutionId() {
        return this.getString(JOB_EXECUTION_ID);
    }

    public String getTableAltPk() {
        return this.getString(TABLE_ALT_PK);
    }

    public boolean isSchemaAutoCreation() {
        return this.getBoolean("schema.auto.creation");
    }

    /**
     * Splits on commas without trimming, so "insert, update" yields "insert" and " update" with a
     * leading space. An empty setting yields a one-element array holding "". The default gives
     * three elements: insert, update and delete.
     */
    public String[] getMode() {
        return this.getString("mode").split(",");
    }

    /**
     * Returns a boxed Long from getLong; when start.time is absent this is 0, not null.
     */
    public Long getStartTime() {
        return this.getLong(START_TIME);
    }
}
