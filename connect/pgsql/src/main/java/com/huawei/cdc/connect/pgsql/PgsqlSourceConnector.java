/*
 * Runs a Kafka Connect source connector for PostgreSQL. validate rejects a bad setup before start
 * by checking the topic-table mapping JSON, the alternate primary key JSON, the LOB upload
 * settings and a test database login. start builds the config and derives the DDL topic name, then
 * runs processor init through the scheduler. taskConfigs splits the processor's qualified tables
 * across tasks, giving each task its own slot and publication name. stop deletes the DDL topic and
 * clears the shared fields, so taskConfigs returns an empty list until the next successful start.
 */
package com.huawei.cdc.connect.pgsql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.cdc.common.Scheduler;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.util.ConnectorStatusUtil;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;
import com.huawei.cdc.connect.pgsql.processor.TaskProcessor;
import com.huawei.cdc.connect.pgsql.processor.TaskProcessorFactory;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.postgresql.jdbc.PgConnection;
import org.postgresql.util.HostSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgsqlSourceConnector extends SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(PgsqlSourceConnector.class);

    /**
     * Set in start and nulled in stop; taskConfigs treats null as "not started" and returns no
     * tasks.
     */
    private ConnectorConfig config;

    /**
     * Non-null only after init succeeded; the failure path and stop both reset it to null.
     */
    private TaskProcessor taskProcessor;

    /**
     * Built in start as CDL_SCHEMA_DDL, an underscore and the connector name, so connector
     * "orders" gives "<prefix>_orders"; it is deleted on init failure and on stop.
     */
    private String ddlTopic;

    private Scheduler scheduler;

    @Override
    public String version() {
        return "1.1.0";
    }

    @Override
    public void start(Map<String, String> props) {
        config = new ConnectorConfig(props);
        ddlTopic = CommonConfiguration.CDL_SCHEMA_DDL + "_" + config.getConnectorName();
        // The timeout setting is a string of milliseconds parsed as an int, so a non-numeric value
        // fails here with NumberFormatException before any logging.
        scheduler = new Scheduler(PgsqlSourceConnector.class, Duration.ofMillis(Integer.parseInt(CommonConfiguration.CDL_SCHEDULER_TIMEOUT_MS)));
        log.info("Begin to start PG source Connector.");
        try {
            // Init runs through the scheduler built above; any exception it surfaces is rethrown
            // as a RuntimeException wrapping that exception's cause.
            scheduler.execute(this::startPgSourceConnector, "Starting PG Source Connector");
        } catch (Exception e) {
            log.error("Error occur when start pgsql source connector.");
            throw new RuntimeException(e.getCause());
        }
    }

    private void startPgSourceConnector() {
        try {
            // If the factory throws, taskProcessor stays null and the catch skips the processor
            // cleanup but still posts "cdlstop".
            taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
            log.info("Initial Postgres source Connector.");
            taskProcessor.init(config, "CONNECTOR");
        } catch (Exception e) {
            log.error("Error during init processor in Postgres Source Connector.");
            if (taskProcessor != null) {
                // Cleanup order is: report the error, drop the cache, try to delete the DDL topic,
                // then reset. A topic deletion failure is only logged, so reset still runs.
                taskProcessor.postError("HIGH", "CONNECTOR FAILED", e, config.getJobExecutionId());
                taskProcessor.deleteCdlCache();
                try {
                    taskProcessor.deleteDdlTopic(ddlTopic);
                } catch (Exception e2) {
                    log.error("Unable to delete Kafka topic in {}", ddlTopic, e2);
                }
                taskProcessor.reset();
            }
            // Clearing the processor makes taskConfigs return an empty list after a failed start.
            taskProcessor = null;
            updateConnectorStatus("cdlstop");
            throw new ConnectException(e);
        }
        updateConnectorStatus("cdlstart");
        log.info("Success in starting Postgres source Connector.");
    }

    private void updateConnectorStatus(String api) {
        // The URL is built on the caller's thread before the async task starts, so stop nulling
        // config right after this call does not affect the request. Connector "orders" with api
        // "cdlstop" gives "/api/v1/cdl/connectors/orders/cdlstop".
        String url = "/api/v1/cdl/connectors/" + config.getConnectorName() + "/" + api;
        String[] connectServers = CommonConfiguration.CDL_CONNECT_SERVERS.split(",");
        // Fire-and-forget: the caller does not wait for the posts. Each comma-separated server
        // gets its own client, and a failure on one server is logged without stopping the loop
        // over the rest.
        CompletableFuture.runAsync(() -> {
            for (String server : connectServers) {
                Client client = ClientBuilder.newClient();
                try {
                    // The response is closed right away because only delivery matters, not its
                    // body or status.
                    Response response = client.target("http://" + server).path(url).request().post(Entity.json(""));
                    response.close();
                } catch (Exception e) {
                    log.error("Failed to post connector status {} to {}", api, server, e);
                } finally {
                    client.close();
                }
            }
        });
        log.debug("Connector Status Map = {}", ConnectorStatusUtil.getConnectorStopStatusMap());
    }

    @Override
    public Config validate(Map<String, String> props) {
        // Uses a local config, so validation never touches the connector's running state.
        ConnectorConfig config = new ConnectorConfig(props);

        // Validate Topic Table Configuration
        String topic = config.getTopicTableMapping();
        if (!StringUtils.isBlank(topic)) {
            JsonElement topicJson;
            try {
                // A syntax error becomes a ConfigException. A well-formed value must still be a
                // JSON array of objects, or getAsJsonArray and getAsJsonObject throw
                // IllegalStateException.
                topicJson = JsonParser.parseString(topic);
            } catch (JsonSyntaxException e) {
                log.error("Error in parsing Topic Configuration: {}. Discarding topic table mapping", topic, e);
                throw new ConfigException("Error in parsing Topic Configuration. Discarding topic table mapping");
            }
            if (topicJson != null) { //NOSONAR
                JsonArray topicsJsonArray = topicJson.getAsJsonArray();
                if (topicsJsonArray.size() != 0) {
                    for (int i = 0; i < topicsJsonArray.size(); i++) {
                        JsonObject topicsJson = topicsJsonArray.get(i).getAsJsonObject();
                        // An entry that sets "noOfPartitions" is allowed only when multiple topic
                        // partitions are enabled; entries without it pass whatever that flag is.
                        if (topicsJson.has("noOfPartitions") && !config.isMultiplePartitionEnabled()) {
                            log.error("Topic table Mapping has \"noOfPartitions\" which requires parameter \"multiple.topic.partitions.enable\" to be true");
                            throw new ConfigException("Topic table Mapping has \"noOfPartitions\" which requires parameter \"multiple.topic.partitions.enable\" to be true");
                        }
                    }
                }
            }
        }
        // Validate Alternate Primary Key Configuration
        String altPKTables = config.getTableAltPk();
        if (!StringUtils.isBlank(altPKTables)) {
            try {
                // Only JSON syntax is checked here; the structure of the alternate key value is
                // not checked.
                JsonParser.parseString(altPKTables);
            } catch (JsonSyntaxException e) {
                log.error("Error in parsing Alternate Primary Key Annotation: {}. " + altPKTables);
                throw new ConfigException("Error in parsing Alternate Primary Key Annotation: {}. " + altPKTables);
            }
        }
        // Only "OBS" and "HDFS" (any case) trigger further checks; any other non-blank value
        // passes with no parameter checks.
        if (StringUtils.isNotBlank(config.getLobDirectUpload())) {
            if (config.getLobDirectUpload().equalsIgnoreCase("OBS")) {
                validateOBSParameters(config);
            } else if (config.getLobDirectUpload().equalsIgnoreCase("HDFS")) {
                validateHDFSParameters(config);
            }
        }

        //Validate Database Connection
        HostSpec hostSpec = new HostSpec(config.getDbHostName(), config.getDbPort());
        Properties properties = new Properties();
        properties.put("password", config.getDbUserPad());
        try {
            PgConnection connection = new PgConnection(new HostSpec[]{ hostSpec }, config.getDbUser(), config.getDbNameAlias(),
                    properties, "");
            log.info("Successfully tested Connection to postgresQL DB with user {}", connection.getUserName());
            connection.close();
        } catch (SQLException e) {
            // A failed login becomes a ConnectException carrying the driver's message.
            handleValidationExcep(e);
        }
        // The ConfigDef validation runs only after every custom check above has passed.
        return super.validate(props);
    }

    /**
     * Checks run in order and stop at the first blank value, so only one missing parameter is
     * reported per call.
     */
    private void validateOBSParameters(ConnectorConfig config) {
        if (StringUtils.isBlank(config.getObsBucket())) {
            log.error("Missing mandatory parameter \"obs.bucket\" ");
            throw new ConfigException("Missing mandatory parameter \"obs.bucket\" ");
        }

        if (StringUtils.isBlank(config.getObsEndpoint())) {
            log.error("Missing mandatory parameter \"obs.endpoint\" ");
            throw new ConfigException("Missing mandatory parameter \"obs.endpoint\" ");
        }

        if (StringUtils.isBlank(config.getObsSecretKey())) {
            log.error("Missing mandatory parameter \"obs.secret.key\" ");
            throw new ConfigException("Missing mandatory parameter \"obs.secret.key\" ");
        }

        if (StringUtils.isBlank(config.getObsAuthenticationKey())) {
            log.error("Missing mandatory parameter \"obs.authentication.key\" ");
            throw new ConfigException("Missing mandatory parameter \"obs.authentication.key\" ");
        }
    }

    private void validateHDFSParameters(ConnectorConfig config) {
        if (StringUtils.isBlank(config.getHdfsAuthType())) {
            log.error("Missing mandatory parameter \"auth.type\" ");
            throw new ConfigException("Missing mandatory parameter \"auth.type\" ");
        }

        // Only Kerberos also needs a principal and keytab file; any other auth type just needs a
        // non-blank "auth.type".
        if (config.getHdfsAuthType().equalsIgnoreCase("kerberos")) {
            if (StringUtils.isBlank(config.getHdfsAuthPrincipal())) {
                log.error("Missing mandatory parameter \"auth.principal\" ");
                throw new ConfigException("Missing mandatory parameter \"auth.principal\" ");
            }
            if (StringUtils.isBlank(config.getHdfsAuthKeytabfile())) {
                log.error("Missing mandatory parameter \"auth.keytabFile\" ");
                throw new ConfigException("Missing mandatory parameter \"auth.keytabFile\" ");
            }
        }
    }

    private void handleValidationExcep(SQLException e) {
        log.error("Error while testing connection to PostgreSQL DB", e);
        throw new ConnectException("Error while validating Postgre connection " + e.getMessage());
    }

    @Override
    public Class<? extends Task> taskClass() {
        return PgsqlSourceTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        if (taskProcessor == null || config == null) {
            return Collections.emptyList();
        }
        List<String> tables = new ArrayList<>(taskProcessor.getQualifiedTables());
        if (tables.isEmpty()) {
            return Collections.emptyList();
        }
        // Capping the group count at the table count avoids empty groups. For example, five tables
        // with maxTasks 2 give [a,b,c] and [d,e]; three tables with maxTasks 8 give three
        // single-table tasks.
        List<List<String>> groupedIds = ConnectorUtils.groupPartitions(tables, Math.min(maxTasks, tables.size()));
        List<Map<String, String>> configs = new ArrayList<>();
        for (int i = 0; i < groupedIds.size(); i++) {
            // Each task starts from a copy of the original settings and then overrides the
            // per-task keys below.
            Map<String, String> taskProps = new HashMap<>(config.originalsStrings());
            if (config.isUseExistPublication()) {
                // With an existing publication, tasks are told not to auto-create one and keep the
                // configured publication name.
                taskProps.put("publication.autocreate.mode", "disabled");
            } else {
                // Otherwise each task gets its own publication, e.g. publication "p" and slot "s"
                // give "p_s_task0".
                taskProps.put("publication.name", config.getPublicationName() + "_" + config.getSlotName() + "_task" + i);
            }
            // Slot names always get a per-task suffix ("s_task0", "s_task1"), so tasks never share
            // a replication slot.
            taskProps.put("slot.name", config.getSlotName() + "_task" + i);
            taskProps.put("TABLES", String.join(",", groupedIds.get(i)));
            taskProps.put("internal.task.id", String.valueOf(i));
            log.info("Tables {} assigned to task {}", groupedIds.get(i), i);
            configs.add(taskProps);
        }
        return configs;
    }

    @Override
    public ConfigDef config() {
        return ConnectorConfig.conf();
    }

    @Override
    public void stop() {
        log.info("Begin to stop PG connector.");
        // The DDL topic is deleted only if init had succeeded; deletion errors are logged and
        // shutdown continues.
        if (taskProcessor != null) {
            try {
                taskProcessor.deleteDdlTopic(ddlTopic);
            } catch (Exception e) {
                log.error("Unable to delete Kafka topic in {}", ddlTopic, e);
            }
        }
        // "cdlstop" is posted even when the connector never started, and before config is cleared,
        // because the URL needs the connector name.
        updateConnectorStatus("cdlstop");
        taskProcessor = null;
        config = null;
        if (scheduler != null) {
            try {
                // Throwable is caught so a close failure cannot stop shutdown from finishing.
                scheduler.close();
            } catch (Throwable t) {
                log.warn("Failed to close {}", scheduler.getClass().getSimpleName());
            }
        }
        log.info("Success in stopping Postgres connector.");
    }
}
