/*
 * Holds the setup state for one connector, shared by the connector and its tasks. The first init
 * call loads the cache producer and the REST client, then runs preProcess. preProcess parses the
 * alternate primary key setting, filters the tables, maps them to topics, optionally reads the
 * database timezone, optionally builds schema DDL records, and creates the Kafka topics. Tasks
 * record their ids on init and remove them through detach. When the last id goes, reset asks
 * TaskProcessorFactory to drop and invalidate this instance, so the next request builds a fresh
 * one.
 */
package com.huawei.cdc.connect.pgsql.processor;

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
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.postgresql.jdbc.PgConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessor {
  private static final Logger log = LoggerFactory.getLogger(TaskProcessor.class);

  /**
   * Guards taskIds and the one-time setup in init, so setup runs at most once per live period.
   */
  private final Object taskLock = new Object();
  /**
   * Set to true only after preProcess returns. If setup throws, it stays false and the next init
   * call tries the whole setup again.
   */
  private final AtomicBoolean live;
  public String databaseTimezone;
  TopicTableMapping topicTableMapping = new TopicTableMapping();
  /**
   * Left empty for task callers. For a "CONNECTOR" caller with schema auto-creation on, preProcess
   * replaces it with the queue returned by PgSchemaCreation.
   */
  LinkedBlockingQueue<SourceRecord> ddlRecordQueue = new LinkedBlockingQueue<>();
  private Set<String> qualifiedTables;
  TableFilter tableFilter = new TableFilter();
  private Set<String> taskIds = new HashSet<>();
  TopicCreation topicCreation = new TopicCreation();
  private ConnectorConfig config;
  private String connectorName;
  public static final String COMMA = ",";
  private boolean isRestServerConfigured;
  private ConnectorClient connectorClient;
  private Map<String, Set<String>> altPrimaryColMap;
  String source;
  private CacheUtil cacheUtil;
  /**
   * Filled by TableFilter.filter through setTablePartitions during preProcess.
   */
  private Map<String, Set<String>> tablePartitions = new HashMap<>();

  public Map<String, Set<String>> getTablePartitions() {
    return tablePartitions;
  }

  public void setTablePartitions(Map<String, Set<String>> tablePartitions) {
    this.tablePartitions = tablePartitions;
  }

  public String getDatabaseTimezone() {
    return databaseTimezone;
  }

  /**
   * Every "TASK" call records its task id, even when already live, so detach can count attached
   * tasks. Only a caller that finds the processor not live runs the setup below. live is set under
   * the lock once setup succeeds, so later callers wait until it is done.
   */
  public void init(ConnectorConfig connectorConfig, String source) {

    if ("TASK".equals(source)) {
      synchronized (taskLock) {
        taskIds.add(connectorConfig.getIntTaskId());
        if (live.get()) {
          return;
        }
      }
      // getAssociatedTasks takes taskLock again, so this log runs outside the block above.
      log.debug("Tasks {} associated with TaskProcessor {}", getAssociatedTasks(), this.hashCode());
    }

    // Checked again under the lock, because another caller may have finished setup since the first
    // check.
    synchronized (taskLock) {
      if (live.get()) {
        return;
      }

      // config must be set before initCache and preProcess, both of which read it.
      config = connectorConfig;
      connectorName = config.getConnectorName();
      this.source = source;

      initCache();
      setRestServer();
      initConnectorClient();
      preProcess();
      live.set(true);
    }
  }

  /**
   * Opens its own connection, closed by try-with-resources, and runs "show timezone". The value of
   * the last row read is stored. Any failure is logged and rethrown.
   */
  public void getDatabaseTimeZone() throws SQLException {

    PgDbConnection pgDbConnection = new PgDbConnection(config);
    try (PgConnection connection = pgDbConnection.createConnection()) {
      try (ResultSet resultSet = connection.execSQLQuery("show timezone")) {
        while (resultSet.next()) {
          databaseTimezone = resultSet.getString(1);
        }
      }
    } catch (Exception e) {
      log.error("Error getting database timezone from Postgres", e);
      throw e;
    }
  }

  private void initConnectorClient() {

    // The client is always created, so postHeartbeat has an object to call. initSource runs only
    // when a REST server is configured.
    connectorClient = new ConnectorClient();
    if (isRestServerConfigured) {
      connectorClient.initSource("PGSQL", true);
    }
  }

  private void setRestServer() {
    isRestServerConfigured = ConnectorClient.isRestServerConfigured();
  }

  private String getAssociatedTasks() {
    synchronized (taskLock) {
      if (taskIds == null) {
        return "No";
      } else {
        return String.join(",", taskIds);
      }
    }
  }

  public TopicTableMapping getTopicTableMapping() {
    return topicTableMapping;
  }

  public void reset() {
    // Clears live before the task ids. The factory then removes this instance by connector name
    // and calls invalidate on it.
    live.set(false);
    synchronized (taskLock) {
      if (taskIds != null) {
        taskIds.clear();
      }
    }
    TaskProcessorFactory.getInstance().relieveTaskProcessor(connectorName);
  }

  /**
   * Called while holding taskLock. reset re-enters the same monitor, which Java allows, so
   * removing the last id resets the processor inside this block.
   */
  public void detach(String taskId) {
    synchronized (taskLock) {
      if (taskIds != null) {
        taskIds.remove(taskId);
        log.debug(
            "Tasks {} associated with TaskProcessor {}",
            getAssociatedTasks(),
            this.hashCode());
        if (taskIds.isEmpty()) {
          log.debug("Task set empty, reset called from task {}", taskId);
          reset();
        }
      }
    }
  }

  TaskProcessor() {
    live = new AtomicBoolean(false);
  }

  public void deleteCdlCache() {
    if (cacheUtil != null) {
      cacheUtil.deleteTopic();
    }
  }

  public void deleteDdlTopic(String topicName) {
    if (topicCreation != null) {
      topicCreation.deleteDdlTopic(topicName);
    }
  }

  /**
   * Drops the references to the topic mapping, qualified tables, filter and topic creation, and
   * closes the cache producer. Afterwards getQualifiedTables returns null, and deleteDdlTopic and
   * deleteCdlCache do nothing.
   */
  void invalidate() {

    topicTableMapping = null;
    qualifiedTables = null;
    tableFilter = null;
    topicCreation = null;
    if (cacheUtil != null) {
      cacheUtil.closeProducer();
      cacheUtil = null;
    }
  }

  public Set<String> getQualifiedTables() {
    return qualifiedTables;
  }

  private void initCache() {

    // Skipped when a cache already exists or the job execution id is "-1". A producer that fails
    // to start becomes a ConnectException, which aborts init.
    if (cacheUtil == null && !"-1".equals(config.getJobExecutionId())) {
      cacheUtil = new CacheUtil(config.getJobExecutionId());
      try {
        cacheUtil.initProducerOnly();
      } catch (Exception e) {
        log.error("Error initializing Kafka", e);
        throw new ConnectException(e);
      }
    }
  }

  public void updateMetrics(String taskId, int table, long count, long data, String submissionId) {
    // Three counters for one task; they are written only when their sum is non-zero and a
    // submission id is present.
    long metricChangeSum = table + count + data;
    // For example, table=0, count=0, data=0 writes nothing. table=2, count=0, data=0 writes all
    // three keys for the task id.
    if (!"-1".equals(submissionId) && metricChangeSum != 0) {
      cacheUtil.put("cdc-records-" + taskId, String.valueOf(count));
      cacheUtil.put("cdc-tables-" + taskId, String.valueOf(table));
      cacheUtil.put("cdc-data-" + taskId, String.valueOf(data));
    }
  }

  public void postHeartbeat(HeartbeatData data) {
    connectorClient.createSourceHeartbeat(data);
  }

  public void postError(String severity, String status, Exception exception, String submissionId) {
    // Errors are posted only when a REST server is configured and the submission id is not "-1".
    if (isRestServerConfigured && !"-1".equals(submissionId)) {
      connectorClient.postError("pgsql", submissionId, severity, status, exception);
    }
  }

  public Set<String> getAltPrimaryKeyCols(String table) {
    // Returns null when no annotations were parsed or when the table has none. Keys are
    // lower-cased when parsed, so a mixed-case table name finds nothing.
    if (altPrimaryColMap == null || altPrimaryColMap.size() == 0) return null;
    if (altPrimaryColMap.containsKey(table)) {
      log.info("alternate primary key for table {}", altPrimaryColMap.get(table).toString());
      return altPrimaryColMap.get(table);
    }
    return null;
  }

  /**
   * Expects a JSON array of objects with "tableName" and "altPrimaryKey" fields. For example,
   * [{"tableName":"Orders","altPrimaryKey":"ID,Code,,"}] maps "orders" to {"id","code"}, with
   * blank parts dropped.
   */
  private void processPrimaryKeyAnnotations() {
    String altPKTables = config.getTableAltPk();
    if (StringUtils.isBlank(altPKTables)) {
      return;
    }
    JsonElement altPKJsonElement = null;
    try {
      // A syntax error leaves the element null, so the check below logs a warning and returns.
      altPKJsonElement = JsonParser.parseString(altPKTables);
    } catch (JsonSyntaxException e) {
      log.warn("Error in parsing Alternate Primary Key Annotation: {}. Discarding", altPKTables);
    }
    if (altPKJsonElement == null) {
      log.warn("Alternate Primary Key Annotation is Empty. Discarding...");
      return;
    }
    // A value that parses but is not a JSON array makes getAsJsonArray throw.
    JsonArray altPKJsonArray = altPKJsonElement.getAsJsonArray();
    if (altPKJsonArray.size() == 0) {
      log.warn("Alternate Primary Key Annotation is Empty. Discarding...");
      return;
    }
    altPrimaryColMap = new HashMap<>();
    for (int i = 0; i < altPKJsonArray.size(); i++) {
      JsonObject topicsJson = altPKJsonArray.get(i).getAsJsonObject();
      String tableName = getLowerCaseString(topicsJson, "tableName");
      String altPKCols = getLowerCaseString(topicsJson, "altPrimaryKey");
      if (StringUtils.isBlank(tableName) || StringUtils.isBlank(altPKCols)) {
        log.warn(
            "Skipping Entry at index {} in alt key mapping. Missing table or alternate primary key",
            i);
      } else {
        Set<String> altPKColumns = new HashSet<>();
        Arrays.stream(altPKCols.split(COMMA))
            .forEach(
                s -> {
                  if (StringUtils.isNotBlank(s)) {
                    altPKColumns.add(s);
                  }
                });
        // An entry whose column list is only commas or blanks is not stored.
        if (altPKColumns.size() > 0) {
          altPrimaryColMap.put(tableName, altPKColumns);
        }
      }
    }
  }

  /**
   * Returns null for a missing key or a JSON null, and lower-cases anything else.
   */
  private static String getLowerCaseString(JsonObject jsonObject, String key) {
    JsonElement element = jsonObject.get(key);
    if (element == null || element.isJsonNull()) {
      return null;
    }
    return element.getAsString().toLowerCase(Locale.ENGLISH);
  }

  public LinkedBlockingQueue<SourceRecord> getDDLRecordQueue() {
    return ddlRecordQueue;
  }

  private void preProcess() throws ConnectException {
    processPrimaryKeyAnnotations();
    // Must run before topicTableMapping.process, which uses qualifiedTables. It also stores
    // tablePartitions on this processor.
    qualifiedTables = tableFilter.filter(config, this);

    if (qualifiedTables.size() < 1) {
      log.error("No tables are present in the schema or no table matches the specified \"whitelist\" and \"blacklist\" configuration parameters.");
      throw new ConnectException("No tables are present in the schema or no table matches the specified \"whitelist\" and \"blacklist\" configuration parameters.");
    }

    topicTableMapping.process(qualifiedTables, config);
    if (config.isTimeZoneRequired()) {
      try {
        getDatabaseTimeZone();
      } catch (SQLException e) {
        log.error("Error getting timezone from Oracle ", e);
        throw new ConnectException(e);
      }
    }

    // Only the connector-side caller builds DDL records. Tasks keep an empty queue, so they never
    // add the DDL topic.
    if ("CONNECTOR".equals(source) && config.isSchemaAutoCreation()) {
      log.info("Schema Auto Creation");
      PgSchemaCreation pgSchemaCreation = new PgSchemaCreation();
      ddlRecordQueue = pgSchemaCreation.processDDL(config, qualifiedTables);
    }
    ConcurrentHashMap<String, Integer> topicPartitionMap =
        topicTableMapping.getTopicPartitionMap();
    if (!ddlRecordQueue.isEmpty()) {
      // The DDL topic, named from CDL_SCHEMA_DDL plus "_" plus the connector name, is requested
      // with one partition alongside the table topics.
      topicPartitionMap.put(CommonConfiguration.CDL_SCHEMA_DDL + "_" + config.getConnectorName(), Integer.valueOf(1));
    }
    try {
      topicCreation.createOrAlterTopic(topicPartitionMap);
    } catch (Exception e) {
      log.error("Error during Topic Creation ", e);
      throw new ConnectException(e);
    }
  }
}
