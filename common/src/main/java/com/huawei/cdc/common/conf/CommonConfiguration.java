/*
 * Exposes deployment settings as interface constants, each resolved once when the interface is
 * first initialized. Most read a key from config.properties through ConfigUtil, taking the given
 * default, or null when none is passed. CLUSTER_SECURITY, CDL_PRINCIPAL and CDL_KEYTAB come from
 * environment variables instead. Values never change afterwards, so later edits to the file are
 * not seen by this JVM. Most stay strings, leaving callers to parse numbers and flags.
 */
package com.huawei.cdc.common.conf;

import com.huawei.cdc.common.util.CommonUtil;

/**
 * <p>
 * This class is responsible for providing access to configuration data.
 *
 */
public interface CommonConfiguration {
    String DIS_ENDPOINT =
            ConfigUtil.getConfig("DisEndpoint");
    String IAM_ENDPOINT =
            ConfigUtil.getConfig("iam.rest.url");
    String CES_ENDPOINT =
            ConfigUtil.getConfig("ces.rest.url");
    String USER_AK =
            ConfigUtil.getConfig("UserAk");
    String USER_SK =
            ConfigUtil.getConfig("UserSk");
    String USER_PROJECT_ID =
            ConfigUtil.getConfig("UserProjectId");
    String REGION =
            ConfigUtil.getConfig("Region");
    String USERNAME =
            ConfigUtil.getConfig("UserName");
    String USER_DOMAIN_NAME =
            ConfigUtil.getConfig("UserDomainName");
    String PAD =
            ConfigUtil.getConfig("UserPwd");
    String CONNECTOR_JMX_REST_URL =
            ConfigUtil.getConfig("kafka.connect.jmx.rest.url");
    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes" or
     * "1" disables CES metrics.
     */
    Boolean CES_ENABLE =
            Boolean.valueOf(ConfigUtil.getConfig("ces.metrics.enable", "false"));
    /**
     * Template with two %s slots, connector then task: formatting it with "orders" and 0 yields
     * kafka.connect:type=source-task-metrics,connector=orders,task=0.
     */
    String SOURCE_TASK_METRICS_INDEX =
            ConfigUtil.getConfig("source.task.metrics.index",
                    "kafka.connect:type=source-task-metrics,connector=%s,task=%s");
    String SINK_TASK_METRICS_INDEX =
            ConfigUtil.getConfig("sink.task.metrics.index",
                    "kafka.connect:type=sink-task-metrics,connector=%s,task=%s");
    /**
     * Fixed object names with no placeholders, unlike the task templates above.
     */
    String CONNECT_WORKER_REBALANCE_METRICS_INDEX =
            ConfigUtil.getConfig("kafka.connect.worker.rebalance.metrics",
                    "kafka.connect:type=connect-worker-rebalance-metrics");
    String CONNECT_WORKER_METRICS_INDEX =
            ConfigUtil.getConfig("kafka.connect.worker.metrics",
                    "kafka.connect:type=connect-worker-metrics");

    String CONNECTOR_LOG_PATH = ConfigUtil.getConfig("connector.log.path");

    String BOOTSTRAP_SERVERS =
            ConfigUtil.getConfig("bootstrap.servers");

    String CDL_REST_SERVERS =
            ConfigUtil.getConfig("cdl.rest.servers");
    /**
     * Millisecond timeouts kept as strings; the defaults are 10 s to connect and 30 s per request.
     */
    String CDL_REST_CLIENT_CONNECT_TIMEOUT_MS =
            ConfigUtil.getConfig("cdl.rest.client.connect.timeout.ms", "10000");
    String CDL_REST_CLIENT_REQUEST_TIMEOUT_MS =
            ConfigUtil.getConfig("cdl.rest.client.request.timeout.ms", "30000");

    /**
     * Defaults are 10000 ms for connections.max.idle.ms and 5000 ms for request.timeout.ms.
     */
    String CONNECTION_MAX_IDLE_MS =
            ConfigUtil.getConfig("connections.max.idle.ms", "10000");
    String REQUEST_TIMEOUT_MS =
            ConfigUtil.getConfig("request.timeout.ms", "5000");
    String MESSAGE_FORMAT =
            ConfigUtil.getConfig("message.format");


    String METADATA_USERNAME =
            ConfigUtil.getConfig("cdl.metadata.db.user");
    String METADATA_PAD =
            ConfigUtil.getConfig("cdl.metadata.db.password");
    /**
     * Without configuration, the metadata store is reached on localhost port 20051, database cdl,
     * with use_boolean=true.
     */
    String METADATA_DB_DRIVER =
            ConfigUtil.getConfig("cdl.metadata.db.driver",
                    "com.huawei.gauss100.jdbc.Driver");
    String METADATA_DB_URL =
            ConfigUtil.getConfig("cdl.metadata.db.url",
                    "jdbc:gaussdb://localhost:20051/cdl?use_boolean=true");
    /**
     * Stored as strings with defaults "false" and "30"; callers parse them.
     */
    String ENABLE_HEARTBEAT =
            ConfigUtil.getConfig("cdl.heartbeat.enabled", "false");
    String HEARTBEAT_FREQUENCY =
            ConfigUtil.getConfig("cdl.heartbeat.frequency", "30");

    String SECURITY_PROTOCOL =
            ConfigUtil.getConfig("security.protocol", "PLAINTEXT");

    /**
     * HAClusterUtil.getConf copies this into hadoop.rpc.protection when Kerberos is enabled; the
     * default "privacy" requests encrypted RPC.
     */
    String HADOOP_RPC_PROTECTION =
            ConfigUtil.getConfig("hadoop.rpc.protection", "privacy");


    String CDL_CONNECT_SERVERS =
            ConfigUtil.getConfig("cdl.connect.servers");

    String GIS_POLLING_INTERVAL =
            ConfigUtil.getConfig("trigger.polling.interval", "10000");
    String SINK_FILE_PATH =
            ConfigUtil.getConfig("sink.file.path");

    String GET_TRACE_PROPERTY_NAME =
            ConfigUtil.getConfig("get.trace");

    // wcc
    String CRYPTER_SECURITY_CONFIG_PATH =
            ConfigUtil.getConfig("crypter.security.config.path",
                    System.getenv("WCC_PROFILE_DIR"));

    /**
     * Whole-string rule: the first character is a letter, underscore or non-ASCII character, and
     * later ones may also be digits, dots or hyphens, so "db_1.x" passes and "1db" fails.
     */
    String NO_SPECIAL_CHAR_REGEX = ConfigUtil.getConfig("cdl.endpoint.input.validation.regex.no.special.char", "([a-zA-Z_]|[^\\x00-\\x7F])+([a-zA-Z0-9_.-]|[^\\x00-\\x7F])*");
    /**
     * Looser than the rule above: one or more letters, digits, underscores, dots or hyphens in any
     * order, so "1db" passes.
     */
    String NO_SPECIAL_CHAR_ID_REGEX = ConfigUtil.getConfig("cdl.endpoint.input.validation.regex.no.special.char.id", "[a-zA-Z0-9_.-]+");
    /**
     * The star lets an empty string pass; only letters, digits and _ . / & - = ? are allowed.
     */
    String URI_REGEX = ConfigUtil.getConfig("cdl.endpoint.input.validation.regex.uri", "[a-zA-Z0-9_./&\\-=?]*");
    String IP_REGEX = ConfigUtil.getConfig("cdl.endpoint.input.validation.regex.ip", "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    String DB_DRIVER_PATH =
            ConfigUtil.getConfig("db.driver.path");

    String CACHE_TOPIC =
            ConfigUtil.getConfig("cdl.cache.topic", "cdl-cache");
    String CDL_SCHEMA_DDL =
            ConfigUtil.getConfig("cdl.schema.ddl", "cdl_schema_ddl");
    /**
     * All three addresses default to the loopback address.
     */
    String IP =
            ConfigUtil.getConfig("ip", "127.0.0.1");
    String CDL_CONNECTORS_IP =
            ConfigUtil.getConfig("cdl.connectors.ip", "127.0.0.1");
    String CDL_SERVERS_IP =
            ConfigUtil.getConfig("cdl.servers.ip", "127.0.0.1");

    // clusterSecurity is true, kerberos has been enabled.
    boolean CLUSTER_SECURITY = Boolean.parseBoolean(System.getenv("CLUSTER_SECURITY"));

    /**
     * Read only from the environment, so it is null when CDC_PRINCIPAL is unset.
     */
    String CDL_PRINCIPAL = System.getenv("CDC_PRINCIPAL");

    /**
     * String concatenation turns an unset KEYTAB_DEST into "null/cdl.keytab".
     */
    String CDL_KEYTAB = System.getenv("KEYTAB_DEST") + "/cdl.keytab";


    /**
     * The default argument is evaluated before the lookup, so CommonUtil.getSparkAppJar runs
     * during initialization even when the key is configured; the same holds for the repair jar
     * below.
     */
    String SPARK_APP_JAR_PATH =
            ConfigUtil.getConfig("spark.app.jar.path", CommonUtil.getSparkAppJar());
            
    String REPAIR_SPARK_APP_JAR_PATH =
            ConfigUtil.getConfig("repair.spark.app.jar.path", CommonUtil.getSparkRepairAppJar());
            
    String SPARK_APP_MAIN_CLASS =
            ConfigUtil.getConfig("spark.app.main.class");

    String REPAIR_SPARK_APP_MAIN_CLASS =
            ConfigUtil.getConfig("repair.spark.app.main.class");

    String SPARK_APP_DEP_JARS =
            ConfigUtil.getConfig("spark.app.deps.jars");

    String SPARK_HOME =
            ConfigUtil.getConfig("spark.home");
            
    String SPARK_ERROR_LOG_PATH =
            ConfigUtil.getConfig("spark.error.log.path");

    String REPAIR_SPARK_ERROR_LOG_PATH =
            ConfigUtil.getConfig("repair.spark.error.log.path");

    /**
     * Retry count read from spark.start.max.retry, default 10.
     */
    String SPARK_START_OR_STOP_MAX_RETRY =
            ConfigUtil.getConfig("spark.start.max.retry", "10");
            
    String HISTORY_SCHEMA_TOPIC =
            ConfigUtil.getConfig("history.schema.topic");

    String TRANSFORMER_CLASS =
            ConfigUtil.getConfig("transformer.class", "org.apache.hudi.utilities.transform.Transformer");

    // Spark job properties

    String ENABLE_ROW_WRITER_OPT_KEY =
            ConfigUtil.getConfig("enable.row.writer.opt.key", "false");

    String KEY_GENERATOR_CLASS_OPT_KEY =
            ConfigUtil.getConfig("key.generator.class.opt.key");

    String INSERT_DROP_DUPS_OPT_KEY =
            ConfigUtil.getConfig("insert.drop.dups.opt.key", "false");

    String OPERATION_OPT_KEY =
            ConfigUtil.getConfig("operation.opt.key", "UPSERT");
    /**
     * Defaults are admin group cdladmin, group cdl and admin user cdl.
     */
    String CDL_ADMIN_GROUPS = ConfigUtil.getConfig("cdl.admin.groups", "cdladmin");
    String CDL_GROUPS = ConfigUtil.getConfig("cdl.groups", "cdl");
    String CDL_ADMIN_USERS = ConfigUtil.getConfig("cdl.admin.users", "cdl");
    /**
     * The property is to add more lib for connector.
     */
    String CDL_USER_LIB = ConfigUtil.getConfig("cdl.user.lib", "");

    String HIVE_PARTITION_EXTRACTOR_CLASS_OPT_KEY =
            ConfigUtil.getConfig("hive.partition.extractor.class.opt.key",
                    "org.apache.hudi.hive.SlashEncodedDayPartitionValueExtractor");

    String SCHEMA_REGISTRY_SERVER =
            ConfigUtil.getConfig("schema.registry.servers");
    /**
     * Defaults to an empty string rather than null, unlike most keys without a real default.
     */
    String HIVE_CHECKSUM_UDAF_PATH = ConfigUtil.getConfig("checksum.udaf.path", "");

    /**
     * Kept as a string, with a default of 30000 ms.
     */
    String CDL_SCHEDULER_TIMEOUT_MS =
            ConfigUtil.getConfig("cdl.scheduler.timeout.ms", "30000");
}
