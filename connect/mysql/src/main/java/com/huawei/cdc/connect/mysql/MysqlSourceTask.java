/*
 * Runs a Kafka Connect source task that streams MySQL change events through a Debezium adapter,
 * reformats them with a format processor, and tracks binlog positions and metrics. start builds
 * the configuration and start position, then through a scheduler sets up metrics, the task
 * processor and the adapter. poll first drains queued schema records; otherwise it pulls Debezium
 * records, notes the first record's position as processing, converts the batch, and notes the last
 * converted record's position as successful. Metrics are posted asynchronously at most once per
 * interval, with metricsLock guarding the counters shared between the poll thread and that
 * asynchronous work. stop tears the adapter down, deletes the internal topic and reports both
 * positions.
 */
package com.huawei.cdc.connect.mysql;

import com.huawei.cdc.common.Scheduler;
import com.huawei.cdc.common.SourceTaskInfoCache;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.connect.mysql.config.ConfigUtil;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;
import com.huawei.cdc.connect.mysql.processor.MysqlRecordFormatProcessor;
import com.huawei.cdc.connect.mysql.processor.TaskProcessor;
import com.huawei.cdc.connect.mysql.processor.TaskProcessorFactory;
import com.huawei.cdc.connect.mysql.util.BinlogPosition;
import com.huawei.cdc.connect.mysql.util.MySqlMetricsData;
import com.huawei.cdc.connect.mysql.util.TransactionInfo;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlSourceTask extends SourceTask {

    /**
     * Get logger
     */
    public static final Logger log = LoggerFactory.getLogger(MysqlSourceTask.class);

    /**
     * Get total count of records processed
     */
    private long totalRecords = 0;

    /**
     * Initialize instance of Debezium MySQL adapter which will be responsible for
     * interaction with actual Debezium Engine.
     */
    MySQLDebeziumAdapter mySQLDebeziumAdapter = new MySQLDebeziumAdapter();

    /**
     * Format processor instance
     */
    MysqlRecordFormatProcessor mysqlRecordFormatProcessor;

    /**
     * Chosen by the factory from taskConfig in initProcessor and set to null by
     * stopMysqlSourceTask; poll dereferences it on every call.
     */
    TaskProcessor taskProcessor;
    ConnectorConfig taskConfig;
    /**
     * Parsed from the "tables" property before initProcessor runs, because the format processor
     * receives it at construction.
     */
    Set<String> assignedTables;
    /**
     * Time in milliseconds of the last metrics update check
     */
    private long lastMetricUpdate = 0L;

    /**
     * Static, so every task instance in the JVM shares this map through its MySqlMetricsData.
     */
    private static final ConcurrentHashMap<String, String> PROCESSED_TABLES = new ConcurrentHashMap<>();

    /**
     * Set by poll after adding to totalRecords and cleared by postCounts; manageStatus posts only
     * while it is set.
     */
    private final AtomicBoolean metricsChangeFlag = new AtomicBoolean(false);

    /**
     * Reset to zero after each post, so it holds only the amount accumulated since the last post.
     */
    private final AtomicLong dataProcessedIncremental = new AtomicLong(0L);

    /**
     * Holds the totalRecords value at the last post rather than an increment; postCounts sends the
     * difference. Example: total 150 with baseline 100 posts 50, and the baseline becomes 150.
     */
    private final AtomicLong recordsProcessedIncremental = new AtomicLong(0L);

    private final AtomicInteger tablesProcessedIncremental = new AtomicInteger(0);

    /**
     * Guards totalRecords and the incremental counters; the same lock is handed to
     * MySqlMetricsData so both sides update under it.
     */
    private final Object metricsLock = new Object();

    /**
     * Measured in whole seconds by manageStatus.
     */
    private static final int METRIC_UPDATE_INTERVAL = 20;

    /**
     * Get version of the source task
     *
     * @return Version
     */
    @Override
    public String version() {
        return "1.1.0";
    }

    /**
     * Position of the first raw Debezium record in the latest batch; replaced by a fresh instance
     * whenever initProcessor runs.
     */
    private TransactionInfo processingTransaction;
    /**
     * Position of the last converted record in the latest non-empty batch; both transactions are
     * reported through ConnectorClient on stop.
     */
    private TransactionInfo successfulTransaction;
    /**
     * Read from the derived Debezium property "database.history.kafka.topic" and deleted when the
     * task stops.
     */
    private String internalTopicName;

    private BinlogPosition startPosition;

    private Map<String, String> tablesInfo;

    private Scheduler scheduler;

    MySqlMetricsData mySqlMetricsData;

    /**
     * This method is called only once by Kafka Connect when the task is starting up
     *
     * @param props Properties of the task as set by the connecter, partition info
     *              for the table from which it will pick data
     */
    @Override
    public void start(Map<String, String> props) {
        log.info("Begin to start MySQl source task.");
        tablesInfo = props;
        taskConfig = new ConnectorConfig(tablesInfo);
        // Runs before the scheduler; Long.parseLong throws if "start.position" is missing or not
        // numeric, failing start immediately.
        setStartPosition(tablesInfo);
        // The scheduler timeout comes from a string setting parsed as an int number of
        // milliseconds.
        scheduler = new Scheduler(MysqlSourceConnector.class, Duration.ofMillis(Integer.parseInt(CommonConfiguration.CDL_SCHEDULER_TIMEOUT_MS)));
        try {
            scheduler.execute(this::startMysqlSourceTask, "Starting MySQL Source task");
        } catch (Exception e) {
            log.error("Error occur when start MySQL source task.");
            // Rethrows only the cause of the scheduler's exception, wrapped in a RuntimeException.
            throw new RuntimeException(e.getCause());
        }
    }

    private void startMysqlSourceTask() {
        // Built before initProcessor because the format processor created there receives this
        // metrics object.
        mySqlMetricsData = new MySqlMetricsData(PROCESSED_TABLES,
                metricsLock, tablesProcessedIncremental, metricsChangeFlag,
                dataProcessedIncremental,recordsProcessedIncremental);
        assignedTables = ConfigUtil.getTablesProcessing(tablesInfo.get("tables"));
        log.info("Init MySQl source task.");
        initProcessor();
        log.info("Task {} started", taskConfig.getIntTaskId());
        SourceTaskInfoCache.putTable(taskConfig.getConnectorName(), taskConfig.getIntTaskId(), tablesInfo.get("tables"));
        CrypterUtils crypterUtils = new CrypterUtils();
        // Task properties are decrypted before the Debezium properties are derived, and the
        // internal topic name is taken from the derived set.
        Map<String, String> debeziumProps = ConfigUtil.getDebeziumTaskProps(crypterUtils.decryptMap(tablesInfo));
        internalTopicName = debeziumProps.get("database.history.kafka.topic");
        log.info("DBZ properties derived for task");
        // Started last, since the adapter is handed the task processor created by initProcessor.
        mySQLDebeziumAdapter.start(taskProcessor, debeziumProps);
        log.info("DBZ MySQL source task started");
    }

    private void setStartPosition(final Map<String, String> props) {
        // Combines binlog file, numeric position and GTID set from the task properties into the
        // position given to the format processor.
        startPosition = new BinlogPosition(props.get("start.binlog"),
                Long.parseLong(props.get("start.position")), props.get("start.gtidset"));
    }

    private void initProcessor() {
        try {
            processingTransaction = new TransactionInfo();
            successfulTransaction = new TransactionInfo();
            /*
             * Get appropriate processor on the basis of configuration from the
             * shared factory instance.
             */
            taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(taskConfig);

            /*
             * Initialize task processor with the task configuration.
             */
            taskProcessor.init(taskConfig, "TASK");

        } catch (Exception e) {
            // On failure the error is posted only if the factory already returned a processor;
            // teardown then runs and a ConnectException propagates to the caller.
            log.error("Error during init processor in mysql Source Connector");
            if (taskProcessor != null) {
                taskProcessor.postError("HIGH", "TASK FAILED", e, taskConfig.getJobExecutionId());
            }
            stopMysqlSourceTask();
            throw new ConnectException(e);
        }
        // A factory that returns null without throwing leaves the format processor unset.
        if (taskProcessor == null) {
            return;
        }
        /*
         * Get the format processor instance.
         */
        mysqlRecordFormatProcessor = new MysqlRecordFormatProcessor(taskProcessor, mySqlMetricsData,
                taskConfig, startPosition, assignedTables);
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        // A processor whose table information is null is rebuilt, which also replaces both
        // transaction records and the format processor.
        if (taskProcessor.getTables() == null) {
            /*
             * If the table information is lost, reset it during task recovery
             */
            log.info("Resume the task: Initializing task processor");
            initProcessor();
        }
        /*
         * Post metrics asynchronously if the update interval has elapsed.
         */

        CompletableFuture.runAsync(() -> manageStatus());
        /*
         * process schema records.
         */
        if (taskConfig.isSchemaAutoCreateEnabled() && !taskProcessor.ddlRecordQueue.isEmpty()) {
            /*
             * process queue.
             */
            List<SourceRecord> cdcSourceRecords = null;
            // Drains the whole schema queue into one list created lazily; if nothing is drained
            // the method falls through to Debezium polling, otherwise only schema records are
            // returned this call.
            for (;;) {
                SourceRecord schemaRecord = taskProcessor.ddlRecordQueue.poll();
                if (schemaRecord != null) {
                    if (cdcSourceRecords == null) {
                        cdcSourceRecords = new ArrayList<>();
                    }
                    cdcSourceRecords.add(schemaRecord);
                } else {
                    break;
                }
            }
            if (cdcSourceRecords != null && cdcSourceRecords.size() > 0) {
                return cdcSourceRecords;
            }
        }
        /*
         * Get the kafka source records publish by connect framework to internal queue
         */
        List<SourceRecord> debeziumSourceRecords = mySQLDebeziumAdapter.poll();
        // Returning null tells Kafka Connect there is no data for this poll.
        if (debeziumSourceRecords == null || debeziumSourceRecords.size() == 0) {
            return null;
        } else {
            // The processing position is recorded on the poll thread, taken from the first raw
            // record of the batch.
            recordProcessingTransaction(debeziumSourceRecords);
            // The processing position is cached before conversion, so it reflects the batch even
            // when conversion produces nothing.
            SourceTaskInfoCache.putIdentifier(taskConfig.getConnectorName(), taskConfig.getIntTaskId(), processingTransaction.getTransactionInfo(), processingTransaction.getTimestamp());
            /*
             * Convert debezium records format to processor's format
             */
            List<SourceRecord> cdcSourceRecords = mysqlRecordFormatProcessor.processDebeziumRecords(debeziumSourceRecords);
            // The successful position and counters change only when conversion yields records; an
            // empty result is still returned as-is.
            if (cdcSourceRecords.size() > 0) {
                recordSuccessfulTransaction(cdcSourceRecords);
                SourceTaskInfoCache.putSuccessfulIdentifier(taskConfig.getConnectorName(), taskConfig.getIntTaskId(), successfulTransaction.getTransactionInfo(), successfulTransaction.getTimestamp());
                // totalRecords is updated under the lock because postCounts reads it from an
                // asynchronous thread.
                synchronized (metricsLock) {
                    this.totalRecords += cdcSourceRecords.size();
                    metricsChangeFlag.set(true);
                }
                log.debug("Task: {} Completed Source records: {}", taskConfig.getIntTaskId(), totalRecords);
            }
            return cdcSourceRecords;
        }
    }

    @Override
    public void stop() {
        log.info("Begin to stop MySQL source task.");
        try {
            // If start never assigned the scheduler, this call throws and is only logged, and the
            // null check below skips closing.
            scheduler.execute(this::stopMysqlSourceTask, "Stopping MySQL Source task");
        } catch (Exception e) {
            log.error("Failed to stop MySQL source task.");
        }
        if (scheduler != null) {
            try {
                scheduler.close();
            } catch (Throwable t) {
                log.warn("Failed to close {}", scheduler.getClass().getSimpleName());
            }
        }
        log.info("Success in  stopping MySQL source task.");
    }

    private void stopMysqlSourceTask() {
        // Stops the adapter first so no more records arrive while the topic is deleted and the
        // processor detached.
        if (mySQLDebeziumAdapter != null) {
            mySQLDebeziumAdapter.stop();
        }
        /*
         * delete internal topic
         */
        try (TopicCreation topicCreation = new TopicCreation()) {
            // A failed topic deletion is only logged, so teardown continues.
            topicCreation.deleteTopics(Collections.singletonList(internalTopicName));
        } catch (Exception e) {
            log.info("Could not delete internal topic {}", internalTopicName);
        }
        if (taskProcessor != null) {
            taskProcessor.detachTask(taskConfig.getIntTaskId());
        }
        taskProcessor = null;
        // Both positions are reported under the type "MYSQL"; the client is shut down in finally
        // even if the update throws, and that exception propagates.
        if (processingTransaction != null && successfulTransaction != null && taskConfig != null) {
            ConnectorClient connectorClient = new ConnectorClient();
            try {
                connectorClient.updateFailedIdentifier(processingTransaction.getTransactionInfo(),
                        successfulTransaction.getTransactionInfo(), taskConfig.getConnectorName(),
                        taskConfig.getIntTaskId(), "mysql".toUpperCase(Locale.ENGLISH));
            } finally {
                connectorClient.shutdown();
            }
        }
        // Fields are cleared last; a second call skips the adapter stop and the position report.
        mySQLDebeziumAdapter = null;
        mysqlRecordFormatProcessor = null;
        processingTransaction = null;
        successfulTransaction = null;
    }

    /**
     * Converts epoch milliseconds to a local date-time in the JVM default zone for the seconds
     * comparison.
     */
    private LocalDateTime getDateTime(long timestamp) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), TimeZone.getDefault().toZoneId());
    }

    /**
     * Post the task metrics if they changed and the update interval has elapsed.
     */
    public void manageStatus() {
        // The first call always passes; afterwards at least 20 whole seconds must elapse, e.g.
        // 19.9 s skips and 20 s proceeds. The timer restarts even when nothing changed.
        if (lastMetricUpdate == 0L || ChronoUnit.SECONDS
                .between(getDateTime(lastMetricUpdate), getDateTime(System.currentTimeMillis())) >= METRIC_UPDATE_INTERVAL) {
            lastMetricUpdate = System.currentTimeMillis();
            if (metricsChangeFlag.get()) {
                postCounts();
            }
        }
    }

    /**
     * Reads gtid, file, pos and ts_ms from the "source" struct of the batch's first record; a null
     * value leaves the previous position, a null pos becomes "", and a ts_ms of zero keeps the old
     * timestamp.
     */
    private void recordProcessingTransaction(final List<SourceRecord> debeziumRecords) {
        SourceRecord debeziumRecord = debeziumRecords.get(0);
        final Struct value = (Struct) debeziumRecord.value();
        if (value != null) {
            final Struct source = value.getStruct("source");
            String gtid = source.getString("gtid");
            String file = source.getString("file");
            Long position = source.getInt64("pos");
            String pos = position == null ? "" : position.toString();
            processingTransaction.setTransactionInfo(gtid, file, pos);
            if (source.getInt64("ts_ms") != 0L) {
                processingTransaction.setTimestamp(source.getInt64("ts_ms").longValue());
            }
        }
    }

    /**
     * Takes the last converted record's "transaction" struct and scans its name/value properties;
     * any of file, pos or gtid not present stays an empty string, and the timestamp comes from the
     * "TIMESTAMP" field when set.
     */
    private void recordSuccessfulTransaction(final List<SourceRecord> cdcRecords) {
        if (cdcRecords != null && cdcRecords.size() > 0) {
            SourceRecord cdcRecord = cdcRecords.get(cdcRecords.size() - 1);
            Struct value = (Struct) cdcRecord.value();
            Struct transactionData = (Struct) value.get("transaction");
            List<Struct> transactionPropertiesList = transactionData.getArray("properties");
            String file = "";
            String pos = "";
            String gtid = "";
            for (Struct txnProperty : transactionPropertiesList) {
                String name = txnProperty.getString("name");
                if ("file".equals(name)) {
                    file = txnProperty.getString("value");
                    continue;
                }
                if ("pos".equals(name)) {
                    pos = txnProperty.getString("value");
                    continue;
                }
                if ("gtid".equals(name)) {
                    gtid = txnProperty.getString("value");
                }
            }
            successfulTransaction.setTransactionInfo(gtid, file, pos);
            if (value.get("TIMESTAMP") != null) {
                successfulTransaction.setTimestamp((Timestamp) value.get("TIMESTAMP"));
            }
        }
    }

    /**
     * Sends tables processed, the record delta since the last post and the data amount, then
     * resets the increments and moves the record baseline to totalRecords, all under the lock so
     * poll cannot interleave.
     */
    private void postCounts() {
        synchronized (metricsLock) {
            taskProcessor.updateMetrics(taskConfig.getIntTaskId(), tablesProcessedIncremental.get(),
                    totalRecords - recordsProcessedIncremental.get(), dataProcessedIncremental.get(),
                    taskConfig.getJobExecutionId());

            metricsChangeFlag.set(false);
            tablesProcessedIncremental.set(0);
            recordsProcessedIncremental.set(totalRecords);
            dataProcessedIncremental.set(0L);
        }
    }
}
