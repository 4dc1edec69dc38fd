/*
 * Turns batches of Debezium MySQL change records into this connector's own Kafka Connect records.
 * processDebeziumRecords routes each record: schema-change records go to MysqlDDLFormatProcessor,
 * and row changes for assigned tables are rebuilt into one message holding store, owner, table,
 * timestamp, operation, transaction properties, a unique key, the after image ("data") and the
 * before image. Records at or before the configured binlog start point are dropped, a primary-key
 * change split into two records is merged into one UPDATE, and operations not enabled by the mode
 * setting are dropped. Large blob and text columns may be handed to ProcessLobData, spatial WKB
 * becomes GML, and time values may become strings tagged with the database time zone. Metrics
 * shared through MySqlMetricsData are updated under their common lock, and a heartbeat is posted
 * at most once per configured interval.
 */
package com.huawei.cdc.connect.mysql.processor;

import com.google.common.primitives.Bytes;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.lob.ProcessLobData;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.metadata.util.UniqueIdHelper;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.StructUtils;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;
import com.huawei.cdc.connect.mysql.exception.TableDetailsNotFoundException;
import com.huawei.cdc.connect.mysql.util.BinlogPosition;
import com.huawei.cdc.connect.mysql.util.CommonConstants;
import com.huawei.cdc.connect.mysql.util.MySqlMetricsData;
import com.huawei.cdc.connect.mysql.util.TopicPartitionData;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.source.SourceRecord;
import org.geotools.gml3.GML;
import org.geotools.gml3.GMLConfiguration;
import org.geotools.xml.Configuration;
import org.geotools.xml.Encoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will be used to process the records.
 */
public class MysqlRecordFormatProcessor {
    /**
     * Supplies the modes, start-from-beginning flag, time-zone switch, LOB upload method and
     * patterns, and the job execution id attached to errors and metrics.
     */
    ConnectorConfig config;
    public final static Logger log = LoggerFactory.getLogger(MysqlRecordFormatProcessor.class);
    /**
     * Fixed wrapper schema for the "transaction" field of every outgoing message: a single array
     * of name/value structs built with txnPropertySchema.
     */
    private final Schema transactionSchema;
    /**
     * Schema of one transaction property; the value is optional, but getTransactionStruct always
     * fills it, using an empty string for null source fields.
     */
    private final Schema txnPropertySchema;
    private final TaskProcessor taskProcessor;
    private final boolean isLobUpload;
    /**
     * Both heartbeat fields stay at their defaults (false and 0) unless the common configuration
     * enables heartbeats when the processor is built.
     */
    private boolean heartbeatEnabled;
    private int heartbeatFrequency;
    /**
     * Wall-clock millis of the last heartbeat posted; 0 means none yet, so the first eligible
     * record always carries a heartbeat.
     */
    private long lastHeartbeat = 0;
    /**
     * Shared with the metrics holder; keys are "table-jobExecutionId", so each table is counted
     * once per job execution no matter how many processors share the map.
     */
    private final ConcurrentHashMap<String, String> processedTables;
    // common metrics
    private final AtomicBoolean metricsChangeFlag;
    /**
     * Incremented by the byte size of the row images and of any uploaded LOB data, always together
     * with metricsChangeFlag under metricsLock.
     */
    private final AtomicLong dataProcessedIncremental;
    private final AtomicInteger tablesProcessedIncremental;
    /**
     * Common monitor from MySqlMetricsData; holding it keeps the counters and the change flag
     * consistent with each other for whoever reads them.
     */
    private final Object metricsLock;
    private final MysqlDDLFormatProcessor ddlProcessor;
    /**
     * Name of the bytes field inside a Debezium geometry struct that holds the Well Known Binary.
     */
    public static final String WKB_TYPE = "wkb";
    /**
     * Matched against the textual form of a field schema to spot geometry columns.
     */
    public static final String SPATIAL_SCHEMA = "io.debezium.data.geometry";
    /**
     * Regex for the XML declaration the GML encoder writes first; the escaped "?" characters make
     * it literal, and getGMLFromWKB removes its first match.
     */
    public static final String REPLACE_GML_METADATA
        = "(<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>)"; //NOSONAR
    /**
     * Start point of the task: with start-from-beginning off, DML and DDL records in this binlog
     * file at or before this position are dropped.
     */
    private final String binlogFileName;
    private final long binlogPosition;

    /**
     * Filled by initializeMode from the configured modes; an operation whose flag stays false is
     * dropped in checkSupportedDMLOperations.
     */
    private boolean insertSupported;
    private boolean updateSupported;
    private boolean deleteSupported;
    /**
     * Table names this task owns; row changes for other tables are skipped, and the set is also
     * passed to the DDL processor.
     */
    private final Set<String> assignedTables;

    /**
     * This constructor initializes the objects where task Processor is required so that
     * given record can be sent to respective topic
     *
     * @param taskProcessor         : class which send Record to Kafka
     * @param mySqlMetricsData      : Metric data for current ask
     * @param config                : Configuration for current connector
     * @param binlogPosition: binlog position from which connector needs to start pol
     */
    public MysqlRecordFormatProcessor(TaskProcessor taskProcessor, MySqlMetricsData mySqlMetricsData,
                                      final ConnectorConfig config, BinlogPosition binlogPosition, Set<String> assignedTables) {
        // Schemas are built once here and reused by every message, so all transaction structs
        // share one schema instance.
        this.txnPropertySchema = SchemaBuilder.struct()
            .field("name", Schema.STRING_SCHEMA)
            .field("value", Schema.OPTIONAL_STRING_SCHEMA)
            .build();
        final Schema txnPropertyListSchema = SchemaBuilder.array(txnPropertySchema).build();

        this.transactionSchema = SchemaBuilder.struct()
            .name("transaction")
            .field("properties", txnPropertyListSchema)
            .build();
        this.taskProcessor = taskProcessor;
        this.config = config;
        // The metrics objects are taken from the shared holder rather than created, so several
        // processors built from the same holder update the same counters.
        this.processedTables = mySqlMetricsData.getProcessedTables();
        this.metricsChangeFlag = mySqlMetricsData.getMetricsChangeFlag();
        this.tablesProcessedIncremental = mySqlMetricsData.getTablesProcessedIncremental();
        this.dataProcessedIncremental = mySqlMetricsData.getDataProcessedIncremental();
        this.metricsLock = mySqlMetricsData.getMetricsLock();

        // Evaluated once after config is set; the method reads config, so this call must stay
        // below the assignment to config.
        this.isLobUpload = isLobUpload();
        this.binlogFileName = binlogPosition.getFileName();
        this.binlogPosition = binlogPosition.getPosition();

        // Heartbeats are switched on only by a case-insensitive "true"; a non-numeric frequency
        // makes Integer.parseInt throw and the processor is not built.
        if ("true".equalsIgnoreCase(CommonConfiguration.ENABLE_HEARTBEAT)) {
            this.heartbeatEnabled = true;
            this.heartbeatFrequency = Integer.parseInt(CommonConfiguration.HEARTBEAT_FREQUENCY);
        }

        // Must run after config is assigned, since it reads the configured modes.
        initializeMode();
        this.assignedTables = assignedTables;
        this.ddlProcessor = new MysqlDDLFormatProcessor(taskProcessor, assignedTables, config);
    }

    /**
     * Sets one flag per recognised mode, trimming and ignoring case; unrecognised entries are
     * ignored, and duplicates just set the same flag again.
     */
    private void initializeMode() {
        String[] modes = config.getMode();
        for (String mode: modes) {
            if (mode.trim().equalsIgnoreCase("insert")) {
                this.insertSupported = true;
            } else if (mode.trim().equalsIgnoreCase("update")) {
                this.updateSupported = true;
            } else if (mode.trim().equalsIgnoreCase("delete")) {
                this.deleteSupported = true;
            }
        }
    }

    /**
     * Reads the binlog position from the Debezium "source" block; paired with getBinlogFileName
     * for the start-point check.
     */
    private long getPosition(Struct value) {
        Struct source = value.getStruct("source");
        return source.getInt64("pos");
    }

    private String getBinlogFileName(Struct value) {
        Struct source = value.getStruct("source");
        return source.getString("file");
    }


    /**
     * Returns a fresh id when no heartbeat has been sent yet or at least heartbeatFrequency
     * seconds have passed, else null. With a frequency of 60 and the last heartbeat 30 seconds
     * ago, 30000 / 1000 = 30 < 60, so null; at 61 seconds a new id is returned. Integer division
     * means 59.9 seconds still counts as 59.
     */
    private String getHeartbeat() {
        if (lastHeartbeat != 0 && (System.currentTimeMillis() - lastHeartbeat) / 1000 < heartbeatFrequency) {
            return null;
        }
        return UniqueIdHelper.getId();
    }

    /**
     * Converts one schema-change record into zero or more DDL structs and appends a record for
     * each to kafkaRecords; nothing is appended when the record is too old or the DDL processor
     * returns null.
     */
    private void processDDLRecord(List<SourceRecord> kafkaRecords, SourceRecord debeziumRecord) {
        Struct value = (Struct) debeziumRecord.value();
        long timestamp = getTimeStamp(value).getTime();
        // Schema changes older than the task's start timestamp from the database are dropped
        // before any parsing.
        if (taskProcessor.startDatabaseTimestamp > timestamp) {
            return;
        }
        // Same start-point rule as DML: with a start position of 1000 in the same file, a record
        // at 1000 is skipped and one at 1001 is kept; records in other files always pass this
        // check.
        if (!config.isStartFromBeginning() && binlogFileName.equalsIgnoreCase(getBinlogFileName(value))
            && binlogPosition >= getPosition(value)) {
            return;
        }

        // Each returned struct names its table in OBJECT_NAME, which selects the DDL topic and
        // partition for that struct.
        List<Struct> ddlStructs = ddlProcessor.getDDLKafkaRecord(debeziumRecord);
        if (ddlStructs != null) {
            for (Struct ddlStruct: ddlStructs) {
                String table = ddlStruct.getString("OBJECT_NAME");
                TopicPartitionData topicPartition = taskProcessor.getDDLTopicPartitionForTable(table);
                SourceRecord ddlRecord;
                // A multi-partitioned topic gets no partition number, leaving the choice to the
                // producer; otherwise the configured partition is fixed on the record.
                if (topicPartition.isMultiPartitioned()) {
                    ddlRecord = new SourceRecord(debeziumRecord.sourcePartition(),
                        debeziumRecord.sourceOffset(),
                        topicPartition.getTopicName(), ddlStruct.schema(),
                        ddlStruct);
                } else {
                    ddlRecord = new SourceRecord(debeziumRecord.sourcePartition(),
                        debeziumRecord.sourceOffset(),
                        topicPartition.getTopicName(), topicPartition.getPartitionNumber(),
                        ddlStruct.schema(),
                        ddlStruct);
                }
                kafkaRecords.add(ddlRecord);
            }
        }
    }

    /**
     * Builds the outgoing message for one row change and appends it; previousRecord is the held
     * first half of a primary-key change, or null. Spatial and missing-table failures are reported
     * as HIGH/TASK FAILED and rethrown as IllegalArgumentException, stopping the batch.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void processDMLRecord(List<SourceRecord> kafkaRecords, SourceRecord debeziumRecord,
                                  SourceRecord previousRecord, long sourceTimestamp) {
        final Struct value = (Struct) debeziumRecord.value();

        // Same start-point rule as processDDLRecord, applied before any struct is built.
        if (!config.isStartFromBeginning() && binlogFileName.equalsIgnoreCase(getBinlogFileName(value))
            && binlogPosition >= getPosition(value)) {
            return;
        }
        try {
            boolean isPrimaryKeyUpdate = false;
            /*
              debeziumRecord.key() could be null when using
              JsonConverter
             */
            Struct key = (Struct) debeziumRecord.key();
            final Struct transaction = getTransactionStruct(value);
            Struct unique = getUniqueStruct(key, value);
            Struct before = getBeforeStruct(value);
            // data is built from this record with this record's unique values, so LOB object keys
            // created inside getDataStruct use the new key even when unique is replaced below.
            Struct data = getDataStruct(value, unique);

            /*
              Checking for Primary Key change. If it is occurred than the unique and before structs are rebuilt
              from the first record while the data struct is taken from the second record.
             */
            if (previousRecord != null && checkForPrimaryKeyChangeSecond(debeziumRecord)) {
                // For a key change, this record supplies the new row as data while the held record
                // supplies the old key for unique and the old row for before.
                key = (Struct) previousRecord.key();
                final Struct previousValue = (Struct) previousRecord.value();
                unique = getUniqueStruct(key, previousValue);
                before = getBeforeStruct(previousValue);
                isPrimaryKeyUpdate = true;
            }
            // Checked only after the structs are built, so a disabled operation still costs the
            // conversion work, including any LOB upload done inside getDataStruct.
            if (!checkSupportedDMLOperations(value.getString("op"), isPrimaryKeyUpdate)) {
                return;
            }
            // The heartbeat id is taken only for records that will be sent, so a dropped operation
            // never consumes the heartbeat interval.
            String heartbeatIdentifier = null;
            if (heartbeatEnabled) {
                heartbeatIdentifier = getHeartbeat();
            }
            final Struct cdcMessage = getCDCMessage(value, transaction, unique,
                    before, data, heartbeatIdentifier, isPrimaryKeyUpdate);
            // Looks up the topic by table name; the table name comes from the current record,
            // which for a key change is the same table as the held one.
            TopicPartitionData topicPartition = taskProcessor.getTopicPartitionForTable(
                getTable(value));
            SourceRecord sourceRecord;
            if (topicPartition.isMultiPartitioned()) {
                sourceRecord = new SourceRecord(debeziumRecord.sourcePartition(),
                    debeziumRecord.sourceOffset(), topicPartition.getTopicName(),
                    cdcMessage.schema(), cdcMessage);
            } else {
                sourceRecord = new SourceRecord(debeziumRecord.sourcePartition(),
                    debeziumRecord.sourceOffset(), topicPartition.getTopicName(),
                    topicPartition.getPartitionNumber(), cdcMessage.schema(), cdcMessage);
            }
            // Metrics and the heartbeat post happen before the record is added; they are not
            // undone if later processing of the batch throws.
            updateMetrics(getTable(value), before, data);
            processHeartbeatData(value, heartbeatIdentifier, sourceTimestamp);
            kafkaRecords.add(sourceRecord);
        } catch (IOException | ParseException exception){
            log.error("Processing Spatial data for record " + debeziumRecord.toString()
                    + "failed with following error " + exception.getMessage());
            taskProcessor.postError("HIGH", "TASK FAILED", exception,
                    config.getJobExecutionId());
            throw new IllegalArgumentException("Error while Processing Spatial data", exception);
        }catch (TableDetailsNotFoundException exception) {
            log.error("processing record " + debeziumRecord.toString() + " failed with following error :"
                + exception.getMessage());
            taskProcessor.postError("HIGH", "TASK FAILED", exception,
                    config.getJobExecutionId());
            throw new IllegalArgumentException("Error while processing record", exception);
        }
    }

    /**
     * Maps the Debezium op code to its mode flag. A primary-key change is treated as "u", so it
     * needs update mode even though it arrived as a delete and a create. Any other code, such as a
     * snapshot read, returns false.
     */
    private boolean checkSupportedDMLOperations(String op, boolean isPrimaryKeyUpdate) {
        if (isPrimaryKeyUpdate) {
            op = "u";
        }
        switch (op) {
            case "c":
                if (insertSupported) {
                    return true;
                }
                break;

            case "u":
                if (updateSupported) {
                    return true;
                }
                break;

            case "d":
                if (deleteSupported) {
                    return true;
                }
                break;

            default:
                return false;
        }
        return false;
    }

    /**
     * Entry point for a polled batch: returns converted records in input order. Records with a
     * null value are skipped. previousRecord carries the first half of a primary-key change to the
     * next row change of an assigned table; DDL records and records of other tables in between
     * leave it untouched.
     */
    public List<SourceRecord> processDebeziumRecords(List<SourceRecord> debeziumRecords) {
        List<SourceRecord> kafkaRecords = new ArrayList<>();
        SourceRecord previousRecord = null;
        for (SourceRecord debeziumRecord : debeziumRecords) {

            Struct value = (Struct) debeziumRecord.value();
            // A null value has no op or source block to work with, so the record yields nothing.
            if (value != null) {

                // DDL is recognised by a "ddl" field in the value schema. It is checked before the
                // assigned-table filter, so DDL is not filtered by table here. It is processed even
                // when DDL capture is off, so that the column types are reloaded.
                if (isDDLRecord(debeziumRecord)) {
                    processDDLRecord(kafkaRecords, debeziumRecord);
                } else {
                    // Table filtering applies only to row changes; DDL was already routed above.
                    if (!assignedTables.contains(getTable(value))) {
                        continue;
                    }
                    // The half carrying the "__debezium.newkey" header is held rather than sent;
                    // the following record with "__debezium.oldkey" completes the pair.
                    if (checkForPrimaryKeyChangeFirst(debeziumRecord)) {
                        previousRecord = debeziumRecord;
                        continue;
                    }
                    // The source "ts_ms" is read from the top-level value here and passed on as
                    // the heartbeat's source commit time.
                    long sourceTimestamp = value.getInt64("ts_ms");
                    processDMLRecord(kafkaRecords, debeziumRecord, previousRecord, sourceTimestamp);
                    // Cleared after every processed row change, so a held half pairs with at most
                    // the next one.
                    previousRecord = null;
                }
            }
        }
        return kafkaRecords;
    }

    /**
     * Scans the headers for "__debezium.newkey", the marker on the first record of a primary-key
     * change; a record without headers is never a key change.
     */
    private boolean checkForPrimaryKeyChangeFirst(SourceRecord debeziumRecord) {
        final Headers headers = debeziumRecord.headers();
        if (headers != null) {
            for (Header header : headers) {
                if ("__debezium.newkey".equals(header.key())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans for "__debezium.oldkey", the marker on the second record of a primary-key change;
     * processDMLRecord only consults it when a first half is held.
     */
    private boolean checkForPrimaryKeyChangeSecond(SourceRecord debeziumRecord) {
        final Headers headers = debeziumRecord.headers();
        if (headers != null) {
            for (Header header : headers) {
                if ("__debezium.oldkey".equals(header.key())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A record is DDL when its value schema has a field named "ddl"; the check is by schema, not
     * by the field's content.
     */
    private boolean isDDLRecord(SourceRecord debeziumRecord) {
        final Struct value = (Struct) debeziumRecord.value();
        for (Field field : value.schema().fields()) {
            if ("ddl".equals(field.name())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Update the metrics for Struct i.e. data updated/inserted/deleted
     *
     * @param before Record before any change
     * @param after  Updated Struct
     * @return The size of Struct
     */
    private long updateStructDataMetrics(Struct before, Struct after) {
        // Sums the sizes reported by StructUtils for whichever images are non-null, so an insert
        // or delete counts one image and an update counts two.
        long size = 0;
        if (before != null) {
            size += StructUtils.getSize(before);
        }
        if (after != null) {
            size += StructUtils.getSize(after);
        }
        return size;
    }

    /**
     * Counts uploaded LOB bytes without touching the table counter, under the same lock as the row
     * metrics.
     */
    private void updateMetricsForLOB(long dataCount) {
        synchronized (metricsLock) {
            this.dataProcessedIncremental.addAndGet(dataCount);
            this.metricsChangeFlag.set(true);
        }
    }

    private void updateMetrics(String table, Struct before, Struct after) {
        // putIfAbsent returns null only for the first caller with a given table and job id, so
        // concurrent callers cannot both count the same table as new; blank table names are never
        // counted.
        boolean isNewTable = false;
        if (StringUtils.isNotBlank(table)
                && processedTables.putIfAbsent(table + "-" + config.getJobExecutionId(), "") == null) {
            isNewTable = true;
        }
        long dataSize = updateStructDataMetrics(before, after);
        updateMetrics(dataSize, isNewTable);
    }

    private void updateMetrics(long dataCount, boolean isNewTable) {
        // The three updates sit under one lock so a reader never sees the flag set without the
        // matching counts.
        synchronized (metricsLock) {
            // new tables
            if (isNewTable) {
                this.tablesProcessedIncremental.incrementAndGet();
            }
            // records processed
            this.dataProcessedIncremental.addAndGet(dataCount);
            // update the upload flag
            this.metricsChangeFlag.set(true);
        }
    }

    /**
     * Does nothing when no identifier was issued; otherwise records the send time first so
     * getHeartBeatData uses it as the Kafka commit time.
     */
    private void processHeartbeatData(Struct value, String heartbeatIdentifier, long sourceTimestamp) {
        if (heartbeatIdentifier != null) {
            this.lastHeartbeat = System.currentTimeMillis();
            HeartbeatData heartbeatData = getHeartBeatData(value, heartbeatIdentifier, sourceTimestamp);
            taskProcessor.postHeartbeat(heartbeatData);
        }
    }

    /**
     * Assembles the heartbeat from the record's source block and config; the source task id is the
     * connector name and task id joined by "_", and the user fields are left null.
     */
    private HeartbeatData getHeartBeatData(Struct value, String heartbeatIdentifier, long sourceTimestamp) {
        HeartbeatData data = new HeartbeatData();
        data.setLazyUid(heartbeatIdentifier);
        data.setSubmissionId(config.getJobExecutionId());
        data.setSourceSchema(getDatabaseName(value));
        data.setSourceEntity(getTable(value));
        data.setSourceTaskId(config.getConnectorName() + "_" + config.getIntTaskId());
        data.setSourceCommitTime(CommonUtil.convertTimestampToSystemDate(sourceTimestamp));
        data.setKafkaCommitTime(CommonUtil.convertTimestampToSystemDate(this.lastHeartbeat));
        data.setSourceConnectionId(config.getConnectionId());
        data.setCreatedUser(null); //NOSONAR
        data.setUpdatedUser(null); //NOSONAR
        return data;
    }

    /**
     * Builds a per-record struct schema named "db.table" whose nested schemas follow the given
     * structs; a null data or before image gets CommonConstants.EMPTY_SCHEMA. The two variants
     * differ only in the optional HEARTBEAT_IDENTIFIER field, which exists only when an identifier
     * is given.
     */
    public Schema getCDCMessageSchema(Struct debeziumValue, Struct transaction, Struct data, Struct unique, Struct before,
                                      String heartbeatIdentifier) {
        if (heartbeatIdentifier != null) {
            return SchemaBuilder.struct()
                .name(getSchemaName(debeziumValue))
                .field("DATA_STORE", Schema.STRING_SCHEMA)
                .field("SEG_OWNER", Schema.STRING_SCHEMA)
                .field("TABLE_NAME", Schema.STRING_SCHEMA)
                .field("TIMESTAMP", Timestamp.SCHEMA)
                .field("OPERATION", Schema.STRING_SCHEMA)
                .field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
                .field("transaction", transaction.schema())
                .field("unique", unique.schema())
                .field("data", data == null ? CommonConstants.EMPTY_SCHEMA : data.schema())
                .field("before", before == null ? CommonConstants.EMPTY_SCHEMA : before.schema())
                .field("HEARTBEAT_IDENTIFIER", Schema.OPTIONAL_STRING_SCHEMA)
                .build();
        }
        return SchemaBuilder.struct()
            .name(getSchemaName(debeziumValue))
            .field("DATA_STORE", Schema.STRING_SCHEMA)
            .field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA)
            .field("TIMESTAMP", Timestamp.SCHEMA)
            .field("OPERATION", Schema.STRING_SCHEMA)
            .field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
            .field("transaction", transaction.schema())
            .field("unique", unique.schema())
            .field("data", data == null ? CommonConstants.EMPTY_SCHEMA : data.schema())
            .field("before", before == null ? CommonConstants.EMPTY_SCHEMA : before.schema())
            .build();
    }

    /**
     * Fills the schema from getCDCMessageSchema field by field; the heartbeat branch must match
     * the schema branch, because putting HEARTBEAT_IDENTIFIER into a schema without it fails in
     * Struct.put.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    private Struct getCDCMessage(Struct debeziumValue, Struct transaction, Struct unique,
                                 Struct before, Struct data, String heartbeatIdentifier, boolean isPrimaryKeyUpdate) throws TableDetailsNotFoundException {
        Schema cdcMessageSchema = getCDCMessageSchema(debeziumValue, transaction, data, unique, before, heartbeatIdentifier);
        if (heartbeatIdentifier != null) {
            return new Struct(cdcMessageSchema)
                .put("DATA_STORE", "MYSQL")
                .put("SEG_OWNER", getDatabaseName(debeziumValue))
                .put("TABLE_NAME", getTable(debeziumValue))
                .put("TIMESTAMP", getTimeStamp(debeziumValue))
                .put("OPERATION", getOperation(debeziumValue, isPrimaryKeyUpdate))
                .put("LOB_COLUMNS", getLOBColumns(debeziumValue))
                .put("transaction", transaction)
                .put("unique", unique)
                .put("data", data)
                .put("before", before)
                .put("HEARTBEAT_IDENTIFIER", heartbeatIdentifier);
        }
        return new Struct(cdcMessageSchema)
            .put("DATA_STORE", "MYSQL")
            .put("SEG_OWNER", getDatabaseName(debeziumValue))
            .put("TABLE_NAME", getTable(debeziumValue))
            .put("TIMESTAMP", getTimeStamp(debeziumValue))
            .put("OPERATION", getOperation(debeziumValue, isPrimaryKeyUpdate))
            .put("LOB_COLUMNS", getLOBColumns(debeziumValue))
            .put("transaction", transaction)
            .put("unique", unique)
            .put("data", data)
            .put("before", before);
    }

    /**
     * Reads the table name from the Debezium "source" block; used for filtering, topic lookup,
     * metrics and column-type lookups.
     */
    private String getTable(Struct value) {
        final Struct source = value.getStruct("source");
        return source.getString("table");
    }

    /**
     * Converts the source "ts_ms" millis into a java.sql.Timestamp for the TIMESTAMP field and the
     * $CHANGETIME placeholder.
     */
    private java.sql.Timestamp getTimeStamp(Struct value) {
        final Struct source = value.getStruct("source");
        return new java.sql.Timestamp(source.getInt64("ts_ms"));
    }

    private String getDatabaseName(Struct value) {
        final Struct source = value.getStruct("source");
        return source.getString("db");
    }

    /**
     * Lists the columns whose declared MySQL type is mediumblob, longblob, mediumtext or longtext,
     * comma-separated in schema order. It reads the after image, or the before image for deletes;
     * with no such columns the result is an empty string.
     */
    protected String getLOBColumns(Struct value) throws TableDetailsNotFoundException {
        Struct data = value.getStruct("after") == null
                ? value.getStruct("before")
                : value.getStruct("after");
        StringJoiner joiner = new StringJoiner(",");

        for (Field field : data.schema().fields()) {
            if (isBinaryUploadType(field, value) || isTextUploadType(field, value)) {
                String name = field.name();
                joiner.add(name);
            }
        }
        return joiner.toString();
    }

    /**
     * A merged primary-key change is always reported as UPDATE, whatever op its second record
     * carries.
     */
    private String getOperation(Struct value, boolean isPrimaryKeyUpdate) {
        if (isPrimaryKeyUpdate) {
            return "UPDATE";
        }
        return getOperation(value);
    }

    /**
     * Maps Debezium op codes c, d and u to INSERT, DELETE and UPDATE; any other code, such as a
     * snapshot read, gives an empty string.
     */
    private String getOperation(Struct value) {
        final String operation = value.getString("op");
        final String cdcOperation;
        switch (operation) {
            case "c":
                cdcOperation = "INSERT";
                break;
            case "d":
                cdcOperation = "DELETE";
                break;
            case "u":
                cdcOperation = "UPDATE";
                break;
            default:
                cdcOperation = "";
        }
        return cdcOperation;
    }

    /**
     * Builds the text used for the $TRANSACTION placeholder. With gtid "3e11-fa47:23", file
     * "bin.000003" and pos 154, dashes and colons in the gtid become dots, giving
     * "source3e11.fa47.23.filebin.000003.pos154"; a blank gtid drops the "source" part.
     */
    public String getTransaction(Struct value) {
        StringBuilder trans = new StringBuilder();
        final Struct source = value.getStruct("source");

        final String gtid = source.getString("gtid");
        final String file = source.getString("file");
        final Long position = source.getInt64("pos");

        if (!StringUtils.isBlank(gtid)) {
            trans.append("source").append(gtid.replace("-", ".").replace(":", ".")).append(".");
        }
        trans.append("file").append(file).append(".");
        trans.append("pos").append(position);
        return trans.toString();
    }

    /**
     * Packs file, pos and gtid from the source block as three name/value properties in that fixed
     * order.
     */
    private Struct getTransactionStruct(Struct value) {

        final Struct source = value.getStruct("source");

        final String gtid = source.getString("gtid");
        final String file = source.getString("file");
        final Long position = source.getInt64("pos");

        final List<Struct> propertiesArray = Arrays.asList(
            new Struct(txnPropertySchema)
                .put("name", "file")
                .put("value", getValue(file)),
            new Struct(txnPropertySchema)
                .put("name", "pos")
                .put("value", getValue(position)),
            new Struct(txnPropertySchema)
                .put("name", "gtid")
                .put("value", getValue(gtid))
        );

        return new Struct(transactionSchema)
            .put("properties", propertiesArray);
    }

    /**
     * Turns null into an empty string and anything else into its string form, so every property
     * value is non-null.
     */
    private String getValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        return String.valueOf(value);
    }

    /**
     * Forms "db.table" from the source block; used as the name of each message schema.
     */
    private String getSchemaName(Struct value) {
        final Struct source = value.getStruct("source");
        return source.getString("db") + "." + source.getString("table");
    }


    /**
     * Builds the before image: null for inserts. Columns of the four large blob and text types are
     * always put as null, geometry becomes GML, and other values go through decodeStruct. When
     * Debezium has no before image, a struct with the built schema and no values is returned.
     */
    private Struct getBeforeStruct(Struct value) throws TableDetailsNotFoundException, IOException, ParseException {
        if ("INSERT".equals(getOperation(value))) {
            return null;
        }
        final SchemaBuilder beforeSchemaBuilder = SchemaBuilder.struct()
            .name("before");

        // The schema is copied column by column from Debezium's before schema, with decodeSchema
        // changing time and geometry columns to strings where needed.
        Schema debeziumBeforeSchema = value.schema().field("before").schema();
        for (Field field : debeziumBeforeSchema.fields()) {
            if ("INSERT".equals(getOperation(value))) {
                Schema fieldSchema = decodeSchema(field.schema());
                beforeSchemaBuilder.field(field.name(), new SchemaBuilder(fieldSchema.type()).optional().build());
            } else {
                beforeSchemaBuilder.field(field.name(), decodeSchema(field.schema()));
            }
        }

        // The struct is optional so getCDCMessageSchema can nest it under the "before" field.
        Struct before = new Struct(beforeSchemaBuilder.optional().build());
        final Struct debeziumBefore = value.getStruct("before");
        if (debeziumBefore != null) {
            for (Field field : debeziumBefore.schema().fields()) {
                if (isBinaryUploadType(field, value) || isTextUploadType(field, value)) {
                    before.put(field, null);
                } else {
                    // A geometry column with a null struct falls through to decodeStruct, which
                    // passes the null on.
                    if (isSpatialType(field.schema()) && debeziumBefore.getStruct(field.name()) != null) {//NOSONAR
                        byte[] wkbs = debeziumBefore.getStruct(field.name()).getBytes(WKB_TYPE);
                        String gmlData = getGMLFromWKB(wkbs);
                        before.put(field.name(), gmlData);
                    } else {
                        before.put(field.name(), decodeStruct(field.schema(), debeziumBefore.get(field)));
                    }
                }
            }
        }

        return before;
    }

    private boolean isSpatialType(Schema fieldSchema) {
        // Relies on the schema's string form containing the Debezium geometry schema name, so both
        // optional and required geometry schemas match.
        if (fieldSchema.toString().contains(SPATIAL_SCHEMA)) {
            return true;
        }
        return false;
    }

    /**
     * True only for the two supported direct-upload methods, compared without case; any other or
     * blank value keeps LOB values inline.
     */
    protected boolean isLobUpload() {
        String lobUploadMethod = config.getLobDirectUpload();
        return StringUtils.isNotBlank(lobUploadMethod) && ("OBS".equalsIgnoreCase(lobUploadMethod)
            || "HDFS".equalsIgnoreCase(lobUploadMethod));
    }

    /**
     * Copies the column's bytes out of a ByteBuffer or byte[] and either uploads them with an
     * object key or stores the raw bytes. Reading the buffer advances its position, so the same
     * buffer cannot be read again here.
     */
    private void processBinaryData(Struct debeziumAfter, Struct after, Field field, Struct value, Struct unique) throws TableDetailsNotFoundException {
        final Object afterValue = debeziumAfter.get(field);

        final ByteBuffer byteBuffer;
        if (afterValue instanceof ByteBuffer) {
            byteBuffer = (ByteBuffer) afterValue;
        } else {
            byteBuffer = ByteBuffer.wrap((byte[]) afterValue);
        }
        // remaining() sizes the copy from the buffer's current position, so only the unread bytes
        // are copied.
        byte[] byteData = new byte[byteBuffer.remaining()];
        byteBuffer.get(byteData);
        // Upload applies only to mediumblob and longblob columns; smaller binary columns stay
        // inline even when upload is configured.
        if (isLobUpload && isBinaryUploadType(field, value)) {
            String objectKey = getObjectKey(field.name(), value, unique);
            ProcessLobData processLobData = new ProcessLobData(config);
            List<Byte> listByteData = Bytes.asList(byteData);
            // Metrics count the byte length of the uploaded value, not the size of the struct
            // field left behind.
            updateMetricsForLOB(listByteData.size());
            processLobData.addBlobData(field.name(), listByteData, true, objectKey, after);
        } else {
            after.put(field, byteData);
        }
    }

    /**
     * Uploads mediumtext and longtext values when LOB upload is configured, otherwise stores the
     * string as is.
     */
    private void processTextData(Struct after, Field field, String data, Struct value, Struct unique) throws TableDetailsNotFoundException {
        if (isLobUpload && isTextUploadType(field, value)) {
            String objectKey = getObjectKey(field.name(), value, unique);
            // getBytes() uses the platform default charset, so the uploaded bytes and the counted
            // size depend on it.
            byte[] byteData = data.getBytes();
            ProcessLobData processLobData = new ProcessLobData(config);
            List<Byte> listByteData = Bytes.asList(byteData);
            updateMetricsForLOB(listByteData.size());
            processLobData.addClobData(field.name(), listByteData, true, objectKey, after);
        } else {
            after.put(field, data);
        }
    }

    /**
     * Looks up the column's declared type in the table's column-type map held by the task
     * processor; true only for mediumblob and longblob.
     */
    private boolean isBinaryUploadType(Field field, Struct value) throws TableDetailsNotFoundException {
        Map<String, String> colMap = taskProcessor.getTableColumnTypes(getTable(value));
        return colMap.get(field.name()).equals("mediumblob") || colMap.get(field.name()).equals("longblob");
    }

    /**
     * Same lookup as isBinaryUploadType, for mediumtext and longtext.
     */
    private boolean isTextUploadType(Field field, Struct value) throws TableDetailsNotFoundException {
        Map<String, String> colMap = taskProcessor.getTableColumnTypes(getTable(value));
        return colMap.get(field.name()).equals("mediumtext") || colMap.get(field.name()).equals("longtext");
    }

    /**
     * Chooses the data-schema type of one column: uploaded binary LOBs become optional strings,
     * delete images make every column optional, and other columns go through decodeSchema. Text
     * LOBs need no change since they are already strings.
     */
    private void prepareSchemaBuilder(SchemaBuilder dataSchemaBuilder, Field field, Struct value) throws TableDetailsNotFoundException {
        if (isLobUpload && field.schema().type() == Schema.Type.BYTES && isBinaryUploadType(field, value)) {
            dataSchemaBuilder.field(field.name(), Schema.OPTIONAL_STRING_SCHEMA);
        } else if ("DELETE".equals(getOperation(value))) {
            // Return a Schema with the same type, but as optional. This is because debezium does not follow consumer
            // expectation of having before and after struct as optional Schema. it creates standard
            // schema where all fields are optional except primary key fields.
            Schema fieldSchema = decodeSchema(field.schema());
            // The optional copy keeps only the schema type; name and parameters of logical types
            // are not carried over.
            dataSchemaBuilder.field(field.name(), new SchemaBuilder(fieldSchema.type()).optional().build());
        } else {
            dataSchemaBuilder.field(field.name(), decodeSchema(field.schema()));
        }
    }


    /**
     * Builds the after image ("data"): null for deletes. Each value takes one path by type, and
     * the order of checks matters because a geometry struct or a zoned timestamp string would
     * otherwise be caught by a more general branch.
     */
    private Struct getDataStruct(Struct value, Struct unique) throws TableDetailsNotFoundException, IOException, ParseException {
        if ("DELETE".equals(getOperation(value))) {
            return null;
        }

        final SchemaBuilder dataSchemaBuilder = SchemaBuilder.struct()
            .name("data");

        Schema debeziumAfterSchema = value.schema().field("after").schema();

        for (Field field : debeziumAfterSchema.fields()) {
            prepareSchemaBuilder(dataSchemaBuilder, field, value);
        }

        // Optional so it can nest under the message's "data" field; with no Debezium after image
        // the struct is returned without values.
        final Struct after = new Struct(dataSchemaBuilder.optional().build());
        final Struct debeziumAfter = value.getStruct("after");
        if (debeziumAfter != null) {
            for (Field field : debeziumAfter.schema().fields()) {
                Schema schema = field.schema();
                // Kafka Connect Decimal is stored as bytes, so it is excluded here and keeps its
                // logical value through decodeStruct.
                if (schema.type() == Schema.Type.BYTES && !"org.apache.kafka.connect.data.Decimal".equals(schema.name())) {
                    if (debeziumAfter.get(field) == null) {
                        after.put(field, null);
                    } else {
                        processBinaryData(debeziumAfter, after, field, value, unique);
                    }
                } else if (isSpatialType(field.schema()) && debeziumAfter.getStruct(field.name()) != null) {//NOSONAR
                    // The WKB bytes of the geometry struct are replaced by a GML string, matching
                    // the optional string schema from decodeSchema.
                    byte[] wkbs = debeziumAfter.getStruct(field.name()).getBytes(WKB_TYPE);
                    String gmlData = getGMLFromWKB(wkbs);
                    after.put(field.name(), gmlData);

                } else if (field.schema().type() == Schema.Type.STRING && !"io.debezium.time.ZonedTimestamp".equals(field.schema().name())) {
                    // ZonedTimestamp strings were excluded from this text path, so decodeStruct
                    // can still append the zone id to them.
                    if (debeziumAfter.get(field) == null) {
                        after.put(field, null);
                    } else {
                        processTextData(after, field, String.valueOf(debeziumAfter.get(field)), value, unique);
                    }
                } else {
                    // Everything else, including nulls of non-string types, goes through
                    // decodeStruct.
                    after.put(field.name(), decodeStruct(field.schema(), debeziumAfter.get(field)));
                }
            }
        }

        return after;
    }

    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    private String getGMLFromWKB(byte[] wkbs) throws ParseException, IOException {
        WKBReader wkb = new WKBReader();
        Geometry geom = null; //NOSONAR
        try {
            geom = wkb.read(wkbs);
        } catch (ParseException e) {
            log.error("Error while parsing WKB (Well Known Binary) for Spatial Data {}", e.getMessage());
            taskProcessor.postError("LOW", "RUNNING", e,
                    config.getJobExecutionId());
            throw new ParseException("Error while parsing WKB (Well Known Binary) for Spatial Data {}", e);
        }
        // encode to gml
        Configuration configuration = new GMLConfiguration();
        // The encoder writes into an in-memory stream, so no file or network is involved.
        Encoder encoder = new Encoder(configuration);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            encoder.encode(geom, GML._GML, data);
        } catch (IOException e) {
            log.error("Error while conveting WKB (Well Known Binary) for Spatial Data {}", e.getMessage());
            taskProcessor.postError("LOW", "RUNNING", e,
                    config.getJobExecutionId());
            throw new IOException("Error while conveting WKB (Well Known Binary) for Spatial Data {}", e);
        }

        // toString() uses the default charset; replaceFirst drops only the leading XML declaration
        // and leaves the GML element itself.
        String gml = data.toString().replaceFirst(REPLACE_GML_METADATA, "");
        return gml;
    }

    /**
     * getting Schema for incoming field which will be sent to kafka
     *
     * @param originalSchema : Input schema from debezium
     * @return new schema which be sent to kafka
     */
    private Schema decodeSchema(Schema originalSchema) {
        // With time zones enabled, Date, Time, Timestamp and ZonedTimestamp columns become string
        // schemas that keep their optionality, matching the strings produced by decodeStruct.
        // Geometry columns always become optional strings, whatever the time-zone setting.
        if (config.isTimeZoneRequired()) {
            if (isTimeZoneType(originalSchema.name())) {
                // custom implementation for converting time values with time zones
                // If schema is optional then STRING_SCHEMA will be created as Optional Schema
                if (originalSchema.isOptional()) {
                    return Schema.OPTIONAL_STRING_SCHEMA;
                }
                return Schema.STRING_SCHEMA;
            }
        }

        if (isSpatialType(originalSchema)) {
            return Schema.OPTIONAL_STRING_SCHEMA;
        }

        return originalSchema;
    }

    /**
     * The four logical types whose values decodeStruct rewrites as zone-tagged strings.
     */
    private boolean isTimeZoneType(String originalSchemaName) {
        return "org.apache.kafka.connect.data.Date".equals(originalSchemaName)
                || "org.apache.kafka.connect.data.Time".equals(originalSchemaName)
                || "org.apache.kafka.connect.data.Timestamp".equals(originalSchemaName)
                || "io.debezium.time.ZonedTimestamp".equals(originalSchemaName);
    }

    /**
     * Leaves values unchanged unless time zones are enabled and the schema is one of the four time
     * types. A ZonedTimestamp string gets "[zone]" appended; other values are read as
     * java.util.Date and rendered as a java.sql.Timestamp string in the JVM's default zone before
     * the database zone id is appended.
     */
    private Object decodeStruct(Schema schema, Object value) {
        if (value != null && config.isTimeZoneRequired() && isTimeZoneType(schema.name())) {
            // get timezone of the database
            String zoneIdString = taskProcessor.getDatabaseTimezone();
            if ("io.debezium.time.ZonedTimestamp".equals(schema.name())) {
                // ZonedTimestamp is already a string, so concatenate the time zone id.
                return value + "[" + zoneIdString + "]";
            }

            return new java.sql.Timestamp(((Date) value).getTime()).toString()
                    + "[" + zoneIdString + "]";
        }
        return value;
    }

    /**
     * True only when the direct-upload method is the object-store choice; otherwise getObjectKey
     * uses the HDFS pattern.
     */
    protected boolean isObsUpload() {
        String lobUploadMethod = config.getLobDirectUpload();
        return StringUtils.isNotBlank(lobUploadMethod) && "OBS".equalsIgnoreCase(lobUploadMethod);
    }

    /**
     * Concatenates each field name with its value, formatting Timestamp values as yyyyMMddHHmmss,
     * then strips every "-" and ":". With id=42 and code "A-1" the result is "id42codeA1"; a null
     * value appears as "null".
     */
    private String getKeyValues(Struct struct) {
        final StringBuilder valueBuilder = new StringBuilder();
        for (Field field : struct.schema().fields()) {
            valueBuilder.append(field.name());
            // Only fields whose schema still equals Timestamp get the compact format; when
            // decodeSchema turned them into strings, their text is appended and only dashes and
            // colons are removed.
            if (struct.get(field) != null
                && (field.schema().equals(Timestamp.SCHEMA)
                || field.schema().equals(Timestamp.builder().optional().schema()))) {
                java.sql.Timestamp timestamp = new java.sql.Timestamp(((Date) struct.get(field)).getTime());
                valueBuilder.append(new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(timestamp));
            } else {
                valueBuilder.append(struct.get(field));
            }
        }
        return valueBuilder
            .toString()
            .replace("-", "")
            .replace(":", "");
    }

    /**
     * Fills the configured object-store or HDFS pattern with values from this change; without LOB
     * upload it returns an empty string. With pattern "$SCHEMANAME/$TABLENAME/$COLUMN_$UNIQUE",
     * database shop, table orders, column doc and unique id42, the key is "shop/orders/doc_id42".
     */
    private String getObjectKey(String fieldName, Struct debeziumValue, Struct unique) {
        String objectKey = "";
        if (isLobUpload()) {
            objectKey = isObsUpload()
                ? config.getObsLobPattern()
                : config.getHdfsLobPattern();

            objectKey = objectKey.replace("$SCHEMANAME", getDatabaseName(debeziumValue));
            objectKey = objectKey.replace("$TABLENAME", getTable(debeziumValue));
            objectKey = objectKey.replace("$COLUMN", fieldName);
            // $CHANGETIME uses the source event time, formatted in the JVM's default time zone.
            objectKey = objectKey.replace("$CHANGETIME", new SimpleDateFormat("yyyyMMddHHmmss")
                .format(getTimeStamp(debeziumValue)));
            objectKey = objectKey.replace("$UNIQUE", getKeyValues(unique));
            objectKey = objectKey.replace("$TRANSACTION", getTransaction(debeziumValue));
        }
        return objectKey;
    }

    /**
     * Chooses the unique columns. Configured alternate key columns win when at least one of them
     * is eligible; otherwise the record key's columns are used, and with no key at all every
     * column of the row is used. Large blob and text columns and geometry columns are left out
     * each time.
     */
    private Schema buildPrimaryKeySchema(Struct key, Struct value) throws TableDetailsNotFoundException {
        final SchemaBuilder primaryKeySchemaBuilder = SchemaBuilder.struct().name("unique");

        // Alternate key columns and column types both come from the task processor and can throw
        // when the table is unknown.
        Set<String> alternatePrimaryKey = taskProcessor.getAlternatePrimaryKeyColumns(getTable(value));
        Map<String, String> colMap = taskProcessor.getTableColumnTypes(getTable(value));
        String operation = value.getString("op");

        final Struct after = value.getStruct("after");
        final Struct before = value.getStruct("before");

        // Inserts only have an after image and other operations always have a before image, so the
        // key values come from whichever exists.
        Struct parentStruct = operation.equals("c") ? after : before;
        boolean isAltPrimKeyColumnsEmpty = true;
        // If alternate primary keys exist, then add only specified columns to the primary key schema
        if (alternatePrimaryKey != null) {
            // Columns are added in row order, not in the order of the configured alternate key
            // set.
            for (Field field : parentStruct.schema().fields()) {
                if (alternatePrimaryKey.contains(field.name()) && includeColumnForUnique(field, colMap)) {
                    primaryKeySchemaBuilder.field(field.name(), decodeSchema(field.schema()));
                    isAltPrimKeyColumnsEmpty = false;
                }
            }
        }
        // Also true when alternate keys are configured but none of them is present and eligible,
        // so the code falls back to the record key.
        if (isAltPrimKeyColumnsEmpty) {
            if (key != null) {
                // Get the Primary Key columns and create a Schema for unique struct
                for (Field field : key.schema().fields()) {
                    if (includeColumnForUnique(field, colMap)) {
                        primaryKeySchemaBuilder.field(field.name(), decodeSchema(field.schema()));
                    }
                }
            } else {
                // With no key, as with JsonConverter or a table without a primary key, every
                // eligible column becomes part of unique.
                for (Field field : parentStruct.schema().fields()) {
                    if (includeColumnForUnique(field, colMap)) {
                        primaryKeySchemaBuilder.field(field.name(), decodeSchema(field.schema()));
                    }
                }
            }
        }
        return primaryKeySchemaBuilder.optional().build();
    }

    /**
     * A column with no known type is always included; otherwise geometry and the four large blob
     * and text types are excluded.
     */
    private boolean includeColumnForUnique(Field field, Map<String, String> colMap) {
        String type = colMap.get(field.name());
        return type == null || (!isSpatialType(field.schema()) && !type.equals("mediumblob") && !type.equals("longblob")
            && !type.equals("mediumtext") && !type.equals("longtext"));
    }

    /**
     * Fills the unique schema with values from the after image for inserts or the before image
     * otherwise, each passed through decodeStruct so time values match decodeSchema.
     */
    private Struct getUniqueStruct(Struct key, Struct value) throws TableDetailsNotFoundException {
        Schema primaryKeySchema = buildPrimaryKeySchema(key, value);
        String operation = value.getString("op");

        final Struct after = value.getStruct("after");
        final Struct before = value.getStruct("before");
        Struct parentStruct = operation.equals("c") ? after : before;

        Struct primaryKeyStruct = new Struct(primaryKeySchema);
        // fill the struct with values
        for (Field field : primaryKeySchema.fields()) {
            // Looks values up by name in the row image, since the unique fields may come from the
            // record key, whose schema differs from the row's.
            Object fromParentStruct = parentStruct.get(field.name());
            Schema parentSchema = parentStruct.schema().field(field.name()).schema();
            primaryKeyStruct.put(field.name(), decodeStruct(parentSchema, fromParentStruct));
        }
        return primaryKeyStruct;
    }


}
