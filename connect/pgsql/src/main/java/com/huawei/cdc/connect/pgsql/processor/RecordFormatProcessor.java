/*
 * Converts Debezium PostgreSQL change events into a flat CDC envelope and returns them as new
 * Kafka source records, routed by table. For each event, processSourceRecords trims string columns
 * and merges the delete/create pair Debezium emits for a key change into one update. It then
 * filters by the configured DML modes, builds the "unique" key struct and uploads LOB columns.
 * Last it builds data and before structs whose schemas come from the same LOB map and replica
 * identity. Spatial columns become GML text, and time-zone-aware columns become strings when
 * configured. Per-record instance fields carry state between these steps, so the call order within
 * a record matters; metrics and periodic heartbeats go to the shared TaskProcessor.
 */
package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.lob.LobData;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.metadata.util.UniqueIdHelper;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.StructUtils;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import io.debezium.connector.postgresql.connection.PostgresConnection;
import io.debezium.connector.postgresql.connection.ServerInfo;
import io.debezium.relational.TableId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.source.SourceRecord;
import org.geotools.gml3.GML;
import org.geotools.gml3.GMLConfiguration;
import org.geotools.xml.Configuration;
import org.geotools.xml.Encoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordFormatProcessor {

    static final Logger log = LoggerFactory.getLogger(RecordFormatProcessor.class);
    /**
     * Spatial columns are recognised by this text appearing anywhere in a field schema's string
     * form, so every Debezium geometry type matches.
     */
    public static final String SPATIAL_SCHEMA = "io.debezium.data.geometry";
    /**
     * Regex for the XML declaration the GML encoder writes first; getGMLFromWKB removes its first
     * occurrence so only the geometry element remains.
     */
    public static final String REPLACE_GML_METADATA = "(<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>)";
    /**
     * Static, so shared by every instance in the JVM: keys are table plus "-" plus job execution
     * id, letting updateMetrics count a table as new once per job. The values are unused empty
     * strings.
     */
    private final static ConcurrentHashMap<String, String> PROCESSED_TABLES = new ConcurrentHashMap<>();

    /**
     * Set to INSERT, UPDATE or DELETE by the process*Operation methods and copied into the row's
     * OPERATION field.
     */
    String operation;
    /**
     * The event carrying the __debezium.newkey header, held back until the next event so a key
     * change can be emitted as one update; cleared after each emitted record and when updates are
     * disabled.
     */
    SourceRecord previousRecord = null;
    /**
     * True only when the current event carries __debezium.oldkey and a held event exists; it
     * forces the operation to u.
     */
    boolean isPrimaryKeyUpdate = false;
    /**
     * Rebuilt for each record by createUniqueField; schema and value of the row's unique field.
     */
    Schema primaryKeySchema = null;
    Struct primaryKeyStruct = null;
    /**
     * Built by init: one struct per transaction property (name plus INT64 value), the array of
     * them, and the transaction wrapper.
     */
    Schema arrayschema;
    Schema propertiesSchema;
    Schema transactionSchema;
    TaskProcessor processor;
    ConnectorConfig config;
    /**
     * Column name to value returned by the LOB upload; empty when no upload ran. Its keys decide
     * which columns become optional strings in the data and before schemas.
     */
    Map<String, String> lobColumnInfo;
    /**
     * Per-record structs filled by the process*Operation methods; the side an operation lacks is
     * set to null (data on delete, before on insert).
     */
    Struct dataStruct;
    /**
     * Parent table and partition name set by resolveTableAndPartition; they keep the previous
     * record's values when no mapping entry matches.
     */
    String tableName;
    Struct beforeDataStruct;
    LobUpload lobUpload;
    private boolean heartbeatEnabled;
    private int heartbeatFrequency;
    /**
     * Epoch milliseconds of the last emitted heartbeat; 0 means none yet, so the first record
     * always gets one.
     */
    private long lastHeartbeat = 0;
    /**
     * Stays null when heartbeats are disabled; otherwise reassigned for each record by
     * getHeartbeat.
     */
    String heartbeatIdentifier;
    private boolean insertSupported;
    private boolean updateSupported;
    private boolean deleteSupported;
    private String partition;
    /**
     * Cache from schema.table to replica identity name, filled on first lookup; failed lookups are
     * not cached and are retried next time.
     */
    private final Map<String, String> replicaIdentityMap = new HashMap<>();

    public RecordFormatProcessor(ConnectorConfig config) {
        this.config = config;
        initializeMode();
        this.processor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
        // Heartbeat settings come from static CommonConfiguration; the frequency is in seconds,
        // and a non-numeric value makes parseInt throw here.
        if ("TRUE".equalsIgnoreCase(CommonConfiguration.ENABLE_HEARTBEAT)) {
            this.heartbeatEnabled = true;
            this.heartbeatFrequency = Integer.parseInt(CommonConfiguration.HEARTBEAT_FREQUENCY);
            this.heartbeatIdentifier = null;
        }
    }

    /**
     * Sets the three operation flags from the configured modes, trimmed and case-insensitive;
     * unknown entries are ignored, and if none match, every change record is later skipped.
     */
    private void initializeMode() {
        String[] modes = config.getMode();
        for (String mode : modes) {
            if (mode.trim().equalsIgnoreCase("insert")) {
                insertSupported = true;
            } else if (mode.trim().equalsIgnoreCase("update")) {
                updateSupported = true;
            } else if (mode.trim().equalsIgnoreCase("delete")) {
                deleteSupported = true;
            }
        }
    }

    /**
     * Rebuilt at the start of each batch; getTransactionDataStruct and getSchemaType use these
     * schemas.
     */
    private void init() {
        arrayschema = SchemaBuilder.struct()
                .field("name", Schema.STRING_SCHEMA).field("value", Schema.INT64_SCHEMA).build();
        propertiesSchema = SchemaBuilder.array(arrayschema).build();
        transactionSchema = SchemaBuilder.struct().name("transaction").field("properties", propertiesSchema).build();
    }

    /**
     * Returns true as soon as any header key equals keyId; a record without headers yields false.
     */
    private boolean checkForPrimaryKeyChange(SourceRecord debeziumRecord, String keyId) {
        Headers headers = debeziumRecord.headers();
        if (headers != null) {
            for (Header header : headers) {
                if (keyId.equals(header.key())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns one converted record per accepted input, in input order; tombstones, held key-change
     * deletes and operations excluded by mode produce nothing. Spatial conversion failures are
     * reported to the processor and rethrown as IllegalArgumentException, which ends the batch.
     */
    public List<SourceRecord> processSourceRecords(PostgresConnection jdbcConnection,
            List<SourceRecord> sourceRecords) {
        init();
        TopicTableMapping topicTableMapping = processor.getTopicTableMapping();
        List<SourceRecord> kafkaRecords = new ArrayList<>();
        for (SourceRecord record : sourceRecords) {
            // Tombstones, with neither value nor schema, are dropped.
            if (record.value() == null) {
                if (record.valueSchema() == null) {
                    continue;
                }
            }
            // Reset per record so a flag from an earlier key change cannot carry into this one.
            isPrimaryKeyUpdate = false;
            // Trimming runs before the key and data are built, so both see trimmed strings.
            removeTrailingSpacesFromCHARCol(record);
            // Debezium splits a key change into a delete carrying __debezium.newkey and a create
            // carrying __debezium.oldkey; the delete is held here and merged into the create,
            // which becomes an update.
            if (checkForPrimaryKeyChange(record, "__debezium.newkey")) {
                previousRecord = record;
                continue;
            }
            if (previousRecord != null) {
                if (checkForPrimaryKeyChange(record, "__debezium.oldkey")) {
                    isPrimaryKeyUpdate = true;
                }
            }
            Struct value = (Struct) record.value();
            // Any op other than c, u or d, such as a snapshot read, is skipped here.
            if (!checkSupportedDMLOperations(value.getString("op"))) {
                continue;
            }
            // A fresh builder per record, since SchemaBuilder is mutable; createUniqueField adds
            // its fields.
            SchemaBuilder primaryKeySchemaBuilder = SchemaBuilder.struct().name("unique");
            primaryKeySchema = null;
            primaryKeyStruct = null;
            LobData dataMap = new LobData();
            lobColumnInfo = new HashMap<>();
            lobUpload = new LobUpload();
            Map<String, String> lobColumns = lobUpload.getLobColumns(jdbcConnection, config, value,
                    (Struct) record.key(),
                    processor.getAltPrimaryKeyCols(getTableName(value)));
            try {
                // The unique key must exist before the upload, which receives primaryKeyStruct.
                createUniqueField(record, primaryKeySchemaBuilder, lobColumns);
            } catch (IOException | ParseException e) {
                log.error("Error while Processing Spatial data", e);
                processor.postError("HIGH", "TASK FAILED", e,
                        config.getJobExecutionId());
                throw new IllegalArgumentException("Error while Processing Spatial data", e);
            }

            // The upload replaces lobColumnInfo; it must come before getDataSchema and
            // getBeforeSchema, which read that map.
            if (!config.getLobDirectUpload().isEmpty()) {
                lobColumnInfo = lobUpload.upload(lobColumns, value, config, primaryKeyStruct, dataMap);
            }

            Struct transactionDataStruct = getTransactionDataStruct(record);
            Schema dataSchema = getDataSchema(record);
            this.dataStruct = new Struct(dataSchema);
            Schema beforeSchema = getBeforeSchema(record, jdbcConnection);
            this.beforeDataStruct = new Struct(beforeSchema);
            // This is source.ts_ms, the commit time in the database, which the row's TIMESTAMP
            // also uses.
            long sourceTimestamp = ((Struct) record.value()).getStruct("source").getInt64("ts_ms");
            try {
                // Fills dataStruct and beforeDataStruct, which must agree with the schemas just
                // built, because Struct.put rejects fields absent from them.
                processOperations(value, record, jdbcConnection);
            } catch (IOException | ParseException e) {
                log.error("Error while Processing Spatial data", e);
                processor.postError("HIGH", "TASK FAILED", e,
                        config.getJobExecutionId());
                throw new IllegalArgumentException("Error while Processing Spatial data", e);
            }
            String schemaName = value.getStruct("source").get("schema") + "."
                    + value.getStruct("source").get("table");
            Struct kafkaRow;
            // With heartbeats on, getHeartbeat returns a new id only once the frequency has
            // elapsed, otherwise null.
            if (heartbeatEnabled) {
                heartbeatIdentifier = getHeartbeat();
            }

            if (heartbeatIdentifier != null) {
                Schema schema = getSchemaType(schemaName, dataSchema, beforeSchema, record, heartbeatIdentifier);
                kafkaRow = createKafkaRow(schemaName, schema, record, transactionDataStruct, heartbeatIdentifier);
                // Updated before getHeartBeatData so the posted Kafka commit time is this moment.
                lastHeartbeat = System.currentTimeMillis();
                HeartbeatData heartbeatData = getHeartBeatData(value, sourceTimestamp);
                processor.postHeartbeat(heartbeatData);
            } else {
                Schema schema = getSchemaType(schemaName, dataSchema, beforeSchema, record, heartbeatIdentifier);
                kafkaRow = createKafkaRow(schemaName, schema, record, transactionDataStruct, heartbeatIdentifier);
            }
            // Counts one record plus the before and data sizes, then the LOB bytes separately.
            updateMetrics(kafkaRow, beforeDataStruct, dataStruct);
            updateMetrics(dataMap);
            kafkaRecords.add(addKafkaRecord(topicTableMapping, record, kafkaRow));
            // Cleared so a held delete is merged only into the record that directly followed it.
            previousRecord = null;
        }
        return kafkaRecords;
    }

    /**
     * A key-change pair is judged as an update, so with update mode off the held delete is
     * discarded as well and neither event is emitted.
     */
    private boolean checkSupportedDMLOperations(String op) {
        if (isPrimaryKeyUpdate) {
            op = "u";
        }
        switch (op) {
            case "c":
                if (insertSupported) {
                    return true;
                }
                log.info("Skip INSERT operation record based on mode config(allowed DML operations) = {}",
                        (Object) config.getMode());
                break;
            case "u":
                if (updateSupported) {
                    return true;
                }
                previousRecord = null;
                log.info("Skip UPDATE operation record based on mode config(allowed DML operations) = {}",
                        (Object) config.getMode());
                break;
            case "d":
                if (deleteSupported) {
                    return true;
                }
                log.info("Skip DELETE operation record based on mode config(allowed DML operations) = {}",
                        (Object) config.getMode());
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Sends a new-table count of 1 only the first time this table and job pair is seen in the JVM
     * (else 0), one record, and the byte size of before plus data.
     */
    private void updateMetrics(Struct kafkaRow, Struct before, Struct data) {
        String table = kafkaRow.getString("TABLE_NAME");
        int newTableProcessedCount = 0;
        if (StringUtils.isNotBlank(table)) {
            if (!PROCESSED_TABLES.containsKey(table + "-" + config.getJobExecutionId())) {
                PROCESSED_TABLES.put(table + "-" + config.getJobExecutionId(), StringUtils.EMPTY);
                newTableProcessedCount = 1;
            }
        }
        long dataSize = updateStructDataMetrics(before, data);
        processor.updateMetrics(config.getIntTaskId(), newTableProcessedCount, 1L, dataSize,
                config.getJobExecutionId());
    }

    /**
     * A null side adds nothing; an insert, for instance, counts only its data struct.
     */
    private long updateStructDataMetrics(Struct before, Struct after) {
        long size = 0L;
        if (before != null) {
            size += StructUtils.getSize(before);
        }
        if (after != null) {
            size += StructUtils.getSize(after);
        }
        return size;
    }

    /**
     * Adds LOB bytes with zero tables and zero records so record counts are not doubled.
     */
    private void updateMetrics(LobData lobData) {
        if (lobData != null) {
            long dataSize = lobData.getLobDataSize();
            processor.updateMetrics(config.getIntTaskId(), 0, 0L,
                    dataSize, config.getJobExecutionId());
        }
    }

    /**
     * Source commit time comes from ts_ms and Kafka commit time from lastHeartbeat, both converted
     * by CommonUtil.
     */
    private HeartbeatData getHeartBeatData(Struct value, long sourceTimestamp) {
        HeartbeatData data = new HeartbeatData();
        data.setLazyUid(heartbeatIdentifier);
        data.setSubmissionId(config.getJobExecutionId());
        data.setSourceSchema(getSegOwner(value));
        data.setSourceEntity(getTableName(value));
        data.setSourceTaskId(config.getConnectorName() + "_" + config.getIntTaskId());
        data.setSourceCommitTime(CommonUtil.convertTimestampToSystemDate(sourceTimestamp));
        data.setKafkaCommitTime(CommonUtil.convertTimestampToSystemDate(lastHeartbeat));
        data.setSourceConnectionId(config.getConnectionId());
        data.setSourceConnectionId(config.getConnectionId());
        data.setCreatedUser(null);
        data.setUpdatedUser(null);
        return data;
    }

    /**
     * Example: with a frequency of 60 and a heartbeat 45 seconds ago, between gives 45 < 60 and
     * null is returned; at 65 seconds a new id from UniqueIdHelper is returned. Whole seconds are
     * compared, with fractions truncated.
     */
    private String getHeartbeat() {
        String heartbeat = null;
        if (lastHeartbeat != 0 && ChronoUnit.SECONDS.between(getDateTime(lastHeartbeat),
                getDateTime(System.currentTimeMillis())) < heartbeatFrequency) {
            return heartbeat;
        }
        heartbeat = UniqueIdHelper.getId();
        return heartbeat;
    }

    /**
     * Both ends of the heartbeat comparison use the same default zone, so only their difference
     * matters.
     */
    private LocalDateTime getDateTime(long timestamp) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp),
                TimeZone.getDefault().toZoneId());
    }

    /**
     * Trims the structs inside the incoming record in place, so any later read of that record sees
     * trimmed values.
     */
    private void removeTrailingSpacesFromCHARCol(SourceRecord record) {
        Struct beforeData = ((Struct) record.value()).getStruct("before");
        if (beforeData != null) {
            remove(beforeData);
        }
        Struct afterData = ((Struct) record.value()).getStruct("after");
        if (afterData != null) {
            remove(afterData);
        }

    }

    /**
     * The Connect STRING type covers char, varchar and text columns alike, so every one of them is
     * trimmed at both ends; null values are left as they are.
     */
    private void remove(Struct data) {
        for (Field field : data.schema().fields()) {
            if (field.schema().type().equals(Schema.Type.STRING)) {
                if (data.get(field) != null) {
                    String trimmedString = data.get(field).toString().trim();
                    data.put(field, trimmedString);
                }
            }
        }

    }

    /**
     * For a key change the operation becomes an update, taking the before image from the held
     * delete and the after image from the current create.
     */
    private void processOperations(Struct value, SourceRecord record, PostgresConnection jdbcConnection)
            throws IOException, ParseException {
        String op = value.getString("op");
        Struct before = value.getStruct("before");
        Struct after = value.getStruct("after");
        if (isPrimaryKeyUpdate) {
            op = "u";
            Struct prevValue = (Struct) previousRecord.value();
            before = prevValue.getStruct("before");
        }
        switch (op) {
            case "c":
                processInsertOperation(after);
                break;
            case "u":
                processUpdateOperation(before, after, record, jdbcConnection);
                break;
            case "d":
                processDeleteOperation(before, record, jdbcConnection);
                break;
            default:
                log.error("Unexpected value: " + op);
                throw new IllegalStateException("Unexpected value: " + op);
        }

    }

    /**
     * Data is null; before gets LOB columns as null, spatial columns as GML and the rest decoded.
     * Unless replica identity is FULL, only non-null columns are put, matching the fields
     * getBeforeSchema kept.
     */
    private void processDeleteOperation(Struct before, SourceRecord record, PostgresConnection jdbcConnection)
            throws IOException, ParseException {
        this.operation = "DELETE";
        this.dataStruct = null;
        boolean isReplicaIdentityFull = fetchReplicaIdentity(record, jdbcConnection);
        for (Field field : before.schema().fields()) {
            if (!lobColumnInfo.isEmpty()) {
                if (lobColumnInfo.containsKey(field.name())) {
                    beforeDataStruct.put(field.name(), null);
                    continue;
                }
            }
            if (field.schema().toString().contains(SPATIAL_SCHEMA)) {
                Struct geometry = before.getStruct(field.name());
                String gmlData = geometry == null ? null : getGMLFromWKB(geometry.getBytes("wkb"));
                beforeDataStruct.put(field.name(), gmlData);
                continue;
            }
            if (isReplicaIdentityFull || before.get(field.name()) != null) {
                beforeDataStruct.put(field.name(), decodeStruct(field.schema(), before.get(field.name())));
            }
        }
    }

    /**
     * Before follows the delete rules; after holds upload results for LOB columns, GML for spatial
     * ones and decoded values otherwise. A null before image leaves the row's before null, which
     * its optional schema allows.
     */
    private void processUpdateOperation(Struct before, Struct after, SourceRecord record, PostgresConnection jdbcConnection)
            throws IOException, ParseException {
        this.operation = "UPDATE";
        if (before != null) {
            boolean isReplicaIdentityFull = fetchReplicaIdentity(record, jdbcConnection);
            for (Field field : before.schema().fields()) {
                if (!lobColumnInfo.isEmpty()) {
                    if (lobColumnInfo.containsKey(field.name())) {
                        beforeDataStruct.put(field.name(), null);
                        continue;
                    }
                }
                if (field.schema().toString().contains(SPATIAL_SCHEMA)) {
                    Struct geometry = before.getStruct(field.name());
                    String gmlData = geometry == null ? null : getGMLFromWKB(geometry.getBytes("wkb"));
                    beforeDataStruct.put(field.name(), gmlData);
                    continue;
                }
                if (isReplicaIdentityFull || before.get(field.name()) != null) {
                    beforeDataStruct.put(field.name(), decodeStruct(field.schema(), before.get(field.name())));
                }
            }
        } else {
            beforeDataStruct = null;
        }

        for (Field field : after.schema().fields()) {
            if (!lobColumnInfo.isEmpty()) {
                if (lobColumnInfo.containsKey(field.name())) {
                    dataStruct.put(field.name(), lobColumnInfo.get(field.name()));
                    continue;
                }
            }
            if (field.schema().toString().contains(SPATIAL_SCHEMA)) {
                Struct geometry = after.getStruct(field.name());
                String gmlData = geometry == null ? null : getGMLFromWKB(geometry.getBytes("wkb"));
                dataStruct.put(field.name(), gmlData);
                continue;
            } else {
                dataStruct.put(field.name(), decodeStruct(field.schema(), after.get(field.name())));
            }
        }
    }

    /**
     * No before image exists; after columns follow the same rules as for an update.
     */
    private void processInsertOperation(Struct after)
            throws ParseException, IOException {
        this.operation = "INSERT";
        this.beforeDataStruct = null;

        for (Field field : after.schema().fields()) {
            if (!lobColumnInfo.isEmpty()) {
                if (lobColumnInfo.containsKey(field.name())) {
                    dataStruct.put(field.name(), lobColumnInfo.get(field.name()));
                    continue;
                }
            }
            if (field.schema().toString().contains(SPATIAL_SCHEMA)) {
                Struct geometry = after.getStruct(field.name());
                String gmlData = geometry == null ? null : getGMLFromWKB(geometry.getBytes("wkb"));
                dataStruct.put(field.name(), gmlData);
                continue;
            }
            dataStruct.put(field.name(), decodeStruct(field.schema(), after.get(field.name())));
        }
    }

    /**
     * Parses WKB with JTS, encodes the geometry as GML3 with GeoTools and strips the XML
     * declaration. Parse and encode failures are posted as HIGH errors and rethrown with the cause
     * attached.
     */
    private String getGMLFromWKB(byte[] wkbs)
            throws ParseException, IOException {
        String gml;
        WKBReader wkb = new WKBReader();
        Geometry geom;
        try {
            geom = wkb.read(wkbs);
        } catch (ParseException e) {
            log.error("Error while parsing WKB (Well Known Binary) for Spatial Data {}",
                    e.getMessage());
            processor.postError("HIGH", "TASK FAILED", e,
                    config.getJobExecutionId());
            throw new ParseException("Error while parsing WKB (Well Known Binary) for Spatial Data {}", e);
        }
        Configuration configuration = new GMLConfiguration();
        Encoder encoder = new Encoder(configuration);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            encoder.encode(geom, GML._GML, data);
        } catch (IOException e) {
            log.error("Error while conveting WKB (Well Known Binary) for Spatial Data {}",
                    e.getMessage());
            processor.postError("HIGH", "TASK FAILED", e,
                    config.getJobExecutionId());
            throw new IOException("Error while conveting WKB (Well Known Binary) for Spatial Data {}", e);
        }
        // toString decodes the bytes with the platform charset.
        gml = data.toString().replaceFirst(REPLACE_GML_METADATA, "");
        return gml;
    }

    /**
     * Routes by the source table name. For a topic with several partitions no partition is given,
     * so the producer chooses; otherwise the mapped partition is fixed. No key is set on the
     * output record.
     */
    private SourceRecord addKafkaRecord(TopicTableMapping topicTableMapping, SourceRecord record, Struct kafkaRow) {
        TopicPartition topicPartition = topicTableMapping
                .getTopicPartition((String) ((Struct) record.value()).getStruct("source").get("table"));
        SourceRecord pgsqlRecord;
        if (topicTableMapping.isMultiplePartitionsTopic(topicPartition.topic())) {
            pgsqlRecord = new SourceRecord(record.sourcePartition(),
                    record.sourceOffset(), topicPartition.topic(), kafkaRow.schema(), kafkaRow);
        } else {
            pgsqlRecord = new SourceRecord(record.sourcePartition(),
                    record.sourceOffset(), topicPartition.topic(), topicPartition.partition(), kafkaRow.schema(),
                    kafkaRow);
        }
        return pgsqlRecord;
    }

    /**
     * Key source in priority order: the held delete's key (the old key of a key change), the
     * current key, then the after image for an insert, or else the before image, filtered by
     * alternate key columns. If none applies, primaryKeySchema stays null.
     */
    private void createUniqueField(SourceRecord record, SchemaBuilder sb, Map<String, String> lobColumns)
            throws IOException, ParseException {
        Struct value = (Struct) record.value();
        if (previousRecord != null && previousRecord.key() != null) {
            List<Field> keySchema = this.previousRecord.keySchema().fields();
            Struct key = (Struct) previousRecord.key();
            populateUniqueFields(keySchema, key, sb, null, lobColumns);
        } else if (record.key() != null) {
            List<Field> keySchema = record.keySchema().fields();
            Struct key = (Struct) record.key();
            populateUniqueFields(keySchema, key, sb, null, lobColumns);
        } else if ("c".equals(((Struct) record.value()).getString("op"))) {
            Set<String> altPrimaryKeyCols = processor.getAltPrimaryKeyCols(getTableName(value));
            List<Field> afterSchema = record.valueSchema().field("after").schema().fields();
            Struct after = value.getStruct("after");
            populateUniqueFields(afterSchema, after, sb, altPrimaryKeyCols, lobColumns);
        } else if (((Struct) record.value()).getStruct("before") != null) {
            Set<String> altPrimaryKeyCols = processor.getAltPrimaryKeyCols(getTableName(value));
            List<Field> beforeSchema = record.valueSchema().field("before").schema().fields();
            Struct before = value.getStruct("before");
            populateUniqueFields(beforeSchema, before, sb, altPrimaryKeyCols, lobColumns);
        }
    }

    /**
     * Alternate key columns, when given, form the key minus LOB and spatial ones; if none remain
     * or none were given, every non-complex field of the schema is used. Example: alternates {id,
     * doc} with doc a LOB give a key of id only; {doc} alone falls back to the whole row.
     */
    private void populateUniqueFields(List<Field> schema, Struct value, SchemaBuilder sb,
            Set<String> altPrimaryKeyCols, Map<String, String> lobColumns)
            throws IOException, ParseException {
        boolean isAltPrimKeyColumnsEmpty = true;

        if (altPrimaryKeyCols != null && altPrimaryKeyCols.size() != 0) {
            for (Field field : schema) {
                if (altPrimaryKeyCols.contains(field.name())) {
                    if (isComplexData(lobColumns, field)){
                        log.warn("Column {} is of complex data type. Ignoring as primary key column",
                                field.name());
                        continue;
                    }
                    sb.field(field.name(), decodeSchema(field.schema()));
                    isAltPrimKeyColumnsEmpty = false;
                }
            }
            this.primaryKeySchema = sb.optional().build();
            primaryKeyStruct = new Struct(primaryKeySchema);
            for (Field field : value.schema().fields()) {
                if (altPrimaryKeyCols.contains(field.name())) {
                    if (isComplexData(lobColumns, field)) {
                        continue;
                    }
                    // String key values are trimmed; others go through the time zone decoding.
                    if (field.schema().type().equals(Schema.Type.STRING)) {
                        primaryKeyStruct.put(field.name(),
                                value.get(field.name()) == null ? null : value.get(field.name()).toString().trim());
                    } else {
                        primaryKeyStruct.put(field.name(),
                                decodeStruct(field.schema(), value.get(field.name())));
                    }
                }
            }
        }
        if (isAltPrimKeyColumnsEmpty) {
            populateRowAsUniqueFields(schema, sb, value, lobColumns);
        }
    }

    /**
     * Logical types whose values decodeStruct turns into zone-suffixed strings.
     */
    private boolean isTimeZoneType(String originalSchemaName) {
        return "org.apache.kafka.connect.data.Date".equals(originalSchemaName) ||
                "org.apache.kafka.connect.data.Time".equals(originalSchemaName) ||
                "org.apache.kafka.connect.data.Timestamp".equals(originalSchemaName) ||
                "io.debezium.time.ZonedTimestamp".equals(originalSchemaName) ||
                "io.debezium.time.ZonedTime".equals(originalSchemaName) ||
                "io.debezium.time.MicroDuration".equals(originalSchemaName);
    }

    /**
     * Keeps optionality, since the schema must accept the strings decodeStruct produces for these
     * types.
     */
    private Schema decodeSchema(Schema originalSchema) {
        if (config.isTimeZoneRequired() && isTimeZoneType(originalSchema.name())) {
            if (originalSchema.isOptional()) {
                return Schema.OPTIONAL_STRING_SCHEMA;
            } else {
                return Schema.STRING_SCHEMA;
            }
        } else {
            return originalSchema;
        }
    }

    /**
     * Example: with zone Z, a zoned or duration value V becomes "V[Z]"; a Date, Time or Timestamp
     * value is formatted by java.sql.Timestamp.toString in the JVM default zone, then suffixed.
     * Null passes through unchanged.
     */
    private Object decodeStruct(Schema schema, Object value) {
        if (value != null) {
            if (config.isTimeZoneRequired() && isTimeZoneType(schema.name())) {
                String zoneIdString = processor.getDatabaseTimezone();
                if ("io.debezium.time.ZonedTimestamp".equals(schema.name()) ||
                        "io.debezium.time.ZonedTime".equals(schema.name())) {
                    return ((value + "[" + zoneIdString + "]"));
                } else if ("io.debezium.time.MicroDuration".equals(schema.name())) {
                    return (value + "[" + zoneIdString + "]");
                } else {
                    return (new Timestamp(((Date) value).getTime()).toString() + "[" + zoneIdString + "]");
                }
            } else {
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * LOB and spatial columns are never used as key columns.
     */
    private boolean isComplexData(Map<String, String> lobColumns, Field field) {
        return lobColumns.containsKey(field.name()) ||
                field.schema().toString().contains(SPATIAL_SCHEMA);
    }

    /**
     * Callers pass fields and a struct of the same schema, so the names used for the key schema
     * and for the values line up.
     */
    private void populateRowAsUniqueFields(List<Field> schema, SchemaBuilder sb, Struct value,
                                                  Map<String, String> lobColumns) throws IOException, ParseException {
        for (Field field : schema) {
            if (isComplexData(lobColumns, field)) {
                log.warn("Column {} is of dataType {}, Ignoring complex data type as primary key column",
                        field.name(), lobColumns.get(field.name()));
                continue;
            }
            sb.field(field.name(), decodeSchema(field.schema()));
        }

        // Optional so the unique field can hold null.
        this.primaryKeySchema = sb.optional().build();
        this.primaryKeyStruct = new Struct(primaryKeySchema);

        for (Field field : value.schema().fields()) {
            if (isComplexData(lobColumns, field)) {
                continue;
            }
            if (field.schema().type().equals(Schema.Type.STRING)) {
                primaryKeyStruct.put(field.name(),
                        value.get(field.name()) == null ? null : value.get(field.name()).toString().trim());
            } else {
                primaryKeyStruct.put(field.name(), decodeStruct(field.schema(), value.get(field.name())));
            }
        }
    }

    /**
     * Without a before image every column is kept. Otherwise, unless replica identity is FULL,
     * only columns non-null in before are kept; LOB and spatial columns always appear as optional
     * strings. Example: default identity with only id set in before gives id plus any LOB or
     * spatial columns.
     */
    private Schema getBeforeSchema(SourceRecord record, PostgresConnection jdbcConnection) {
        SchemaBuilder beforeSchemaBuilder = SchemaBuilder.struct().name("before");
        Struct beforeData = ((Struct) record.value()).getStruct("before");
        // without before data all columns are kept in the schema
        boolean isReplicaIdentityFull = true;
        if (beforeData != null) {
            isReplicaIdentityFull = fetchReplicaIdentity(record, jdbcConnection);
        }
        for (Field field : record.valueSchema().field("before").schema().fields()) {
            if (lobColumnInfo.containsKey(field.name()) || field.schema().toString().contains(SPATIAL_SCHEMA)) {
                beforeSchemaBuilder.field(field.name(), Schema.OPTIONAL_STRING_SCHEMA);
                continue;
            }
            if (isReplicaIdentityFull || (beforeData != null && beforeData.get(field.name()) != null)) {
                beforeSchemaBuilder.field(field.name(),
                        decodeSchema(field.schema()));
            }
        }
        return beforeSchemaBuilder.optional().build();
    }

    /**
     * A failed lookup is treated as FULL, so null columns are kept in before.
     */
    private boolean fetchReplicaIdentity(SourceRecord record, PostgresConnection jdbcConnection) {
        String fullyQualifiedTableName = getFullyQualifiedTableName(record);
        if (replicaIdentityMap.containsKey(fullyQualifiedTableName)) {
            return ServerInfo.ReplicaIdentity.FULL.name().equals(replicaIdentityMap.get(fullyQualifiedTableName));
        } else {
            try {
                ServerInfo.ReplicaIdentity replicaIdentity = jdbcConnection
                        .readReplicaIdentityInfo(TableId.parse(fullyQualifiedTableName));
                replicaIdentityMap.put(fullyQualifiedTableName, replicaIdentity.name());
                return ServerInfo.ReplicaIdentity.FULL.name().equals(replicaIdentity.name());
            } catch (SQLException exception) {
                log.info("Could not get REPLICA IDENTITY information for table {} due to {}." +
                        "Message might contain columns with null values in before even for REPLICA IDENTITY DEFAULT.",
                        fullyQualifiedTableName, exception.getMessage());
                return true;
            }
        }
    }

    private String getFullyQualifiedTableName(SourceRecord record) {
        Struct source = ((Struct) record.value()).getStruct("source");
        String schema = source.getString("schema");
        String tableName = source.getString("table");
        return schema + "." + tableName;
    }

    /**
     * Every after column is included; LOB and spatial ones become optional strings, and the rest
     * go through decodeSchema.
     */
    private Schema getDataSchema(SourceRecord record) {
        SchemaBuilder dataSchemaBuilder = SchemaBuilder.struct().name("data");
        for (Field field : record.valueSchema().field("after").schema().fields()) {
            if (lobColumnInfo.containsKey(field.name()) || field.schema().toString().contains(SPATIAL_SCHEMA)) {
                dataSchemaBuilder.field(field.name(), Schema.OPTIONAL_STRING_SCHEMA);
            } else {
                dataSchemaBuilder.field(field.name(), decodeSchema(field.schema()));
            }
        }
        return dataSchemaBuilder.optional().build();
    }

    /**
     * Both values go into non-optional INT64 fields, so Struct.put rejects a missing or non-Long
     * lsn or txId.
     */
    private Struct getTransactionDataStruct(SourceRecord record) {
        List<Struct> propertiesArray = Arrays.asList(
                new Struct(this.arrayschema).put("name",
                        "lsn").put("value",
                                ((Struct) record.value()).getStruct("source").get("lsn")),
                new Struct(this.arrayschema).put("name",
                        "txId").put("value",
                                ((Struct) record.value()).getStruct("source").get("txId")));
        return new Struct(this.transactionSchema).put("properties", propertiesArray);
    }

    /**
     * Must run before createKafkaRow: it resolves tableName and partition, and the PARTITION_NAME
     * and HEARTBEAT_IDENTIFIER fields exist only when those values are non-null, which
     * createKafkaRow relies on when putting them.
     */
    private Schema getSchemaType(String schemaName, Schema dataSchema, Schema beforeSchema, SourceRecord record, String heartbeatIdentifier) {
        Struct value = (Struct) record.value();
        resolveTableAndPartition(getTableName(value));
        SchemaBuilder sb = SchemaBuilder.struct().name(schemaName)
                .field("DATA_STORE", Schema.STRING_SCHEMA)
                .field("SEG_OWNER", Schema.STRING_SCHEMA)
                .field("TABLE_NAME", Schema.STRING_SCHEMA);
        if (this.partition != null) {
            sb.field("PARTITION_NAME", Schema.STRING_SCHEMA);
        }
        sb.field("TIMESTAMP", org.apache.kafka.connect.data.Timestamp.SCHEMA)
                .field("OPERATION", Schema.STRING_SCHEMA)
                .field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
                .field("transaction", this.transactionSchema)
                .field("unique", this.primaryKeySchema)
                .field("data", dataSchema)
                .field("before", beforeSchema);
        if (heartbeatIdentifier != null) {
            sb.field("HEARTBEAT_IDENTIFIER", Schema.OPTIONAL_STRING_SCHEMA);
        }
        return sb.build();
    }

    /**
     * Copies the fields into a schema named schemaName, fills the header fields from source and
     * instance state, then nests transaction, unique, data and before.
     */
    private Struct createKafkaRow(String schemaName, Schema schema, SourceRecord record,
            Struct transactionDataStruct, String heartbeatIdentifier) {
        SchemaBuilder builder = SchemaBuilder.struct().name(schemaName);
        for (Field field : schema.fields()) {
            builder.field(field.name(), field.schema());
        }
        Struct value = (Struct) record.value();
        Schema messageSchema = builder.build();
        Struct cdcSchema = new Struct(messageSchema)
                .put("DATA_STORE", "POSTGRESQL")
                .put("SEG_OWNER", getSegOwner(value))
                .put("TABLE_NAME", this.tableName);
        if (partition != null) {
            cdcSchema.put("PARTITION_NAME", this.partition);
        }
        cdcSchema.put("TIMESTAMP", getTimeStamp(value))
                .put("OPERATION", this.operation)
                .put("LOB_COLUMNS", getLobColumns())
                .put("transaction", transactionDataStruct)
                .put("unique", this.primaryKeyStruct)
                .put("data", this.dataStruct)
                .put("before", this.beforeDataStruct);
        if (heartbeatIdentifier != null) {
            return cdcSchema.put("HEARTBEAT_IDENTIFIER",heartbeatIdentifier);
        }
        return cdcSchema;
    }

    /**
     * The argument is the source table name. Example: with mapping orders -> {orders, orders_p1},
     * orders_p1 gives table orders and partition orders_p1, while orders gives a null partition.
     * The first matching entry wins.
     */
    private void resolveTableAndPartition(String partition) {
        for (Map.Entry<String, Set<String>> tablePartition : processor.getTablePartitions().entrySet()) {
            if (tablePartition.getValue().contains(partition)) {
                String table = tablePartition.getKey();
                this.tableName = table;
                if (!partition.equalsIgnoreCase(table)) {
                    this.partition = partition;
                } else {
                    this.partition = null;
                }
                break;
            }
        }
    }

    /**
     * The Kafka Connect Timestamp schema takes a java.util.Date, which java.sql.Timestamp is.
     */
    private Timestamp getTimeStamp(Struct value) {
        Long time = value.getStruct("source").getInt64("ts_ms");
        return new Timestamp(time);
    }

    private String getTableName(Struct value) {
        return value.getStruct("source").getString("table");
    }

    private String getSegOwner(Struct value) {
        return value.getStruct("source").getString("schema");
    }

    /**
     * Comma-joined LOB column names in HashMap iteration order, or null when there are none.
     */
    private String getLobColumns() {
        String lobColumns = null;
        if (lobColumnInfo != null && !lobColumnInfo.isEmpty()) {
            lobColumns = String.join(",", lobColumnInfo.keySet());
        }
        return lobColumns;
    }
}
