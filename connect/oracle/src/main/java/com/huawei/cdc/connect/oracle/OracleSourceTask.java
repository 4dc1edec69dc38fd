/*
 * Streams Oracle LogMiner change records into Kafka Connect as SourceRecords. Start-up picks a
 * start SCN from the stored offset, the configuration or a restart request, opens JDBC
 * connections, starts LogMiner sessions and builds readers that fill record caches. Worker threads
 * (regular, LOB, DDL, orphan and GIS) take records from those caches, parse DDL and DML into
 * Connect structs and put SourceRecords on a shared queue, which poll drains after the task
 * processor's DDL queue. The threads share the closed and skip flags, the tracked table and index
 * sets, the metric counters and the last worker error, which poll rethrows. Stop and fatal errors
 * all end in stopOracleSourceTask.
 */
package com.huawei.cdc.connect.oracle;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.Scheduler;
import com.huawei.cdc.common.SourceTaskInfoCache;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.lob.LobData;
import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.common.lob.ProcessLobData;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.metadata.util.UniqueIdHelper;
import com.huawei.cdc.common.models.oracle.Data;
import com.huawei.cdc.common.models.oracle.DataSchemaStruct;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.ConnectorStatusUtil;
import com.huawei.cdc.common.util.RestartTaskUtils;
import com.huawei.cdc.common.util.StructUtils;
import com.huawei.cdc.common.util.WhitelistBlacklistHandler;
import com.huawei.cdc.connect.oracle.config.ConnectorConfig;
import com.huawei.cdc.connect.oracle.core.DatabaseOperationRecord;
import com.huawei.cdc.connect.oracle.core.GISReader;
import com.huawei.cdc.connect.oracle.core.GisOperationCache;
import com.huawei.cdc.connect.oracle.core.GisOperationRecord;
import com.huawei.cdc.connect.oracle.core.LogMinerReader;
import com.huawei.cdc.connect.oracle.core.LogMinerReaderDML;
import com.huawei.cdc.connect.oracle.core.OperationRecordCache;
import com.huawei.cdc.connect.oracle.core.TaskProcessor;
import com.huawei.cdc.connect.oracle.core.TaskProcessorFactory;
import com.huawei.cdc.connect.oracle.lob.LobProcessor;
import com.huawei.cdc.connect.oracle.lob.SpatialProcessor;
import com.huawei.cdc.connect.oracle.logminer.processor.LogMinerProcessor;
import com.huawei.cdc.connect.oracle.logminer.util.LogMinerUtil;
import com.huawei.cdc.connect.oracle.logminer.util.OracleUtil;
import com.huawei.cdc.connect.oracle.models.DDLOperationInfo;
import com.huawei.cdc.connect.oracle.models.KafkaDMLRecordInfo;
import com.huawei.cdc.connect.oracle.models.TopicPartition;
import com.huawei.cdc.parser.java.oracle.LOBParser;
import com.huawei.cdc.parser.java.oracle.OracleDDLParser;
import com.huawei.cdc.parser.operations.Operation;
import com.huawei.cdc.parser.operations.ddl.AlterTable;
import com.huawei.cdc.parser.operations.ddl.CreateIndex;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;
import com.huawei.cdc.parser.operations.ddl.RenameObject;
import com.huawei.cdc.parser.operations.lob.LOBOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleSourceTask extends SourceTask {
  static final Logger log = LoggerFactory.getLogger(OracleSourceTask.class);
  private static final String GIS_THREAD_NAME = "gis";
  private static final String DDL_THREAD_NAME = "ddl";
  private static final String LOB_THREAD_NAME = "lob";
  private static final String PROC_THREAD_NAME = "proc-";
  private static final String ORPHAN_THREAD_NAME = "orphan";

  /**
   * Counted in seconds: manageStatus measures ChronoUnit.SECONDS between the last post and now, so
   * counts are posted at most once every 20 seconds.
   */
  private static final int METRIC_UPDATE_INTERVAL = 20;
  /**
   * Guards lastHeartbeat so that concurrent worker threads emit only one heartbeat record per
   * interval; metricsLock separately guards the incremental counters and the change flag read by
   * postCounts.
   */
  private final Object heartbeatLock = new Object();
  private final Object metricsLock = new Object();
  /**
   * Static, so it is shared by every task instance in the JVM. Keys are the table name plus "-"
   * plus the job execution id, so each table adds one to the tables-processed metric once per job
   * execution, whichever task sees it first.
   */
  private static final ConcurrentHashMap<String, String> PROCESSED_TABLES = new ConcurrentHashMap<>();

  private boolean heartbeatEnabled;
  private int heartbeatFrequency;
  private long lastHeartbeat = 0;
  private long totalRecords = 0;
  private TaskProcessor taskProcessor;
  /**
   * Starts true: when resuming from a stored offset, the record at that exact position was already
   * delivered and is dropped. initializeStreamOffset clears it when a start SCN, a reset, a fresh
   * start or a restart request replaces the stored position.
   */
  private boolean skipRecord = true;
  private Connection connection;
  private Connection gisConnection;
  private Connection orphanConnection;
  private PreparedStatement orphanStartStmt = null;
  private PreparedStatement orphanLogMinerContentStmt;
  private OperationRecordCache orphanOperationCache;
  private LogMinerReader orphanReader;
  private ConnectorConfig config;
  private PreparedStatement startStmt = null;
  private Connection ddlConnection;
  private PreparedStatement ddlStartStmt = null;
  private PreparedStatement ddlLogMinerContentStmt;
  private PreparedStatement fetchGisRecordsStmt;
  private OperationRecordCache ddlOperationCache;
  private LogMinerReader ddlReader;
  private GISReader gisReader;
  private Long streamOffsetScn;
  private Long streamOffsetCommitScn;
  private String streamOffsetRowId;
  /**
   * Keeps the exact SCN read from the stored offset, because streamOffsetScn is moved to the first
   * position of that SCN. The skip checks compare incoming records against this value,
   * streamOffsetCommitScn and streamOffsetRowId.
   */
  private Long streamOffsetCtrl;
  /**
   * Volatile because worker threads test it in their loop conditions while stopOracleSourceTask
   * sets it from another thread; once it is true, poll returns empty batches and the loops end
   * after their current record.
   */
  private volatile boolean closed = false;
  private String globalTopic;
  private OperationRecordCache operationCache;
  private GisOperationCache gisOperationCache;
  private LogMinerReaderDML reader;
  private LobProcessor lobProcessor;
  private ExecutorService service;
  private ExecutorService gisService;
  private long lastMetricUpdate = 0;
  /**
   * Created in startOracleSourceTask with capacity Integer.MAX_VALUE, so put from worker threads
   * does not block in practice; poll is the only code in this class that removes from it.
   */
  private LinkedBlockingQueue<SourceRecord> processedRecordQueue;
  private int tablesProcessedIncremental = 0;
  private long dataProcessedIncremental = 0;
  private long recordsProcessedIncremental = 0;
  private boolean metricsChangeFlag;
  private boolean processGisOperation;
  private String currentIdentifier;
  /**
   * currentIdentifier follows the last record read, and lastProcessedIdentifier the last record
   * queued. Both hold JSON built by RestartTaskUtils.jsonConverter from an SCN and are reported
   * when the task stops.
   */
  private String lastProcessedIdentifier;
  private boolean insertSupported;
  private boolean updateSupported;
  private boolean deleteSupported;
  /**
   * Set by runPostErrorHook in a worker thread; the next poll finds it and throws, which is how
   * worker failures reach the Connect framework.
   */
  private Exception taskException = null;
  /**
   * Volatile because refereshIndexIds replaces the whole set from a background task instead of
   * editing it in place.
   */
  private volatile Set<String> indexIds;
  /**
   * Null unless schema.ddl.ops is TRUE. A null set lets DML for any table through the table filter
   * in the worker threads, while a set restricts DML to the tables it names.
   */
  private Set<String> tableNames;
  private Scheduler scheduler;
  private Map<String, String> tablesInfo;

  public String version() {
    return "1.1.0";
  }

  /**
   * Task start method
   *
   * @param props
   */
  @Override
  public void start(Map<String, String> props) {
    // Runs the real start-up through a Scheduler whose timeout comes from
    // CDL_SCHEDULER_TIMEOUT_MS. Any failure is rethrown as a RuntimeException that wraps the cause
    // of the exception the scheduler raised. tablesInfo keeps the raw properties for
    // setDDLObjectIds.
    log.info("Begin to start Oracle source task.");
    config = new ConnectorConfig(props);
    taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
    tablesInfo = props;
    scheduler = new Scheduler(OracleSourceTask.class,
        Duration.ofMillis(Integer
            .parseInt(CommonConfiguration.CDL_SCHEDULER_TIMEOUT_MS)));
    try {
      scheduler.execute(this::startOracleSourceTask, "Starting Oracle Source Task");
    } catch (Exception e) {
      log.error("Error occur when start Oracle source task.");
      throw new RuntimeException(e.getCause());
    }

  }

  /**
   * Order matters here. The processor must be initialised before the global topic, the table flags
   * and the LOB and GIS checks are read. Connections must exist before the offset is turned into
   * an SCN. Readers and caches must exist before worker threads are built, because each thread
   * picks up its cache when it is constructed. Any failure posts an error, stops the task and ends
   * in a ConnectException.
   */
  private void startOracleSourceTask() {

    try {
      log.info("Init Oracle source task.");
      taskProcessor.init(config, "TASK");
      taskProcessor.waitForPreProcessing();
    } catch (Exception e) {
      log.error("Error initializing taskProcessor: {}", e.getMessage());
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      throw new ConnectException(e);
    }
    globalTopic = taskProcessor.getGlobalTopic();
    initializeMode();
    // Set the DDL table names & index ids when the DDL option is ON.
    setDDLObjectIds(tablesInfo);

    // retryCount is an int passed by value, so initializeOracleConnection and
    // initializeReaderAndStatement each get their own budget of three retries, counted from zero.
    int retryCount = 0;
    String startSCN = config.getStartScn();
    String identifier = getRestartIdentifier();
    Long restartSCN = parseIdentifier(identifier);
    String restartTime = getRestartTimes();
    long endScn = 0;
    streamOffsetScn = 0L;
    streamOffsetCommitScn = 0L;
    streamOffsetRowId = "";
    // Runs before the stream position is computed, so isGisPresent receives an SCN of 0. Both
    // conditions are needed: a GIS table in the configured list and a database version the
    // processor reports as GIS-capable.
    if (isGisPresent() && taskProcessor.getIsGisDbVersion()) {
      processGisOperation = true;
    }
    try {
      initializeOracleConnection(retryCount);
      log.info("Starting LogMiner Session");
      // The partition key matches sourcePartition, so the offsets committed with earlier records
      // (scnposition, commitscnposition, rowid) are found here. A null map means nothing was
      // committed yet for this host, port, SID, PDB and schema.
      Map<String, Object> offset = context.offsetStorageReader()
          .offset(Collections.singletonMap("logminer", getOffsetId()));
      endScn = initializeStreamOffset(offset, startSCN, restartSCN, restartTime, endScn, identifier);
      log.info("Log Miner will start at new position SCN: {} with fetch size: {}", streamOffsetScn,
          config.getDbFetchSize());
      log.info("Commit SCN: {}", streamOffsetCommitScn);
      // Computed after initializeStreamOffset, so the time matches the final start SCN stored in
      // both identifiers below.
      String timeForScn = LogMinerUtil.getTimeForScn(connection, streamOffsetScn);

      initializeReaderAndStatement(identifier, restartTime, endScn, retryCount);

      recordRestartStatusIdentifier(identifier, restartTime, "STARTED");
      // Both identifiers start at the start SCN, so a stop before any record is processed still
      // reports a position.
      recordIdentifier(RestartTaskUtils.jsonConverter(streamOffsetScn), timeForScn);
      recordSuccessfulIdentifier(RestartTaskUtils.jsonConverter(streamOffsetScn), timeForScn);
      List<String> tableIds = Arrays.asList(config.getTables()
          .split(","));
      Map<String, String> objectTableMap = taskProcessor.getObjectTableMap();
      SourceTaskInfoCache.putTable(config.getConnectorName(), config.getIntTaskId(), tableIds, objectTableMap);
      log.info("LogMiner started successfully");
      processedRecordQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);

      heartbeatEnabled = taskProcessor.isHeartbeatEnabled();
      heartbeatFrequency = taskProcessor.getHeartbeatInterval();

      // The GIS workers start before the LogMiner workers and exist only when processGisOperation
      // was set above.
      initializeGisService();
      // Tables with LOB columns are handled by a single LOB thread,
      // otherwise the configured number of processing threads is used
      if (isLobPresent()) {
        processLobThread();
      } else {
        int threads = config.getTaskThreads();
          // The two extra slots are for the ddl and orphan threads submitted below. Each worker
          // loops until closed, so a task submitted to a full fixed pool would never start.
          // Example: 4 task threads with DDL ops give a pool of 6, running proc-0 to proc-3, ddl
          // and orphan.
          service = Executors.newFixedThreadPool(threads + (config.isDDLOps() ? 2 : 0));
        for (int i = 0; i < threads; i++) {
          Thread thread = new ProcessOperationThread(PROC_THREAD_NAME + i);
          service.execute(thread);
        }
      }
      // Used by the LOB worker's processingLobData when a non-DELETE record touches a table with
      // LOB columns.
      lobProcessor = new LobProcessor();

      if (config.isDDLOps()) {
        Thread ddlThread = new ProcessOperationThread(DDL_THREAD_NAME);
        service.execute(ddlThread);
        // The orphan worker is a ProcessBlobOperationThread but reads orphanOperationCache, which
        // is filled by the orphan LogMiner query.
        Thread orphanThread = new ProcessBlobOperationThread(ORPHAN_THREAD_NAME);
        service.execute(orphanThread);
      }

      // Check if Schema Auto Creation is under Process
      if (config.isAutoCreate()) {
        String status = ConnectorStatusUtil.SCHEMA_CREATION_STATUS.get(config.getConnectorName());
        // Waits in 10-second steps until the shared status for this connector is SUCCESS. FAILED
        // aborts start-up, and any other value, including none, keeps it waiting, since only those
        // two strings are checked.
        while (!"SUCCESS".equals(status)) {
          if ("FAILED".equals(status)) {
            throw new ConnectException("Schema Auto Creation failed. Please try to restart Job");
          }
          TimeUnit.SECONDS.sleep(10);
          status = ConnectorStatusUtil.SCHEMA_CREATION_STATUS.get(config.getConnectorName());
        }
      }
    } catch (SQLException e) {
      recordRestartStatusIdentifier(identifier, restartTime, "FAILED");
      // Handle all Standard exceptions relating to SQL
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      // handleSesitiveData always throws, so the success log below is reached only when nothing
      // failed. The thrown exception carries just the task id, while the full error goes to the
      // log.
      handleSesitiveData(e);
    } catch (Exception e) {
      if (taskProcessor != null) {
        taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      }
      stopOracleSourceTask();
      handleSesitiveData(e);
    }
    log.info("Success in starting Oracle source task.");
  }

  // Set DDL (table names & index ids) if DDL option is ON
  void setDDLObjectIds(Map<String, String> props) {
    // Values are comma-split without trimming, so " EMP" and "EMP" are different entries. Both
    // sets stay null when the flag is anything but TRUE (case-insensitive). Example:
    // configured.table.names "EMP,DEPT" yields {EMP, DEPT}.
    if ("TRUE".equalsIgnoreCase(props.get("schema.ddl.ops"))) {
      tableNames = ConcurrentHashMap.newKeySet();
      String tableNameString = props.get("configured.table.names");
      if (StringUtils.isNotBlank(tableNameString)) {
        for (final String tableName : tableNameString.split(",")) {
          tableNames.add(tableName);
        }
      }
      indexIds = ConcurrentHashMap.newKeySet();
      String indexIdString = props.get("configured.indexes");
      if (StringUtils.isNotBlank(indexIdString)) {
        for (final String indexId : indexIdString.split(",")) {
          indexIds.add(indexId);
        }
      }
    }
  }

  // Reload the index ids of the tracked tables
  private void refereshIndexIds() {
    // Fills a fresh set and then swaps the reference, so threads reading indexIds never see a
    // half-filled set.
    Set<String> newIndexIds = ConcurrentHashMap.newKeySet();
    taskProcessor.processIndexForTables(tableNames, newIndexIds);
    indexIds = newIndexIds;
  }

  private void initializeMode() {
    // Each mode is trimmed and compared case-insensitively, and unknown modes are ignored. The
    // flags default to false, so a mode list naming only "insert" makes
    // checkSupportedDMLOperations drop UPDATE and DELETE records.
    String[] modes = config.getMode();
    for (final String mode : modes) {
      if (mode.trim().equalsIgnoreCase("insert")) {
        insertSupported = true;
      } else if (mode.trim().equalsIgnoreCase("update")) {
        updateSupported = true;
      } else if (mode.trim().equalsIgnoreCase("delete")) {
        deleteSupported = true;
      }
    }
  }

  private void recordSuccessfulIdentifier(String identifier, String timeForScn) {
    // Marks the last record fully handed to the output queue; the value is also mirrored into
    // SourceTaskInfoCache with the record's time.
    lastProcessedIdentifier = identifier;
    SourceTaskInfoCache.putSuccessfulIdentifier(config.getConnectorName(), config.getIntTaskId(),
        lastProcessedIdentifier, timeForScn);
  }

  private void recordIdentifier(String identifier, String timeForScn) {
    // Marks the last record read, whether or not it is later queued.
    currentIdentifier = identifier;
    SourceTaskInfoCache.putIdentifier(config.getConnectorName(), config.getIntTaskId(), identifier, timeForScn);
  }

  private void recordRestartStatusIdentifier(String identifier, String restartTime, String status) {
    if (identifier != null) {
      setRestartStatusIdentifier(identifier, status);
    }
    if (StringUtils.isNotBlank(restartTime)) {
      // restartTime has the form start~end, and the end is optional. Example: "T1~T2" records
      // start T1 and end T2, while "T1" records start T1 and an empty end.
      String[] times = restartTime.split("~");
      String endTime = "";
      if (times.length > 1) {
        endTime = times[1];
      }
      setRestartStatus(times[0], endTime, status);
    }
  }

  //Method to parse identifier and get SCN number
  private Long parseIdentifier(String json) {
    // Expects a JSON object whose "scn" entry holds the SCN as a string. Example: {"scn":"12345"}
    // gives 12345. A missing or blank "scn", or a null identifier, gives null. Malformed JSON is
    // logged and also gives null, so start-up falls back to the other start sources.
    Long scn = null;
    if (json != null) {
      ObjectMapper mapper = new ObjectMapper();
      Map<String, String> map = null;
      try {
        map = mapper.readValue(json, Map.class);
        if (map.containsKey("scn") && StringUtils.isNotBlank(map.get("scn"))) {
          scn = Long.parseLong(map.get("scn"));
        }
      } catch (JsonProcessingException e) {
        log.error("Error while parsing json identifier : " + e.getMessage());
      }
    }

    return scn;
  }

  private String getRestartIdentifier() {
    return SourceTaskInfoCache.getRestartIdentifier(config.getConnectorName(), config.getIntTaskId());
  }

  private void setRestartStatusIdentifier(String identifier, String status) {
    SourceTaskInfoCache.setRestartStatusIdentifier(config.getConnectorName(), config.getIntTaskId(), identifier,
        status);
  }

  private void processLobThread() {
    // One LOB worker handles every table when any table has LOB columns; the two extra slots are
    // for the ddl and orphan threads the caller adds later.
    service = Executors.newFixedThreadPool(1 + (config.isDDLOps() ? 2 : 0));
    Thread lobThread = new ProcessBlobOperationThread(LOB_THREAD_NAME);
    service.execute(lobThread);
  }

  private void initializeOracleConnection(int retryCount) {
    // Retries only when the message says the network adapter could not connect, up to three
    // retries (four attempts), with no pause between them. Connections left by a failed attempt
    // are closed and nulled first, so the next attempt starts clean. Every failure posts a MEDIUM
    // error before this decision.
    while (true) {
      try {
        // Create two more Oracle connections for the ddl & ddl orphan threads
        connection = OracleUtil.getConnection(config);
        if (config.isDDLOps()) {
          ddlConnection = OracleUtil.getConnection(config);
          orphanConnection = OracleUtil.getConnection(config);
        }
        break;
      } catch (SQLException e) {
        int maxRetries = 3;
        // The stack trace is cleared before the error is posted, so only the message goes out.
        e.setStackTrace(new StackTraceElement[0]);
        taskProcessor.postError("MEDIUM","RUNNING",e,config.getJobExecutionId());
        if (e.toString()
            .contains("The Network Adapter could not establish the connection") && ++retryCount <= maxRetries) {
          log.error("Error while creating connection: " + e.getMessage());
          log.info("Retrying....");
          closeConnectionQuietly(connection);
          closeConnectionQuietly(ddlConnection);
          closeConnectionQuietly(orphanConnection);
          connection = null;
          ddlConnection = null;
          orphanConnection = null;
        } else {
          // Don't retry
          standardSQLExceptionThrowByOracle(e);
          // Reached for SQL errors outside the codes standardSQLExceptionThrowByOracle handles,
          // since that method throws for its own codes and returns for all others.
          taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
          stopOracleSourceTask();
          throw new ConnectException("Error while creating connection:" + e.getMessage());
        }
      }
    }
  }

  private void closeConnectionQuietly(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        log.warn("Failed to close connection: {}", e.getMessage());
      }
    }
  }

  // Handle all Standard exceptions relating to SQL
  private void standardSQLExceptionThrowByOracle(SQLException e) {
    // Matches on substrings of the exception text. For a match it posts a HIGH error, stops the
    // task and throws a ConnectException with the mapped message. For any other error it returns
    // normally and leaves handling to the caller.
    if (e.toString()
        .contains("ORA-30156") || e.toString()
        .contains("ORA-49456")) {
      log.error("Insufficient Disk Space in DB configured");
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      // Throw exception to the  user for moving to error state
      throw new ConnectException("Insufficient Disk Space in DB configured" + e);


    } else if (e.toString()
        .contains("ORA-06320") || e.toString()
        .contains("ORA-06318")) {

      log.error("Number of connections exceeded, please free some connections in DB");
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      // declaring exception to the user
      throw new ConnectException("Number of connections exceeded, please free some connections in DB" + e);

      /*
      ORA-01017 - Invalid password or Username
       */
    } else if (e.toString()
        .contains("ORA-01017")) {
      log.error("Authentication Error: Invalid Username or Password");
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      // Throw exception to the  user for moving to error state
      throw new ConnectException("Authentication Error: Invalid Username or Password" + e);
    }
  }

  /**
   * Resolves the start SCN by precedence: the stored offset, then a configured start SCN, then a
   * reset, then the current SCN when still zero, then a restart identifier or restart time. Later
   * steps overwrite earlier ones. Example: a stored 500 with no overrides keeps skipRecord true
   * and starts at the first position of SCN 500; a start SCN of "800" gives 800 and clears
   * skipRecord. Returns endScn, which changes only when the restart time has an end part.
   */
  private long initializeStreamOffset(Map<String, Object> offset, String startSCN, Long restartSCN, String restartTime,
      long endScn, String identifier) {
    try {
      // A null map means no committed offset, and streamOffsetScn then stays 0 as set by the
      // caller.
      if (offset != null) {
        Object lastRecordedOffset = offset.get("scnposition");
        Object commitScnPositionObject = offset.get("commitscnposition");
        Object rowIdPositionObject = offset.get("rowid");
        // sourceOffset stores every value as a string, so the values are parsed back through
        // String.valueOf; missing entries become 0 or an empty rowid.
        streamOffsetScn = (lastRecordedOffset != null) ? Long.parseLong(String.valueOf(lastRecordedOffset)) : 0L;
        streamOffsetCommitScn =
            (commitScnPositionObject != null) ? Long.parseLong(String.valueOf(commitScnPositionObject)) : 0L;
        streamOffsetRowId = (rowIdPositionObject != null) ? (String) offset.get("rowid") : "";
      }
      if (streamOffsetScn != 0) {
        // streamOffsetCtrl keeps the exact stored SCN for the skip checks, while streamOffsetScn
        // is replaced by the position LogMinerUtil.getLastScnFirstPosition returns for it.
        streamOffsetCtrl = streamOffsetScn;
        streamOffsetScn = LogMinerUtil.getLastScnFirstPosition(connection, streamOffsetScn);
        log.info("Captured last SCN has first position: {}", streamOffsetScn);
      }
      // A configured start SCN replaces the stored one and turns off skipping.
      if (!startSCN.equals("")) {
        log.info("Resetting offset with specified start SCN: {}", startSCN);
        streamOffsetScn = Long.parseLong(startSCN);
        skipRecord = false;
      }
      // A reset also clears the commit SCN and rowid, so the zero check below moves the start to
      // the current SCN.
      if (config.isResetOffset()) {
        log.info("Resetting offset with new SCN");
        streamOffsetScn = 0L;
        streamOffsetCommitScn = 0L;
        streamOffsetRowId = "";
      }
      // With no position at all, the task starts at the database's current SCN and skips nothing.
      if (streamOffsetScn == 0) {
        skipRecord = false;
        streamOffsetScn = LogMinerUtil.getCurrentScn(connection);
        log.info("Current SCN: {}", streamOffsetScn);
      }

      // A restart identifier wins over everything above and also sets the commit SCN; the restart
      // time is used only when there is no such identifier.
      if (restartSCN != null) {
        streamOffsetScn = restartSCN;
        streamOffsetCommitScn = restartSCN;
        skipRecord = false;
      } else if (StringUtils.isNotBlank(restartTime)) {
        // Restart from the SCNs of the given start/end times
        String[] times = restartTime.split("~");
        // The start time is converted to an SCN, and the optional end time becomes endScn, which
        // is returned to the caller.
        long startScn = LogMinerUtil.getScnForTime(connection, times[0]);
        streamOffsetScn = startScn;
        streamOffsetCommitScn = startScn;
        skipRecord = false;
        if (times.length > 1) {
          endScn = LogMinerUtil.getScnForTime(connection, times[1]);
        }
      }
    } catch (SQLException e) {
      // Handles failure the same way start-up does: the restart is marked FAILED, the error is
      // posted, the task stops, and handleSesitiveData throws.
      recordRestartStatusIdentifier(identifier, restartTime, "FAILED");
      // Handle all Standard exceptions relating to SQL
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      handleSesitiveData(e);
    }
    return endScn;

  }

  /**
   * Creates the GIS connection and reader, the DDL and orphan LogMiner sessions, and then the main
   * DML cache and reader, all starting at streamOffsetScn. Network-adapter failures are retried up
   * to three times, closing only the GIS connection. Other failures mark the restart FAILED, close
   * statements and connections, and throw. The outer catch also receives that ConnectException, so
   * every failure is posted, stops the task and surfaces as the generic task-id exception.
   */
  private void initializeReaderAndStatement(String identifier, String restartTime, long endScn, int retryCount) {
    try {
      while(true) {
      try {
        // Create a new Oracle connection for GIS and the GIS reader
        if (processGisOperation) {
          gisConnection = OracleUtil.getConnection(config);
          fetchGisRecordsStmt = LogMinerUtil.selectGisRecords(gisConnection, streamOffsetScn);
          gisOperationCache = new GisOperationCache();
          gisReader = new GISReader(fetchGisRecordsStmt, gisOperationCache);
        }

        // Initialize log miner with the given scn for the regular, ddl and ddl orphan threads
        if (config.isDDLOps()) {
          if (config.isDDLEnabled()) {
            // With DDL enabled, the DDL session starts through startLogMinerWithDDL; otherwise
            // startLogMinerWithoutDict is used. Both read from streamOffsetScn on ddlConnection.
            ddlStartStmt = LogMinerUtil.startLogMinerWithDDL(ddlConnection, config, streamOffsetScn);
          } else {
            ddlStartStmt = LogMinerUtil.startLogMinerWithoutDict(ddlConnection, config, streamOffsetScn);
          }
          ddlLogMinerContentStmt = LogMinerUtil.selectLogMinerContentDDL(ddlConnection, config, streamOffsetScn);
          ddlOperationCache = new OperationRecordCache(config);
          ddlReader = new LogMinerReader(ddlLogMinerContentStmt, ddlOperationCache);
          // The orphan session runs on its own connection and fills its own cache, separate from
          // the DDL session's cache.
          orphanStartStmt = LogMinerUtil.startLogMiner(orphanConnection, config, streamOffsetScn);
          orphanLogMinerContentStmt = LogMinerUtil.selectLogMinerOrphanContent(orphanConnection, config, streamOffsetScn);
          orphanOperationCache = new OperationRecordCache(config);
          orphanReader = new LogMinerReader(orphanLogMinerContentStmt, orphanOperationCache);

        }
        // The caches must exist before any worker thread is constructed, since the thread field
        // initializers fetch the cache for their name at that moment.
        operationCache = new OperationRecordCache(config);
        reader = new LogMinerReaderDML(operationCache, streamOffsetScn, config);
        break;
      } catch (SQLException e) {
        int maxRetries = 3;
        if (e.toString()
            .contains("The Network Adapter could not establish the connection") && ++retryCount <= maxRetries) {
          log.error("Error while creating Logminer Session: " + e.toString());
          log.info("Retrying....");
          // Only the GIS connection is reset before retrying; the DDL and orphan connections
          // opened by initializeOracleConnection are reused.
          closeConnectionQuietly(gisConnection);
          gisConnection = null;
          taskProcessor.postError("MEDIUM","RUNNING",e,config.getJobExecutionId());
        } else {
          // Don't Retry
          recordRestartStatusIdentifier(identifier, restartTime, "FAILED");
          closeStatementsConnections();
          standardSQLExceptionThrownByLogMinerUtil(e);
          taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
          stopOracleSourceTask();
          // Handle error in LogMinerUtil
          throw new ConnectException("Error at database tier, Please check : " + e.toString());
        }
      }
    }
    } catch (Exception e) {
      if (taskProcessor != null) {
        taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      }
      stopOracleSourceTask();
      handleSesitiveData(e);
    }
  }

  // Handle standard SQL exceptions thrown by LogMinerUtil
  private void standardSQLExceptionThrownByLogMinerUtil(SQLException e) {
    // Uses the same substring matching as standardSQLExceptionThrowByOracle, here for LogMiner
    // session errors. A match posts an error, stops the task and throws with the mapped message;
    // any other code returns to the caller.
    if (e.toString()
        .contains("ORA-16506") || e.toString()
        .contains("ORA-27163") || e.toString()
        .contains("ORA-01341")) {

      log.error("Out of Memory: Logminer connection failed");
      taskProcessor.postError("HIGH","TASK FAILED", e, config.getJobExecutionId());
      stopOracleSourceTask();
      // Throw exception to the User for MovingException to error state
      throw new ConnectException("Out of Memory: Logminer connection failed: " + e);

    } else if (e.toString()
        .contains("ORA-23653") || e.toString()
        .contains("ORA-31479")) {
      log.error("Logminer Session Error: Logminer connection failed");
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      // Throw exception to the  user for moving to error state
      throw new ConnectException("Logminer Session Error: Logminer connection failed: " + e);
    }
  }

  private void initializeGisService() {
    if (processGisOperation) {
      // The pool size equals the thread count, so each GIS worker gets its own pool thread; all of
      // them take records from the single shared gisOperationCache.
      int gisthreads = config.getTriggerTaskThreads();
      gisService = Executors.newFixedThreadPool(gisthreads);
      for (int i = 0; i < gisthreads; i++) {
        Thread gisThread = new ProcessGISThread(GIS_THREAD_NAME + i);
        gisService.execute(gisThread);
      }
    }
  }

  // To handle sensitive data exception
  private void handleSesitiveData(Exception e) {
    // Always throws. The message carries only the task id, while the exception with its details is
    // logged.
    log.error("Error during start of task {}", config.getIntTaskId(), e);
    throw new ConnectException("Error starting the task " + config.getIntTaskId());
  }

  private boolean isLobPresent() {
    // Returns at the first configured table that reports LOB columns at streamOffsetScn, so one
    // such table switches the whole task to the single LOB worker.
    for (String objectId : config.getTables()
        .split(",")) {
      if (taskProcessor.isLOBColumnsPresent(objectId, streamOffsetScn)) {
        return true;
      }
    }
    return false;
  }

  private boolean isGisPresent() {
    for (String objectId : config.getTables()
        .split(",")) {
      if (taskProcessor.isGisPresent(objectId, streamOffsetScn)) {
        return true;
      }
    }
    return false;
  }

  private void setRecordCount() {
    SourceTaskInfoCache.setProcessedRecordCount(config.getConnectorName(), config.getIntTaskId(), totalRecords);
  }

  /**
   * This method is polls for new data from given source.
   * It returns a list of SourceRecord objects.
   *
   * @return
   */
  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // A failure stored by a worker thread is rethrown before any records are taken.
    checkifTaskExceptionExists();
    ArrayList<SourceRecord> records = new ArrayList<>();
    // Runs on the common pool, so polling does not wait for metric posting.
    CompletableFuture.runAsync(() -> manageStatus());
    try {
      // Closed is set to true if there stop is called by the Connect
      if (closed) {
        // After stop, poll returns an empty batch instead of failing.
        return records;
      }
      // DDL records are sent before the regular records.
      while (!taskProcessor.ddlRecordQueue.isEmpty() && records.size() <= config.getPollSize()) {
        // The size check runs before each add, so with a poll size of 100 a batch can hold up to
        // 101 records; the same holds for the loop over processed records.
        SourceRecord record = taskProcessor.ddlRecordQueue.poll();
        if (record != null) {
          records.add(record);
        }
      }
      // If there are no processed records, return what has been collected so far
      if (processedRecordQueue.size() == 0) {
        // With nothing processed yet, only the DDL records gathered so far are returned, possibly
        // none.
        return records;
        // Don't process new records if auto Create is ongoing and send available records
      } else if (config.isAutoCreate() && !records.isEmpty()) {
        // With auto-create on, a batch holding DDL records carries no DML, so the DDL records are
        // delivered in a batch of their own.
        return records;
      }
      while (!processedRecordQueue.isEmpty() && records.size() <= config.getPollSize()) {
        // take does not block here, since the queue was just seen non-empty and poll is the only
        // code in this class that removes from it.
        records.add(processedRecordQueue.take());
      }
    }  catch (Exception e) {
      log.error("Exception {} caused during processing record", e.getMessage(), e);
      taskProcessor.postError("HIGH","TASK FAILED",e,config.getJobExecutionId());
      stopOracleSourceTask();
      // Any failure posts an error and stops the task before the exception leaves poll.
      throw new InterruptedException(
          "Exception " + e.getMessage() + " caused during processing record");
    }
    synchronized (metricsLock) {
      // The total counts every record poll returns, DDL records included.
      totalRecords += records.size();
      metricsChangeFlag = true;
    }
    CompletableFuture.runAsync(() -> setRecordCount());
    log.debug("Task: {} Completed Source records: {}", config.getIntTaskId(), totalRecords);
    return records;
  }

  // Check whether any exception has occurred while processing records in a thread.
  private void checkifTaskExceptionExists() {
    // taskException is set by runPostErrorHook in a worker thread.
    if (taskException != null) {
      log.error("Exception {} caused during processing record", taskException.getMessage(), taskException);
      throw new ConnectException(taskException);
    }
  }

  private void manageStatus() {
    // The first call posts at once because lastMetricUpdate is 0. Later calls post only after 20
    // seconds, and only when the counters changed.
    if (lastMetricUpdate == 0 || ChronoUnit.SECONDS.between(getDateTime(lastMetricUpdate), getDateTime(System.currentTimeMillis())) >= METRIC_UPDATE_INTERVAL) {
      lastMetricUpdate = System.currentTimeMillis();
      synchronized (metricsLock) {
        if (metricsChangeFlag) {
          postCounts();
        }
      }
    }
  }

  private void postCounts() {
    synchronized (metricsLock) {
      // Records sent equal the difference from the total at the last post. Example: a total of
      // 1500 and a last posted total of 1200 send 300 and move the baseline to 1500. The table and
      // data counters are plain increments and are reset to zero.
      taskProcessor.updateMetrics(config.getIntTaskId(), tablesProcessedIncremental, totalRecords - recordsProcessedIncremental,
          dataProcessedIncremental,config.getJobExecutionId());
      metricsChangeFlag = false;
      tablesProcessedIncremental = 0;
      recordsProcessedIncremental = totalRecords;
      dataProcessedIncremental = 0;
    }
  }

  private void setRestartStatus(String startTime, String endTime, String status) {
    SourceTaskInfoCache.setRestartStatus(config.getConnectorName(), config.getIntTaskId(), startTime, endTime, status);
  }

  private String getRestartTimes() {
    return SourceTaskInfoCache.getRestartTime(config.getConnectorName(), config.getIntTaskId());
  }

  // Build the DDL struct for a record.
  Struct getDDLStruct(DatabaseOperationRecord operationRecord, Operation ddlOperation) {
    String sqlRedo = operationRecord.getSql();
    // Cut the recycle-bin suffix: sql xy AS "BIN$xxxxxxx" becomes sql xy
    int index = sqlRedo.indexOf(" AS \"BIN$");
    // indexOf returns -1 when there is no recycle-bin alias, and the text is then kept whole.
    sqlRedo = index != -1 ? sqlRedo.substring(0, index) : sqlRedo;
    String segOwner = operationRecord.getSchema();
    String segName = operationRecord.getSegName();
    Long scn = operationRecord.getScn();
    Timestamp timeStamp = operationRecord.getTimeStamp();
    return createDDLStruct(ddlOperation, scn, segOwner, segName, timeStamp, sqlRedo);
  }

  public Struct createDDLStruct(Operation ddlOperation, Long scn, String segOwner, String segName, Timestamp timeStamp, String sqlRedo) {
    // The parser's own struct becomes the "data" field, so the value schema differs for each kind
    // of DDL. The schema name is owner.segment.operation, for example HR.EMP.ALTER_TABLE. The
    // transaction field holds one SCN property, built the same way as in getTransactionStruct.
    Struct result = ddlOperation.toStruct();
    Schema arraySchema =
        SchemaBuilder.struct().field("name", Schema.STRING_SCHEMA)
            .field("value", Schema.INT64_SCHEMA).build();
    Schema propertiesSchema = SchemaBuilder.array(arraySchema).build();
    Schema transactionSchema =
        SchemaBuilder.struct().name("transaction").field("properties", propertiesSchema).build();
    Schema ddlSchema =
        SchemaBuilder.struct().name(segOwner + "." + segName + "." + ddlOperation.getOperation())
            .field("transaction", transactionSchema).field("DATA_STORE", Schema.STRING_SCHEMA)
            .field("SEG_OWNER", Schema.STRING_SCHEMA).field("OBJECT_NAME", Schema.STRING_SCHEMA)
            .field("TIMESTAMP", org.apache.kafka.connect.data.Timestamp.SCHEMA).field("OPERATION", Schema.STRING_SCHEMA)
            .field("SQL_REDO", Schema.STRING_SCHEMA).field("data", result.schema())
            .build();
    return new Struct(ddlSchema).put("transaction", getTransactionStruct(scn)).put("DATA_STORE", "ORACLE")
        .put("SEG_OWNER", segOwner).put("OBJECT_NAME", segName)
        .put("TIMESTAMP", timeStamp).put("OPERATION", ddlOperation.getOperation())
        .put("SQL_REDO", sqlRedo).put("data", result);
  }

  Struct getGisDDLStruct(GisOperationRecord operationRecord, Operation ddlOperation) {
    // GIS DDL text is trimmed, and unlike getDDLStruct no recycle-bin alias is cut.
    String sqlRedo = operationRecord.getSql().trim();
    String segOwner = operationRecord.getSchema();
    String segName = operationRecord.getSegName();
    Long scn = operationRecord.getScn();
    Timestamp timeStamp = operationRecord.getTimeStamp();
    return createDDLStruct(ddlOperation, scn, segOwner, segName, timeStamp, sqlRedo);
  }

  public void closeStatementsConnections() throws Exception {
    // Used when LogMiner setup fails. DDL and orphan resources are closed only when DDL ops are
    // on, since only then were they created.
    if (startStmt != null) {
      startStmt.close();
    }
    if (connection != null) {
      connection.close();
    }
    if (reader != null) {
      reader.stop();
    }
    // Close gis reader if exists
    if (gisReader != null) {
      gisReader.stop();
    }
    if (fetchGisRecordsStmt != null) {
      fetchGisRecordsStmt.close();
    }

    // Close ddl & ddl orphan closables.
    if (config.isDDLOps()) {
      closeDdlStatementsConnections();
      closeOrphanStatementsConnections();
    }
  }

  private void closeOrphanStatementsConnections() throws Exception {
    if (orphanLogMinerContentStmt != null) {
      // Statement.cancel is called before close so that a query being executed by another thread
      // is aborted.
      orphanLogMinerContentStmt.cancel();
      orphanLogMinerContentStmt.close();

    }
    if (orphanStartStmt != null) {
      orphanStartStmt.close();
    }
    if (orphanReader != null) {
      orphanReader.stop();

    }
    if (orphanConnection != null) {
      orphanConnection.close();
    }
  }

  private void closeDdlStatementsConnections() throws Exception {
    if (ddlLogMinerContentStmt != null) {
      ddlLogMinerContentStmt.close();
    }
    if (ddlStartStmt != null) {
      ddlStartStmt.close();
    }
    if (ddlReader != null) {
      ddlReader.stop();
    }
    if (ddlConnection != null) {
      ddlConnection.close();
    }
  }

  public void closeGisReaderStmt(String prefix) throws Exception {
    // Stops the GIS reader before closing its statement; the fetch is cancelled first in case it
    // is still executing.
    if (gisReader != null) {
      gisReader.stop();
      log.info("{} GIS Reader stopped", prefix);
    }
    if (fetchGisRecordsStmt != null) {
      fetchGisRecordsStmt.cancel();
      fetchGisRecordsStmt.close();
    }
  }

  public void closeGisService() throws InterruptedException {
    if (gisService != null) {
      // shutdown does not interrupt the workers. The wait lasts at most 100 ms, after which the
      // method returns whether or not the GIS threads have ended.
      gisService.shutdown();
      gisService.awaitTermination(100, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * close all resources
   */
  @Override
  public void stop() {
    // Stopping runs through the same scheduler as start. A failure there is only logged, and the
    // scheduler is still closed.
    log.info("Begin to stop Oracle source task.");
    String prefix = "Oracle Source Task " + config.getIntTaskId() + ":";
    try {
      scheduler.execute(this::stopOracleSourceTask, "Stopping Oracle Source Task.");
    } catch (Exception e) {
      log.warn("Failed to stop Oracle source task.");
    }

    log.info("{} All Connections closed", prefix);
    if (scheduler != null) {
      try {
        scheduler.close();
      } catch (Throwable e) {
        log.warn("Failed to close {}", scheduler.getClass().getSimpleName());
      }
    }
    log.info("Success in stopping Oracle source task.");

  }

  private void stopOracleSourceTask() {
    // Called from stop, from failed start-up steps and from runPostErrorHook, possibly more than
    // once. closed is set first so worker loops and poll wind down. After the detach,
    // taskProcessor is set to null, so later calls skip the detach. The current and last
    // successful identifiers are then reported through ConnectorClient. JDBC resources are
    // released only when the main connection exists.
    String prefix = "Oracle Source Task " + config.getIntTaskId() + ":";
    closed = true;
    try {
      // Shut down the GIS threads
      closeGisService();

      if (service != null) {
        service.shutdown();
        service.awaitTermination(100, TimeUnit.MILLISECONDS);
      }
      log.info("{} All processor threads ended", prefix);
      // Close startStmt, connection and reader
      log.info("{} Last SCN: {}", prefix, streamOffsetScn);
      if (taskProcessor != null) {
        taskProcessor.detach(config.getIntTaskId());
      }
      taskProcessor = null;
      ConnectorClient connectorClient = new ConnectorClient();
      // Makes both identifiers non-null before they are reported.
      updateIdentifer();
      connectorClient.updateFailedIdentifier(currentIdentifier, lastProcessedIdentifier,
          config.getConnectorName(), config.getIntTaskId(),
          "ORACLE");
      connectorClient.shutdown();
      if (connection != null) {
        // Resources close in this order: the GIS reader, statement and connection; then the main
        // reader, statement and connection. The DDL LogMiner session is ended explicitly before
        // its connection closes, and the orphan resources follow.
        closeGisReaderStmt(prefix);
        if (gisConnection != null) {
          gisConnection.close();
        }

        if (reader != null) {
          reader.stop();
          log.info("{} Reader stopped", prefix);
        }
        if (startStmt != null) {
          startStmt.close();
        }
        log.info("{} Task Log Miner end executed successfully", prefix);
        // Close connection
        connection.close();
        log.info("{} Task Connection closed", prefix);

        if (config.isDDLOps()) {
          if (ddlReader != null) {
            ddlReader.stop();
            log.info("{} DDL reader stopped", prefix);
          }
          if (ddlLogMinerContentStmt != null) {
            ddlLogMinerContentStmt.cancel();
            ddlLogMinerContentStmt.close();
          }
          if (ddlStartStmt != null) {
            ddlStartStmt.close();
          }
          // Stop the ddl session too
          LogMinerUtil.endLogMiner(ddlConnection);
          log.info("{} DDL Log Miner end executed successfully", prefix);
          if (ddlConnection != null) {
            ddlConnection.close();
          }
          log.info("{} DDL Connection closed", prefix);
          closeOrphanStatementsConnections();
        }
      }

    } catch (Exception e) {
      // A failure stops the rest of the close sequence and is only logged, so this method never
      // throws.
      log.error("Exception in closing {}", e.getCause(), e);
    }
  }

  private void updateIdentifer() {
    // When no record was ever identified, both become a JSON identifier with an "scn" key and an
    // empty value.
    if (currentIdentifier == null && lastProcessedIdentifier == null) {
      currentIdentifier = RestartTaskUtils.jsonConverter("SCN".toLowerCase(Locale.ENGLISH), "");
      lastProcessedIdentifier = RestartTaskUtils.jsonConverter("SCN".toLowerCase(Locale.ENGLISH), "");
    }
  }

  boolean isMaskOperation(DatabaseOperationRecord record) {
    // A DELETE record is dropped when the processor says its table should be masked for the
    // record's user name.
    if ("DELETE".equals(record.getOperation()) && taskProcessor.shouldBeMasked(
        record.getTable(), record.getUserName())) {
      return true;
    }
    return false;
  }

  private String prepSpatialOperation(SpatialProcessor spatialProcessor, String sqlRedo, String segOwner, String segName) {
    // Rewrites the redo as an update that sets the spatial column to the SPATIAL_DATA placeholder
    // and keeps the original text from " where" onward. The redo must contain " where", since
    // indexOf would otherwise return -1 and substring would throw. Example: owner HR, table SHAPES
    // and column GEOM give update "HR"."SHAPES" set "GEOM" = SPATIAL_DATA where ...
    return "update \"" + segOwner + "\".\"" + segName + "\" set \"" + spatialProcessor.getColumn(sqlRedo)
        + "\" = SPATIAL_DATA" + sqlRedo.substring(sqlRedo.indexOf(" where"));
  }

  String prepLobOperation(LOBParser lobParser, String sqlRedo, String segOwner, String segName, Map<String,String> lobColumns) {
    // Turns a LOB_WRITE into an update that sets the written column to an empty LOB under the same
    // condition. BLOB columns get EMPTY_BLOB(); every other type, or a column missing from
    // lobColumns, gets EMPTY_CLOB(). Example: column PHOTO of type BLOB with condition ID = 7
    // gives update "HR"."EMP" set "PHOTO" = EMPTY_BLOB() where ID = 7.
    LOBOperation operation = lobParser.parseStatement(sqlRedo);
    String columnName = operation.getColumn();
    StringBuilder sqlBuilder = new StringBuilder("update \"");
    sqlBuilder.append(segOwner);
    sqlBuilder.append("\".\"");
    sqlBuilder.append(segName);
    sqlBuilder.append("\" set \"");
    sqlBuilder.append(columnName);
    sqlBuilder.append("\" = ");
    if ("BLOB".equals(lobColumns.get(columnName))) {
      sqlBuilder.append("EMPTY_BLOB()");
    } else {
      sqlBuilder.append("EMPTY_CLOB()");
    }
    sqlBuilder.append(" where ").append(operation.getCondition());
    return sqlBuilder.toString();
  }

  private boolean isMaskOperation(GisOperationRecord record) {
    // GIS records check masking with the segment name and schema, where the DML variant uses the
    // table and user name.
    if ("DELETE".equals(record.getOperation()) && taskProcessor.shouldBeMasked(
        record.getSegName(), record.getSchema())) {
      return true;
    }
    return false;
  }

  /*
   Setting Value as per the messageformat selected by user
  */
  private Struct setValueV3(Data row, DataSchemaStruct dataSchemaStruct, String heartbeatIdentifier) {
    // Copies every field of the DML row schema and adds the optional HEARTBEAT_IDENTIFIER field.
    // Heartbeat records therefore carry their own schema, which getSourceRecord sends instead of
    // the row schema.
    SchemaBuilder builder = SchemaBuilder.struct().name(row.getSegOwner() + "." + row.getSegName());
    for (Field field : dataSchemaStruct.getDmlRowSchema().fields()) {
      builder.field(field.name(), field.schema());
    }
    builder.field("HEARTBEAT_IDENTIFIER", Schema.OPTIONAL_STRING_SCHEMA);
    Schema messageSchema = builder.build();
    Long scn = row.getScn();
    // A segment name may carry a partition after a comma. Example: "ORDERS,P1" gives table ORDERS
    // and PARTITION_NAME P1; without a comma, no partition is set.
    String[] segName = row.getSegName().split(",");
    Struct struct;
    // Only an explicit "ogg" format, in any case, selects the OGG layout. A blank or any other
    // value uses the default layout with transaction, SEG_OWNER and TABLE_NAME.
    if (StringUtils.isNotBlank(CommonConfiguration.MESSAGE_FORMAT) && "ogg".equalsIgnoreCase(
        CommonConfiguration.MESSAGE_FORMAT)) {
      struct = new Struct(messageSchema);
      struct.put("table", row.getSegOwner() + "." + segName[0]);
      if (segName.length > 1) {
        struct.put("PARTITION_NAME", segName[1]);
      }
      struct.put("DATA_STORE", "ORACLE")
          .put("op_type", row.getOperation())
          .put("op_ts", row.getTimeStamp())
          .put("current_ts", new Timestamp(System.currentTimeMillis()))
          .put("primary_keys", dataSchemaStruct.getPrimaryKeyStruct())
          .put("lob_columns", dataSchemaStruct.getLobFields())
          .put("before", dataSchemaStruct.getBeforeDataStruct())
          .put("HEARTBEAT_IDENTIFIER", heartbeatIdentifier)
          .put("after", dataSchemaStruct.getDataStruct());
    } else {
      struct = new Struct(messageSchema).put("transaction", getTransactionStruct(scn)).put("DATA_STORE",
          "ORACLE").put("SEG_OWNER", row.getSegOwner());
      struct.put("TABLE_NAME", segName[0]);
      if (segName.length > 1) {
        struct.put("PARTITION_NAME", segName[1]);
      }
      struct.put("TIMESTAMP", row.getTimeStamp()).put("OPERATION", row.getOperation())
          .put("LOB_COLUMNS", dataSchemaStruct.getLobFields())
          .put("unique", dataSchemaStruct.getPrimaryKeyStruct()).put("data", dataSchemaStruct.getDataStruct())
          .put("HEARTBEAT_IDENTIFIER", heartbeatIdentifier)
          .put("before", dataSchemaStruct.getBeforeDataStruct());
    }
    return struct;
  }

  // Get Transaction Struct for Data store
  private Object getTransactionStruct(Long scn) {
    Schema arraySchema = SchemaBuilder.struct().field("name", Schema.STRING_SCHEMA)
        .field("value", Schema.INT64_SCHEMA).build();
    Schema propertiesSchema = SchemaBuilder.array(arraySchema).build();
    Schema transactionSchema = SchemaBuilder.struct().name("transaction").field("properties", propertiesSchema)
        .build();
    // Holds one property, named SCN, with the record's SCN, for example [{name: SCN, value:
    // 12345}].
    List<Struct> propertiesArray = Arrays.asList(
        new Struct(arraySchema).put("name", "SCN").put("value", scn));
    return new Struct(transactionSchema).put("properties", propertiesArray);
  }

  /*
   Setting Value as per the messageformat selected by user
  */
  private Struct setValueV2(Data row, DataSchemaStruct dataSchemaStruct) {
    // A null format is treated as "default". Unlike setValueV3, the struct uses the DML row schema
    // unchanged, with no heartbeat field.
    String messageFormat =
        CommonConfiguration.MESSAGE_FORMAT != null ? CommonConfiguration.MESSAGE_FORMAT : "default";
    Long scn = row.getScn();
    String[] segName = row.getSegName().split(",");
    Struct struct;
    if (messageFormat.equalsIgnoreCase("ogg")) {
      struct = new Struct(dataSchemaStruct.getDmlRowSchema());
      struct.put("table", row.getSegOwner() + "." + segName[0]);
      if (segName.length > 1) {
        struct.put("PARTITION_NAME", segName[1]);
      }
      struct.put("DATA_STORE", "ORACLE")
          .put("op_type", row.getOperation())
          .put("op_ts", row.getTimeStamp())
          .put("current_ts", new Timestamp(System.currentTimeMillis()))
          .put("primary_keys", dataSchemaStruct.getPrimaryKeyStruct())
          .put("lob_columns", dataSchemaStruct.getLobFields())
          .put("before", dataSchemaStruct.getBeforeDataStruct())
          .put("after", dataSchemaStruct.getDataStruct());
    } else {
      struct = new Struct(dataSchemaStruct.getDmlRowSchema()).put("transaction", getTransactionStruct(scn))
          .put("DATA_STORE", "ORACLE").put("SEG_OWNER", row.getSegOwner());
      struct.put("TABLE_NAME", segName[0]);
      if (segName.length > 1) {
        struct.put("PARTITION_NAME", segName[1]);
      }
      struct.put("TIMESTAMP", row.getTimeStamp()).put("OPERATION", row.getOperation())
          .put("LOB_COLUMNS", dataSchemaStruct.getLobFields())
          .put("unique", dataSchemaStruct.getPrimaryKeyStruct()).put("data", dataSchemaStruct.getDataStruct())
          .put("before", dataSchemaStruct.getBeforeDataStruct());
    }
    return struct;
  }

  private Map<String, String> sourcePartition() {
    // This is the same single-key map used to read the stored offset at start-up, so the records
    // and the offset lookup agree.
    return Collections.singletonMap("logminer", getOffsetId());
  }

  private Map<String, String> sourceOffset(Long scnPosition, Long commitScnPosition, String rowId) {
    // Values are stored as strings and parsed back by initializeStreamOffset; the rowid lets the
    // skip check match a single row within one SCN.
    Map<String, String> offSet = new HashMap<>();
    offSet.put("scnposition", scnPosition.toString());
    offSet.put("commitscnposition", commitScnPosition.toString());
    offSet.put("rowid", rowId);
    return offSet;
  }

  private String getOffsetId() {
    // The id has the form host:port:SID:PDB:schema. Changing any of these looks up a different
    // offset, so the task starts without a stored position.
    return config.getDbHostName()
        + ":"
        + config.getDbPort()
        + ":"
        + config.getSID()
        + ":"
        + config.getPdbName()
        + ":"
        + config.getSchema();
  }

  private TopicPartition getDDLTopicPartition(Operation ddlOperation, String segTypeName, String segName, long scn) {
    // newTable is set only for ALTER TABLE ... RENAME, and it then decides both the topic lookup
    // and which name reloadIfRequired refreshes.
    String newTable = null;
    TopicPartition topicPartition;
    // Table DDL goes to the table's own topic, and a rename is looked up by both old and new name.
    // DDL on any other segment type goes to the "$DDL" topic.
    if ("TABLE".equalsIgnoreCase(segTypeName)) {
      if ("ALTER_TABLE".equals(ddlOperation.getOperation())) {
        String alterOperation = ((AlterTable) ddlOperation).alterOperation;
        if ("RENAME_TABLE".equalsIgnoreCase(alterOperation)) {
          newTable = ((AlterTable) ddlOperation).getNewName();
          topicPartition = taskProcessor.getTopicPartition(segName, newTable);
        } else {
          topicPartition = taskProcessor.getTopicPartition(segName);
        }
      } else {
        topicPartition = taskProcessor.getTopicPartition(segName);
      }
    } else {
      topicPartition = taskProcessor.getTopicPartition("$DDL");
    }
    reloadIfRequired(ddlOperation, segName, newTable, scn);
    return topicPartition;
  }

  private void reloadIfRequired(Operation ddlOperation, String segName, String newTable, long scn) {
    // DROP_TABLE reloads nothing. CREATE_TABLE and a rename reload the table with SCN 0, and any
    // other DDL reloads the segment at the DDL's SCN. Example: an ALTER on EMP at SCN 900 calls
    // reloadTable(900, "EMP").
    if ("DROP_TABLE".equals(ddlOperation.getOperation())) {
      return;
    }
    if ("CREATE_TABLE".equals(ddlOperation.getOperation())) {
      taskProcessor.reloadTable(0, segName);
    } else {
      if (newTable != null) {
        taskProcessor.reloadTable(0, newTable);
      } else {
        taskProcessor.reloadTable(scn, segName);
      }
    }
  }

  private LocalDateTime getDateTime(long timestamp) {
    // Uses the JVM default time zone; the callers only take differences in seconds from the
    // result.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), TimeZone.getDefault().toZoneId());
  }

  private SourceRecord addKafkaDMLRecords(DataSchemaStruct dataSchemaStruct, Data row, long scn, long commitScn,
      String rowId, TopicPartition topicPartition) {
    // Metrics are counted for every DML record, heartbeat or not.
    updateMetrics(row, dataSchemaStruct.getBeforeDataStruct(), dataSchemaStruct.getDataStruct());

    boolean isHeartbeatRecord = false;
    SourceRecord kafkaRecord = null;
    // Uses double-checked locking: the test outside heartbeatLock avoids locking on most records,
    // and it is repeated inside because another worker may have sent the heartbeat meanwhile. The
    // first record after start, or the first after heartbeatFrequency seconds, becomes a heartbeat
    // record.
    if (heartbeatEnabled) {
      if (lastHeartbeat == 0L ) {
        synchronized (heartbeatLock) {
          if (lastHeartbeat == 0L) {
            isHeartbeatRecord = true;
            kafkaRecord = getSourceRecord(dataSchemaStruct, row, scn, commitScn, rowId, topicPartition);
          }
          heartbeatLock.notifyAll();
        }
      } else {
        // Seconds are whole numbers: with a frequency of 60, 59.9 seconds rounds down to 59 and
        // does not trigger a heartbeat, while 75 seconds does.
        long diff = (System.currentTimeMillis() - lastHeartbeat) / 1000L;
        if (diff >= heartbeatFrequency) {
          synchronized (heartbeatLock) {
            if ((System.currentTimeMillis() - lastHeartbeat) / 1000L >= heartbeatFrequency) {
              isHeartbeatRecord = true;
              kafkaRecord = getSourceRecord(dataSchemaStruct, row, scn, commitScn, rowId, topicPartition);
            }
            heartbeatLock.notifyAll();
          }
        }
      }
    }
    if (isHeartbeatRecord) {
      return kafkaRecord;
    }
    // For topics with multiple partitions no partition is given, which leaves the choice to the
    // producer; otherwise the record goes to the partition from the topic lookup.
    if (config.isMultiplePartition()  && taskProcessor.isMultiplePartitionsTopic(topicPartition.getTopic())) {
      kafkaRecord = new SourceRecord(sourcePartition(), sourceOffset(scn, commitScn, rowId),
          topicPartition.getTopic(), dataSchemaStruct.getDmlRowSchema(), setValueV2(row, dataSchemaStruct));
    } else {
      kafkaRecord = new SourceRecord(sourcePartition(), sourceOffset(scn, commitScn, rowId),
          topicPartition.getTopic(), topicPartition.getPartition(), dataSchemaStruct.getDmlRowSchema(),
          setValueV2(row, dataSchemaStruct));
    }
    return kafkaRecord;
  }

  private SourceRecord getSourceRecord(DataSchemaStruct dataSchemaStruct, Data row, long scn, long commitScn,
      String rowId, TopicPartition topicPartition) {
    SourceRecord kafkaRecord;
    // The id from UniqueIdHelper goes into both the record's HEARTBEAT_IDENTIFIER and the
    // heartbeat data posted below.
    String heartbeatIdentifier = UniqueIdHelper.getId();
    Struct struct = setValueV3(row, dataSchemaStruct, heartbeatIdentifier);
    if (config.isMultiplePartition()  && taskProcessor.isMultiplePartitionsTopic(topicPartition.getTopic())) {
      kafkaRecord = new SourceRecord(sourcePartition(), sourceOffset(scn, commitScn, rowId),
          topicPartition.getTopic(), struct.schema(), struct);
    } else {
      kafkaRecord = new SourceRecord(sourcePartition(), sourceOffset(scn, commitScn, rowId),
          topicPartition.getTopic(), topicPartition.getPartition(), struct.schema(), struct);
    }
    // Set before getHeartbeatData, so the posted Kafka commit time equals this send time; it also
    // restarts the heartbeat interval.
    lastHeartbeat = System.currentTimeMillis();
    HeartbeatData heartbeatData = getHeartbeatData(heartbeatIdentifier, row);
    taskProcessor.postHeartbeat(heartbeatData);
    return kafkaRecord;
  }

  private HeartbeatData getHeartbeatData(String heartbeatIdentifier, Data row) {
    HeartbeatData data = new HeartbeatData();
    data.setLazyUid(heartbeatIdentifier);
    data.setSubmissionId(config.getJobExecutionId());
    data.setSourceSchema(row.getSegOwner());
    data.setSourceEntity(row.getSegName());
    data.setSourceTaskId(config.getConnectorName() + "_" + config.getIntTaskId());
    // The source commit time comes from the row timestamp and the Kafka commit time from
    // lastHeartbeat.
    data.setSourceCommitTime(CommonUtil.convertTimestampToSystemDate(row.getTimeStamp().getTime()));
    data.setKafkaCommitTime(CommonUtil.convertTimestampToSystemDate(lastHeartbeat));
    data.setSourceConnectionId(config.getConnectionId());
    data.setSourceConnectionId(config.getConnectionId());
    data.setCreatedUser(null);
    data.setUpdatedUser(null);
    return data;
  }

  private void updateMetrics(Data row, Struct before, Struct after) {
    String table = row.getSegName();
    boolean tableCountIncrement = false;
    // putIfAbsent returns null only for the first caller with this key, so the table is counted
    // once even when several workers race.
    if (StringUtils.isNotBlank(table)
        && PROCESSED_TABLES.putIfAbsent(table + "-" + config.getJobExecutionId(), "") == null) {
      tableCountIncrement = true;
    }
    // The size is before plus after, as measured by StructUtils.getSize; a null struct adds
    // nothing.
    long dataSize = updateStructDataMetrics(before, after);
    updateMetrics(tableCountIncrement, dataSize);
  }

  private void updateMetrics(boolean tableCountIncrement, long dataCount) {
    synchronized(metricsLock) {
      if (tableCountIncrement) {
        tablesProcessedIncremental++;
      }
      dataProcessedIncremental += dataCount;
      metricsChangeFlag = true;
    }
  }

  private void updateMetrics(long dataCount) {
    synchronized(metricsLock) {
      dataProcessedIncremental += dataCount;
      metricsChangeFlag = true;
    }
  }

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

  private void updateMetrics(LobData lobData) {
    // LOB bytes add to the data size only; the table and record counts do not change.
    if (lobData != null) {
      long size = lobData.getLobDataSize();
      updateMetrics(size);
    }
  }

  // Skip blank and recycle-bin tables, and tables ignored for the GIS and DDL threads
  public boolean shouldIgnoreTable(String thread, String table) {
    // Non-DDL threads drop blank and recycle-bin tables. GIS and DDL threads with a named table
    // defer to isTableIgnored, and the DDL thread keeps blank tables. Examples: ("proc-0",
    // "BIN$X") is ignored, ("ddl", "") is kept, ("gis1", "EMP") asks the processor, and ("lob",
    // "EMP") is kept.
    if (!DDL_THREAD_NAME.equals(thread) && (StringUtils.isBlank(table) || table.startsWith("BIN$"))) {
      return true;
    }
    else if (StringUtils.isNotBlank(table) && (thread.startsWith(GIS_THREAD_NAME) || DDL_THREAD_NAME.equals(thread))) {
      return taskProcessor.isTableIgnored(table);
    }
    return false;
  }

  private String getTableWithoutSchemaName(String tableName) {
    // Drops everything up to the first dot. Example: "HR.EMP" gives "EMP"; a name without a dot,
    // or a blank name, is returned as given.
    if (StringUtils.isNotBlank(tableName) && tableName.contains(".")) {
      tableName = tableName.substring(tableName.indexOf(".") + 1);
    }
    return tableName;
  }

  // Filters Table/Index DDL by the tracked tables and indexes; returns true when the DDL is skipped.
  private boolean skipProcessDDL(Operation operation, DatabaseOperationRecord operationRecord) {
    // Returns false when the DDL concerns a tracked table or index and should be sent, and true
    // when it is skipped. Besides filtering, each case keeps tableNames and indexIds in step with
    // the database. A null or unknown operation is skipped.
    if (operation != null) {
      DDLOperation ddlOperation = (DDLOperation) operation;
      String op = ddlOperation.getOperation();
      switch (op) {
        case "CREATE_TABLE":
          return processCreateTable(operationRecord);
        case "ALTER_TABLE":
          return processAlterTable(ddlOperation);
        case "DROP_TABLE":
          return processDropTable(operationRecord);
        case "RENAME_OBJECT": {
          // Renames the tracked name without the whitelist check that ALTER TABLE RENAME applies.
          RenameObject renameObject = (RenameObject) ddlOperation;
          String tableName = getTableWithoutSchemaName(renameObject.getAssociatedTableName());
          if (!tableNames.contains(tableName)) {
            return true;
          }
          String newName = getTableWithoutSchemaName(renameObject.getNewObjectName());
          tableNames.remove(tableName);
          tableNames.add(newName);
          return false;
        }
        case "CREATE_INDEX":
          return processCreateIndex(ddlOperation, operationRecord);
        case "DROP_INDEX":
          return processDropIndex(operationRecord);
        case "ALTER_INDEX":
          return processAlterIndex(operationRecord);
        default:
          log.info("Unknown DDL {}", op);
          break;
      }
    }
    return true;
  }

  private boolean processAlterIndex(DatabaseOperationRecord operationRecord) {
    // Indexes are tracked by object id, compared as a string.
    String objectId = String.valueOf(operationRecord.getObjectId());
    if (indexIds.contains(objectId)) {
      return false;
    }
    return true;
  }

  private boolean processDropIndex(DatabaseOperationRecord operationRecord) {
    String objectId = String.valueOf(operationRecord.getObjectId());
    // A tracked index is forgotten once dropped, and its drop is still sent; drops of untracked
    // indexes are skipped.
    if (indexIds.contains(objectId)) {
      indexIds.remove(objectId);
      return false;
    }
    return true;

  }

  private boolean processCreateIndex(DDLOperation ddlOperation, DatabaseOperationRecord operationRecord) {
    CreateIndex createIndex = (CreateIndex) ddlOperation;
    // An index is tracked when it is created on a tracked table; its object id is taken from the
    // LogMiner record.
    String table = getTableWithoutSchemaName(createIndex.indexMetadata.getTableName());
    if (tableNames.contains(table)) {
      indexIds.add(String.valueOf(operationRecord.getObjectId()));
      return false;
    }
    return true;
  }

  private boolean processDropTable(DatabaseOperationRecord operationRecord) {
    // Dropping a tracked table stops tracking it, and the drop itself is sent.
    String tableName = getTableWithoutSchemaName(operationRecord.getTable());
    if (!tableNames.contains(tableName)) {
      return true;
    }
    tableNames.remove(tableName);
    return false;
  }

  private boolean processAlterTable(DDLOperation ddlOperation) {
    AlterTable alterTable = (AlterTable) ddlOperation;
    String tableName = getTableWithoutSchemaName(alterTable.getAssociatedTableName());
    if (!tableNames.contains(tableName)) {
      return true;
    }
    // On a rename the old name is always removed, and the new name is tracked only if the
    // whitelist and blacklist still allow it.
    if ("RENAME_TABLE".equals(alterTable.alterOperation)) {
      String newTableName = getTableWithoutSchemaName(alterTable.getNewName());
      tableNames.remove(tableName);
      if (WhitelistBlacklistHandler.isValidTable(newTableName, config)) {
        tableNames.add(newTableName);
      }
    }
    // Refresh the index ids asynchronously.
    CompletableFuture.runAsync(() -> refereshIndexIds());
    // Any ALTER on a tracked table is sent and triggers a background index refresh.
    return false;
  }

  private boolean processCreateTable(DatabaseOperationRecord operationRecord) {
    String tableName = getTableWithoutSchemaName(operationRecord.getTable());
    // A created table is tracked only when it passes the whitelist and blacklist; any other create
    // is skipped.
    if (StringUtils.isNotBlank(tableName) && WhitelistBlacklistHandler.isValidTable(tableName, config)) {
      tableNames.add(tableName);
      // Refresh the index ids so that the new table's indexes are tracked.
      CompletableFuture.runAsync(() -> refereshIndexIds());
      return false;
    }
    return true;
  }

  /**
   * Handles regular LogMiner records and, under the name "ddl", DDL records. The field
   * initializers run in the start-up thread; they choose the cache by thread name and give each
   * worker its own processor and parser. Each loop reads a record, applies the masking, skip and
   * table checks, builds a DDL or DML SourceRecord and queues it, then records the identifier and
   * SCN.
   */
  class ProcessOperationThread extends Thread {
    OperationRecordCache operationRecordCache = getOperationCacheRecord();
    LogMinerProcessor processor = new LogMinerProcessor(taskProcessor);
    OracleDDLParser ddlParser = new OracleDDLParser();

    ProcessOperationThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      String sqlX = "";
      // Starts at the global topic, partition 0, and is carried between iterations; it also names
      // the topic in error logs.
      TopicPartition topicPartition = new TopicPartition(globalTopic, 0);
      SourceRecord kafkaRecord = null;
      try {
        while (!closed) {
          DatabaseOperationRecord operationRecord = operationRecordCache.getRecord();
          // Masked deletes are dropped before any identifier is recorded.
          if (isMaskOperation(operationRecord)) {
            continue;
          }
          log.debug(operationRecord.toString());
          Long scn = operationRecord.getScn();
          Long commitScn = operationRecord.getCommitScn();
          String rowId = operationRecord.getRowId();
          String operation = operationRecord.getOperation();
          String sqlRedo = operationRecord.getSql();
          String table = operationRecord.getTable();
         boolean isSkipRecord = checkRecordToBeSkipped(operationRecord,operation,scn,sqlRedo);
          if (isSkipRecord) continue;
          sqlX = sqlRedo;
          if ("DDL".equalsIgnoreCase(operation)) {
            DDLOperationInfo ddlOperationInfo =
                getDdlOperationBasedKafkaRecord(operationRecord, sqlRedo, topicPartition, kafkaRecord, scn);
            topicPartition = ddlOperationInfo.getTopicPartition();
            kafkaRecord = ddlOperationInfo.getKafkaRecord();
            if (ddlOperationInfo.isContinueFlag()) {
              continue;
            }
          } else if (tableNames == null || tableNames.contains(table)) {
            // DML needs its operation to be enabled by the configured modes; LOB and XML
            // operations always pass.
            if (!checkSupportedDMLOperations(operationRecord.getOperation())) {
              continue;
            }
            String segOwner = operationRecord.getSchema();
            String segName = operationRecord.getSegName();
            Timestamp timeStamp = operationRecord.getTimeStamp();
            Data row = new Data(scn, segOwner, segName, sqlRedo, timeStamp, operation);
            DataSchemaStruct dataSchemaStruct;
            try {
              // Table metadata is loaded at the record's SCN. A missing table drops the record
              // with a LOW error and does not stop the task.
              processor.init(table, scn);
            } catch (Exception e) {
              log.error("Table {} not found {}", segName, e.getMessage());
              taskProcessor.postError("LOW","RUNNING",e,config.getJobExecutionId());
              continue;
            }
            try {
              dataSchemaStruct = processor.createDataSchema(segOwner, table, sqlRedo, operation, segName);
            } catch (JSQLParserException e) {
              log.error("SQL parser error during poll. SCN: {} ", scn, e);
              taskProcessor.postError("LOW","RUNNING",e,config.getJobExecutionId());
              continue;
            }
            topicPartition = taskProcessor.getTopicPartition(segName);
            kafkaRecord =
                addKafkaDMLRecords(dataSchemaStruct, row, scn, commitScn, rowId, topicPartition);
          } else {
            continue;
          }
          // The record is queued before the identifiers move, so in this thread a recorded
          // successful identifier always refers to a queued record. streamOffsetScn keeps the last
          // SCN queued by any worker and is used in logs and error reports.
          processedRecordQueue.put(kafkaRecord);
          recordSuccessfulIdentifier(RestartTaskUtils.jsonConverter(scn), operationRecord.getTime());
          streamOffsetScn = operationRecord.getScn();
          streamOffsetScn = scn;
        }
      } catch (SQLException e) {
        // SQL errors are reported without a topic. runPostErrorHook stores the error, stops the
        // task and ends this thread with a ConnectException.
        runPostErrorHook(streamOffsetScn, e, null);
      } catch (Exception e) {
        runPostErrorHook(streamOffsetScn, e,topicPartition);
      }
    }

    private boolean checkRecordToBeSkipped(DatabaseOperationRecord operationRecord,String operation, Long scn, String sqlRedo) {
      // Checks run in this order: the offset skip, then empty or temporary-table SQL, then the
      // identifier is recorded, then the table filter. Records of ignored tables therefore still
      // move currentIdentifier, while offset-skipped and empty records do not.
      if (skipRecord) {
        boolean continueFlag = skipRecord(scn, operationRecord.getCommitScn(), operationRecord.isCsf(), operationRecord.getRowId());
        if (continueFlag) {
          return true;
        }
      }
      if (StringUtils.isEmpty(sqlRedo) || sqlRedo.contains("temporary tables")) {
        return true;
      }
      recordIdentifier(RestartTaskUtils.jsonConverter(scn), operationRecord.getTime());
      if (shouldIgnoreTable(getName(), operationRecord.getTable())) {
        return true;
      }
      return false;
    }


    private OperationRecordCache getOperationCacheRecord() {
      // The "ddl" thread reads ddlOperationCache, "orphan" reads orphanOperationCache, and every
      // other name reads the main operationCache.
      OperationRecordCache operationRecordCache =
          DDL_THREAD_NAME.equals(getName()) ? ddlOperationCache : ORPHAN_THREAD_NAME.equals(getName()) ? orphanOperationCache : operationCache;
      return operationRecordCache;
    }

    private boolean skipRecord(Long scn, Long commitScn, boolean contSF, String rowId) {
      boolean continueFlag = false;
      // Matches the stored offset exactly: the same SCN as streamOffsetCtrl, the same commit SCN,
      // csf false, and a rowid that is either the stored one or the fixed all-A literal. In this
      // thread the flag clears only on a match, and non-matching records pass while the flag stays
      // set. Example: a stored 500/510/R and a record 500/510/R with csf false is dropped once.
      if (scn.equals(streamOffsetCtrl)
          && commitScn.equals(streamOffsetCommitScn)
          && !contSF
          && (rowId.equalsIgnoreCase("AAAAAAAAAAAAAAAAAA")
          || rowId.equals(streamOffsetRowId))) {
        log.info("Skipping data with Scn:{} CommitScn:{} RowId:{}", scn, commitScn, rowId);
        skipRecord = false;
        continueFlag = true;
      }
      return continueFlag;
    }


    private DDLOperationInfo getDdlOperationBasedKafkaRecord(DatabaseOperationRecord operationRecord, String sqlRedo,
                                                             TopicPartition topicPartition, SourceRecord kafkaRecord, Long scn) {
      boolean continueFlag = false;
      // Blank or recycle-bin segments, and records whose info contains INTERNAL DDL, are dropped
      // without parsing.
      String segName = operationRecord.getSegName();
      if (StringUtils.isBlank(segName) || segName.startsWith("BIN$")) {
        continueFlag = true;
      }
      if ((operationRecord.getInfo() != null && operationRecord.getInfo()
          .contains("INTERNAL DDL"))) {
        continueFlag = true;
      }
      if (!continueFlag) {
        try {
          Operation ddlOperation = ddlParser.parseStatement(sqlRedo, operationRecord.getSchema());
          // Don't send to kafka when DDL statements are not meant for the table list, but still let them update
          // tableNames, else tableNames is out of sync with the exact state of the table.
          if(skipProcessDDL(ddlOperation, operationRecord)) {
            // When the DDL is skipped, the previous topic partition and record are returned
            // unchanged.
            continueFlag = true;
          return new DDLOperationInfo(topicPartition, kafkaRecord, continueFlag);
          }
          Struct ddlStruct = getDDLStruct(operationRecord, ddlOperation);
          String segTypeName = operationRecord.getSegTypeName();
          topicPartition = getDDLTopicPartition(ddlOperation, segTypeName, segName, scn);
          // DDL offsets use the record's commit SCN and rowid, the same as DML records.
          kafkaRecord = new SourceRecord(sourcePartition(),
              sourceOffset(scn, operationRecord.getCommitScn(), operationRecord.getRowId()),
              topicPartition.getTopic(), topicPartition.getPartition(), ddlStruct.schema(), ddlStruct);
        } catch (Exception e) {
          // Parse and build errors drop the DDL with a LOW error, and the worker keeps running.
          log.error("DDL exception caught but not thrown " + e.getMessage());
          taskProcessor.postError("LOW","RUNNING",e,config.getJobExecutionId());
          continueFlag = true;
        }
      }
      return new DDLOperationInfo(topicPartition, kafkaRecord, continueFlag);
    }
  }



  private void runPostErrorHook(Long scn, Exception e, TopicPartition topicPartition) {
    if (e instanceof SQLException) {
      log.error("SQL error during processing, SCN: {}", scn, e);
    } else {
      log.error("Error during processing by task {} for topic {} SCN: {}", config.getIntTaskId(),
          topicPartition, scn, e);
    }
    // Stores the error for poll, stops the task and then throws, which ends the calling worker
    // thread's loop.
    taskProcessor.postError("HIGH","TASK FAILED", e, config.getJobExecutionId());
    taskException = e;
    stopOracleSourceTask();
    throw new ConnectException(e);
  }

  /**
   * Handles GIS records from the shared gisOperationCache. CREATE, ALTER and DROP become DDL
   * records with the TABLE segment type and no tracked-table filter. Other operations become DML
   * built with the record's before state. Offsets use the record SCN for both SCN fields and the
   * record id as the rowid.
   */
  class ProcessGISThread extends Thread {
    ProcessGISThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      String sqlX = "";
      TopicPartition topicPartition = new TopicPartition(globalTopic, 0);
      OracleDDLParser ddlParser = new OracleDDLParser();
      GisOperationCache operationRecordCache = gisOperationCache;
      LogMinerProcessor processor = new LogMinerProcessor(taskProcessor);
      try {
        while (!closed) {
          GisOperationRecord operationRecord = operationRecordCache.getRecord();
          if (isMaskOperation(operationRecord)) {
            continue;
          }
          Long scn = operationRecord.getScn();
          // The identifier time is the record timestamp in epoch milliseconds, as a string. It is
          // recorded before the table filter, so records of ignored tables still move it.
          recordIdentifier(RestartTaskUtils.jsonConverter(scn), String.valueOf(operationRecord.getTimeStamp().getTime()));
          String id = String.valueOf(operationRecord.getId());
          String table = operationRecord.getSegName();
          if (shouldIgnoreTable(getName(), table)) {
            continue;
          }
          String sqlRedo = operationRecord.getSql();
          sqlX = sqlRedo;
          String operation = operationRecord.getOperation();
          String segName = operationRecord.getSegName();
          SourceRecord kafkaRecord;
          if ("CREATE".equalsIgnoreCase(operation) || "ALTER".equalsIgnoreCase(operation)
              || "DROP".equalsIgnoreCase(operation)) {
            try {
              Operation ddlOperation = ddlParser.parseStatement(sqlRedo, operationRecord.getSchema());
              Struct ddlStruct = getGisDDLStruct(operationRecord, ddlOperation);
              topicPartition = getDDLTopicPartition(ddlOperation, "TABLE", segName, scn);
              kafkaRecord = new SourceRecord(sourcePartition(), sourceOffset(scn, scn, id), topicPartition.getTopic(),
                  topicPartition.getPartition(), ddlStruct.schema(), ddlStruct);
            } catch (Exception e) {
              log.error("DDL exception caught but not thrown " + e.getMessage());
              taskProcessor.postError("LOW","RUNNING",e,config.getJobExecutionId());
              continue;
            }
          } else {
            if (!checkSupportedDMLOperations(operationRecord.getOperation())) {
              continue;
            }
            // The before state arrives as a CLOB and is passed on as text; null stays null.
            String beforeState = operationRecord.getBeforeState() != null ?
                LobUtils.clobToString(operationRecord.getBeforeState()) : null;
            String segOwner = operationRecord.getSchema();
            Timestamp timeStamp = operationRecord.getTimeStamp();
            Data row = new Data(scn, segOwner, segName, sqlRedo, timeStamp, operation);
            DataSchemaStruct dataSchemaStruct;
            try {
              processor.init(table, scn);
            } catch (Exception e) {
              // GIS lookup and parse failures are logged and the record dropped without posting an
              // error, unlike in the other workers.
              log.error("Table {} not found {}", segName, e.getMessage());
              continue;
            }
            try {
              dataSchemaStruct =
                  processor.createGisDataSchema(segOwner, table, segName, sqlRedo, operation, beforeState);
            } catch (JSQLParserException e) {
              log.error("SQL parser error during poll. SCN: {} ", scn, e);
              continue;
            }
            topicPartition = taskProcessor.getTopicPartition(segName);
            kafkaRecord = addKafkaDMLRecords(dataSchemaStruct, row, scn, scn, id, topicPartition);
          }
          processedRecordQueue.put(kafkaRecord);
          recordSuccessfulIdentifier(RestartTaskUtils.jsonConverter(scn), String.valueOf(operationRecord.getTimeStamp().getTime()));
          streamOffsetScn = operationRecord.getScn();
        }
      } catch (SQLException e) {
        runPostErrorHook(streamOffsetScn, e, null);
      } catch (Exception e) {
        runPostErrorHook(streamOffsetScn, e,topicPartition);
      }
    }
  }

  /**
   * Handles LOB tables (name "lob", main cache) and orphan records (name "orphan", orphan cache).
   * It rewrites LOB_WRITE and XML_DOC_BEGIN records as updates and collects LOB, LONG RAW and
   * spatial data. It holds records that set empty LOBs in buffer and drops updates that change
   * nothing.
   */
  class ProcessBlobOperationThread extends Thread {
    OperationRecordCache operationRecordCache = getOperationRecordCache();
    LogMinerProcessor processor = new LogMinerProcessor(taskProcessor);
    OracleDDLParser ddlParser = new OracleDDLParser();
    LOBParser lobParser = new LOBParser();
    SpatialProcessor spatialProcessor = new SpatialProcessor();
    /**
     * Holds at most one record whose redo sets an empty LOB; it is queued when the next DML record
     * passes isWaitForLobUpload.
     */
    private SourceRecord buffer;

    ProcessBlobOperationThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      String sqlX = "";
      // Carried between iterations and passed into getKafkaDMLRecord, which returns it unchanged
      // when the table lookup fails.
      DataSchemaStruct dataSchemaStruct = null;
      TopicPartition topicPartition = new TopicPartition(globalTopic, 0);
      SourceRecord kafkaRecord = null;
      try {
        while (!closed) {
          DatabaseOperationRecord operationRecord = operationRecordCache.getRecord();
          if (isMaskOperation(operationRecord)) {
            continue;
          }
          Long scn = operationRecord.getScn();
          Long commitScn = operationRecord.getCommitScn();
          String rowId = operationRecord.getRowId();
          boolean contSF = operationRecord.isCsf();
          String operation = operationRecord.getOperation();
          boolean continueFlag = false;
          // The already-delivered record is skipped before any other check; skipKafkaRecord
          // decides when the shared flag clears.
          continueFlag = skipKafkaRecord(scn, commitScn, contSF, rowId, continueFlag);
          if (continueFlag) {
            continue;
          }
          String sqlRedo = operationRecord.getSql();
          if (StringUtils.isEmpty(sqlRedo) || sqlRedo.contains("temporary tables")) {
            continue;
          }
          // The identifier is recorded after the SQL check and before the table filter, as in the
          // regular worker.
          recordIdentifier(RestartTaskUtils.jsonConverter(scn), operationRecord.getTime());
          String table = operationRecord.getTable();
          if (shouldIgnoreTable(getName(), table)) {
            continue;
          }
          sqlX = sqlRedo;
          if ("DDL".equalsIgnoreCase(operation)) {
            DDLOperationInfo ddlOperationInfo = getKafkaDDLRecord(operationRecord, sqlRedo, topicPartition, kafkaRecord, scn, continueFlag);
            if (ddlOperationInfo.isContinueFlag()) {
              continue;
            } else {
              topicPartition = ddlOperationInfo.getTopicPartition();
              kafkaRecord = ddlOperationInfo.getKafkaRecord();
            }
          } else if (tableNames == null || tableNames.contains(table)) {
            if (!checkSupportedDMLOperations(operationRecord.getOperation())) {
              continue;
            }
            // sqlX keeps the original redo, so the empty-LOB check in isWaitForLobUpload sees the
            // statement as logged, not the LOB_WRITE rewrite.
            KafkaDMLRecordInfo kafkaDMLRecordInfo = getKafkaDMLRecord(sqlX, topicPartition, dataSchemaStruct, operationRecord, continueFlag);
            Data row = kafkaDMLRecordInfo.getRow();
            topicPartition = kafkaDMLRecordInfo.getTopicPartition();
            dataSchemaStruct = kafkaDMLRecordInfo.getDataSchemaStruct();
            if (isSkipRecord(sqlX,kafkaDMLRecordInfo, scn, commitScn, rowId, topicPartition)) {
              continue;
            }
            kafkaRecord =
                addKafkaDMLRecords(dataSchemaStruct, row, scn, commitScn, rowId, topicPartition);
          } else {
            continue;
          }
          log.debug("SQL of SCN: {}", scn);
          // Metric totals were already updated in addKafkaDMLRecords; queuing the record then
          // moves the successful identifier and streamOffsetScn.
          processedRecordQueue.put(kafkaRecord);
          recordSuccessfulIdentifier(RestartTaskUtils.jsonConverter(scn), operationRecord.getTime());
          streamOffsetScn = scn;
        }
        // Reached only when closed ends the loop normally.
        log.info("Logminer stopped successfully");
      } catch (Exception e) {
        runPostErrorHook(streamOffsetScn, e,topicPartition);
      }
    }


    /**
     * Checks run in this order: records whose lookup or parse failed, then held empty-LOB records
     * (GIS-capable versions only), then updates that change nothing.
     */
    private boolean isSkipRecord(String sqlX, KafkaDMLRecordInfo kafkaDMLRecordInfo, Long scn, Long commitScn, String rowId, TopicPartition topicPartition)
            throws InterruptedException {
      if (kafkaDMLRecordInfo.isContinueFlag()) {
        return true;
      }
      // Holding empty-LOB records applies only on database versions the processor reports as
      // GIS-capable.
      if (taskProcessor.getIsGisDbVersion()) {
        if (isWaitForLobUpload(sqlX, kafkaDMLRecordInfo, scn, commitScn, rowId, topicPartition)) {
          return true;
        }
      }
      if (isNoDataUpdate(kafkaDMLRecordInfo.getDataSchemaStruct(), kafkaDMLRecordInfo.getRow())) {
        return true;
      }
      return false;
    }


    private boolean isWaitForLobUpload(String sqlX, KafkaDMLRecordInfo kafkaDMLRecordInfo, Long scn, Long commitScn, String rowId, TopicPartition topicPartition) throws InterruptedException {
      DataSchemaStruct dataSchemaStruct = kafkaDMLRecordInfo.getDataSchemaStruct();
      Data row = kafkaDMLRecordInfo.getRow();
      // A redo that sets EMPTY_BLOB() or EMPTY_CLOB() is built now but held in buffer instead of
      // being queued. The method reports a skip even when nothing was buffered because the update
      // changed nothing. The next DML record without such a value releases the held record to the
      // queue ahead of itself.
      if (sqlX.contains("EMPTY_BLOB()") || sqlX.contains("EMPTY_CLOB()")) {
        if (!isNoDataUpdate(dataSchemaStruct, row)) {
          buffer =
              addKafkaDMLRecords(dataSchemaStruct, row, scn, commitScn, rowId, topicPartition);
        }
        return true;
      }
      if (buffer != null) {
        // The held record is queued ahead of the current one, which keeps their order.
        processedRecordQueue.put(buffer);
        buffer = null;
      }
      return false;
    }

    private OperationRecordCache getOperationRecordCache() {
      // Uses the same name-to-cache choice as ProcessOperationThread; the worker named "lob" reads
      // the main operationCache.
      OperationRecordCache operationRecordCache =
              DDL_THREAD_NAME.equals(getName()) ? ddlOperationCache : ORPHAN_THREAD_NAME.equals(getName()) ? orphanOperationCache : operationCache;
      return operationRecordCache;
    }

    /**
     * Here skipping ends at the first record that does not match the stored offset, except in the
     * orphan thread, which leaves the shared flag to the other threads. Matching records before it
     * are all dropped and leave the flag set.
     */
    private boolean skipKafkaRecord(Long scn, Long commitScn, boolean contSF, String rowId, boolean continueFlag) {
      if (skipRecord) {
        // Example: with a stored offset of 500/510/R, records 500/510/R are dropped and leave the
        // flag set. The next record, 501/512/S, clears the flag in the LOB worker, while the
        // orphan worker leaves it set.
        if (scn.equals(streamOffsetCtrl)
                && commitScn.equals(streamOffsetCommitScn)
                && !contSF
                && (rowId.equalsIgnoreCase("AAAAAAAAAAAAAAAAAA")
                || rowId.equals(streamOffsetRowId))) {
          log.info("Skipping data with Scn:{} CommitScn:{} RowId:{}", scn, commitScn, rowId);
          continueFlag = true;
        } else if (!ORPHAN_THREAD_NAME.equals(getName())) {
          skipRecord = false;
        }
      }
      return continueFlag;
    }


    private DDLOperationInfo getKafkaDDLRecord(DatabaseOperationRecord operationRecord, String sqlRedo,
                                               TopicPartition topicPartition, SourceRecord kafkaRecord,
                                               Long scn, boolean continueFlag) {
      String segName = operationRecord.getSegName();
      // Applies the same filters as the regular worker's DDL path, but failures post a MEDIUM
      // error.
      if (StringUtils.isBlank(segName) || segName.startsWith("BIN$")) {
        continueFlag = true;
      }
      if ((operationRecord.getInfo() != null && operationRecord.getInfo()
          .contains("INTERNAL DDL"))) {
        continueFlag = true;
      }
      if (!continueFlag) {
        try {
          Operation ddlOperation = ddlParser.parseStatement(sqlRedo, operationRecord.getSchema());
          // Don't send to kafka when DDL statements are not meant for the table list, but still let them update
          // tableNames, else tableNames is out of sync with the exact state of the table.
          if(skipProcessDDL(ddlOperation, operationRecord)) {
            continueFlag = true;
          return new DDLOperationInfo(topicPartition, kafkaRecord, continueFlag);
          }
          Struct ddlStruct = getDDLStruct(operationRecord, ddlOperation);
          String segTypeName = operationRecord.getSegTypeName();
          topicPartition = getDDLTopicPartition(ddlOperation, segTypeName, segName, scn);
          kafkaRecord = new SourceRecord(sourcePartition(),
              sourceOffset(scn, operationRecord.getCommitScn(), operationRecord.getRowId()),
              topicPartition.getTopic(), topicPartition.getPartition(), ddlStruct.schema(), ddlStruct);
        } catch (Exception e) {
          log.error("DDL exception caught but not thrown " + e.getMessage());
          taskProcessor.postError("MEDIUM","RUNNING",e,config.getJobExecutionId());
          continueFlag = true;
        }
      }
      return new DDLOperationInfo(topicPartition, kafkaRecord, continueFlag);
    }


    private KafkaDMLRecordInfo getKafkaDMLRecord(String sqlX, TopicPartition topicPartition,
                                                 DataSchemaStruct dataSchemaStruct,
                                                 DatabaseOperationRecord operationRecord, boolean continueFlag) {
      String table = operationRecord.getTable();
      Long scn = operationRecord.getScn();
      String sqlRedo = operationRecord.getSql();
      String operation = operationRecord.getOperation();
      String segOwner = operationRecord.getSchema();
      String segName = operationRecord.getSegName();
      Timestamp timeStamp = operationRecord.getTimeStamp();
      try {
        // A failed lookup marks the record to be dropped and posts a MEDIUM error.
        processor.init(table, scn);
      } catch (Exception e) {
        log.error("Table {} not found {}", segName, e.getMessage());
        taskProcessor.postError("MEDIUM","RUNNING",e,config.getJobExecutionId());
        continueFlag = true;
      }
      Map<String,String> lobColumns = processor.getLobColumns();
      Data row = null;
      if (!continueFlag) {
        try {
          // LOB_WRITE and XML_DOC_BEGIN are rewritten as UPDATE statements and parsed as such;
          // every other operation is parsed as logged.
          if ("LOB_WRITE".equalsIgnoreCase(operation)) {
            sqlRedo = prepLobOperation(lobParser, sqlRedo, segOwner, table, lobColumns);
            row = new Data(scn, segOwner, segName, sqlRedo, timeStamp, "UPDATE");
            dataSchemaStruct = processor.createDataSchema(segOwner, table, sqlRedo, "UPDATE", segName);
          } else if ("XML_DOC_BEGIN".equals(operation)) {
            sqlRedo = prepSpatialOperation(spatialProcessor, sqlRedo, segOwner, table);
            row = new Data(scn, segOwner, segName, sqlRedo, timeStamp, "UPDATE");
            dataSchemaStruct = processor.createDataSchema(segOwner, table, sqlRedo, "UPDATE", segName);
          } else {
            row = new Data(scn, segOwner, segName, sqlRedo, timeStamp, operation);
            dataSchemaStruct = processor.createDataSchema(segOwner, table, sqlRedo, operation, segName);
          }
        } catch (Exception e) {
          log.error("SQL parser error during poll. SQL: {} ", scn, e);
          taskProcessor.postError("MEDIUM","RUNNING", e,config.getJobExecutionId());
          continueFlag = true;
        }

        // The topic is looked up even after a parse failure, so the caller's topicPartition always
        // follows the segment.
        topicPartition = taskProcessor.getTopicPartition(segName);
        try {
          if (!continueFlag) {
             // LOB data is collected only for records that parsed successfully.
             processingLobData(operation, operationRecord, sqlX, lobColumns,
              dataSchemaStruct, row, topicPartition);
          }
        } catch (Exception e) {
          runPostErrorHook(scn, e, topicPartition);
        }
      }
      return new KafkaDMLRecordInfo(sqlRedo, row, topicPartition, dataSchemaStruct, continueFlag);
    }

    private void processingLobData(String operation, DatabaseOperationRecord operationRecord,
                                   String sqlX, Map<String, String> lobColumns,
                                   DataSchemaStruct dataSchemaStruct, Data row,
                                   TopicPartition topicPartition) {
      try {
        // Deletes and tables without LOB columns need no extra data. Otherwise LobProcessor
        // receives this thread's cache together with the current record to gather the LOB values.
        // LONG RAW and SDO_GEOMETRY columns are filled next, and spatial values are written
        // straight into the after struct.
        if (!"DELETE".equals(operation) && lobColumns.size() > 0) {
          LobData dataMap = new LobData();
          lobProcessor.getLobData(operationRecordCache, operationRecord, dataMap, lobParser);
          // findAny picks one LONG RAW column, and only that one is passed to getLongRawData; the
          // SDO_GEOMETRY lookup below works the same way.
          Optional<String> longRawColumn = lobColumns.keySet()
              .stream()
              .filter(s -> "LONG RAW".equals(
                  lobColumns.get(s)))
              .findAny();
          if (longRawColumn.isPresent()) {
            lobProcessor.getLongRawData(operationRecordCache, dataMap, longRawColumn.get());
          }
          Optional<String> sdoGeomColumn = lobColumns.keySet()
              .stream()
              .filter(s -> "SDO_GEOMETRY"
                  .equals(lobColumns.get(s)))
              .findAny();
          if (sdoGeomColumn.isPresent()) {
            Map<String, String> geomData = lobProcessor.getSpatialData(taskProcessor,
                operationRecordCache, spatialProcessor, operationRecord);
            if (geomData != null) {
              for (Map.Entry<String, String> geomDataEntry : geomData.entrySet()) {
                String column = geomDataEntry.getKey();
                dataSchemaStruct.getDataStruct()
                    .put(column, geomDataEntry.getValue());
              }
            }
          }
          updateMetrics(dataMap);
          // Metrics grow by the collected LOB size before ProcessLobData writes the values into
          // the row and the struct; the map is cleared afterwards.
          ProcessLobData processLobData = new ProcessLobData(config);
          processLobData.writeLobData(dataMap, lobColumns, row, dataSchemaStruct);
          dataMap.clear();
        }
      } catch (SQLException e) {
        runPostErrorHook(operationRecord.getScn(), e, null);
      } catch (Exception e) {
        runPostErrorHook(operationRecord.getScn(), e,topicPartition);
      }
    }

    private boolean isNoDataUpdate(DataSchemaStruct dataSchemaStruct, Data row) {
      // An UPDATE counts as no change when every non-null after value equals its before value;
      // null after fields are not compared. Example: after {A=1, B=null} with before {A=1, B=5} is
      // a no-change update and is dropped. Other operations never count as no change.
      if ("UPDATE".equals(row.getOperation())) {
        Struct data = dataSchemaStruct.getDataStruct();
        Struct oldData = dataSchemaStruct.getBeforeDataStruct();
        for (Field field : data.schema().fields()) {
          if (data.get(field) != null) {
            if (!data.get(field).equals(oldData.get(field.name()))) {
              return false;
            }
          }
        }
        return true;
      }
      return false;
    }
  }

  private boolean checkSupportedDMLOperations(String operation) {
    // Plain DML depends on the modes set by initializeMode. LOB_WRITE and the XML_DOC operations
    // always pass, and any other operation name is rejected.
    switch (operation) {
    case "INSERT":
      if (insertSupported) {
        return true;
      }
      break;
    case "UPDATE":
      if (updateSupported) {
        return true;
      }
      break;
    case "DELETE":
      if (deleteSupported) {
        return true;
      }
      break;
    case "LOB_WRITE":
    case "XML_DOC_BEGIN":
    case "XML_DOC_WRITE":
    case "XML_DOC_END":
      return true;
    default:
        return false;
    }
    return false;
  }
}
