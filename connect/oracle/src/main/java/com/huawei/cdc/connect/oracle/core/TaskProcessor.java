/*
 * Prepares and holds the per-connector state that every task of an Oracle LogMiner source
 * connector shares. The first init call opens a schema connection and checks supplemental logging,
 * the container and the charsets. It then picks the qualified tables from the whitelist and
 * blacklist, gives each table segment a Kafka topic and partition, creates the topics, captures
 * DDL asynchronously if asked to, and loads the table schemas. Later init calls only register
 * their task id; waitForPreProcessing blocks until that first preProcess ends. At runtime, lookups
 * such as getTopicPartition, getTableDetails and shouldBeMasked read the maps that preProcess
 * filled, and detach calls reset once no task ids remain.
 */
package com.huawei.cdc.connect.oracle.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.common.metadata.cache.CacheUtil;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.WhitelistBlacklistHandler;
import com.huawei.cdc.connect.oracle.config.ConnectorConfig;
import com.huawei.cdc.connect.oracle.logminer.processor.TableDetails;
import com.huawei.cdc.connect.oracle.logminer.util.LogMinerUtil;
import com.huawei.cdc.connect.oracle.logminer.util.OracleLogMinerSchema;
import com.huawei.cdc.connect.oracle.logminer.util.OracleUtil;
import com.huawei.cdc.connect.oracle.models.TopicPartition;
import com.huawei.cdc.parser.java.oracle.OracleDDLParser;
import com.huawei.cdc.parser.operations.Operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessor {
    private static final Logger log = LoggerFactory.getLogger(TaskProcessor.class);
    /**
     * Guards taskIds and the live check, so registering a task and claiming first-time
     * initialization cannot interleave between threads.
     */
    private final Object taskLock = new Object();

    /**
     * One-shot gate counted down in init's finally block after preProcess, whether it succeeded or
     * failed; waitForPreProcessing blocks on it.
     */
    private final CountDownLatch latch;
    /**
     * Becomes true as soon as one init call claims initialization and stays true until reset; any
     * init that sees true returns without running preProcess.
     */
    private final AtomicBoolean live;

    /**
     * Serializes lazy topic assignment in getTopicPartition, so each new table takes exactly one
     * partition number and triggers one topic alter.
     */
    private final Object topicLock = new Object();
    private static final String ORACLE_11 = "11.";
    /**
     * Fixed source partition and offset attached to every DDL record built in storeDDLRecord; the
     * offset is always "0".
     */
    private final Map<String, String> ddlSourcePartition = Collections.singletonMap("logminer", "ddl");
    private final Map<String, String> ddlSourceOffset = Collections.singletonMap("source-offset", "0");
    /**
     * Unbounded queue that the asynchronous schema capture in processDDL fills with DDL records.
     */
    public LinkedBlockingQueue<SourceRecord> ddlRecordQueue = new LinkedBlockingQueue<>();
    TopicCreation topicCreation = new TopicCreation();
    private boolean isRestServerConfigured;
    private String connectorName;
    private CacheUtil cacheUtil;
    /**
     * Ids of tasks registered through init with source "TASK"; detach removes them and triggers
     * reset once the set is empty.
     */
    private Set<String> taskIds = new HashSet<>();
    private String dbCharSet;
    private String dbNcharSet;
    private String encodingCharSet;
    private String nEncodingCharSet;
    private Connection connection = null;
    private List<String> objectIds;
    private ConnectorConfig config;
    private String globalTopic;
    private boolean heartbeatEnabled;
    private ConnectorClient connectorClient;
    /**
     * Stays -1 unless processHeartbeatMonitoring finds heartbeat monitoring enabled.
     */
    private int heartbeatFrequency = -1;
    /**
     * Maps an upper-cased table name to the upper-cased columns from the "table.alt.pk" setting;
     * stays null when that setting is blank, unparseable or an empty array.
     */
    private Map<String, Set<String>> altPrimaryColMap;
    /**
     * A null value means the setting was blank; shouldBeMasked returns false whenever the user set
     * or the blacklist is null.
     */
    private Set<String> deleteSpecialUsers = null;
    private Set<String> deleteWhiteList = null;
    private Set<String> deleteBlackList = null;
    private TableSchemaRepo schemaRepo;
    /**
     * Stays -1 for a non-multitenant database; getContainerName fills it from the PDB name
     * otherwise.
     */
    private int containerId = -1;
    /**
     * Next free partition number on the global topic. The "$DDL" entry and each segment of an
     * unmapped table each take one, so after processTables it equals the global topic's partition
     * count. Example: $DDL takes 0 and two unmapped segments take 1 and 2, leaving 3.
     */
    private int globalTopicCount = 0;
    /**
     * Keyed by segment name ("TABLE", "TABLE,PARTITION" or "TABLE,PARTITION,SUBPARTITION") or by
     * "$DDL", giving the topic and partition the segment's records go to.
     */
    private ConcurrentHashMap<String, TopicPartition> topicMap;
    /**
     * Used as a set: the keys are schema tables excluded by the whitelist or blacklist, and the
     * values are empty strings.
     */
    private ConcurrentHashMap<String, String> ignoredTablesMap;
    /**
     * Maps the decimal object id of a table, partition or subpartition to its table name.
     */
    private Map<String, String> objectTableMap;
    /**
     * Topic name to partition count, passed to createOrAlterTopic.
     */
    private ConcurrentHashMap<String, Integer> topicInfo;
    /**
     * Topic name to its configured noOfPartitions; created only when multiple partitions are
     * enabled and otherwise left null, which isMultiplePartitionsTopic handles.
     */
    private Map<String, Integer> multiplePartitionsTopic;
    /**
     * "CONNECTOR" or "TASK", as passed to init; only "CONNECTOR" runs the schema DDL capture.
     */
    private String source;
    /**
     * Set when the database version string starts with "11.".
     */
    private boolean isGisDbVersion;
    public String databaseTimezone;

    /**
     * Object ids of indexes on the captured tables, filled by processIndexForTables; processDDL
     * keeps index DDL only for these ids.
     */
    private final Set<String> indexIds = new HashSet<>();
    /**
     * Qualified tables actually found by the object query in processTables.
     */
    private final Set<String> tablesSet = new HashSet<>();
    /**
     * The asynchronous DDL capture checks this on every row; clearing it ends the loop and skips
     * the success status update.
     */
    public volatile boolean isConnectorRunning = true;
    /**
     * Volatile and set before the latch is counted down, so waitForPreProcessing sees the failure
     * once it wakes.
     */
    private volatile boolean preProcessFailed;

    /**
     * Creates only the latch and the live flag; all connector state is filled by init.
     */
    TaskProcessor() {
        this.latch = new CountDownLatch(1);
        this.live = new AtomicBoolean(false);
    }

    public String getDatabaseTimezone(){
        return databaseTimezone;
    }

    /**
     * Does nothing when no cache was created, which happens when the job execution id is "-1".
     */
    public void deleteCdlCache(){
        if (cacheUtil != null) {
            cacheUtil.deleteTopic();
        }
    }

    public void deleteDdlTopic(String deletedConnector){
        topicCreation.deleteDdlTopic(deletedConnector);
    }

    /**
     * Drops references to all connector state and closes the cache producer. Because taskIds
     * becomes null, detach then does nothing and getAssociatedTasks reports "No".
     */
    void invalidate()
    {
        dbCharSet = null;
        dbNcharSet = null;
        encodingCharSet = null;
        nEncodingCharSet = null;
        connection = null;
        objectIds = null;
        config = null;
        globalTopic = null;
        altPrimaryColMap = null;
        deleteWhiteList = null;
        deleteBlackList = null;
        deleteSpecialUsers = null;
        schemaRepo = null;
        topicMap = null;
        ignoredTablesMap = null;
        objectTableMap = null;
        topicInfo = null;
        taskIds = null;
        if(cacheUtil != null) {
            cacheUtil.closeProducer();
            cacheUtil = null;
        }
        isGisDbVersion = false;
    }

    public boolean getIsGisDbVersion(){
        return isGisDbVersion;
    }

    public String getGlobalTopic() {
        return globalTopic;
    }

    public String getDbCharSet() {
        return dbCharSet;
    }

    public String getDbNcharSet() {
        return dbNcharSet;
    }

    public String getEncodingCharSet() {
        return encodingCharSet;
    }

    public String getnEncodingCharSet() {
        return nEncodingCharSet;
    }

    public List<String> getObjectIds() {
        return objectIds;
    }

    public int getContainerId() {
        return containerId;
    }

    public Map<String, String> getObjectTableMap() {
        return objectTableMap;
    }

    /**
     * Valid only after preProcess has filled ignoredTablesMap.
     */
    public boolean isTableIgnored(String table) {
        return ignoredTablesMap.containsKey(table);
    }

    public boolean isTimeZoneRequired() {
        return config.isTimeZoneRequired();
    }

    /**
     * Double-checked lookup: a table already mapped is returned without locking. Otherwise, under
     * topicLock, the check is repeated, the table takes the next global partition and the topic is
     * altered to the new count, so the partition exists before any record is sent. Example: count
     * 5 gives the table partition 5 and sets topicInfo to 6. A topic failure is rethrown as
     * ConnectException, but the map entry stays in place.
     */
    public TopicPartition getTopicPartition(String table) {
        if (!topicMap.containsKey(table)) {
            synchronized (topicLock) {
                if (topicMap.containsKey(table)) {
                    return topicMap.get(table);
                }
                topicMap.put(table, new TopicPartition(globalTopic, globalTopicCount++));
                topicInfo.put(globalTopic, globalTopicCount);
                try {
                    topicCreation.createOrAlterTopic(topicInfo);
                } catch (Exception e) {
                    throw new ConnectException(e);
                }
            }
        }
        return topicMap.get(table);
    }

    /**
     * For a renamed table, the new name reuses the old name's TopicPartition, so rows after the
     * rename stay on the same partition; the old key is kept. An unknown old name gets a fresh
     * assignment for the new name.
     */
    public TopicPartition getTopicPartition(String oldTable, String newTable) {
        if (!topicMap.containsKey(oldTable)) {
            return getTopicPartition(newTable);
        }

        TopicPartition topicPartition = topicMap.get(oldTable);
        topicMap.put(newTable, topicPartition);
        return topicPartition;
    }

    public boolean isMultiplePartitionsTopic(String topic) {
        if (multiplePartitionsTopic != null) {
            return multiplePartitionsTopic.containsKey(topic);
        }
        return false;
    }


    public boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    public int getHeartbeatInterval() {
        return heartbeatFrequency;
    }

    /**
     * Writes three per-task counters to the cache; a submission id of "-1" means no job tracking,
     * and nothing is written.
     */
    public void updateMetrics(String taskId, int table, long count, long data, String submissionId) {
        if (!"-1".equals(submissionId)) {
            cacheUtil.put("cdc-records-" + taskId, String.valueOf(count));
            cacheUtil.put("cdc-tables-" + taskId, String.valueOf(table));
            cacheUtil.put("cdc-data-" + taskId, String.valueOf(data));
        }
    }

    /**
     * Uses a separate short-lived connection, not the schema connection; if several rows came back
     * the last would win. Errors are logged and rethrown, and preProcess wraps them in
     * ConnectException.
     */
    public void getDatabaseTimeZone() throws SQLException {
        try (Connection connection = OracleUtil.getConnection(config);
             PreparedStatement statement = connection.prepareStatement("select dbtimezone from dual");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                databaseTimezone = resultSet.getString(1);
            }
        } catch (Exception e){
            log.error("Error getting database timezone from Oracle", e);
            throw e;
        }
    }

    public void postHeartbeat(HeartbeatData data) {
        connectorClient.createSourceHeartbeat(data);
    }

    /**
     * Reports only when a REST server is configured and the submission id is not "-1".
     */
    public void postError(String severity, String status, Exception exception, String submissionId) {
        if (isRestServerConfigured && !"-1".equals(submissionId)) {
            connectorClient.postError("oracle", submissionId, severity, status, exception);
        }
    }

    /**
     * Names starting with "BIN$" are Oracle recycle-bin objects, so no schema reload is done for
     * them.
     */
    public void reloadTable(long scn, String table) {
        if (!table.startsWith("BIN$")) {
            schemaRepo.reloadTable(scn, table);
        }
    }

    public TableDetails getTableDetails(String table, long scn) {
        return schemaRepo.getTableDetails(table, scn);
    }

    public boolean isLatestVersionPresent(String table, long scn) {
        return schemaRepo.isLatestPresent(scn, table);
    }

    /**
     * tableId is an object id; ids not in objectTableMap give false instead of a schema lookup.
     */
    public boolean isLOBColumnsPresent(String tableId, long scn) {
        if (!isValidTable(tableId)) {
            return false;
        }
        TableDetails details = getTableDetails(objectTableMap.get(tableId), scn);
        return details.containsLobFields();
    }

    private boolean isValidTable(String tableId) {
        if (objectTableMap.get(tableId) == null) {
            return false;
        }
        return true;
    }

    public boolean isGisPresent(String tableId, long scn) {
        if (!isValidTable(tableId)) {
            return false;
        }
        TableDetails details = getTableDetails(objectTableMap.get(tableId), scn);
        return details.containsSpatialFields();
    }

    /**
     * Splits each comma-separated setting into a set. Only the user names are upper-cased, with
     * the English locale; the blacklist and whitelist patterns are kept exactly as written.
     */
    private void processDelete() {
        if (StringUtils.isNotBlank(config.getDeleteUser()))
            deleteSpecialUsers = Arrays.stream(config.getDeleteUser().toUpperCase(Locale.ENGLISH).split(","))
                    .collect(Collectors.toSet());


        if (StringUtils.isNotBlank(config.getDeleteBlacklist()))
            deleteBlackList = Arrays.stream(config.getDeleteBlacklist().split(","))
                    .collect(Collectors.toSet());

        if (StringUtils.isNotBlank(config.getDeleteWhitelist()))
            deleteWhiteList = Arrays.stream(config.getDeleteWhitelist().split(","))
                    .collect(Collectors.toSet());
    }

    /**
     * Returns true only when the user is a configured delete user, the table matches some
     * blacklist pattern, and no whitelist pattern matches it. The user is compared as given, so it
     * must already be upper-case to match the upper-cased set. A table matching both a blacklist
     * and a whitelist pattern is not masked.
     */
    public boolean shouldBeMasked(String table, String user) {
        if (deleteSpecialUsers == null || !deleteSpecialUsers.contains(user) || deleteBlackList == null
                || StringUtils.isBlank(table) || StringUtils.isBlank(user)) {
            return false;
        }
        boolean result = deleteBlackList.stream().anyMatch((pattern) -> WhitelistBlacklistHandler.match(table, pattern));
        if (result && deleteWhiteList != null) {
            result = deleteWhiteList.stream().noneMatch((pattern) -> WhitelistBlacklistHandler.match(table, pattern));
        }
        return result;
    }

    /**
     * Lists every table, partition and subpartition object of the schema, in the container when
     * multitenant. It skips tables that are not qualified, records each kept object id with its
     * table, and maps each segment to a topic partition. A partitioned table therefore yields
     * several rows and several topicMap entries.
     */
    private void processTables(Set<String> tables, Map<String, String> tableTopicMap) {
        try (final PreparedStatement ps =
                     (config.getMultitenant() ? connection.prepareStatement("SELECT distinct dbo.object_id, dbo.object_name TABLE_NAME, decode(dbo.object_type, 'TABLE PARTITION', dbo.object_name || ',' || dbo.SUBOBJECT_NAME, 'TABLE SUBPARTITION', dbo.object_name || ',' || dbs.partition_name || ',' || dbo.SUBOBJECT_NAME, dbo.object_name) SEG_NAME FROM cdb_objects dbo,  cdb_tab_subpartitions dbs WHERE dbo.owner = '$SCHEMA' AND dbo.con_id = $CONID AND dbs.subpartition_name (+)= dbo.SUBOBJECT_NAME AND dbo.object_type IN ('TABLE', 'TABLE PARTITION', 'TABLE SUBPARTITION') ORDER BY dbo.object_id"
                .replace("$SCHEMA", config.getSchema())
                .replace("$CONID", String.valueOf(containerId))) :
                connection.prepareStatement("SELECT distinct dbo.object_id, dbo.object_name TABLE_NAME, decode(dbo.object_type, 'TABLE PARTITION', dbo.object_name || ',' || dbo.SUBOBJECT_NAME, 'TABLE SUBPARTITION', dbo.object_name || ',' || dbs.partition_name || ',' || dbo.SUBOBJECT_NAME, dbo.object_name) SEG_NAME FROM dba_objects dbo,  dba_tab_subpartitions dbs WHERE dbo.owner = '$SCHEMA' AND dbs.subpartition_name (+)= dbo.SUBOBJECT_NAME AND dbo.object_type IN ('TABLE', 'TABLE PARTITION', 'TABLE SUBPARTITION') ORDER BY dbo.object_id"
                        .replace("$SCHEMA", config.getSchema())));
             final ResultSet rs = ps.executeQuery()) {
            // The DDL entry takes the first global partition, 0 after initConnectorData, so
            // unmapped tables start at partition 1.
            TopicPartition ddlTopicPartition = new TopicPartition(globalTopic, globalTopicCount++);
            topicMap.put("$DDL", ddlTopicPartition);

            // Counts partitions per mapped topic. In the default branch, each segment mapped to a
            // topic takes that topic's next number. Example: a table with three segment rows
            // mapped to topic X gets partitions 0, 1 and 2, and X's count becomes 3.
            Map<String, Integer> topicPartitionMap = new HashMap<>();
            try {
                while (rs.next()) {
                    final String tableName = rs.getString("TABLE_NAME");
                    if (!tables.contains(tableName)) {
                        continue;
                    }
                    tablesSet.add(tableName);
                    final String objectId = String.valueOf(rs.getLong("OBJECT_ID"));
                    final String segName = rs.getString("SEG_NAME");
                    objectIds.add(objectId);
                    objectTableMap.put(objectId, tableName);
                    if (tableTopicMap.containsKey(tableName)) { // Table to Topic Mapping
                        final String topicName = tableTopicMap.get(tableName);
                        // For a multiple-partitions topic, every segment's TopicPartition carries
                        // the configured partition count, and that count is recorded as the
                        // topic's size.
                        if (config.isMultiplePartition() && multiplePartitionsTopic.containsKey(topicName)) {
                            topicMap.put(segName, new TopicPartition(topicName, multiplePartitionsTopic.get(topicName)));
                            topicPartitionMap.put(topicName, multiplePartitionsTopic.get(topicName));
                        } else {
                            int partitionId = topicPartitionMap.getOrDefault(topicName, 0) ;
                            topicMap.put(segName, new TopicPartition(topicName, partitionId++));
                            topicPartitionMap.put(topicName, partitionId);
                        }
                    } else {
                        topicMap.put(segName, new TopicPartition(globalTopic, globalTopicCount++));
                    }
                }
                // Counts are only recorded here; the topics are created later in preProcess.
                topicInfo.putAll(topicPartitionMap);
                topicInfo.put(globalTopic, globalTopicCount);

            } catch (SQLException sqlException) {
                // handleException closes the connection and throws ConnectException, which the
                // outer catch does not intercept because it only catches SQLException.
                handleException(sqlException);
            }
        } catch (SQLException e) {
            handleException(e);
        }
        // Reached only when no exception was thrown; it fills indexIds before processDDL needs
        // them.
        processIndexForTables(tablesSet, indexIds);
    }

    public Set<String> getIndexIds() {
        return indexIds;
    }

    public Set<String> getTables() {
        return tablesSet;
    }

    /**
     * Quotes each table name and queries in batches. Example: 2500 tables run as 1000, 1000 and
     * 500. An empty set returns early, so no query is built with an empty IN list. An error while
     * reading rows aborts through handleException; an error while preparing or closing is only
     * logged, and the next batch still runs.
     */
    public void processIndexForTables(Set<String> tablesSet, Set<String> indexIds) {
        if (tablesSet.size() == 0) {
            return;
        }
        List<String> quotedTables = tablesSet.stream().map(s-> "'" + s + "'").collect(Collectors.toList());
        // Oracle allows at most 1000 items in an IN list, so the tables are queried in groups.
        for (int i = 0; i < quotedTables.size(); i += 1000) {
            String tablesString = String.join(",", quotedTables.subList(i, Math.min(i + 1000, quotedTables.size())));
            try (final PreparedStatement ps =
                        connection.prepareStatement(
                    "SELECT DISTINCT dbo.object_id FROM dba_objects dbo, DBA_IND_COLUMNS dbi WHERE dbi.index_name = dbo.OBJECT_NAME AND DBI.TABLE_OWNER = DBO.OWNER AND dbo.OBJECT_TYPE = 'INDEX' AND dbi.TABLE_OWNER = '$SCHEMA' AND DBI.TABLE_NAME IN ($TABLES)"
                    .replace("$SCHEMA", config.getSchema())
                    .replace("$TABLES", tablesString));
                 final ResultSet rs = ps.executeQuery()) {
                try {
                    while (rs.next()) {
                        final String objectId = String.valueOf(rs.getLong("OBJECT_ID"));
                        if (StringUtils.isNotBlank(objectId)) {
                            indexIds.add(objectId);
                        }
                    }
                } catch (SQLException sqlException) {
                    handleException(sqlException);
                }
            } catch (SQLException e) {
                log.error("Error initializing or closing resources", e);
            }
        }
    }

    /**
     * Logs, closes the connection and client, then throws ConnectException with the message
     * appended directly to "Error processing tables".
     */
    private void handleException(SQLException e) {
        String msg = "Error processing tables";
        log.error(msg, e);
        stop();
        throw new ConnectException(msg + e.getMessage());
    }

    /**
     * Parses the mapping as a JSON array of objects with "topicName", a comma-separated
     * "tableName" (upper-cased) and an optional "noOfPartitions". It returns table name to topic.
     * Blank or invalid JSON, or an empty array, gives an empty map, so every table falls back to
     * the global topic.
     */
    private Map<String, String> processTopicTables(String topic, Set<String> tables) {
        Map<String, String> tableTopicMap = new HashMap<>();
        if (StringUtils.isBlank(topic)) {
            log.info("Topic Table Mapping is Empty. Discarding...");
            return tableTopicMap;
        }
        JsonElement topicJsonElement = null;
        try {
            topicJsonElement = JsonParser.parseString(topic);
        } catch (JsonSyntaxException e) {
            log.error("Error in parsing Topic Configuration: {}. Discarding topic table mapping", topic, e);
        }
        if (topicJsonElement == null) {
            log.info("Topic Config is Empty. Discarding...");
            return tableTopicMap;
        }
        JsonArray topicsJsonArray = topicJsonElement.getAsJsonArray();
        if (topicsJsonArray.size() == 0) {
            log.info("Topic Config is Empty. Discarding...");
            return tableTopicMap;
        }
        Set<String> topics = new HashSet<>();
        Set<String> mappedTables = new HashSet<>();
        for (int i = 0; i < topicsJsonArray.size(); i++) {
            JsonObject topicsJson = topicsJsonArray.get(i).getAsJsonObject();
            String topicName = topicsJson.get("topicName").getAsString();
            String tableNames = topicsJson.get("tableName").getAsString().toUpperCase();
            // These checks run before the skip checks below, so a bad partition entry aborts init
            // even when it would otherwise be skipped. A multiple-partitions topic must map
            // exactly one table and have more than one partition.
            if (config.isMultiplePartition()
                    && topicsJson.has("noOfPartitions")) {
                int noOfPartition = topicsJson.get("noOfPartitions").getAsInt();
                if (tableNames.split(",").length>1) {
                    log.error(
                            "Error in parsing Table Topic Mapping. Multiple Partitions per topic strategy can have only one table to that topic");
                    throw new ConnectException(
                            "Error in parsing Table Topic Mapping. Multiple Partitions per topic strategy can have only one table to that topic");
                }
                if (noOfPartition <= 1) {
                    log.error(
                            "Error in Parsing Table Topic Mapping. Number of Partition should be greater than 1 .");
                    throw new ConnectException(
                            "Error in Parsing Table Topic Mapping. Number of Partition should be greater than 1 .");
                }
                multiplePartitionsTopic.put(topicName, noOfPartition);
            }
            if (StringUtils.isBlank(topicName) || StringUtils.isBlank(tableNames)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. Topic or table value is empty", i);
                continue;
            }
            if ("*".equals(tableNames)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. \"*\" cannot be assigned ", i);
                continue;
            }
            // The global topic is reserved for unmapped tables and cannot be the target of a
            // mapping.
            if (globalTopic.equalsIgnoreCase(topicName)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. Global topic name cannot be used", i);
                continue;
            }
            // Each topic may appear once; a later entry naming the same topic is skipped entirely.
            if (topics.contains(topicName)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. Topic already mapped", i);
                continue;
            }
            addValidTopicTables(i, tableNames, tables, mappedTables, topicName, topics, tableTopicMap);
        }
        return tableTopicMap;
    }

    /**
     * Accepts each table name only if it is qualified and not already mapped, so the first mapping
     * of a table wins. The topic is marked used only when at least one of its tables is accepted,
     * so a topic whose tables were all rejected can still appear in a later entry.
     */
    private void addValidTopicTables(int i, String tableNames, Set<String> tables, Set<String> mappedTables,
            String topicName, Set<String> topics, Map<String, String> tableTopicMap) {
        int index = i;
        Arrays.stream(tableNames.split(","))
            .forEach(s -> {
                boolean valid = true;
                if (!tables.contains(s)) {
                    log.info(
                            "Skipping table entry at index {} in Topic Table Mapping. Table is not present "
                                    + "in the schema or does not match the current configuration",
                            index);
                    valid = false;
                }
                if (mappedTables.contains(s)) {
                    log.info(
                            "Skipping table entry {} for topic {} at index {} in Topic Table Mapping. "
                                    + "Table already mapped",
                            s, topicName, index);
                    valid = false;
                }
                if (valid) {
                    tableTopicMap.put(s, topicName);
                    mappedTables.add(s);
                    topics.add(topicName);
                }
            });
    }

    /**
     * In a multitenant database the lookup is restricted to the container id; an SQLException
     * closes resources and aborts with IllegalArgumentException.
     */
    private Set<String> getTables(String schema) {
        try {
            Set<String> tables;
            if (config.getMultitenant()) {
                tables = new HashSet<>(OracleUtil.getTables(connection, schema, String.valueOf(containerId)));
            } else {
                tables = new HashSet<>(OracleUtil.getTables(connection, schema));
            }
            return tables;
        } catch (SQLException e) {
            log.error("Error at getting tables ", e);
            stop();
            throw new IllegalArgumentException("Error retrieving table information - " + e.getLocalizedMessage());
        }
    }

    /**
     * True when the pattern contains any wildcard from OracleLogMinerSchema.WILDCARDS.
     */
    private boolean isPattern(String pattern) {
        for (String c: OracleLogMinerSchema.WILDCARDS) {
            if (pattern.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whitelist and blacklist default to "*" and "". Wildcard whitelist patterns are matched
     * against table names, while plain names are upper-cased and kept if the table exists. The
     * blacklist removes tables only from the pattern-matched set, and the plain names are added
     * afterwards. Example: whitelist "EMP" with a blacklist pattern that matches EMP still
     * qualifies EMP. Every other schema table goes into ignoredTablesMap.
     */
    private Set<String> getQualifiedTables(Map<String, String> configMap) {
        String whitelist = configMap.getOrDefault("whitelist", "*");
        String blacklist = configMap.getOrDefault("blacklist", "");
        Set<String> tables = getTables(configMap.get("schema"));
        // With no filters every table qualifies and none are marked ignored.
        if ("*".equals(whitelist) && "".equals(blacklist)) {
            return tables;
        }

        Set<String> whiteListWithoutWildcard = new HashSet<>();
        Set<String> qualifiedTables = new HashSet<>();

        if (!"*".equals(whitelist)) {
            String[] whitePatterns = whitelist.split(",");
            Arrays.stream(whitePatterns).forEach(pattern -> {
                boolean isPattern = isPattern(pattern);
                if (isPattern) {
                    for (String table : tables) {
                        if (WhitelistBlacklistHandler.match(table, pattern)) {
                            qualifiedTables.add(table);
                        }
                    }
                } else {
                    // Plain names are compared upper-cased, while wildcard patterns are passed to
                    // the matcher as written.
                    if (tables.contains(pattern.toUpperCase())) {
                        whiteListWithoutWildcard.add(pattern.toUpperCase());
                    }
                }
            });
        } else {
            qualifiedTables.addAll(tables);
        }

        if (!"".equals(blacklist)) {
            String[] blackPatterns = blacklist.split(",");
            Arrays.stream(blackPatterns).forEach(
                    pattern -> qualifiedTables.removeIf(table -> WhitelistBlacklistHandler.match(table, pattern))
        );
        }
        qualifiedTables.addAll(whiteListWithoutWildcard);

        tables.stream().filter(t -> !qualifiedTables.contains(t)).forEach(s -> {
            ignoredTablesMap.put(s, "");
        });

        return qualifiedTables;
    }

    /**
     * Parses the DDL; an unrecognized statement is logged and reported as a LOW error, and no
     * record is made. Otherwise it wraps owner, object name, operation, raw SQL and the parsed
     * struct in a record whose schema is named schema.object.operation, sent to the DDL topic. If
     * the put is interrupted, the record is dropped after a debug log.
     */
    private void storeDDLRecord(OracleDDLParser ddlParser, String objectName, String ddl) {
        Operation ddlOperation = ddlParser.parseStatement(ddl, config.getSchema());
        if (ddlOperation == null) {
            log.info("Unrecognized DDL statement in schema replication: {}", ddl);
            postError("LOW", "RUNNING", new Exception("DDL not recognized: " + ddl),
                    config.getJobExecutionId());
            return;
        }
        Struct result = ddlOperation.toStruct();
        Schema schema = SchemaBuilder.struct().name(
                config.getSchema() + "." + objectName + "." + ddlOperation.getOperation())
                .field("SEG_OWNER", Schema.STRING_SCHEMA)
                .field("TABLE_NAME", Schema.STRING_SCHEMA)
                .field("OPERATION", Schema.STRING_SCHEMA)
                .field("SQL_REDO", Schema.STRING_SCHEMA)
                .field("data", result.schema())
                .build();
        Struct struct = new Struct(schema)
                .put("SEG_OWNER", config.getSchema())
                .put("TABLE_NAME", objectName)
                .put("OPERATION", ddlOperation.getOperation())
                .put("SQL_REDO", ddl)
                .put("data", result);
        SourceRecord sourceRecord = new SourceRecord(
                ddlSourcePartition,
                ddlSourceOffset,
                getDDLTopicName(),
                schema,
                struct );
        try {
            ddlRecordQueue.put(sourceRecord);
        } catch (InterruptedException e) {
            log.debug(e.getMessage());
        }
    }

    /**
     * The same name is registered in topicInfo with one partition once the DDL capture finishes.
     */
    private String getDDLTopicName() {
        return CommonConfiguration.CDL_SCHEMA_DDL + "_" + connectorName;
    }

    /**
     * Runs only for source "CONNECTOR" with auto-create enabled. It fetches GET_DDL output for
     * every table and index of the schema and keeps rows whose object is a qualified table or
     * whose id is an index of one. The query runs asynchronously on the common pool, so preProcess
     * goes on without waiting.
     */
    private void processDDL(Set<String> tables) {
        if ("CONNECTOR".equals(source) && config.isAutoCreate()) {
            log.info("Schema capture started");
            OracleDDLParser ddlParser = new OracleDDLParser();
            String query;
            if (config.getMultitenant()) {
                query = "SELECT OBJECT_ID, OBJECT_NAME, OBJECT_TYPE, dbms_metadata.GET_DDL(object_type, object_name, owner) DDL FROM cdb_objects WHERE owner = '$SCHEMA' AND con_id = $CONID AND OBJECT_TYPE IN ('TABLE', 'INDEX')"
                        .replace("$SCHEMA", config.getSchema())
                        .replace("$CONID", String.valueOf(containerId));
            } else {
                query =
                        "SELECT OBJECT_ID, OBJECT_NAME, OBJECT_TYPE, dbms_metadata.GET_DDL(object_type, object_name, owner) DDL FROM dba_objects WHERE owner = '$SCHEMA' AND OBJECT_TYPE IN ('TABLE', 'INDEX')"
                        .replace("$SCHEMA", config.getSchema());
            }
            // The background task uses the shared schema connection, so stop closing that
            // connection ends the loop with an SQLException.
            CompletableFuture.runAsync(() -> {
                try (PreparedStatement statement = connection.prepareCall(query);
                     ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next() && isConnectorRunning) {
                        String objectName = resultSet.getString("OBJECT_NAME");
                        if (!tables.contains(objectName)
                                && !indexIds.contains(String.valueOf(resultSet.getLong("OBJECT_ID")))) {
                            continue;
                        }
                        String ddl = resultSet.getString("DDL");
                        storeDDLRecord(ddlParser, objectName, ddl);
                    }
                    // Skipped when the connector stopped mid-capture, so a partial capture is
                    // never reported as SUCCESS.
                    if(isConnectorRunning){
                        CommonUtil.updateSchemaAutoCreationStatus(config.getConnectorName(), "SUCCESS");
                        log.info("Schema capture ended");
                        topicInfo.put(CommonConfiguration.CDL_SCHEMA_DDL + "_" + connectorName, 1);
                    }

                } catch (SQLException e) {
                    // SQL failures mark schema auto-creation as FAILED; records already queued
                    // stay in ddlRecordQueue.
                    log.error("Error mining DDL", e);
                    CommonUtil.updateSchemaAutoCreationStatus(config.getConnectorName(), "FAILED");
                }
            });
        }
    }

    /**
     * A task registers its id even when initialization has already happened, so detach can count
     * it later. The caller that flips live to true runs the full setup; any other caller returns
     * at once and must call waitForPreProcessing before using the state. If preProcess fails, the
     * failure flag is set, resources are closed and ConnectException is thrown, and the finally
     * block releases waiters either way.
     */
    public void init(ConnectorConfig config, String source) {
        if ("TASK".equals(source)) {
            synchronized (taskLock) {
                taskIds.add(config.getIntTaskId());
                if (live.get()) {
                    // Already initialized
                    return;
                }
            }
            log.debug("Tasks {} associated with TaskProcessor {}", getAssociatedTasks(), this.hashCode());
        }

        synchronized (taskLock) {
            if (live.get()) {
                // Already initialized
                return;
            }
            live.set(true);
        }
        this.config = config;
        this.connectorName = config.getConnectorName();
        this.source = source;
        this.globalTopic = config.getGlobalTopic();
        initCache();
        setRestServer();
        initConnectorClient();
        try {
            preProcess();
        } catch (Exception e) {
            log.error("Error while topic creation.Close Schema connection ", e);
            preProcessFailed = true;
            stop();
            throw new ConnectException(e);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Returns "No" once invalidate has nulled taskIds.
     */
    private String getAssociatedTasks() {
        synchronized (taskLock) {
            if (taskIds == null) {
                return "No";
            }
            return String.join(",", taskIds);
        }

    }

    /**
     * Requires primary-key supplemental logging; a missing entry counts as "NO", which aborts
     * init.
     */
    private void testLogLevel() throws IllegalArgumentException {
        try {
            Map<String, String> logLevelMap = OracleUtil.getSupplementLogLevel(connection);
            String primaryKeyLogLevel = logLevelMap.getOrDefault("SUPPLEMENTAL_LOG_DATA_PK", "NO");
            if ("NO".equalsIgnoreCase(primaryKeyLogLevel)) {
                stop();
                throw new IllegalArgumentException("Supplementary Log Level is not set at Primary Key Level");
            }
        } catch (SQLException e) {
            log.error("Error at log miner connector ", e);
            stop();
            throw new IllegalArgumentException("Error retrieving log level - " +
                    e.getLocalizedMessage() + ". Check logging level");
        }
    }

    /**
     * Only multitenant configs look up the container; -1 means the PDB name was not found.
     */
    private void getContainerName() throws IllegalArgumentException {
        if (config.getMultitenant()) {
            try {
                int containerId = OracleUtil.getContainerId(connection, config.getPdbName());
                if (containerId == -1) {
                    stop();
                    throw new IllegalArgumentException("Container does not exist for the pdb. Please check \"pdb.name\"");
                }
                this.containerId = containerId;
            } catch (SQLException e) {
                log.error("Error at log miner connector ", e);
                stop();
                throw new IllegalArgumentException("Error retrieving container name - " +
                        e.getLocalizedMessage() + ". Check pdb name");
            }
        }
    }

    /**
     * Runs only when DDL capture is enabled; a failed dictionary build is logged and init
     * continues.
     */
    private void buildDictionary() {
        if (config.isDDLEnabled()) {
            try {
                log.info("Building data dictionary");
                LogMinerUtil.buildDictionary(connection, config.getDdlFileName(), config.getDdlFileLocation());
                log.info("Completed data dictionary build");
            } catch (SQLException e) {
                log.error("Error building data dictionary", e);
            }
        }
    }

    /**
     * Keeps an existing connection; otherwise opens one and logs the database version.
     */
    private void setSchemaConnection() throws IllegalArgumentException {
        if (connection != null) {
            return;
        }
        try {
            connection = OracleUtil.getConnection(config);
            log.info("Database Version: {}",OracleUtil.getDbVersion(connection));
        } catch (SQLException e) {
            log.error("Error at log miner connector ", e);
            stop();
            throw new IllegalArgumentException("Unable to connect to database - " +
                    e.getLocalizedMessage() + ". Check DB connection details");
        }
    }

    /**
     * Only sets the flag to true; invalidate clears it.
     */
    private void setIsGisDbVersion(){
        try{
            if(OracleUtil.getDbVersion(connection).startsWith(ORACLE_11)){
                isGisDbVersion = true;
            }
        }
        catch (SQLException e) {
            log.error("Error at log miner connector ", e);
            stop();
            throw new IllegalArgumentException("Unable to connect to database - " +
                    e.getLocalizedMessage() + ". Check DB connection details");
        }
    }

    /**
     * "default" is replaced by the database charset. A null result aborts init, and a non-blank
     * value outside AL16UTF16, UTF8 and AL32UTF8 aborts too. Example: "default" on an AL32UTF8
     * database gives AL32UTF8, which is accepted. A blank value is allowed and only logged.
     */
    private void setCharSets() {
        try {
            dbCharSet = OracleUtil.getDatabaseCharset(connection);
            dbNcharSet = OracleUtil.getDatabaseNationalCharset(connection);
        } catch (SQLException e) {
            log.error("Error at log miner connector ", e);
            stop();
            throw new IllegalArgumentException("Error retrieving charsets from database - " +
                    e.getLocalizedMessage());
        }
        encodingCharSet = config.getEncodingType();
        if (encodingCharSet.equalsIgnoreCase("default")) {
            encodingCharSet = dbCharSet;
        }
        nEncodingCharSet = config.getNEncodingType();
        if (nEncodingCharSet.equalsIgnoreCase("default")) {
            nEncodingCharSet = dbNcharSet;
        }
        if (encodingCharSet == null) {
            stop();
            throw new IllegalArgumentException("Required Charset type charset.char is null");
        } 	
		if(nEncodingCharSet == null) {
            stop();
            throw new IllegalArgumentException("Required Charset type charset.nchar is null");
        }
        List<String> supportedEncodingTypes = Arrays.asList("AL16UTF16", "UTF8", "AL32UTF8");
        if (StringUtils.isNotBlank(encodingCharSet) && !supportedEncodingTypes.contains(encodingCharSet)) {
            stop();
            throw new IllegalArgumentException("Required Encoding type " + encodingCharSet + " is not supported");
        } 
		if (StringUtils.isBlank(encodingCharSet)) {
            log.info("Charset specified for char type is empty");
        } else {
            log.info("Charset specified for char type is {}.", encodingCharSet);
        } 
		if (StringUtils.isNotBlank(nEncodingCharSet) && !supportedEncodingTypes.contains(nEncodingCharSet)) {
            stop();
            throw new IllegalArgumentException("Required Encoding type " + nEncodingCharSet + " is not supported");
        }
        if (StringUtils.isBlank(nEncodingCharSet)) {
            log.info("Charset specified for Nchar type is empty");
        } else {
            log.info("Charset specified for Nchar type is {}.", nEncodingCharSet);
        }
    }

    /**
     * Returns null when no alternate key is configured for the table; callers must pass the
     * upper-cased table name, because the keys were upper-cased.
     */
    public Set<String> getAltPrimaryKeyCols(String table) {
        if (altPrimaryColMap == null || altPrimaryColMap.size() == 0 || !altPrimaryColMap.containsKey(table)) {
            return null;
        }
        return altPrimaryColMap.get(table);
    }

    /**
     * Reads "table.alt.pk" as a JSON array of objects with "tableName" and a comma-separated
     * "altPrimaryKey", both upper-cased. Blank column names are dropped. An entry with no columns
     * left is ignored, and a later entry for the same table replaces an earlier one. Invalid JSON
     * is logged, and the map stays null.
     */
    private void processPrimaryKeyAnnotations(Map<String, String> map) {
        String altPKAnnotation = map.get("table.alt.pk");
        if (StringUtils.isBlank(altPKAnnotation)) {
            return;
        }
        JsonElement altPKJsonElement = null;
        try {
            altPKJsonElement = JsonParser.parseString(altPKAnnotation);
        } catch (JsonSyntaxException e) {
            log.info("Error in parsing Alternate Primary Key Annotation: {}. Discarding " + altPKAnnotation);
        }
        if (altPKJsonElement == null) {
            log.info("Alternate Primary Key Annotation is Empty. Discarding...");
            return;
        }
        JsonArray altPKJsonArray = altPKJsonElement.getAsJsonArray();
        if (altPKJsonArray.size() == 0) {
            log.info("Alternate Primary Key Annotation is Empty. Discarding...");
            return;
        }
        altPrimaryColMap = new HashMap<>();
        for (int i = 0; i < altPKJsonArray.size(); i++) {
            JsonObject topicsJson = altPKJsonArray.get(i).getAsJsonObject();
            String tableName = getUpperCaseString(topicsJson, "tableName");
            String altPKCols = getUpperCaseString(topicsJson, "altPrimaryKey");
            if (StringUtils.isBlank(tableName) || StringUtils.isBlank(altPKCols)) {
                log.info("Skipping Entry at index {} in alt key mapping. Missing table or alternate primary key", i);
                continue;
            }
            Set<String> altPKColumns = new HashSet<>();
            
			Arrays.stream(altPKCols.split(",")).forEach(
                    s -> {
                        if (StringUtils.isNotBlank(s)) {
                            altPKColumns.add(s);
                        }
                    });
            if (altPKColumns.size() > 0) {
                altPrimaryColMap.put(tableName, altPKColumns);
            }
        }
    }

    /**
     * Returns null for a missing key or a JSON null value.
     */
    private static String getUpperCaseString(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString().toUpperCase();
    }

    /**
     * Blocks until init releases the latch. An interrupt closes resources, restores the interrupt
     * flag and throws. A failed preProcess is reported to every waiter as ConnectException.
     */
    public void waitForPreProcessing() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.info("Error while waiting on latch");
            stop();
            Thread.currentThread().interrupt();
            throw new ConnectException(e);
        }
        if (preProcessFailed) {
            throw new ConnectException("Pre-processing failed");
        }
    }

    /**
     * Removes the task id; when it was the last one, reset runs inside the same lock, which reset
     * re-enters because Java monitors are reentrant.
     */
    public void detach(String taskId) {
        synchronized (taskLock) {
            if (taskIds != null) {
                taskIds.remove(taskId);
                log.debug("Tasks {} associated with TaskProcessor {}", getAssociatedTasks(), this.hashCode());
                if (taskIds.isEmpty()) {
                    log.debug("Task set empty, reset called from task {}", taskId);
                    reset();
                }
            }
        }
    }

	/**
	 * Converts the given geometry expression to GML 3.1.1 with SDO_UTIL.TO_GML311GEOMETRY by
	 * placing the text directly into the SQL. If no row comes back or a read fails, the input is
	 * returned unchanged; read failures are also reported as MEDIUM errors.
	 */
	public String getOpenGIS311XML(String sdoGeometry) {
        try (
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT $CONVFUNCTION($SDOGEOMETRY) AS OPENGIS FROM DUAL"
                                .replace("$CONVFUNCTION", "SDO_UTIL.TO_GML311GEOMETRY")
                                .replace("$SDOGEOMETRY", sdoGeometry));
                ResultSet resultSet = statement.executeQuery();
        ) {
            try {
                if (resultSet.next()) {
                    sdoGeometry = resultSet.getString("OPENGIS");
                }
            } catch (SQLException sqlException) {
                log.error("Error converting SDO geometry", sqlException);
                postError("MEDIUM", "RUNNING", sqlException, config.getJobExecutionId());
            }
        } catch (SQLException e) {
            log.error("statement or result set close failed", e);
        }
        return sdoGeometry;
    }

    /**
     * Reads the global heartbeat settings; "TRUE" in any case enables them, and the frequency must
     * parse as an int.
     */
    private void processHeartbeatMonitoring() {
        String monitorStatus = CommonConfiguration.ENABLE_HEARTBEAT;
        if ("TRUE".equalsIgnoreCase(monitorStatus)) {
            heartbeatEnabled = true;
            heartbeatFrequency = Integer.parseInt(CommonConfiguration.HEARTBEAT_FREQUENCY);
        }
    }

    /**
     * Clears live so the next init runs preProcess again, empties the task set, closes resources
     * and asks TaskProcessorFactory to release this instance under connectorName.
     */
    public void reset() {
        live.set(false);
        synchronized (taskLock) {
            if (taskIds != null) {
                taskIds.clear();
            }
        }
        stop();
        TaskProcessorFactory.getInstance().relieveTaskProcessor(connectorName);
    }

    /**
     * Can be called several times along error paths; each part is null-checked, and a close
     * failure is only logged.
     */
    private void stop() {
        if (connectorClient != null) {
            connectorClient.shutdown();
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.info("Exception while closing schema connection");
            }
        }
        log.info("Schema connection closed");
    }

    /**
     * Creates fresh containers for one preProcess run. Resetting globalTopicCount makes the DDL
     * entry take partition 0 each time.
     */
    private void initConnectorData() {
        objectIds = new ArrayList<>();
        objectTableMap = new HashMap<>();
        topicMap = new ConcurrentHashMap<>();
        ignoredTablesMap = new ConcurrentHashMap<>();
        topicInfo = new ConcurrentHashMap<>();
        if (config.isMultiplePartition()) {
            multiplePartitionsTopic = new HashMap<>();
        }
        globalTopicCount = 0;
    }

    /**
     * A client is always created so that stop and postHeartbeat have an instance; it is registered
     * as a source only when a REST server is configured.
     */
    private void initConnectorClient() {
        connectorClient = new ConnectorClient();
        if (isRestServerConfigured)
            connectorClient.initSource("ORACLE", true);
    }


    private void setRestServer() {
        isRestServerConfigured = ConnectorClient.isRestServerConfigured();
    }

    /**
     * Creates the cache once and skips it when the job execution id is "-1"; a producer failure
     * aborts init with ConnectException.
     */
    private void initCache() {
        if (this.cacheUtil == null && !"-1".equals(config.getJobExecutionId())) {
            cacheUtil = new CacheUtil(config.getJobExecutionId());
            try {
                cacheUtil.initProducerOnly();
            } catch (Exception e) {
                log.error("Error initializing Kafka", e);
                throw new ConnectException(e);
            }

        }
    }

    /**
     * The order matters: the container id must be set before getQualifiedTables and processTables
     * query by container, and initConnectorData must come before getQualifiedTables fills
     * ignoredTablesMap. processTables must fill indexIds before processDDL filters on them, and
     * topic creation needs the finished mapping.
     */
    private void preProcess() {
        Map<String, String> configMap = config.originalsStrings();
        processPrimaryKeyAnnotations(configMap);
        processDelete();
        setSchemaConnection();
        if(config.isTimeZoneRequired()){
            try {
                getDatabaseTimeZone();
            } catch (SQLException e) {
                log.error("Error getting timezone from Oracle ", e);
                throw new ConnectException(e);
            }
        }
        testLogLevel();
        buildDictionary();
        getContainerName();
        setCharSets();
        setIsGisDbVersion();
        initConnectorData();
        Set<String> tables = getQualifiedTables(configMap);
        // An empty qualified set closes the connection and aborts, because there would be nothing
        // to capture.
        if (tables.size() < 1) {
            stop();
            throw new ConnectException("No tables are present in the schema or "
                    + "no table matches the specified \"whitelist\" and \"blacklist\" configuration parameters.");
        }
        // The mapping is parsed first because processTables consumes it, and parsing it also fills
        // multiplePartitionsTopic.
        processTables(tables, processTopicTables(configMap.get("topic.table.mapping"), tables));
        processDDL(tables);
        try {
            topicCreation.createOrAlterTopic(topicInfo);
        } catch (Exception e) {
            log.error("Error during Topic Creation ", e);
            throw new ConnectException(e);
        }
        // Table schemas load last, using the schema connection that stays open for later reloads.
        schemaRepo = new TableSchemaRepo(config, connection);
        schemaRepo.loadTables(tables);
        processHeartbeatMonitoring();
    }
}
