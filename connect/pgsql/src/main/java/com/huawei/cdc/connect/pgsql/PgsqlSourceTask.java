/*
 * Runs the task's startup through a Scheduler with a timeout: it initialises the task processor,
 * records the task's table list in SourceTaskInfoCache, and then builds Debezium's pipeline. That
 * pipeline is the config, a JDBC connection, the schema, the stored offset, the slot state, the
 * snapshotter, a replication connection and the queue, dispatcher and coordinator. poll returns
 * queued DDL records first, and otherwise drains the Debezium queue, records the first record's
 * LSN, txid and timestamp, and reformats the batch. commitRecord keeps the last acknowledged
 * offset, and commit hands it to the coordinator. stop runs the teardown through the same
 * scheduler, stopping the coordinator before closing the connections and detaching from the
 * processor.
 */
package com.huawei.cdc.connect.pgsql;

import com.huawei.cdc.common.Scheduler;
import com.huawei.cdc.common.SourceTaskInfoCache;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;
import com.huawei.cdc.connect.pgsql.processor.PgsqlSchemaConst;
import com.huawei.cdc.connect.pgsql.processor.PgsqlTransactionInfo;
import com.huawei.cdc.connect.pgsql.processor.RecordFormatProcessor;
import com.huawei.cdc.connect.pgsql.processor.TaskProcessor;
import com.huawei.cdc.connect.pgsql.processor.TaskProcessorFactory;
import com.huawei.cdc.connect.pgsql.wrapper.PgsqlConnectorConfig;
import com.huawei.cdc.connect.pgsql.wrapper.PgsqlSchema;
import com.huawei.cdc.connect.pgsql.wrapper.PgsqlTaskContext;
import com.huawei.cdc.connect.pgsql.wrapper.core.pipeline.source.spi.PgsqlEventMetadataProvider;

import io.debezium.config.Configuration;
import io.debezium.connector.base.ChangeEventQueue;
import io.debezium.connector.postgresql.PostgresChangeEventSourceCoordinator;
import io.debezium.connector.postgresql.PostgresChangeEventSourceFactory;
import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.connector.postgresql.PostgresErrorHandler;
import io.debezium.connector.postgresql.PostgresOffsetContext;
import io.debezium.connector.postgresql.PostgresTopicSelector;
import io.debezium.connector.postgresql.connection.PostgresConnection;
import io.debezium.connector.postgresql.connection.ReplicationConnection;
import io.debezium.connector.postgresql.spi.SlotCreationResult;
import io.debezium.connector.postgresql.spi.SlotState;
import io.debezium.connector.postgresql.spi.Snapshotter;
import io.debezium.pipeline.ChangeEventSourceCoordinator;
import io.debezium.pipeline.DataChangeEvent;
import io.debezium.pipeline.ErrorHandler;
import io.debezium.pipeline.EventDispatcher;
import io.debezium.pipeline.metrics.DefaultChangeEventSourceMetricsFactory;
import io.debezium.pipeline.spi.ChangeRecordEmitter;
import io.debezium.relational.TableId;
import io.debezium.schema.DataCollectionSchema;
import io.debezium.schema.TopicSelector;
import io.debezium.util.Clock;
import io.debezium.util.SchemaNameAdjuster;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source task of the PostgreSQL connector. It streams the changes of the tables the connector
 * assigned to it (task property TABLES) from its own replication slot and publication, with
 * Debezium's PostgreSQL classes over the pgoutput plugin, and returns them in the layout of
 * RecordFormatProcessor. Schema records queued by the connector go out first.
 */
public class PgsqlSourceTask extends SourceTask {

    private static final Logger log = LoggerFactory.getLogger(PgsqlSourceTask.class);

    private static final String CONTEXT_NAME = "pgsql-source-task";

    /**
     * Parsed once in start; the processor, the Debezium properties and poll all read it.
     */
    private ConnectorConfig taskConfig;

    /**
     * The raw task properties, kept because the TABLES entry is read straight from them.
     */
    private Map<String, String> taskProps;

    /**
     * Set to null by stopPgSourceTask, and recreated in poll when it reports no qualified tables.
     */
    private TaskProcessor taskProcessor;

    private RecordFormatProcessor recordFormatProcessor;

    /**
     * Reused for every batch and overwritten by recordProcessingTransaction; a new one is created
     * on each initProcessor.
     */
    private PgsqlTransactionInfo processingTransaction;

    private Scheduler scheduler;

    private PgsqlConnectorConfig debeziumConfig;

    private PostgresConnection jdbcConnection;

    private PgsqlSchema schema;

    /**
     * Filled by the Debezium sources that the coordinator runs, and drained by poll.
     */
    private ChangeEventQueue<DataChangeEvent> queue;

    /**
     * Null before startDebezium finishes and after stop, and commit checks for that.
     */
    private ChangeEventSourceCoordinator coordinator;

    /**
     * Offset of the last record Kafka acknowledged; its LSN is flushed to the slot on commit.
     */
    private volatile Map<String, ?> lastOffset;

    @Override
    public String version() {
        return "1.1.0";
    }

    @Override
    public void start(Map<String, String> props) {
        log.info("Begin to start PG source task.");
        taskProps = props;
        taskConfig = new ConnectorConfig(props);
        // The scheduler's timeout is the configured CDL_SCHEDULER_TIMEOUT_MS string parsed as
        // milliseconds.
        scheduler = new Scheduler(PgsqlSourceConnector.class, Duration.ofMillis(Integer.parseInt(CommonConfiguration.CDL_SCHEDULER_TIMEOUT_MS)));
        try {
            scheduler.execute(this::startPgSourceTask, "Starting PG Source task");
        } catch (Exception e) {
            log.error("Error occur when start PG source task.");
            // The exception's cause is rethrown, not the exception itself.
            throw new RuntimeException(e.getCause());
        }
    }

    private void startPgSourceTask() {
        // The processor must exist before startup continues, because the catch below posts its
        // error through it.
        initProcessor();
        SourceTaskInfoCache.putTable(taskConfig.getConnectorName(), taskConfig.getIntTaskId(), taskProps.get(PgsqlSchemaConst.TABLES));
        try {
            startDebezium(Configuration.from(getDebeziumProps()));
        } catch (Exception e) {
            log.error("Error during start of Debezium in PG source task {}", taskConfig.getIntTaskId());
            // The failure is reported as HIGH under the job execution id, and whatever had started
            // is torn down before the ConnectException is thrown.
            taskProcessor.postError("HIGH", "TASK FAILED", e, taskConfig.getJobExecutionId());
            stopPgSourceTask();
            throw new ConnectException(e);
        }
        log.info("Task {} started", taskConfig.getIntTaskId());
    }

    private void initProcessor() {
        try {
            processingTransaction = new PgsqlTransactionInfo();
            // postError is attempted only if the processor was obtained; getTaskProcessor or init
            // may have failed before that.
            taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(taskConfig);
            taskProcessor.init(taskConfig, "TASK");
        } catch (Exception e) {
            log.error("Error during init processor in PG Source task");
            if (taskProcessor != null) {
                taskProcessor.postError("HIGH", "TASK FAILED", e, taskConfig.getJobExecutionId());
            }
            stopPgSourceTask();
            throw new ConnectException(e);
        }
        // Created only after the processor initialised, because an exception above leaves this
        // line unreached.
        recordFormatProcessor = new RecordFormatProcessor(taskConfig);
    }

    /**
     * The project's keys under Debezium's names. The logical name carries the task id, so each
     * task keeps its own offsets, as it has its own slot.
     */
    private Map<String, String> getDebeziumProps() {
        Map<String, String> props = new HashMap<>();
        props.put("database.hostname", taskConfig.getDbHostName());
        props.put("database.port", String.valueOf(taskConfig.getDbPort()));
        props.put("database.user", taskConfig.getDbUser());
        props.put("database.password", taskConfig.getDbUserPad());
        props.put("database.dbname", taskConfig.getDbNameAlias());
        props.put("database.server.name", taskConfig.getConnectorName() + "_" + taskConfig.getIntTaskId());
        props.put("plugin.name", taskConfig.getPluginName());
        props.put("slot.name", taskConfig.getSlotName());
        props.put("slot.drop.on.stop", String.valueOf(taskConfig.isDropSlot()));
        props.put("publication.name", taskConfig.getPublicationName());
        props.put("publication.autocreate.mode", taskConfig.getPublicationAutocreateMode());
        props.put("snapshot.mode", taskConfig.getSnapshotMode());
        // Each table becomes the schema, DOT and the table name, quoted with Pattern.quote, so a
        // character such as '$' matches literally. For the tables "a,b" this gives two patterns
        // joined with a comma. An empty TABLES value still splits into one empty name, which gives
        // a single pattern made of the schema and DOT alone.
        String tables = taskProps.getOrDefault(PgsqlSchemaConst.TABLES, "");
        props.put("table.include.list", Arrays.stream(tables.split(","))
                .map(table -> Pattern.quote(taskConfig.getSchema() + PgsqlSchemaConst.DOT + table))
                .collect(Collectors.joining(",")));
        props.put("binary.handling.mode", PgsqlSchemaConst.DEFAULT_BINARY_HANDLING);
        props.put("decimal.handling.mode", PgsqlSchemaConst.DEFAULT_DECIMAL_HANDLING);
        props.put("time.precision.mode", PgsqlSchemaConst.DEFAULT_TIME_HANDLING);
        return props;
    }

    private void startDebezium(Configuration config) throws SQLException, InterruptedException {
        debeziumConfig = new PgsqlConnectorConfig(config);
        TopicSelector<TableId> topicSelector = PostgresTopicSelector.create(debeziumConfig);
        Snapshotter snapshotter = debeziumConfig.getSnapshotter();
        // Checked before any connection is opened, so an unknown snapshot mode leaves nothing to
        // close.
        if (snapshotter == null) {
            throw new ConnectException("Unable to load snapshotter for snapshot mode " + taskConfig.getSnapshotMode());
        }
        jdbcConnection = new PostgresConnection(debeziumConfig.jdbcConfig(), true);
        // With autocommit off, the work below on this connection stays open until the commit that
        // follows slot creation.
        jdbcConnection.setAutoCommit(false);
        schema = new PgsqlSchema(debeziumConfig, jdbcConnection.getTypeRegistry(), jdbcConnection.getDatabaseCharset(), topicSelector);
        PgsqlTaskContext taskContext = new PgsqlTaskContext(debeziumConfig, schema, topicSelector);

        PostgresOffsetContext.Loader loader = new PostgresOffsetContext.Loader(debeziumConfig);
        // The offset is looked up under the loader's partition, which comes from the per-task
        // logical name. On a first run nothing is stored and previousOffset stays null.
        Map<String, Object> storedOffset = context.offsetStorageReader()
                .offsets(Collections.singleton(loader.getPartition())).get(loader.getPartition());
        PostgresOffsetContext previousOffset = storedOffset == null ? null : (PostgresOffsetContext) loader.load(storedOffset);
        SlotState slotInfo = jdbcConnection.getReplicationSlotState(debeziumConfig.getSlotName(),
                debeziumConfig.plugin().getPostgresPluginName());
        log.info("Task {}: previous offset {}, slot {}", taskConfig.getIntTaskId(), previousOffset, slotInfo);
        // The snapshotter decides whether to snapshot and whether to stream, based on the stored
        // offset state and the slot state (null when no slot exists).
        snapshotter.init(debeziumConfig, previousOffset == null ? null : previousOffset.asOffsetState(), slotInfo);

        ReplicationConnection replicationConnection = null;
        SlotCreationResult slotCreated = null;
        try {
            // A replication connection is opened only when streaming. The slot is created only
            // when none was found, and an empty creation result is kept as null.
            if (snapshotter.shouldStream()) {
                replicationConnection = createReplicationConnection(taskContext, snapshotter);
                if (slotInfo == null) {
                    slotCreated = replicationConnection.createReplicationSlot().orElse(null);
                }
            }
            jdbcConnection.commit();
        } catch (SQLException | RuntimeException e) {
            // On failure the replication connection is closed here, because no field holds it;
            // jdbcConnection and schema are fields, so stopPgSourceTask in the caller closes them.
            if (replicationConnection != null) {
                try {
                    replicationConnection.close();
                } catch (Exception closeError) {
                    log.warn("Failed to close replication connection in PG source task", closeError);
                }
            }
            throw e;
        }

        queue = new ChangeEventQueue.Builder<DataChangeEvent>()
                .pollInterval(debeziumConfig.getPollInterval())
                .maxBatchSize(debeziumConfig.getMaxBatchSize())
                .maxQueueSize(debeziumConfig.getMaxQueueSize())
                .maxQueueSizeInBytes(debeziumConfig.getMaxQueueSizeInBytes())
                .loggingContextSupplier(() -> taskContext.configureLoggingContext(CONTEXT_NAME))
                .build();
        // The error handler is given the queue, so Debezium can report a source failure through
        // it.
        ErrorHandler errorHandler = new PostgresErrorHandler(debeziumConfig.getLogicalName(), queue);
        PgsqlEventMetadataProvider metadataProvider = new PgsqlEventMetadataProvider();
        // refreshTable is handed to the dispatcher, which calls it for a captured table whose
        // schema is not known yet.
        EventDispatcher<TableId> dispatcher = new EventDispatcher<>(debeziumConfig, topicSelector, schema, queue,
                debeziumConfig.getTableFilters().dataCollectionFilter(), DataChangeEvent::new, this::refreshTable,
                metadataProvider, null, SchemaNameAdjuster.create(log));
        coordinator = new PostgresChangeEventSourceCoordinator(previousOffset, errorHandler, PgsqlSourceConnector.class,
                debeziumConfig,
                new PostgresChangeEventSourceFactory(debeziumConfig, snapshotter, jdbcConnection, errorHandler, dispatcher,
                        Clock.system(), schema, taskContext, replicationConnection, slotCreated, slotInfo),
                new DefaultChangeEventSourceMetricsFactory(), dispatcher, schema, snapshotter, slotInfo);
        // Once started, the change sources put events into queue, and poll reads them from there.
        coordinator.start(taskContext, queue, metadataProvider);
    }

    /**
     * The slot may still be held by this task's previous run for a moment, so connecting is
     * retried as Debezium's slot.max.retries and slot.retry.delay.ms say.
     */
    private ReplicationConnection createReplicationConnection(PgsqlTaskContext taskContext, Snapshotter snapshotter)
            throws SQLException, InterruptedException {
        // Only SQLException is retried. With retries set to 6 there are at most 7 attempts, and
        // the seventh failure is thrown; an interrupt during the sleep ends the loop with
        // InterruptedException.
        int retries = debeziumConfig.getConfig().getInteger(PostgresConnectorConfig.MAX_RETRIES);
        long delay = debeziumConfig.getConfig().getLong(PostgresConnectorConfig.RETRY_DELAY_MS);
        for (int attempt = 0; ; attempt++) {
            try {
                return taskContext.createReplicationConnection(snapshotter.exportSnapshot(), snapshotter.shouldSnapshot());
            } catch (SQLException e) {
                if (attempt >= retries) {
                    throw e;
                }
                log.warn("Error connecting to PostgreSQL for replication, retry {} of {}: {}", attempt + 1, retries, e.getMessage());
                Thread.sleep(delay);
            }
        }
    }

    /**
     * A captured table with no schema yet is read from the database.
     */
    private Optional<DataCollectionSchema> refreshTable(TableId tableId, ChangeRecordEmitter changeRecordEmitter) {
        try {
            // A SQLException is turned into a ConnectException. If the table still has no schema
            // afterwards, an empty Optional is returned.
            schema.refresh(jdbcConnection, tableId, debeziumConfig.skipRefreshSchemaOnMissingToastableData());
        } catch (SQLException e) {
            throw new ConnectException("Database error while refreshing table schema", e);
        }
        return Optional.ofNullable(schema.schemaFor(tableId));
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        // A null table list means the processor was reset, for example after stop, so it is
        // initialised again before records are read.
        if (taskProcessor.getQualifiedTables() == null) {
            log.info("Resume the task: Initializing task processor");
            initProcessor();
        }
        // Schema records go out in a poll of their own, ahead of data, and only when schema auto
        // creation is on; drainTo empties the queue in one step.
        if (taskConfig.isSchemaAutoCreation() && !taskProcessor.getDDLRecordQueue().isEmpty()) {
            List<SourceRecord> schemaRecords = new ArrayList<>();
            taskProcessor.getDDLRecordQueue().drainTo(schemaRecords);
            if (!schemaRecords.isEmpty()) {
                return schemaRecords;
            }
        }
        // queue.poll waits for events up to the poll interval. Returning null tells Connect there
        // is nothing this time.
        List<SourceRecord> debeziumRecords = queue.poll().stream().map(DataChangeEvent::getRecord)
                .collect(Collectors.toList());
        if (debeziumRecords.isEmpty()) {
            return null;
        }
        // Only the first record of the batch sets the transaction info that is cached for this
        // task.
        recordProcessingTransaction(debeziumRecords.get(0));
        SourceTaskInfoCache.putIdentifier(taskConfig.getConnectorName(), taskConfig.getIntTaskId(),
                processingTransaction.getTransactionInfo(), processingTransaction.getTimestamp());
        return recordFormatProcessor.processSourceRecords(jdbcConnection, debeziumRecords);
    }

    private void recordProcessingTransaction(SourceRecord debeziumRecord) {
        Struct value = (Struct) debeziumRecord.value();
        // A record with a null value leaves the previous transaction info in place.
        if (value != null) {
            Struct source = value.getStruct(PgsqlSchemaConst.SOURCE);
            processingTransaction.setTransactionInfo(String.valueOf(source.getInt64(PgsqlSchemaConst.LSN)),
                    String.valueOf(source.getInt64(PgsqlSchemaConst.TXID)));
            processingTransaction.setTimestamp(source.getInt64(PgsqlSchemaConst.TS_MS));
        }
    }

    @Override
    public void commitRecord(SourceRecord record) {
        // The field is volatile because commitRecord and commit may run on threads other than the
        // one calling poll. A record without a source offset does not replace the last one.
        if (record.sourceOffset() != null) {
            lastOffset = record.sourceOffset();
        }
    }

    @Override
    public void commit() {
        // Nothing is committed before the first acknowledged record, or after stop has cleared the
        // coordinator.
        if (coordinator != null && lastOffset != null) {
            coordinator.commitOffset(lastOffset);
        }
    }

    @Override
    public void stop() {
        log.info("Begin to stop PG source task.");
        // A null scheduler means start never ran, so there is nothing to stop.
        if (scheduler == null) {
            return;
        }
        try {
            // Teardown errors are logged and not thrown, so the scheduler is still closed below.
            scheduler.execute(this::stopPgSourceTask, "Stopping PG Source task");
        } catch (Exception e) {
            log.error("Failed to stop PG source task.", e);
        }
        try {
            scheduler.close();
        } catch (Throwable t) {
            log.warn("Failed to close {}", scheduler.getClass().getSimpleName());
        }
        log.info("Success in stopping PG source task.");
    }

    private void stopPgSourceTask() {
        if (coordinator != null) {
            try {
                // The coordinator is stopped first, so no source is still using the connections
                // when they close; an interrupt is logged and the thread's interrupt flag is set
                // again.
                coordinator.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted while stopping Debezium in PG source task");
            }
            coordinator = null;
        }
        if (jdbcConnection != null) {
            jdbcConnection.close();
            jdbcConnection = null;
        }
        if (schema != null) {
            schema.close();
            schema = null;
        }
        if (taskProcessor != null) {
            // The processor is detached by task id; it may be shared, so only this task's claim is
            // released.
            taskProcessor.detach(taskConfig.getIntTaskId());
        }
        taskProcessor = null;
        recordFormatProcessor = null;
    }
}
