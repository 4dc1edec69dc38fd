/*
 * Declares the Oracle source connector's settings and reads them back as typed values, built on
 * Kafka's AbstractConfig. conf() builds the ConfigDef of keys, types, defaults and validators.
 * Either constructor passes that definition and the raw string map to AbstractConfig, which parses
 * and checks every value once, when the object is built. The getters then look values up by the
 * key constants. A few reshape what they read: the OBS LOB pattern loses a leading slash, the
 * credential getters decrypt through CrypterUtils, and the capture mode is split on commas.
 */
package com.huawei.cdc.connect.oracle.config;

import static org.apache.kafka.common.config.ConfigDef.NO_DEFAULT_VALUE;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.NonEmptyString;
import org.apache.kafka.common.config.ConfigDef.Type;

public class ConnectorConfig extends AbstractConfig {
    /**
     * Key names used by both conf() and the getters. Some keys, such as "db.name.alias",
     * "global.topic", "poll.size" and "mode", are written as string literals in both places, so a
     * rename has to change each literal.
     */
    public static final String CONNECTOR_NAME = "name";
    /**
     * The key is read as a boolean flag, not as a region string.
     */
    public static final String TIMEZONE_REGION = "timezone";

    public static final String SID = "sid";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USER = "user";
    /**
     * Defined as Type.PASSWORD, so AbstractConfig holds it as a Password object and its value
     * prints as hidden. It has to be read through getPassword(...).value().
     */
    public static final String PAD = "password";

    public static final String SCHEMA = "schema";
    public static final String TABLES = "tables";
    public static final String SKIP_ORPHAN_TABLES = "skip.orphan.tables";
    public static final String LOGMINER_START_PROP = "logminer.start.options";

    public static final String LOB_DIRECT_UPLOAD = "lob.direct.upload";

    public static final String HDFS_AUTH_PRINCIPAL = "auth.principal";

    public static final String HDFS_AUTH_KEYTABFILE = "auth.keytabFile";

    public static final String HDFS_AUTH_TYPE = "auth.type";

    public static final String OBS_ENDPOINT = "obs.endpoint";

    public static final String OBS_SECRET_KEY = "obs.secret.key";

    public static final String OBS_AUTHENTICATION_KEY = "obs.authentication.key";

    public static final String OBS_BUCKET = "obs.bucket";

    public static final String OBS_LOB_PATTERN = "obs.lob.file.pattern";

    public static final String HDFS_LOB_PATTERN = "hdfs.lob.file.pattern";

    /**
     * Shared default for both the OBS and HDFS LOB patterns. Because it starts with '/', the OBS
     * getter returns it without that first character.
     */
    public static final String DEFAULT_LOB_PATTERN =
            "/data/tables/$TABLENAME/$CHANGETIME/$SCHEMANAME.$TABLENAME.$COLUMN.$UNIQUE.$TRANSACTION";

    public static final String INT_TASK_ID = "internal.task.id";

    public static final String DB_DELAY_MS = "db.delay.ms";

    public static final String TASK_PROCESSING_THREADS = "task.threads";

    public static final String TRIGGER_TASK_THREADS = "trigger.task.threads";

    public static final String PARTITION_ID = "topic.partition.id";

    public static final String PDB_NAME = "pdb.name";

    public static final String CON_ID = "con.id";

    public static final String CHARSET_CHAR = "charset.char";

    public static final String CHARSET_NCHAR = "charset.nchar";

    public static final String DDL_TABLES = "ddl.tables";

    public static final String DDL_FILE_NAME = "ddl.file.name";

    public static final String DDL_FILE_LOCATION = "ddl.file.location";

    public static final String SCHEMA_DDL_OPS = "schema.ddl.ops";

    // To enable or disable DDL step
    public static final String DDL_ENABLE = "enable.ddl";

    public static final String CONF_TABLES = "configured.tables";

    public static final String DELETE_WHITELIST = "delete.whitelist";

    public static final String DELETE_BLACKLIST = "delete.blacklist";

    public static final String DELETE_USER = "delete.special.user";

    public static final String SOURCE_CONNECTION_ID = "connection.id";

    public static final String JOB_DEFINITION_ID = "job.definition.id";

    public static final String JOB_EXECUTION_ID = "job.submission.id";

    /**
     * Package-private. Each decrypting getter replaces it with a fresh CrypterUtils, so no getter
     * depends on a value left from an earlier call.
     */
    CrypterUtils crypterUtils;

    /**
     * Lets a caller supply its own ConfigDef, for example conf() with extra keys. AbstractConfig
     * throws ConfigException here if a required key is missing, a value cannot be parsed to its
     * declared type, or a validator rejects it.
     */
    public ConnectorConfig(ConfigDef configDef, Map<String, String> parsedConfig) {
        super(configDef, parsedConfig);
    }

    /**
     * Uses the standard definition from conf(), so the required keys it lists must all be present
     * in parsedConfig.
     */
    public ConnectorConfig(Map<String, String> parsedConfig) {
        this(conf(), parsedConfig);
    }

    /**
     * Builds a new ConfigDef on every call, so one caller can add keys without affecting another.
     * Keys with NO_DEFAULT_VALUE, and "reset.offset", which has no default at all, are required:
     * name, db.name.alias, sid, host, port, user, password, reset.offset, schema and global.topic.
     * NonEmptyString also rejects "". Integer defaults written as strings, like "10" for
     * poll.size, are parsed to int when the key is defined. The OBS keys are Type.PASSWORD with a
     * "" default.
     */
    public static ConfigDef conf() {
        return new ConfigDef()
                .define(CONNECTOR_NAME, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "name")
                .define(TIMEZONE_REGION, Type.BOOLEAN, false, Importance.MEDIUM, "Is timezone required for date types")
                .define("db.name.alias", Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "Db Name Alias")
                .define(SID, Type.STRING, NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(), Importance.HIGH, "sid")
                .define(HOST, Type.STRING, NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(), Importance.HIGH, "host")
                .define(PORT, Type.INT, NO_DEFAULT_VALUE, Importance.HIGH, "port")
                .define(USER, Type.STRING, NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(), Importance.HIGH, "user")
                .define(PAD, Type.PASSWORD, NO_DEFAULT_VALUE, Importance.HIGH, "password")
                .define("db.fetch.size", Type.INT, 1, Importance.HIGH, "Database Record Fetch Size")
                .define("db.fetch.delay", Type.INT, 1, Importance.HIGH, "Database Record Fetch delay")
                .define("reset.offset", Type.BOOLEAN, Importance.HIGH, "Reset Offset")
                .define("start.position", Type.STRING, "", Importance.LOW, "Start SCN")
                .define("multitenant", Type.BOOLEAN, false, Importance.HIGH, "Database is multitenant (container)")
                .define(SCHEMA, Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.HIGH, "schema")
                .define(TABLES, Type.STRING, "", Importance.HIGH, "tables")
                .define(LOGMINER_START_PROP, Type.STRING, "", Importance.LOW, "Extra logminer start options")
                .define(LOB_DIRECT_UPLOAD, Type.STRING, "", Importance.LOW, "If LOB data should be directly uploaded")
                .define(HDFS_AUTH_PRINCIPAL, Type.STRING, "", Importance.LOW, "hdfs auth principal")
                .define(HDFS_AUTH_KEYTABFILE, Type.STRING, "", Importance.LOW, "hdfs auth keytab")
                .define(HDFS_AUTH_TYPE, Type.STRING, "", Importance.LOW, "hdfs auth type")
                .define(OBS_ENDPOINT, Type.STRING, "", Importance.LOW, "OBS endpoint")
                .define(OBS_SECRET_KEY, Type.PASSWORD, "", Importance.LOW, "OBS Secret Key")
                .define(OBS_AUTHENTICATION_KEY, Type.PASSWORD, "", Importance.LOW, "OBS Authentication Key")
                .define(OBS_BUCKET, Type.STRING, "", Importance.LOW, "OBS Bucket")
                .define(OBS_LOB_PATTERN, Type.STRING, DEFAULT_LOB_PATTERN, Importance.LOW, "OBS LOB Pattern")
                .define(HDFS_LOB_PATTERN, Type.STRING, DEFAULT_LOB_PATTERN, Importance.LOW, "HDFS LOB Pattern")
                .define(INT_TASK_ID, Type.STRING, "0", Importance.LOW, "Internal Task Id")
                .define(DB_DELAY_MS, Type.INT, 1000, Importance.LOW, "DB delay time")
                .define(TASK_PROCESSING_THREADS, Type.INT, 10, Importance.LOW, "Task processing threads")
                .define(TRIGGER_TASK_THREADS, Type.INT, 10, Importance.LOW, "Trigger task threads")
                .define(PARTITION_ID, Type.STRING, "0", Importance.HIGH, "Topic Partition ID")
                .define("global.topic", Type.STRING, NO_DEFAULT_VALUE, new NonEmptyString(), Importance.LOW, "Global Topic Name")
                .define(PDB_NAME, Type.STRING, "", Importance.LOW, "PDB Name")
                .define(CON_ID, Type.STRING, "", Importance.LOW, "Container ID")
                .define("poll.size", Type.INT, "10", Importance.LOW, "Poll Data Size")
                .define(CHARSET_CHAR, Type.STRING, "", Importance.LOW, "CHARSET CHAR Type")
                .define(CHARSET_NCHAR, Type.STRING, "", Importance.LOW, "CHARSET NCHAR Type")
                .define(DDL_TABLES, Type.STRING, "", Importance.LOW, "DDL Tables")
                .define(DDL_FILE_NAME, Type.STRING, "dictionary.ora", Importance.LOW, "DDL Dictionary File Name")
                .define(DDL_FILE_LOCATION, Type.STRING, "/oracle/database/", Importance.LOW
                        , "DDL Dictionary File Location")
                .define(SCHEMA_DDL_OPS, Type.BOOLEAN, false, Importance.LOW, "Other DDL operations")
                .define(DDL_ENABLE, Type.BOOLEAN, false, Importance.LOW, "Enable DDL operations")
                .define(CONF_TABLES, Type.STRING, "", Importance.LOW, "Configured tables")
                .define(DELETE_WHITELIST, Type.STRING, "", Importance.LOW, "Delete Whitelist Tables")
                .define(DELETE_BLACKLIST, Type.STRING, "", Importance.LOW, "Delete Blacklist Tables")
                .define(DELETE_USER, Type.STRING, "", Importance.LOW, "Delete User")
                .define("schema.auto.creation", Type.BOOLEAN, true, Importance.LOW, "Auto creation tables")
                .define(SKIP_ORPHAN_TABLES, Type.BOOLEAN, false, Importance.LOW, "Skip mining tables created later")
                .define("multiple.topic.partitions.enable", Type.BOOLEAN, false, Importance.MEDIUM,
                        "Multiple partitions topic per table")
                .define(SOURCE_CONNECTION_ID, Type.STRING, "-1", Importance.LOW, "Source Connection ID")
                .define(JOB_DEFINITION_ID, Type.STRING, "-1", Importance.LOW, "Job Definition ID")
                .define(JOB_EXECUTION_ID, Type.STRING, "-1", Importance.LOW, "Job Execution ID")
                .define("mode", Type.STRING, "insert,update,delete", Importance.MEDIUM
                        , "Comma separated strings of DML operations to be captured. Valid values: insert,update,delete")
                .define("db.driver.file.name", Type.STRING, null, Importance.MEDIUM
                        , "DB driver file name");
    }

    /**
     * Defaults to false when "timezone" is absent.
     */
    public boolean isTimeZoneRequired() {
        return getBoolean(TIMEZONE_REGION);
    }

    /**
     * Defaults to false, so tables are mined unless the key is set to true.
     */
    public boolean isSkipOrphanTables() {
        return getBoolean(SKIP_ORPHAN_TABLES);
    }

    public boolean isAutoCreate() {
        return false;
    }

    /**
     * Read from "multiple.topic.partitions.enable", which defaults to false.
     */
    public boolean isMultiplePartition() {
        return getBoolean("multiple.topic.partitions.enable");
    }

    /**
     * Returns "" when unset. The three delete getters return the raw strings without parsing them.
     */
    public String getDeleteUser() {
        return getString(DELETE_USER);
    }

    public String getDeleteWhitelist() {
        return getString(DELETE_WHITELIST);
    }

    public String getDeleteBlacklist() {
        return getString(DELETE_BLACKLIST);
    }

    public String getConfTables() {
        return getString(CONF_TABLES);
    }

    public boolean isDDLEnabled() {
        return false;
    }

    public boolean isDDLOps() {
        return false;
    }

    /**
     * Returns "" when unset and passes the raw string through unchanged.
     */
    public String getDdlTables() {
        return getString(DDL_TABLES);
    }

    /**
     * Defaults to "/oracle/database/", which ends with a slash.
     */
    public String getDdlFileLocation() {
        return getString(DDL_FILE_LOCATION);
    }

    /**
     * Defaults to "dictionary.ora".
     */
    public String getDdlFileName() {
        return getString(DDL_FILE_NAME);
    }

    public String getContainerId() {
        return getString(CON_ID);
    }

    /**
     * The definition's string default "10" reaches here as the int 10.
     */
    public int getPollSize() {
        return getInt("poll.size");
    }

    public String getPdbName() {
        return getString(PDB_NAME);
    }

    /**
     * The key is required and must not be empty, so this never returns "".
     */
    public String getGlobalTopic() {
        return getString("global.topic");
    }

    /**
     * Defaults to 10. The key has no range validator, so zero or negative values are returned as
     * given.
     */
    public int getTaskThreads() {
        return getInt(TASK_PROCESSING_THREADS);
    }

    /**
     * Defaults to 10 and, like the processing thread count, has no range validator.
     */
    public int getTriggerTaskThreads() {
        return getInt(TRIGGER_TASK_THREADS);
    }

    /**
     * Read from "db.delay.ms", which defaults to 1000.
     */
    public int getDbDelay() {
        return getInt(DB_DELAY_MS);
    }

    /**
     * Read from the CHAR charset key. Returns "" when unset.
     */
    public String getEncodingType() {
        return getString(CHARSET_CHAR);
    }

    /**
     * Read from the NCHAR charset key. Returns "" when unset.
     */
    public String getNEncodingType() {
        return getString(CHARSET_NCHAR);
    }

    /**
     * Kept as a string, with a default of "0".
     */
    public String getIntTaskId() {
        return getString(INT_TASK_ID);
    }

    /**
     * Strips at most one leading slash. The default "/data/tables/..." becomes "data/tables/...",
     * while "//x" becomes "/x". A pattern without a leading slash is returned unchanged.
     */
    public String getObsLobPattern() {
        String obsLobPattern = getString(OBS_LOB_PATTERN);
        obsLobPattern = obsLobPattern.startsWith("/") ? obsLobPattern.substring(1) : obsLobPattern;
        return obsLobPattern;
    }

    public String getLobDirectUpload() {
        return getString(LOB_DIRECT_UPLOAD);
    }

    public String getObsEndpoint() {
        return getString(OBS_ENDPOINT);
    }


    public String getHdfsAuthPrincipal() {
        return getString(HDFS_AUTH_PRINCIPAL);
    }

    public String getHdfsAuthKeytabfile() {
        return getString(HDFS_AUTH_KEYTABFILE);
    }

    public String getHdfsAuthType() {
        return getString(HDFS_AUTH_TYPE);
    }


    /**
     * An unset key yields the "" default, which is returned as is without calling the decrypter.
     * Any non-empty value is decrypted before it is returned.
     */
    public String getObsSecretKey() {
        String obsSecretKey = getPassword(OBS_SECRET_KEY).value();
        if (!obsSecretKey.isEmpty()) {
            crypterUtils = new CrypterUtils();
            return crypterUtils.decryptString(obsSecretKey);
        } else {
            return obsSecretKey;
        }
    }

    /**
     * Same flow as the secret key: "" is passed through unchanged, and any other value is
     * decrypted.
     */
    public String getObsAuthenticationKey() {
        String obsAuthKey = getPassword(OBS_AUTHENTICATION_KEY).value();
        if (!obsAuthKey.isEmpty()) {
            crypterUtils = new CrypterUtils();
            return crypterUtils.decryptString(obsAuthKey);
        } else {
            return obsAuthKey;
        }
    }


    public String getObsBucket() {
        return getString(OBS_BUCKET);
    }

    public String getLogMinerOptions() {
        return getString(LOGMINER_START_PROP);
    }

    public String getConnectorName() {
        return getString(CONNECTOR_NAME);
    }

    public String getSID() {
        return getString(SID);
    }

    public String getDbHostName() {
        return getString(HOST);
    }

    public int getDbPort() {
        return getInt(PORT);
    }

    public String getDbUser() {
        return getString(USER);
    }

    /**
     * The password key is required, so unlike the OBS keys there is no empty check here. The
     * stored value is always passed to decryptString.
     */
    public String getDbUserPad() {
        crypterUtils = new CrypterUtils();
        return crypterUtils.decryptString(getPassword(PAD).value());
    }

    /**
     * Defaults to 1 and has no range validator.
     */
    public int getDbFetchSize() {
        return getInt("db.fetch.size");
    }

    /**
     * Defaults to 1 and has no range validator.
     */
    public int getDbFetchDelay() {
        return getInt("db.fetch.delay");
    }

    /**
     * Boxed Boolean. The key has no default, so construction fails when it is absent, and after
     * that this never returns null.
     */
    public Boolean isResetOffset() {
        return getBoolean("reset.offset");
    }

    /**
     * Read from "start.position". Returns "" when no start point is configured.
     */
    public String getStartScn() {
        return getString("start.position");
    }

    /**
     * Boxed Boolean that defaults to false.
     */
    public Boolean getMultitenant() {
        return getBoolean("multitenant");
    }

    public String getSchema() {
        return getString(SCHEMA);
    }

    public String getTables() {
        return getString(TABLES);
    }

    /**
     * The three id getters return "-1" when their keys are unset.
     */
    public String getConnectionId() {
        return getString(SOURCE_CONNECTION_ID);
    }
    
    public String getJobDefinitionId() {
        return getString(JOB_DEFINITION_ID);
    }
    
    public String getJobExecutionId() {
        return getString(JOB_EXECUTION_ID); 
    }

    /**
     * Splits on commas without trimming. The default gives {"insert","update","delete"}, "insert,
     * update" gives {"insert"," update"} with a leading space, "insert," drops the trailing empty
     * piece, and "" gives a one-element array holding "".
     */
    public String[] getMode() {
        return getString("mode").split(",");
    }

    /**
     * The key's default is null, so this returns null when the key is not supplied.
     */
    public String getDBDriverFileName() {
        return getString("db.driver.file.name");
    }
}
