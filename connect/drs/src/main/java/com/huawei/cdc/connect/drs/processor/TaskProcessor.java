package com.huawei.cdc.connect.drs.processor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.common.metadata.cache.CacheUtil;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.connect.drs.config.ConnectorConfig;
import com.huawei.cdc.connect.drs.consumer.KafkaConsumerUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class processes the tasks.
 */
public class TaskProcessor {

  private static final Logger log = LoggerFactory.getLogger(TaskProcessor.class);
  private final Object taskLock = new Object();
  private final CountDownLatch latch;
  private final AtomicBoolean live;
  private volatile boolean preProcessFailed;
  private Set<String> taskIds = new HashSet<>();
  TopicCreation topicCreation = new TopicCreation();
  private ConnectorConfig config;
  private String connectorName;
  private ExecutorService service;
  private boolean isRestServerConfigured;
  private ConnectorClient connectorClient;
  String source;
  private CacheUtil cacheUtil;
  //Contains a pair with map to resolve table name to topic.
  //And Set to get the consolidated list of topics
  private Pair<Set<String>, Map<String, String>> topicTableMappingPair;
  //Contains the partition of each topic
  private ConcurrentHashMap<String, Integer> topicPartitionMap;
  /**
   * A static cache shared by every processor, keyed by the raw mapping string. A hit returns the
   * same Pair instance, so its set and map must not be modified.
   */
  private static final ConcurrentHashMap<String, Pair<Set<String>, Map<String, String>>>
          TOPIC_TABLE_MAPPING_TO_PARSED_PAIR_MAP = new ConcurrentHashMap<>();

  /**
   * A method provides initialization and  work done once per task.
   * The initialisation is done for the connector when connector is triggered.
   * The initialisation is done for task for reverse replication job.
   *
   * @param connectorConfig Contains the connector configuration
   * @param source Source of the call to this method(Connector or Task)
   */
  public void init(ConnectorConfig connectorConfig, String source) {
    //A task can either be initialized from connector or the Reverse replication process.
    //The live flag ensures the TaskProcessor is only initialized once

    if ("TASK".equals(source)) {
      //This would happen if init is called from task. The task id is registered
      //even if the TaskProcessor is already live
      synchronized (taskLock) {
        // The task id is registered before the live check, so detach counts every task, even one
        // that arrives after initialisation.
        taskIds.add(connectorConfig.getIntTaskId());
        if (live.get()) {
          return;
        }
      }
      log.debug("Tasks {} associated with TaskProcessor {}", getAssociatedTasks(), hashCode());
    }
    // Only the first caller gets past this check. Later callers return at once, possibly before
    // preprocessing ends, and must call waitForPreProcessing.
    synchronized (taskLock) {
      if (live.get()) {
        return;
      }
      live.set(true);
    }
    config = connectorConfig;
    connectorName = config.getConnectorName();

    this.source = source;
    this.initCache();
    this.setRestServer();
    this.initConnectorClient();
    this.service = Executors.newSingleThreadExecutor();
    PreProcess preProcess = new PreProcess();
    // init blocks on the result, so preprocessing completes or fails before init returns.
    Future<Void> future = this.service.submit(preProcess);
    try {
      future.get();
    } catch (ExecutionException e) {
      this.stop();
      preProcessFailed = true;
      latch.countDown();
      Throwable throwable = e.getCause();
      // The cause is rethrown as IllegalArgumentException so callers can tell configuration errors
      // apart from the ConnectException below.
      if (throwable instanceof IllegalArgumentException) {
        throw new IllegalArgumentException(throwable);
      }
      log.error("Error while topic creation.Close Schema connection ", e);
      throw new ConnectException(e);
    } catch (InterruptedException e) {
      // On interruption the executor is shut down and init throws; live stays true and waiters
      // are released with an error.
      this.stop();
      preProcessFailed = true;
      latch.countDown();
      log.info("Exception occurred while pre-processing");
      Thread.currentThread().interrupt();
      throw new ConnectException(e);
    }
    this.service.shutdown();
  }

  private void initConnectorClient() {
    connectorClient = new ConnectorClient();
    if (isRestServerConfigured) {
      connectorClient.initSource("DRS_MYSQL", true);
    }
  }

  private void setRestServer() {
    isRestServerConfigured = ConnectorClient.isRestServerConfigured();
  }

  /**
   * taskIds is null after invalidate, which yields "No".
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
   * Clears live and the task set, then has the factory invalidate and drop this instance. A later
   * getTaskProcessor for the same connector gets a new processor.
   */
  public void reset() {
    live.set(false);
    synchronized (taskLock) {
      if (taskIds != null) {
        taskIds.clear();
      }
    }
    this.stop();
    TaskProcessorFactory.getInstance().relieveTaskProcessor(connectorName);
  }

  private void stop() {
    if (service != null) {
      service.shutdown();
    }
    log.info("Schema connection closed");
  }

  /**
   * The latch starts at 1 and is counted down when PreProcess finishes without an exception, or
   * when init sees preprocessing fail, in which case waiters get a ConnectException.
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
   * Removing the last task resets the whole processor. reset re-enters taskLock, which Java
   * monitors allow.
   */
  public void detach(String taskId) {
    synchronized (taskLock) {
      if (taskIds != null) {
        taskIds.remove(taskId);
        log.debug("Tasks {} associated with TaskProcessor {}",
            getAssociatedTasks(), hashCode());
        if (taskIds.isEmpty()) {
          log.debug("Task set empty, reset called from task {}", taskId);
          this.reset();
        }
      }
    }
  }

  /**
   * Package-private so that instances are created only through TaskProcessorFactory.
   */
  TaskProcessor() {
    this.latch = new CountDownLatch(1);
    live = new AtomicBoolean(false);
  }

  public void deleteCdlCache() {
    // A job execution id of "-1" means no cache was created, and cacheUtil is null.
    if (!"-1".equals(config.getJobExecutionId())) {
      cacheUtil.deleteTopic();
    }
  }

  /**
   * Drops references and closes the producer. The instance is unusable afterwards.
   */
  void invalidate() {
    topicCreation = null;
    config = null;
    taskIds = null;
    if (cacheUtil != null) {
      cacheUtil.closeProducer();
      cacheUtil = null;
    }
  }

  private void initCache() {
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

  /**
   * A method to update the Kafka Topic to store Metrics data.
   *
   * @param taskId  ID of the Task
   * @param table   Number of tables in which data is received.
   * @param count   Number of records captured.
   * @param data    Amount of data processed.
   * @param submissionId Job Id
   */
  public void updateMetrics(
          String taskId, int table, long count, long data, String submissionId) {
    // The keys are prefixed per task. For example, task "3" with count 120 writes "cdc-records-3"
    // = "120". This requires cacheUtil, which exists only when the job execution id is not "-1".
    if (!"-1".equals(submissionId)) {
      cacheUtil.put("cdc-records-" + taskId, String.valueOf(count));
      cacheUtil.put("cdc-tables-" + taskId, String.valueOf(table));
      cacheUtil.put("cdc-data-" + taskId, String.valueOf(data));
    }
  }

  public void postHeartbeat(HeartbeatData data) {
    connectorClient.createSourceHeartbeat(data);
  }

  public void postError(String severity, String status, Exception exception, String submissionId) {
    // Errors are posted only when a REST server is configured and the job is real.
    if (isRestServerConfigured && !"-1".equals(submissionId)) {
      connectorClient.postError("DRS_MYSQL", submissionId, severity, status,
          exception);
    }
  }

  public void prepareTopicPartitionMap(Set<String> topics) {
    KafkaConsumerUtil kafkaConsumerUtil = new KafkaConsumerUtil(this.config, topics);
    this.topicPartitionMap = kafkaConsumerUtil.getTopicPartitionMap();
  }

  /*This Method is used to convert the JSON Topic table mapping to a Pair of Set of topic
 and the table-topic map. The topic set contains the topic names.
 The map is used to get the equivalent topic name for the table*/
  private static Pair<Set<String>, Map<String, String>>
      processTopicTables(String topicTableMapping) {
    //If topic mapping already exists for the topic Table Mapping, saving time for parsing and returning the pair here
    Pair<Set<String>, Map<String, String>> topicTableMappingPair;
    if (TOPIC_TABLE_MAPPING_TO_PARSED_PAIR_MAP.containsKey(topicTableMapping)) {
      topicTableMappingPair = TOPIC_TABLE_MAPPING_TO_PARSED_PAIR_MAP.get(topicTableMapping);
    } else {
      /* Map to contain the Table-Topic mapping. The Table will be the key.
        Topic Set to contain the Topic names */
      Map<String, String> tableTopicMap = new HashMap<>();
      Set<String> topics = new HashSet<>();
      Set<String> mappedTables = new HashSet<>();
      // Parsing topicTableMapping string for valid shape
      JsonElement topicJsonElement = null;
      try {
        topicJsonElement = JsonParser.parseString(topicTableMapping);
      } catch (JsonSyntaxException e) {
        log.error("Error in parsing Topic Configuration: {}. Discarding topic table mapping",
                topicTableMapping, e);
      }

      /* In case of invalid mapping json element we obtain null
      * therefore the function should be returned from here */
      if (topicJsonElement == null) {
        // This is reached only after a syntax error. The empty result is not cached, so the string
        // is reparsed on every call.
        log.info("Topic Config is Empty. Discarding...");
        return new Pair<>(topics, tableTopicMap);
      }
      JsonArray topicsJsonArray = null;
      try {
        // A JSON object, primitive or null at the top level makes this throw, which becomes a
        // ConfigException.
        topicsJsonArray = topicJsonElement.getAsJsonArray();
      } catch (IllegalStateException e) {
        log.error("Value supplied for param \"topic.table.mapping\" is incorrect: {}",
                e.getMessage());
        throw new ConfigException("Value supplied for param \"topic.table.mapping\" is incorrect. "
                + "{}", e.getMessage());
      }
      // An empty array also returns an uncached empty pair.
      if (topicsJsonArray.size() == 0) {
        log.info("Topic Config is Empty. Discarding...");
        return new Pair<>(topics, tableTopicMap);
      }
      for (int index = 0; index < topicsJsonArray.size(); index++) {
        JsonObject topicsJson = topicsJsonArray.get(index).getAsJsonObject();
        String topicName = topicsJson.get("topicName").getAsString();
        // Table names are upper-cased with an English locale, so lookups in the map need
        // upper-case keys. For example, "orders,Items" gives ORDERS and ITEMS.
        String tableNames = topicsJson.get("tableName").getAsString()
                .toUpperCase(Locale.ENGLISH);
        if (StringUtils.isBlank(topicName) || StringUtils.isBlank(tableNames)) {
          log.info("Skipping Entry at index {} in Topic Table mapping."
                  + " Topic or table value is empty", index);
        } else {
          // The first entry for a topic wins. A later entry with the same topic is skipped
          // entirely, even if it lists new tables.
          if (topics.contains(topicName)) {
            log.info("Skipping Entry at index {} in Topic Table mapping."
                    + " Topic already mapped", index);
          } else {
            addValidTopicTables(index, tableNames, mappedTables, topicName, topics, tableTopicMap);
          }
        }
      }
      topicTableMappingPair = new Pair<>(topics, tableTopicMap);
      TOPIC_TABLE_MAPPING_TO_PARSED_PAIR_MAP.put(topicTableMapping, topicTableMappingPair);
    }
    return topicTableMappingPair;
  }

  /**
   * The list is split on commas without trimming, so "A, B" yields "A" and " B". The first topic
   * to claim a table keeps it. A topic is added only if at least one of its tables was new. For
   * example, [{t1:"A,B"},{t2:"B"}] maps A and B to t1, and t2 is left out of the topic set.
   */
  private static void addValidTopicTables(int index, String tableNames, Set<String> mappedTables,
                                          String topicName, Set<String> topics,
                                          Map<String, String> tableTopicMap) {
    Arrays.stream(tableNames.split(",")).forEach(
            s -> {
              boolean valid = true;
              if (mappedTables.contains(s)) {
                log.info("Skipping table entry {} for topic {} at index {} in "
                        + "Topic Table Mapping. Table already mapped", s, topicName, index);
                valid = false;
              }
              if (valid) {
                tableTopicMap.put(s, topicName);
                mappedTables.add(s);
                topics.add(topicName);
              }
            }
    );
  }

  public Pair<Set<String>, Map<String, String>> getTopicTableMappingPair() {
    return this.topicTableMappingPair;
  }

  /**
   * Every source parses the mapping, but only CONNECTOR computes partitions and creates or alters
   * topics. The latch is released only if all of that succeeds.
   */
  private class PreProcess implements Callable<Void> {
    @Override
    public Void call() {
      topicTableMappingPair = processTopicTables(config.getTopicTableMapping());
      if ("CONNECTOR".equals(source)) {
        prepareTopicPartitionMap(topicTableMappingPair.getKey());
        /*Creating and altering topics here*/
        try {
          topicCreation.createOrAlterTopic(topicPartitionMap);
        } catch (Exception e) {
          log.error("Error during Topic Creation ", e);
          throw new ConnectException(e);
        }
      }
      latch.countDown();
      return null;
    }
  }
}
