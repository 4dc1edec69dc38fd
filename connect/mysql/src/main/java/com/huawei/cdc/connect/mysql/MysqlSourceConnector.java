/*
 * Implements a Kafka Connect source connector for MySQL. The connector builds its configuration,
 * runs processor setup under a timed scheduler, and later turns the processor's table list into
 * per-task configurations. start must succeed before taskConfigs returns anything, because both
 * depend on the config and taskProcessor fields that start sets and stop clears. validate checks
 * the database connection, the LOB upload settings and the topic mapping before deferring to the
 * base class. stop deletes the per-connector DDL topic and closes the scheduler.
 */
package com.huawei.cdc.connect.mysql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.cdc.common.Scheduler;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.util.DBDriverManager;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;
import com.huawei.cdc.connect.mysql.processor.TaskProcessor;
import com.huawei.cdc.connect.mysql.processor.TaskProcessorFactory;
import com.huawei.cdc.connect.mysql.util.BinlogPosition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.util.CollectionUtils;

/**
 * 
 * The MySqlConnector reads data from MySQL database binlog, send change events to Kafka.
 *
 */
public class MysqlSourceConnector extends SourceConnector {
  public static final Logger log = LoggerFactory.getLogger(MysqlSourceConnector.class);
  /**
   * Set by start and cleared by stop; taskConfigs treats null as not started.
   */
  ConnectorConfig config;
  /**
   * Null if setup failed or after stop, in which case taskConfigs yields no tasks and stop skips
   * topic deletion.
   */
  TaskProcessor taskProcessor;
  /**
   * Per-connector DDL topic name, used by both failure cleanup and stop; a connector named orders
   * gets CDL_SCHEMA_DDL followed by "_orders".
   */
  private String ddlTopic;
  private Scheduler scheduler;

  @Override
  public void start(Map<String, String> props) {
    log.info("Begin to start MySQL Connector.");
    config = new ConnectorConfig(props);
    ddlTopic = CommonConfiguration.CDL_SCHEMA_DDL + "_" + config.getConnectorName();

    // Start the connector in scheduler to catch timeout exceptions
    scheduler = new Scheduler(MysqlSourceConnector.class,
        Duration.ofMillis(Integer.parseInt(CommonConfiguration.CDL_SCHEDULER_TIMEOUT_MS)));
    // The RuntimeException carries e.getCause() rather than e, so if the caught exception has no
    // cause the rethrown one has a null cause.
    try {
      scheduler.execute(this::startMysqlConnector,
          "Starting MySQL Source Connector");
    } catch (Exception e) {
      log.error("Error occur when start MySQL source connector.");
      throw new RuntimeException(e.getCause());
    }
  }

  /**
   * Obtains a processor for this config from the factory and initialises it in the "CONNECTOR"
   * role; any failure here aborts start.
   */
  private void startMysqlConnector() {
    try {
      taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
      log.info("Init MySQL source Connector.");
      taskProcessor.init(config, "CONNECTOR");
    } catch (Exception e) { // report the error and clean up the processor
      log.error("Error during init processor in MySQL Source Connector.");
      if (taskProcessor != null) {
        taskProcessor.postError("HIGH", "CONNECTOR FAILED", e, config.getJobExecutionId());
        taskProcessor.deleteCdlCache();
        try {
          taskProcessor.deleteDdlTopic(ddlTopic);
        } catch (Exception exc) {
          log.error("Unable to delete Kafka topic in {}", ddlTopic, exc);
        }
        taskProcessor.resetProcessor();
      }
      // Cleared even after cleanup so later calls see the connector as not started.
      taskProcessor = null;
      throw new ConnectException(e);
    }
    log.info("Success in starting MySQL source Connector.");
  }

  @Override
  public Class<? extends Task> taskClass() {
    return MysqlSourceTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    if (taskProcessor == null || config == null) {
      return Collections.emptyList();
    }
    List<String> tables = taskProcessor.getTables();
    Set<String> excludedTables = new HashSet<>(taskProcessor.getExcludedTables());
    log.info("Qualified tables number {} ", tables.size());
    if (tables.isEmpty()) {
      return Collections.emptyList();
    }
    // Uses no more groups than tables. ConnectorUtils splits the list into contiguous groups with
    // earlier groups one larger, e.g. tables t1..t5 and maxTasks 2 give [t1,t2,t3] and [t4,t5],
    // while maxTasks 8 gives five single-table groups.
    List<List<String>> groupedIds = ConnectorUtils
        .groupPartitions(tables, Math.min(maxTasks, tables.size()));
    List<Map<String, String>> configs = new ArrayList<>();
    // Every task starts from the same binlog file, offset and GTID set.
    BinlogPosition startPosition = taskProcessor.getStartPosition();
    for (int i = 0; i < groupedIds.size(); i++) {
      // Create a new HashMap based on this binlog source's properties ...
      Map<String, String> taskProps = new HashMap<>(config.originalsStrings());
      List<String> taskTables = groupedIds.get(i);

      // Add unique task ID to this task's properties ...
      taskProps.put("internal.task.id", String.valueOf(i));

      // Define binlog start position
      taskProps.put("start.binlog", startPosition.getFileName());
      taskProps.put("start.position", String.valueOf(startPosition.getPosition()));
      // A task config holds strings only, so a missing GTID set is left out.
      if (startPosition.getGtidSet() != null) {
        taskProps.put("start.gtidset", startPosition.getGtidSet());
      }

      // Define the tables on this task...
      if (i == groupedIds.size() - 1) {
        taskProps.put("tables", String.join(",", taskTables));

        // Guard against empty list of exclude tables, Cannot have empty string in config
        if (CollectionUtils.isEmpty(excludedTables)) {
          excludedTables.add("CDL_FALSE_TABLE_NOT_EXIST");
        }
        taskProps.put("exclude.tables", String.join(",", excludedTables));
      } else {
        // Earlier tasks have DDL disabled, so schema changes are handled by the last task alone.
        taskProps.put("enable.ddl", "false");
        taskProps.put("tables", String.join(",", taskTables));
        // Relies on the loop visiting earlier groups first, so the set is complete by the time the
        // last task reads it.
        excludedTables.addAll(taskTables);
      }
      // Security protocol for connecting to Kerberos Enabled Kafka
      taskProps
          .put("dbz.database.history.consumer.security.protocol", CommonConfiguration.SECURITY_PROTOCOL);
      taskProps
          .put("dbz.database.history.producer.security.protocol", CommonConfiguration.SECURITY_PROTOCOL);
      taskProps.put("dbz.database.history.producer.override.security.protocol",
          CommonConfiguration.SECURITY_PROTOCOL);
      taskProps.put("dbz.database.history.consumer.override.security.protocol",
          CommonConfiguration.SECURITY_PROTOCOL);
      taskProps.put("dbz.consumer.override.security.protocol",
          CommonConfiguration.SECURITY_PROTOCOL);
      taskProps.put("dbz.producer.override.security.protocol",
          CommonConfiguration.SECURITY_PROTOCOL);
      // setting a Kerberos domain name
      String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
      if (StringUtils.isNotBlank(kerbDomainName)) {
        taskProps.put("dbz.database.history.consumer.kerberos.domain.name", kerbDomainName);
        taskProps.put("dbz.database.history.producer.kerberos.domain.name", kerbDomainName);
        taskProps.put("dbz.database.history.consumer.override.kerberos.domain.name", kerbDomainName);
        taskProps.put("dbz.database.history.producer.override.kerberos.domain.name", kerbDomainName);
      }

      log.info("Tables {} assigned to task {}", groupedIds.get(i), i);
      configs.add(taskProps);
    }
    return configs;
  }

  @Override
  public Config validate(Map<String, String> map) {
    ConnectorConfig connectorConfig = new ConnectorConfig(map);
    validateConnection(connectorConfig);
    validateLobUploadProperties(connectorConfig);
    validateMultiplePartition(connectorConfig);
    return super.validate(map);
  }

  /**
   * Method to validate the LOB upload properties
   * 
   * @param mysqlConnectorConfig
   */
  private void validateLobUploadProperties(ConnectorConfig mysqlConnectorConfig) {
    String directUpload = mysqlConnectorConfig.getLobDirectUpload();
    if ("OBS".equalsIgnoreCase(directUpload)) {
      if (StringUtils.isBlank(mysqlConnectorConfig.getObsEndpoint())) {
        throw new IllegalArgumentException(
            "OBS endpoint missing. \"" + "obs.endpoint" + "\" is a mandatory parameter");
      }
      if (StringUtils.isBlank(mysqlConnectorConfig.getObsSecretKey())) {
        throw new IllegalArgumentException(
            "OBS secret key missing. \"" + "obs.secret.key" + "\" is a mandatory parameter");
      }
      if (StringUtils.isBlank(mysqlConnectorConfig.getObsAuthenticationKey())) {
        throw new IllegalArgumentException("OBS authentication key missing. \""
            + "obs.authentication.key" + "\" is a mandatory parameter");
      }
      if (StringUtils.isBlank(mysqlConnectorConfig.getObsBucket())) {
        throw new IllegalArgumentException(
            "OBS bucket missing. \"" + "obs.bucket" + "\" is a mandatory parameter");
      }
    } else if ("HDFS".equalsIgnoreCase(directUpload)) {
      String authType = mysqlConnectorConfig.getHdfsAuthType();
      if (StringUtils.isBlank(authType)) {
        throw new IllegalArgumentException(
            "HDFS auth type missing. \"" + "auth.type" + "\" is a mandatory parameter");
      }
      if (authType.equalsIgnoreCase("kerberos")) {
        String authPrincipal = mysqlConnectorConfig.getHdfsAuthPrincipal();
        if (StringUtils.isBlank(authPrincipal)) {
          throw new IllegalArgumentException("HDFS auth principal missing. \""
              + "auth.principal" + "\" is a mandatory parameter");
        }
        String authKeytabFile = mysqlConnectorConfig.getHdfsAuthKeytabfile();
        if (StringUtils.isBlank(authKeytabFile)) {
          throw new IllegalArgumentException("HDFS auth keytabFile missing. \""
              + "auth.keytabFile" + "\" is a mandatory parameter");
        }
      }
    }
  }

  /**
   * Method to validate the numeric partition properties
   * 
   * @param connectorConfig
   * @throws ConfigException
   */
  private void validateMultiplePartition(ConnectorConfig connectorConfig) throws ConfigException {
    String topicTableMapping = connectorConfig.getTopicTableMapping();
    if (StringUtils.isNotBlank(topicTableMapping)) {
      JsonElement topicJsonElement;
      try {
        topicJsonElement = JsonParser.parseString(topicTableMapping);
      } catch (JsonSyntaxException e) {
        String error = new StringBuilder().append("Configuration value of ").append(topicTableMapping)
            .append(" for ").append("topic.table.mapping")
            .append(" can not be parsed. Please check.").toString();
        log.error(error);
        // validate can run on an instance that was never started, so the error is reported only
        // when a processor and config exist.
        if (taskProcessor != null && config != null) {
          taskProcessor.postError("HIGH", "CONNECTOR FAILED", e, config.getJobExecutionId());
        }
        throw new ConfigException(error);
      }
      if (!connectorConfig.isMultipleTopicPartition() && topicJsonElement != null) {
        // The parsed mapping is read as an array of objects, one per topic entry.
        JsonArray topicsJsonArray = topicJsonElement.getAsJsonArray();
        if (topicsJsonArray.size() != 0) {
          for (int topicIndex = 0; topicIndex < topicsJsonArray.size(); topicIndex++) {
            JsonObject topicsJson = topicsJsonArray.get(topicIndex).getAsJsonObject();
            if (topicsJson.has("noOfPartitions")) {
              String error =
                  "noOfPartitions is set for topic.table.mapping even though multiple.topic.partitions.enable" +
                      "is set to false. Please check connector configuration.";
              log.error(error);
              throw new ConfigException(error);
            }

          }
        }

      }
    }
  }

  /**
   * Method to return connection
   *
   * @param connectorConfig
   * @return connection
   * @throws SQLException
   */
  private Connection getConnection(ConnectorConfig connectorConfig) throws SQLException {
    // Opens a JDBC connection through the shared driver manager using the configured user,
    // password field and driver file.
    String url = getConnectionURL(connectorConfig);
    return DBDriverManager.getInstance().getConnection(url,
        connectorConfig.getUser(), connectorConfig.getPad(),
        connectorConfig.getDBDriverFileName());
  }

  private void validateConnection(ConnectorConfig connectorConfig) throws ConfigException {
    // The driver check runs before any connection attempt and sits outside the try, so what it
    // throws is not converted to ConfigException.
    DBDriverManager.getInstance().checkForMySqlDriver(connectorConfig.getDBDriverFileName());
    try (Connection connection = getConnection(connectorConfig);
        PreparedStatement statement = connection.prepareStatement("SHOW DATABASES");
        ResultSet resultSet = statement.executeQuery()) {
      // A result with no rows is still accepted; only an exception fails validation.
      if (resultSet.next()) {
        log.info("Connection successful");
      }
    } catch (Exception e) {
      log.error("Error getting tables from MySQL", e);
      if (taskProcessor != null && config != null) {
        taskProcessor.postError("HIGH", "CONNECTOR FAILED", e, config.getJobExecutionId());
      }
      throw new ConfigException("Unable to connect to the MySQL database. Error: " + e.getMessage());
    }
  }

  private String getConnectionURL(ConnectorConfig connectorConfig) {
    return "jdbc:mysql://" + connectorConfig.getHost() + ":" + connectorConfig.getPort() + "/"
        + connectorConfig.getSchemaName();
  }

  @Override
  public void stop() {
    log.info("Begin to stop MySQL source task.");
    if (taskProcessor != null) {
      try {
        taskProcessor.deleteDdlTopic(ddlTopic);
      } catch (Exception exc) {
        log.error("Unable to delete Kafka topic in {}", ddlTopic, exc);
      }
    }
    taskProcessor = null;
    config = null;
    // Any Throwable from close is caught, so stop always reaches its final log line.
    if (scheduler != null) { // close scheduler
      try {
        scheduler.close();
      } catch (Throwable t1) {
        log.warn("Failed to close {}", scheduler.getClass().getSimpleName());
      }
    }
    log.info("Success in stopping MySQL source task.");
  }

  @Override
  public ConfigDef config() {
    return ConnectorConfig.conf();
  }

  @Override
  public String version() {
    // Fixed version string reported to the Connect framework.
    return "1.1.0";
  }


}
