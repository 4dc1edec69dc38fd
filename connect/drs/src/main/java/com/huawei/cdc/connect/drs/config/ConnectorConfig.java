/*
 * Declares the connector's configuration keys and gives typed access to their parsed values. conf
 * builds the ConfigDef that both constructors and the connector's config method rely on.
 * AbstractConfig parses and checks the map at construction: name, datastore.type, database.name,
 * schema, bootstrap.servers and topic.table.mapping are required and must be non-empty strings,
 * otherwise construction throws ConfigException. connection.id and job.submission.id default to
 * "-1", internal.task.id defaults to "0", and the truststore password is a PASSWORD-typed key that
 * is decrypted on read.
 */
package com.huawei.cdc.connect.drs.config;

import com.huawei.cdc.common.util.CrypterUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Configuration for DrsSourceConnector
 */
public class ConnectorConfig extends AbstractConfig {

    /**
     * Public because DrsSourceConnector writes each task's group index under this key.
     */
    public static final String INT_TASK_ID = "internal.task.id";

    private static final String CONNECTOR_NAME = "name";
    private static final String SOURCE_CONNECTION_ID = "connection.id";
    private static final String JOB_EXECUTION_ID = "job.submission.id";
    /**
     * Replaced with a new instance on every getSSLTruststorePassword call.
     */
    private CrypterUtils crypterUtils;

    /**
     * Constructor to create ConnectorConfig.
     *
     * @param config config definitions
     * @param parsedConfig parsed configuration
     */
    public ConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
        // Lets callers supply their own definitions; the single-argument constructor passes the
        // result of conf.
        super(config, parsedConfig);
    }

    /**
     * Constructor to create ConnectorConfig.
     *
     * @param parsedConfig parsed configuration
     */
    public ConnectorConfig(Map<String, String> parsedConfig) {
        this(conf(), parsedConfig);
    }

    /**
     * return connector config definitions.
     *
     * @return ConfigDef return config definitions
     */
    public static ConfigDef conf() {
        // Builds a fresh ConfigDef on each call, so callers can extend the result without changing
        // other instances.
        return new ConfigDef()
                .define(CONNECTOR_NAME, ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                        ConfigDef.Importance.HIGH, "Name of the connector")
                .define("datastore.type", ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                        ConfigDef.Importance.HIGH, "Type of database.")
                .define("database.name", ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                        ConfigDef.Importance.HIGH, "The name of the database.")
                .define("schema", ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                        ConfigDef.Importance.HIGH, "Schema Name in the database.")
                .define("bootstrap.servers", ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                        ConfigDef.Importance.HIGH, "Bootstrap servers of source kafka")
                .define("topic.table.mapping", ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE, new ConfigDef.NonEmptyString(),
                        ConfigDef.Importance.HIGH, "The topic to table mapping.")
                .define(SOURCE_CONNECTION_ID, ConfigDef.Type.STRING, "-1",
                        ConfigDef.Importance.LOW, "Source Connection ID")
                .define(JOB_EXECUTION_ID, ConfigDef.Type.STRING, "-1",
                        ConfigDef.Importance.LOW, "Job Execution ID")
                .define(INT_TASK_ID, ConfigDef.Type.STRING, "0", ConfigDef.Importance.LOW, "Internal Task Id")
                .define("ssl.truststore.password", ConfigDef.Type.PASSWORD, "",
                        ConfigDef.Importance.MEDIUM, "SSL Truststore password");
    }


    /**
     * Gets the stored value from the Password wrapper and returns it after decryption with
     * CrypterUtils.
     */
    public String getSSLTruststorePassword() {
        crypterUtils = new CrypterUtils();
        return crypterUtils.decryptString(getPassword("ssl.truststore.password").value());
    }

    public String getConnectorName() {
        return this.getString(CONNECTOR_NAME);
    }

    public String getIntTaskId() {
        // Returned as a string, not parsed as a number; DrsSourceTask passes it straight to the
        // processor's detach.
        return this.getString(INT_TASK_ID);
    }

    public String getConnectionId() {
        return this.getString(SOURCE_CONNECTION_ID);
    }

    public String getJobExecutionId() {
        // Gives "-1" when the job submission id is not set; both error-posting paths use this
        // value.
        return this.getString(JOB_EXECUTION_ID);
    }

    public String getDatastoreType() {
        // Only "mysql" and "opengauss", in any case, pass DrsSourceConnector.validate.
        return this.getString("datastore.type");
    }

    public String getBootstrapServers() {
        return this.getString("bootstrap.servers");
    }

    public String getTopicTableMapping() {
        return this.getString("topic.table.mapping");
    }

}
