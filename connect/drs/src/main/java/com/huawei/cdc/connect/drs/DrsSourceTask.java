/*
 * Runs as a Kafka Connect source task that turns consumed change records into SourceRecords
 * through a shared task processor. start parses the properties, gets a processor from the factory,
 * initializes it in the "TASK" role, waits on its preprocessing and reads the heartbeat settings.
 * It then builds a KafkaConsumerUtil from the topic-table mapping, the heartbeat flags, the
 * processor and the config. poll hands back whatever that consumer parsed, and stop halts the
 * consumer and detaches this task's id from the processor.
 */
package com.huawei.cdc.connect.drs;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.connect.drs.config.ConnectorConfig;
import com.huawei.cdc.connect.drs.consumer.KafkaConsumerUtil;
import com.huawei.cdc.connect.drs.processor.TaskProcessor;
import com.huawei.cdc.connect.drs.processor.TaskProcessorFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all methods for DRSSourceTask class.
 */
public class DrsSourceTask extends SourceTask {

    static final Logger log = LoggerFactory.getLogger(DrsSourceTask.class);

    private Map<String, String> propsMap;

    Pair<Set<String>, Map<String, String>> topicTableMappingPair;
    private KafkaConsumerUtil kafkaConsumerUtil;

    private TaskProcessor taskProcessor;
    private ConnectorConfig config;
    /**
     * Stays false, with a frequency of 0, unless the common configuration enables heartbeats.
     */
    private boolean heartbeatEnabled;
    private int heartbeatFrequency;

    /**
     * Get version of drs source task.
     */
    public String version() {
        return "1.1.0";
    }

    /**
     * { inheritDoc.}
     */
    @Override
    public void start(Map<String, String> props) {
        this.propsMap = props;
        this.config = new ConnectorConfig(propsMap);
        initProcessor();

        // Read after initProcessor has waited on preprocessing, so the consumer below is built
        // from the prepared mapping.
        this.topicTableMappingPair = taskProcessor.getTopicTableMappingPair();

        log.debug("started drs source task...");
        // Created last in start; poll dereferences it, so poll relies on start having finished.
        kafkaConsumerUtil = new KafkaConsumerUtil(this.topicTableMappingPair, heartbeatEnabled,
                heartbeatFrequency, taskProcessor, config);
    }

    private void initProcessor() {
        taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
        initTaskProcessor();
        taskProcessor.waitForPreProcessing();
        // The constant comes first so a null setting simply leaves heartbeats off; "true" in any
        // case enables them, and a non-numeric frequency makes parseInt throw out of start.
        if ("TRUE".equalsIgnoreCase(CommonConfiguration.ENABLE_HEARTBEAT)) {
            heartbeatEnabled = true;
            heartbeatFrequency = Integer.parseInt(CommonConfiguration.HEARTBEAT_FREQUENCY);
        }
    }

    private void initTaskProcessor() {
        try {
            taskProcessor.init(config, "TASK");
        } catch (Exception e) {
            log.error("Error initializing taskProcessor: {}", e.getMessage());
            taskProcessor.postError("HIGH", "TASK FAILED", e, config.getJobExecutionId());
            throw new ConnectException(e);
        }
    }


    @Override
    public List<SourceRecord> poll() {
        log.debug("polling parsed cdl records.");
        return kafkaConsumerUtil.getParsedCDLRecords();
    }

    @Override
    public void stop() {
        if (kafkaConsumerUtil != null) {
            kafkaConsumerUtil.stop();
        }
        if (taskProcessor != null) {
            // Detaches using the internal.task.id that DrsSourceConnector.taskConfigs assigned, or
            // "0" by default; config stays set here.
            taskProcessor.detach(config.getIntTaskId());
        }
        taskProcessor = null;
        log.debug("stopped drs source task...");
    }
}
