/*
 * Runs as a Kafka Connect source connector that checks its settings, prepares a shared task
 * processor, and splits the source topics across tasks. validate parses the properties and checks
 * the datastore type, the bootstrap servers and the topic-table mapping, plus the secure settings
 * when a security protocol is given, before running the framework's per-key checks. start builds
 * the config, gets a processor from the factory, initializes it in the "CONNECTOR" role, waits on
 * its preprocessing and keeps its topic-table mapping pair. taskConfigs reads that pair and the
 * config, so it relies on start having run and stop not yet having run.
 */
package com.huawei.cdc.connect.drs;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.connect.drs.config.ConnectorConfig;
import com.huawei.cdc.connect.drs.config.ValidateConfiguration;
import com.huawei.cdc.connect.drs.processor.TaskProcessor;
import com.huawei.cdc.connect.drs.processor.TaskProcessorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all methods for DRSSourceConnector.
 *
 */
public class DrsSourceConnector extends SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(DrsSourceConnector.class);
    /**
     * Set in start and cleared in stop; taskConfigs copies its original strings into every task's
     * properties.
     */
    private ConnectorConfig config;
    /**
     * Filled from the processor at the end of start; only its key set is read here, as the list of
     * topics to share among tasks.
     */
    Pair<Set<String>, Map<String, String>> topicTableMappingPair;

    /**
     * Holds the processor from a successful start until stop; it is set to null when
     * initialization fails.
     */
    private TaskProcessor taskProcessor;

    /**
     * Get version of drs source connector.
     */
    @Override
    public String version() {
        return "1.1.0";
    }

    /**
     * { inheritDoc.}
     */
    @Override
    public void start(Map<String, String> props) {
        // Parsing happens before the try block, so a missing required key throws ConfigException
        // here without posting an error to the processor.
        config = new ConnectorConfig(props);
        try {
            // The connector initializes in the "CONNECTOR" role, while DrsSourceTask uses "TASK"
            // for the same kind of processor.
            taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
            taskProcessor.init(config, "CONNECTOR");
        } catch (Exception e) {
            log.error("Error during init processor in drs Source Connector");
            // The factory itself may have thrown, so error posting and cleanup run only when a
            // processor exists: a HIGH error tagged with the job execution id, then the cache is
            // deleted and the processor reset.
            if (taskProcessor != null) {
                taskProcessor.postError("HIGH", "CONNECTOR FAILED", e, config.getJobExecutionId());
                taskProcessor.deleteCdlCache();
                taskProcessor.reset();
            }
            // Dropping the reference and calling stop leaves no half-started state behind;
            // wrapping in ConnectException makes the framework mark the connector as failed.
            taskProcessor = null;
            stop();
            throw new ConnectException(e);
        }
        taskProcessor.waitForPreProcessing();
        // Read only after the preprocessing wait returns, so the topic list reflects whatever the
        // processor prepared.
        topicTableMappingPair = taskProcessor.getTopicTableMappingPair();
        log.debug("started drs source connector...");
    }

    /**
     * validate method.
     */
    @Override
    public Config validate(Map<String, String> props) {
        // Uses the same ConfigDef as start, so absent required keys or empty strings for them fail
        // here already.
        ConnectorConfig connectorConfig = new ConnectorConfig(props);
        String datastoreType = connectorConfig.getDatastoreType();
        // The comparison ignores case, so "MySQL" or "OPENGAUSS" are accepted; any other type
        // stops validation with an exception.
        if (!datastoreType.equalsIgnoreCase("mysql") && !datastoreType.equalsIgnoreCase("opengauss")) {
            log.error("Value supplied for parameter \"datastore.type\" is incorrect. Note: Only 'mysql and opengauss' data store are supported.");
            throw new ConfigException("Value supplied for parameter \"datastore.type\" is incorrect.");
        }
        String bootstrapServers = connectorConfig.getBootstrapServers();
        boolean isValid = EndpointInputValidator.validateBootstrapServers(bootstrapServers);
        if (!isValid) {
            log.info("Invalid Kafka bootstrap.servers, check if all IPs and the Port are correct.");
            throw new ConfigException("Value supplied for parameter \"bootstrap.servers\" is incorrect.");
        }

        String topicTableMapping = connectorConfig.getTopicTableMapping();
        if (StringUtils.isBlank(topicTableMapping)) {
            log.info("Topic Table Mapping missing. \"topic.table.mapping\" is mandatory parameter.");
            throw new ConfigException("Topic Table Mapping missing. \"topic.table.mapping\" is mandatory parameter.");
        }

        // Throws ConfigException on the first mapping entry that lacks a non-blank topic or table
        // name.
        ValidateConfiguration.validateTopicTableMappingValues(topicTableMapping);

        //Validate secure DMS properties when a security protocol is supplied
        if (props.containsKey("security.protocol")) {
            // Runs whenever the key is present, so a blank security.protocol value is rejected
            // rather than ignored.
            ValidateConfiguration.validateSecureDmsProperties(props);
        }
        // The custom checks above throw instead of adding entries to the returned Config; only the
        // framework's per-key results come back here.
        return super.validate(props);
    }

    @Override
    public Class<? extends Task> taskClass() {
        log.debug("Assigned task class to drs source connector...");
        return DrsSourceTask.class;
    }

    /**
     * Get task configs.
     */
    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // Needs start to have run. No topics give no tasks. Capping at the topic count keeps every
        // task non-empty. For example, 5 topics with maxTasks 2 give groups of 3 and 2.
        List<String> topics = new ArrayList<>(topicTableMappingPair.getKey());
        log.info("Number of mrs kafka topics {}", topics.size());
        if (topics.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<String>> groupedIds = ConnectorUtils
                .groupPartitions(topics, Math.min(maxTasks, topics.size()));
        List<Map<String, String>> configs = new ArrayList<>();
        for (int i = 0; i < groupedIds.size(); i++) {
            // Each task gets its own copy of the original properties, so the "topics" and task id
            // written next do not leak into other tasks' maps.
            Map<String, String> taskProps = new HashMap<>(config.originalsStrings());
            taskProps.put("topics", String.join(",", groupedIds.get(i)));
            // Task ids are the group indexes "0", "1", and so on; DrsSourceTask later reads this
            // id to detach from the processor.
            taskProps.put(ConnectorConfig.INT_TASK_ID, String.valueOf(i));
            log.info("Topics {} assigned to task {}", groupedIds.get(i), i);
            configs.add(taskProps);
        }
        return configs;
    }

    @Override
    public void stop() {
        // Only drops references and does no processor cleanup; start's failure path does that
        // cleanup itself before calling here.
        taskProcessor = null;
        config = null;
        log.debug("stopped drs source connector...");
    }

    @Override
    public ConfigDef config() {
        log.debug("Assigned config to drs source connector...");
        // Returns a new ConfigDef on each call, built by ConnectorConfig.conf.
        return ConnectorConfig.conf();
    }
}
