/*
 * Runs the comparison of one source entity against one target entity as a Runnable. run() takes a
 * connection pair from ConnectionPool and resolves the key column on each side, either from the
 * unique-column entity properties or from the database catalog. It stages kafka or hdfs data into
 * Hive tables when needed, then runs the entity checksum, and runs the configured row algorithm
 * only when the checksum did not match. Each row algorithm opens both sides' queries in parallel,
 * walks the two key-ordered result sets in step, and sorts keys into inserts (source only),
 * deletes (target only) and updates (same key, different content). Counters, processed identifiers
 * and timestamps, and the statement and result-set fields are mutable instance state shared by
 * every step. Status is saved as STARTED, RUNNING and then COMPLETED or FAILED, while other
 * threads steer the run through pauseThread, resumeThread, setStopFlag and interrupts, which
 * putMeOnWait checks between rows.
 */
package com.huawei.cdc.datacomparison;

import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.datacomparison.util.DataCompareSQL;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionRowManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;
import com.huawei.cdc.metadata.models.DcJobCompareExecutionRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All per-pair state lives in instance fields, so one instance serves one compare definition and
 * one execution. The public setters (flags, counts, restart identifiers, env config) feed values
 * that run() and its helpers read later, so they take effect only if set before the step that
 * reads them.
 */
public class CompareDataThread<D> implements Runnable {
  static final Logger log = LoggerFactory.getLogger(CompareDataThread.class);
  /**
   * Value of the entity.compare.algorithm key. Only "checksum" (any case) runs the aggregate
   * checksum. Any other non-null value makes compareByChecksumAlgorithm return false, so the row
   * algorithm runs.
   */
  String entityAlgorithmType;
  /**
   * Result of the entity checksum. It stays false when no entity algorithm is configured, which
   * lets processCompareDataAlgorithm go on to the row algorithm. It is written to the execution
   * only when entityAlgorithmType is set.
   */
  private boolean entityConsistentResult;

  /**
   * Statement fields reused by many helpers: sourceDataStmt and targetDataStmt are closed by
   * cleanUpResources, stmt by closeStmtAndRset. Each helper reassigns them, so a statement opened
   * by one step has to be closed before another step overwrites the field.
   */
  private PreparedStatement sourceDataStmt, targetDataStmt, stmt;
  /**
   * sourceDataRset and targetDataRset are assigned inside CompletableFuture tasks and read on the
   * run thread only after the futures' get() has returned, which makes the task's writes visible.
   * rset pairs with stmt for catalog lookups.
   */
  private ResultSet rset, sourceDataRset, targetDataRset;

  /**
   * Taken from connectionPair in run(). invalidate() closes them directly, outside the pool.
   */
  Connection sourceConnection, targetConnection;
  String sourceDbType;
  String targetDbType;
  String sourceTableSchema, targetTableSchema;
  String sourceTableName;
  /**
   * Name used in data queries. For a kafka source it carries the managed_tbl_ prefix of the Hive
   * table built from the topic; for other sources it equals sourceTableName.
   */
  String sourceTableNameWithPrefix;
  String tableName; // String tableName is the joined table name in schema.tablename format.

  String targetTableName;
  /**
   * Name used in target queries: kafka targets get managed_tbl_ and hdfs targets
   * hdfs_managed_tbl_, matching the Hive tables that the staging methods create. Other types use
   * the bare entity name.
   */
  String targetTableNameWithPrefix;
  String sourcePrimaryKeyColumn;
  String targetPrimaryKeyColumn;
  /**
   * Set to true only when both key data types pass isIntegerType. Keys are then compared with
   * getInt in calculateOutOfSyncInsertsAndDeletes, and the first and last keys are stored as
   * integer row ranges.
   */
  Boolean isPrimaryColumnIntegerType;
  /**
   * Built at the end of a row algorithm. When it is non-null, updateCompareExecutionDetails takes
   * the processed row counts from it instead of from the counters.
   */
  CompareObject dataComparisonObject;
  String sourcePrimaryKeyDataType;
  String targetPrimaryKeyDataType;
  String compareAlgorithmType;
  /**
   * Seeded from the execution record in initProcessedData, so a resumed execution keeps adding to
   * its earlier counts. updateCompareExecutionDetails uses them to choose between the all-zero
   * update and the full update.
   */
  Integer noOfSourceRecords, noOfTargetRecords;
  /**
   * First source key of the walk, as an Integer when keys are integers and null otherwise. It is
   * copied to the execution with every status update.
   */
  Integer rowStartRange;

  /**
   * Start time of the last row-query pair, formatted as yyyy/MM/dd HH:mm:ss, and passed to the
   * CompareObject.
   */
  String timeStamp;
  /**
   * Epoch milliseconds around a row algorithm: timeElapsed = compareStop - compareStart. For
   * example, a start at 1000 and a stop at 3500 give 2500 ms.
   */
  long compareStart, timeElapsed, compareStop;
  /**
   * isTimestampRequired becomes true only when both timestamp-column properties are set and
   * neither holds the text "null". It switches every query builder to timestamp bounds for
   * incremental jobs.
   */
  boolean isIncrementalJob, isTimestampRequired;
  /**
   * The start values record the first key and timestamp seen. The last values bound incremental
   * queries (only rows with a greater key or a later timestamp) and are written back to the
   * execution. The OnRestart values set a threshold: keys not greater than it are neither counted
   * nor recorded.
   */
  String startProcessedIdentifier, lastProcessedIdentifier, lastProcessedIdentifierOnRestart,
      startProcessedTimestamp, lastProcessedTimestamp, lastProcessedTimestampOnRestart;
  /**
   * Read from the entity property maps at the start of run(). The key columns take the unique
   * columns when both are configured.
   */
  String sourceUniqueColumn, targetUniqueColumn, sourceTimestampColumn, targetTimestampColumn;
  ConnectionPool.ConnectionPair connectionPair;

  /**
   * Out-of-sync keys are kept as strings. updateComparePairExecutionRowDetails looks each one up
   * again to store the full row.
   */
  private List<String> outOfSyncInserts; // init of the array is at the run method
  private List<String> outOfSyncDeletes; // init of the array is at the run method
  private List<String> outOfSyncUpdates; // init of the array is at the run method

  /**
   * Incremented together with the key lists, but only for keys above the restart threshold when
   * one is set. The setters let a caller start from counts carried over from an earlier run.
   */
  private int outOfSyncInsertCount = 0;
  private int outOfSyncDeleteCount = 0;
  private int outOfSyncUpdateCount = 0;

  /**
   * Parsed by LobUtils from the definition's entity property strings. They supply the unique,
   * timestamp, topic and path settings.
   */
  Map<String, String> sourceEntityPropertyMap, targetEntityPropertyMap;
  private DcJobCompareDefinition dcJobCompareDefinition;
  private DcJobCompareExecution dcJobCompareExecution;
  private String bootstrapServers;
  // used by the incremental row hash and column for column comparisons
  private int jobCorrelatedId;
  /**
   * Set by initJobCorrelatedData. When present, the row_hash and column_for_column algorithms
   * limit both sides to the inclusive range between its start and last processed identifier or
   * timestamp.
   */
  private DcJobCompareExecution correlatedDcJobCompareExecution;
  /**
   * Target config "url", passed to createExternalTableForHdfs together with the target.entity.path
   * property.
   */
  private String hdfsUrl;

  /**
   * One Hive connector per staging path, each created during staging. The kafka, hdfs and hudi
   * branches of the key, hash and column helpers call these fields, so they are null until the
   * matching staging step has run.
   */
  HiveConnectorImpl hiveConnectorKafka;

  HiveConnectorImpl hiveConnectorHdfs;
  HiveConnectorImpl hiveConnectorHudi;

  /**
   * Above this total, no per-row details are stored. For example, 30 inserts + 15 updates + 6
   * deletes = 51 skips all rows, while exactly 50 stores them.
   */
  private static final int MAX_OUT_OF_SYNC_ROWS_THRESHOLD = 50;
  /**
   * Fetch-size hint applied to both data result sets after their queries run.
   */
  private static final int DB_ROWS_FETCH_SIZE = 5000;


  /**
   * Monitor for the pause/resume handshake between putMeOnWait and resumeThread.
   */
  private final Object lock = new Object();

  /**
   * Set to true after the key data types are resolved and the RUNNING status is saved;
   * getRunningFlag reads it.
   */
  private boolean runningFlag = false;
  /**
   * Written by pauseThread and resumeThread from other threads. putMeOnWait re-reads it while
   * holding lock, and resumeThread notifies on the same lock.
   */
  private boolean pauseFlag = false;
  private boolean restartFlag = false;
  /**
   * Volatile so the run thread sees a stop requested by another thread, both in run()'s catch
   * block and in handleFutureException.
   */
  private volatile boolean stopFlag = false;

  /**
   * Static, so it is shared by every instance in the JVM. After the first creation of the pgsql
   * checksum functions, later calls first look up md5hash in pg_proc and skip creation when it
   * exists.
   */
  private static boolean updatePgChecksumAggFuncFlag = true;

  //EnvConfig
  private Map<String, String> envConfig;

  /**
   * The two messages tag InterruptedExceptions thrown by putMeOnWait, so run() can tell a
   * requested interrupt from any other and skip the FAILED status.
   */
  private String interruptedOnWait = "interrupted on wait";
  private String inducedInterrupt = "induced interrupt";
  /**
   * Set from the async query tasks by handleFutureException and rethrown on the waiting thread
   * once the futures have finished.
   */
  private SQLException futureSQLException = null;

  /**
   * Reads type, schema and url from the config maps. Types are lower-cased with an English locale
   * because later switch statements match exact lowercase strings; for example, "PGSQL" becomes
   * "pgsql". A missing "type" key makes toLowerCase throw NullPointerException.
   */
  public CompareDataThread(Map<String, String> sourceConfig, Map<String, String> targetConfig,
                           DcJobCompareDefinition dcJobCompareDefinition,
                           Map<String, String> algorithmMap,
                           DcJobCompareExecution dcJobCompareExecution,
                           boolean isIncrementalJob,
                           String lastProcessedIdentifier,
                           String lastProcessedTimestamp
  ) {
    sourceDbType = sourceConfig.get("type").toLowerCase(Locale.ENGLISH);
    targetDbType = targetConfig.get("type").toLowerCase(Locale.ENGLISH);
    hdfsUrl = targetConfig.get("url");
    sourceTableSchema = sourceConfig.get("schema");
    targetTableSchema = targetConfig.get("schema");

    sourceTableName = dcJobCompareDefinition.getSourceEntity();
    // A kafka source is compared through the Hive table that staging fills, hence the managed_tbl_
    // prefix. Its bootstrap servers come from the source config.
    if (sourceDbType.equalsIgnoreCase("kafka")) {
      sourceTableNameWithPrefix = "managed_tbl_" + sourceTableName;
      bootstrapServers = sourceConfig.get("bootstrap.servers");
    } else {
      sourceTableNameWithPrefix = sourceTableName;
    }

    targetTableName = dcJobCompareDefinition.getTargetEntity();
    targetTableNameWithPrefix = targetTableName;
    // When both sides are kafka, the target's bootstrap servers replace the source's value set
    // above.
    if (targetDbType.equalsIgnoreCase("kafka")) {
      targetTableNameWithPrefix = "managed_tbl_" + targetTableName;
      bootstrapServers = targetConfig.get("bootstrap.servers");
    } else if (targetDbType.equalsIgnoreCase("hdfs")) {
      targetTableNameWithPrefix = "hdfs_managed_tbl_" + targetTableName;
    }

    this.dcJobCompareDefinition = dcJobCompareDefinition;
    this.dcJobCompareExecution = dcJobCompareExecution;
    this.isIncrementalJob = isIncrementalJob;
    this.lastProcessedIdentifier = lastProcessedIdentifier;
    this.lastProcessedTimestamp = lastProcessedTimestamp;
    sourceEntityPropertyMap = LobUtils
            .convertStringToMapProperies(dcJobCompareDefinition.getSourceEntityProperties());
    targetEntityPropertyMap = LobUtils
            .convertStringToMapProperies(dcJobCompareDefinition.getTargetEntityProperties());
    // The algorithm keys are read before initProcessedData. Neither call depends on the other.
    getAlgorithmType(algorithmMap);
    initProcessedData();
  }

  /**
   * Seeds the start values and row counters from the execution record. Null counts become 0 so the
   * later <= 0 checks can unbox the Integer fields without a NullPointerException.
   */
  private void initProcessedData() {
    startProcessedIdentifier = dcJobCompareExecution.getStartProcessedIdentifier();
    startProcessedTimestamp = dcJobCompareExecution.getStartProcessedTimestamp();
    noOfSourceRecords = 0;
    if (dcJobCompareExecution.getNoOfSourceRowsProcessed() != null) {
      noOfSourceRecords = dcJobCompareExecution.getNoOfSourceRowsProcessed();
    }
    noOfTargetRecords = 0;
    if (dcJobCompareExecution.getNoOfTargetRowsProcessed() != null) {
      noOfTargetRecords = dcJobCompareExecution.getNoOfTargetRowsProcessed();
    }
  }

  /**
   * Links this run to an earlier execution. The row_hash and column_for_column algorithms then use
   * that execution's start and last bounds instead of the last processed values.
   */
  public void initJobCorrelatedData(int jobCorrelatedId,
                                    DcJobCompareExecution correlatedDcJobCompareExecution) {
    this.jobCorrelatedId = jobCorrelatedId;
    this.correlatedDcJobCompareExecution = correlatedDcJobCompareExecution;
  }

  /**
   * A missing key leaves its field null, which skips that algorithm: no entity checksum, or no row
   * comparison.
   */
  private void getAlgorithmType(Map<String, String> compareDefinitionPropertyMap) {
    if (compareDefinitionPropertyMap.containsKey("row.compare.algorithm")) {
      compareAlgorithmType = compareDefinitionPropertyMap.get("row.compare.algorithm");
    }

    if (compareDefinitionPropertyMap.containsKey("entity.compare.algorithm")) {
      entityAlgorithmType = compareDefinitionPropertyMap.get("entity.compare.algorithm");
    }
  }

  public DcJobCompareExecution getCompareExecution() {
    return dcJobCompareExecution;
  }

  public DcJobCompareDefinition getCompareDefinition() {
    return dcJobCompareDefinition;
  }

  /**
   * With lastProcessedIdentifierOnRestart set, makes the add and increase helpers ignore keys not
   * greater than that identifier. Both sides of the test go through Integer.parseInt, so this path
   * needs numeric keys.
   */
  public void setRestartFlag(boolean restartFlag) {
    this.restartFlag = restartFlag;
  }

  /**
   * If a step fails after a stop was requested, run() only releases the pair and does not write
   * FAILED.
   */
  public void setStopFlag(boolean stopFlag) {
    this.stopFlag = stopFlag;
  }

  /**
   * Threshold key for a restarted run; see restartFlag.
   */
  public void setLastProcessedIdentifierOnRestart(String lastProcessedIdentifier) {
    this.lastProcessedIdentifierOnRestart = lastProcessedIdentifier;
  }

  public void setLastProcessedTimestampOnRestart(String lastProcessedTimestamp) {
    this.lastProcessedTimestampOnRestart = lastProcessedTimestamp;
  }

  /**
   * Lets a caller carry counts from an earlier run into this one; the row helpers add to them.
   */
  public void setOutOfSyncInsertCount(int outOfSyncInsertCount) {
    this.outOfSyncInsertCount = outOfSyncInsertCount;
  }

  public void setOutOfSyncDeleteCount(int outOfSyncDeleteCount) {
    this.outOfSyncDeleteCount = outOfSyncDeleteCount;
  }

  public void setOutOfSyncUpdateCount(int outOfSyncUpdateCount) {
    this.outOfSyncUpdateCount = outOfSyncUpdateCount;
  }

  /**
   * Passed to every HiveConnectorImpl built during run(), so it has to be set before run() for
   * kafka, hdfs and hudi pairs.
   */
  public void setEnvConfig(Map<String, String> envConfig) {
    this.envConfig = envConfig;
  }

  public boolean getPauseFlag() {

    return pauseFlag;
  }

  public boolean getRunningFlag() {

    return runningFlag;
  }

  /**
   * The order of steps matters. STARTED is saved first, which inserts the execution when it had no
   * status. Staging builds the Hive tables that the key-type lookup reads, and RUNNING is saved
   * before the comparison starts.
   */
  @Override
  public void run() {
    try {
      updateCompareExecutionStatus(ApplicationStatus.STARTED.getStatus());
      // Reset on every run, and the key lists are recreated, so each run starts with empty lists
      // even if the counters were seeded.
      isTimestampRequired = false;
      isPrimaryColumnIntegerType = false;
      outOfSyncInserts = new LinkedList<>();
      outOfSyncDeletes = new LinkedList<>();
      outOfSyncUpdates = new LinkedList<>();

      // Every exit path of run() hands this pair back through releaseConnectionPair.
      connectionPair = ConnectionPool.getConnectionPairFromPool();
      sourceConnection = connectionPair.getSourceConnection();
      targetConnection = connectionPair.getTargetConnection();

      sourceUniqueColumn = sourceEntityPropertyMap.get("source.entity.unique.column");
      targetUniqueColumn = targetEntityPropertyMap.get("target.entity.unique.column");
      sourceTimestampColumn = sourceEntityPropertyMap.get("source.entity.timestamp.column");
      targetTimestampColumn = targetEntityPropertyMap.get("target.entity.timestamp.column");

      // Incremental runs log the bounds they will start from.
      if (isIncrementalJob) {
        log.info("Last Processed Identifier = {} , Last Processed Timestamp = {}",
                lastProcessedIdentifier, lastProcessedTimestamp);
      }
      // A correlated execution supplies inclusive start and last bounds for the row algorithms.
      if (correlatedDcJobCompareExecution != null) {
        log.info("Start Processed Identifier = {} , Last Processed Identifier = {}",
                correlatedDcJobCompareExecution.getStartProcessedIdentifier(),
                correlatedDcJobCompareExecution.getLastProcessedIdentifier());
        log.info("Start Processed Timestamp = {} , Last Processed Timestamp = {}",
                correlatedDcJobCompareExecution.getStartProcessedTimestamp(),
                correlatedDcJobCompareExecution.getLastProcessedTimestamp());
      }

      // we can only use timestamp if there's an option for it in the config in the entity-properties
      if (sourceTimestampColumn != null && targetTimestampColumn != null
              && !StringUtils.equalsIgnoreCase(sourceTimestampColumn, "null") && !StringUtils.equalsIgnoreCase(
              targetTimestampColumn, "null")) {
        // For example, source.entity.timestamp.column=updated_at on both sides enables
        // timestamp-bounded queries; the value "null" on either side disables them.
        isTimestampRequired = true;
      }

      // When both unique columns are configured, the catalog lookup is skipped and staging merges
      // on the configured target column.
      if (sourceUniqueColumn != null && targetUniqueColumn != null) {
        // set primary key column
        sourcePrimaryKeyColumn = sourceUniqueColumn;
        targetPrimaryKeyColumn = targetUniqueColumn;
        // A kafka source is staged into Hive before the target is processed.
        if (sourceDbType.equalsIgnoreCase("kafka")) {
          // process data from kafka to hive using compareDefinition.getSourceEntityProperties
          dataTransferFromKafkaTOHive(sourcePrimaryKeyColumn,
                  sourceEntityPropertyMap.get("source.entity.topic"));
        }

        dataProcessTargetUsingHive(targetPrimaryKeyColumn);
      } else {
        // get the primary key column and check for null
        sourcePrimaryKeyColumn = getDbPrimaryKeyColumn(sourceConnection, sourceDbType,
                sourceTableName, sourceTableSchema);
        // Thrown as IllegalArgumentException, which the catch below stores as FAILED with this
        // message.
        if (sourcePrimaryKeyColumn == null) {
          throw new IllegalArgumentException("The source.entity " + sourceTableName + " in "
                  + "compare.pair does not have a primary key column and no "
                  + "source.entity.unique.column configured");
        }

        if (sourceDbType.equalsIgnoreCase("kafka")) {
          // process data from kafka to hive using compareDefinition.getSourceEntityProperties
          dataTransferFromKafkaTOHive(sourcePrimaryKeyColumn,
                  sourceEntityPropertyMap.get("source.entity.topic"));
        }

        // Only the source key is known at this point, so staging merges the target on the source
        // key column name.
        dataProcessTargetUsingHive(sourcePrimaryKeyColumn);

        // The target key is looked up after staging, against the target connection and schema.
        targetPrimaryKeyColumn = getDbPrimaryKeyColumn(targetConnection, targetDbType,
                targetTableName, targetTableSchema);
        if (targetPrimaryKeyColumn == null) {
          throw new IllegalArgumentException("The target.entity " + targetTableName + " in "
                  + "compare.pair does not have a primary key column and no "
                  + "target.entity.unique.column configured");
        }
      }

      // Either type can come back null; the check runs after RUNNING is saved and turns a null
      // into an ExecutionException.
      sourcePrimaryKeyDataType = getDbPrimaryKeyDataType(sourceConnection, sourceDbType,
              sourceTableName, sourcePrimaryKeyColumn, sourceTableSchema);
      targetPrimaryKeyDataType = getDbPrimaryKeyDataType(targetConnection, targetDbType,
              targetTableName, targetPrimaryKeyColumn, targetTableSchema);
      updateCompareExecutionStatus(ApplicationStatus.RUNNING.getStatus());
      runningFlag = true;
      // The null check comes before processPrimaryKeyDataType because isIntegerType dereferences
      // the type strings.
      checkIfPrimaryKeyDataTypesAreNull();
      processPrimaryKeyDataType();
      processCompareDataAlgorithm();
      // COMPLETED is saved before the job execution is marked complete and before the pair is
      // released.
      updateCompareExecutionDetails(ApplicationStatus.COMPLETED.getStatus());
      updateJobExecutionStatusAsCompleted();
      releaseConnectionPair();
    } catch (SQLException | ExecutionException | IllegalArgumentException exception) {
      // a stop closes the connections under the running pair, which is then STOPPED, not FAILED
      if (stopFlag) {
        releaseConnectionPair();
        return;
      }
      // Saving FAILED can itself fail. In that case the compare exception's message is logged and
      // the pair is still released.
      try {
        updateCompareExecutionDetails(ApplicationStatus.FAILED.getStatus(), exception.getMessage());
      } catch (SQLException sqlException) {
        log.error("Error while updating compare pair execution details: " + exception.getMessage());
      }
      releaseConnectionPair();
    } catch (InterruptedException interruptedException) {
      // if the interruption is induced, then do not process the exception.
      // Interrupted on wait is also a kind of induced interrupt.
      if (!StringUtils.contains(interruptedException.getMessage(), this.inducedInterrupt)
              && !StringUtils.contains(interruptedException.getMessage(), this.interruptedOnWait)) {
        // Only interrupts that putMeOnWait did not tag mark the execution FAILED. A requested
        // interrupt, or one raised while paused, only releases the pair.
        try {
          updateCompareExecutionDetails(ApplicationStatus.FAILED.getStatus(), interruptedException.getMessage());
        } catch (SQLException sqlException) {
          log.error("Error while updating compare pair execution details: " + interruptedException.getMessage());
        }
      }
      releaseConnectionPair();
    }
  }

  /**
   * connectionPair is null when run() stopped before taking a pair from the pool. Close errors are
   * only logged, so the catch blocks in run() can finish.
   */
  private void releaseConnectionPair() {
    if (connectionPair == null) {
      return;
    }
    try {
      ConnectionPool.closeConnectionPair(connectionPair);
    } catch (Exception exception) {
      log.warn("Error while closing the connection pair. {}", exception.getMessage());
    }
  }

  /**
   * ExecutionException is handled in run() like SQL errors, so this ends as FAILED. Because the
   * Throwable is passed as the cause, the stored message is that Throwable's toString().
   */
  private void checkIfPrimaryKeyDataTypesAreNull() throws ExecutionException {
    if (sourcePrimaryKeyDataType == null) {
      log.error("Primary Key Data Type is null. Check if config source.entity.unique.column is correct");
      throw new ExecutionException(new Throwable ("Primary Key Data Type is null. Check if " +
              "config source.entity.unique.column is correct"));
    }

    if (targetPrimaryKeyDataType == null) {
      log.error("Primary Key Data Type is null. Check if config target.entity.unique.column is correct");
      throw new ExecutionException(new Throwable ("Primary Key Data Type is null. Check if " +
              "config target.entity.unique.column is correct"));
    }
  }


  /**
   * Public form used for a status update without an error message.
   */
  public void updateCompareExecutionDetails(String compareExecutionStatus) throws SQLException {
    updateCompareExecutionDetails(compareExecutionStatus, null);
  }

  /**
   * Cooperative checkpoint called between rows and before waiting on futures. Thread.interrupted()
   * clears a pending interrupt and turns it into an exception tagged inducedInterrupt. The method
   * then blocks while pauseFlag is set, and an interrupt during the wait is rethrown tagged
   * interruptedOnWait.
   */
  private void putMeOnWait() throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException(this.inducedInterrupt);
    }
    try {
      synchronized (lock) {
        // The loop re-checks the flag after every wake-up, so a spurious wake-up or a notifyAll
        // without a resume keeps the thread waiting.
        while (pauseFlag) {
          this.lock.wait();
        }
      }
    } catch (InterruptedException e) {
      log.info("Thread is interrupted on wait");
      throw new InterruptedException(this.interruptedOnWait);
    }
  }

  /**
   * Takes effect at the next putMeOnWait. A query already executing on the database keeps running.
   */
  public void pauseThread() {
    this.pauseFlag = true;
  }

  /**
   * The flag is cleared before notifyAll, so woken waiters see false when they re-check.
   */
  public void resumeThread() {
    this.pauseFlag = false;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Integer handling needs both sides to be integer types; one integer side and one text side
   * leave string comparison in place.
   */
  private void processPrimaryKeyDataType() {
    if (isIntegerType(sourceDbType, sourcePrimaryKeyDataType) && isIntegerType(targetDbType,
        targetPrimaryKeyDataType)) {
      isPrimaryColumnIntegerType = true;
    }
  }

  /**
   * Prepares the target side for Hive queries. kafka and hdfs data are copied into managed tables;
   * any other type, such as pgsql or oracle, reaches default and is only logged.
   */
  private void dataProcessTargetUsingHive(String primaryKeyColumn) throws SQLException {
    try {
      switch (targetDbType) {
        case "kafka":
          // process data from kafka to hive using entityProperties
          dataTransferFromKafkaTOHive(primaryKeyColumn,
                  targetEntityPropertyMap.get("target.entity.topic"));
          break;
        case "hdfs":
          // process data from hdfs to hive using entityProperties
          dataTransferFromHdfsTOHive(primaryKeyColumn);
          break;
        case "hudi":
          // hudi needs no copy: the connector is created and setHudiDb is applied to the target
          // connection.
          hiveConnectorHudi = new HiveConnectorImpl(envConfig);
          hiveConnectorHudi.setHudiDb(targetConnection, true);
          break;
        default:
          log.info("Unknown target dbType {}", targetDbType);
          break;
      }
    } catch (SQLException e) {
      log.error("Error while target db '{}' to hive table conversion. {}", targetDbType,
              e.getMessage());
      // Rewrapped so run() handles it as a SQLException; the new message is the cause's
      // toString().
      throw new SQLException(e);
    }
  }

  private void processCompareDataAlgorithm() throws SQLException, InterruptedException {
    try {
      // the entity algorithm runs first; the row comparison only runs when it did not match
      if (entityAlgorithmType != null) {
        entityConsistentResult = compareByChecksumAlgorithm(entityAlgorithmType);
      }

      // For example, a checksum match skips the row algorithm and the counts come from
      // getNoOfRowsProcessed; a mismatch, or no entity algorithm, runs the configured row
      // algorithm.
      if (!entityConsistentResult) {
        if (compareAlgorithmType != null) {
          compareOutOfSyncData(compareAlgorithmType);
        }
      }
    } catch (SQLException e) {
      log.error("Exception in data compare algorithm. {}" + e.getMessage());
      throw e;
    }
  }

  /**
   * Builds one aggregate checksum query per side and compares the two single values. On a match it
   * also records the first and last processed rows and the row counts, because no row walk will
   * run to set them.
   */
  private boolean compareByChecksumAlgorithm(String entityAlgorithmType)
      throws SQLException, InterruptedException {
    boolean checkSumResult;
    if (entityAlgorithmType.equalsIgnoreCase("checksum")) {

      // pairs run in parallel and must not replace the same functions at once
      synchronized (CompareDataThread.class) {
        try {
          // Runs inside the class-level lock, so two instances never recreate the functions at the
          // same moment.
          createAggregateFunctions(sourceConnection, sourceDbType);
          // the target query calls the same functions on the target database
          createAggregateFunctions(targetConnection, targetDbType);
        } catch (SQLException e) {
          log.error("Error in Creating aggregate functions for DB {}. {}", sourceDbType,
                  e.getMessage());
          throw new SQLException(e);
        }
      }

      // Returns the select list that folds every column into one checksum value: a
      // checksum_aggregate expression for "gaussforpostgres", or connector-built text for the
      // other types. The source uses the bare table name and the target the prefixed one.
      String sourceAllColumns = getDbAllColumnQuery(sourceConnection, sourceTableName,
              sourceDbType, sourceTableSchema);

      String sinkAllColumns = getDbAllColumnQuery(targetConnection, targetTableNameWithPrefix,
              targetDbType, targetTableSchema);

      String sourceDataQuery, targetDataQuery, rowDataQuery;

      // pgsql names are quoted only while the queries are built and unquoted again at 517, so both
      // calls have to stay paired.
      addTableColumnNamesBetweenQuotes();
      // There are three query shapes: incremental by timestamp, incremental by key, or the whole
      // table. rowDataQuery passes "*" to get the single-row $MAXORMIN template that the oracle
      // branches of setStartProcessedData and setLastProcessedData fill in.
      if (isIncrementalJob && isTimestampRequired) {
        sourceDataQuery = getDataQueryIncrementalTimestamp(sourceDbType, sourceTableName,
                lastProcessedTimestamp, null, sourceTimestampColumn, sourceAllColumns);
        targetDataQuery = getDataQueryIncrementalTimestamp(targetDbType, targetTableNameWithPrefix,
                lastProcessedTimestamp, null, targetTimestampColumn, sinkAllColumns);
        rowDataQuery = getDataQueryIncrementalTimestamp(sourceDbType, sourceTableNameWithPrefix,
                lastProcessedTimestamp, null, sourceTimestampColumn, "*");
      } else if (isIncrementalJob) {
        sourceDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(sourceDbType,
                sourceTableNameWithPrefix), lastProcessedIdentifier, null, sourcePrimaryKeyColumn,
                sourceAllColumns);
        targetDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(targetDbType,
                targetTableNameWithPrefix), lastProcessedIdentifier, null, targetPrimaryKeyColumn,
                sinkAllColumns);
        rowDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(
                sourceDbType, sourceTableNameWithPrefix), lastProcessedIdentifier,
                null, sourcePrimaryKeyColumn, "*");
      } else {
        sourceDataQuery = getDataQuery(sourceDbType, sourceTableNameWithPrefix, null,
                sourceAllColumns);
        targetDataQuery = getDataQuery(targetDbType, targetTableNameWithPrefix, null,
                sinkAllColumns);
        rowDataQuery = getDataQuery(sourceDbType, sourceTableNameWithPrefix, null, "*");
      }
      removeQuotesFromTableColumnNames();

      // Returns true only when both sides produced equal checksum text.
      checkSumResult = getCheckSumAlgorithmResponse(sourceDataQuery, targetDataQuery);
      if (checkSumResult) {
        // The first and last processed data are taken from the source only, and only on a match.
        setStartProcessedData(rowDataQuery, sourceDataQuery);
        setLastProcessedData(rowDataQuery, sourceDataQuery);
        getNoOfRowsProcessed(sourceDataQuery, targetDataQuery);
      }
    } else {
      // Any entity algorithm other than checksum counts as "not consistent", so the row algorithm
      // decides.
      return false;
    }
    return checkSumResult;
  }

  /**
   * Turns each checksum query into a count by replacing its select list with count(*). For
   * example, "SELECT checksum_aggregate(x) FROM t WHERE k > 5" becomes "SELECT count(*) FROM t
   * WHERE k > 5". The results replace the counters rather than adding to them.
   */
  private void getNoOfRowsProcessed(String sourceDataQuery, String targetDataQuery)
      throws SQLException, InterruptedException {
    // set source SQL query to count rows processed
    sourceDataQuery = sourceDataQuery
        .replace(StringUtils.substringBetween(sourceDataQuery, "SELECT ", " FROM"), "count(*)");
    // set sink SQL query to count rows processed
    targetDataQuery = targetDataQuery
        .replace(StringUtils.substringBetween(targetDataQuery, "SELECT ", " FROM"), "count(*)");

    sourceDataStmt = sourceConnection
        .prepareStatement(sourceDataQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    // Both counts run in parallel on the common fork-join pool. Each task writes its own counter,
    // and get() below makes those writes visible.
    CompletableFuture<Void> sourceRowCount = CompletableFuture.runAsync(() -> {
      try {
        sourceDataRset = sourceDataStmt.executeQuery();
        while (sourceDataRset.next()) {
          noOfSourceRecords = sourceDataRset.getInt(1);
        }
      } catch (SQLException e) {
        handleFutureException(e, "Error while executing query to get number of rows processed from source");
      }
    });

    targetDataStmt = targetConnection
        .prepareStatement(targetDataQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    CompletableFuture<Void> targetRowCount = CompletableFuture.runAsync(() -> {
      try {
        targetDataRset = targetDataStmt.executeQuery();
        while (targetDataRset.next()) {
          noOfTargetRecords = targetDataRset.getInt(1);
        }
      } catch (SQLException e) {
        handleFutureException(e, "Error while executing query to get number of rows processed from target");
      }
    });
    // Waits for the source count and then the target count.
    try {
      sourceRowCount.get();
      targetRowCount.get();
    } catch (ExecutionException e) {
      log.error("Error in future get: ", e);
      throw new SQLException("Error in future get ", e);
    } finally {
      // Statements are closed before the check below. If an async task recorded an error, that
      // error is thrown from finally and replaces any exception raised by get().
      cleanUpResources();
      if (futureSQLException != null) {
        throw futureSQLException;
      }
    }
  }

  /**
   * When the thread is both paused and stopped, a failing query is only logged as a warning and
   * nothing is rethrown. Otherwise the error is stored for the waiting thread to throw once the
   * futures finish.
   */
  private void handleFutureException(SQLException e, String errorMessage) {
    // only warn when the thread is paused and being stopped
    if (pauseFlag && stopFlag) {
      log.warn(errorMessage + ": {}", e.getMessage());
    } else {
      log.error(errorMessage + ": ", e);
      this.futureSQLException = new SQLException(errorMessage + " ", e);
    }
  }

  /**
   * Finds the first source row of the checked range. oracle turns the "*" template into a min-key
   * lookup. pgsql cuts the checksum query down to the key (plus the timestamp in timestamp mode)
   * and takes the first row by key. Other source types leave the query null. Start values are only
   * filled when still null.
   */
  private void setStartProcessedData(String oracleQuery, String sourceDataQuery)
      throws SQLException {
    String firstRowQuery = null;
    switch (sourceDbType) {
      case "oracle":
        firstRowQuery = oracleQuery.replace("$MAXORMIN", "min");
        break;
      case "pgsql":
        // The key is unquoted at this point, so quotes are added here. For example, "SELECT
        // checksum_agg_func(x) FROM t" becomes SELECT "id" FROM t order by "id" limit 1.
        if (isIncrementalJob && isTimestampRequired) {
          sourceDataQuery = sourceDataQuery.replace(
              StringUtils.substringBetween(sourceDataQuery, "SELECT ", " FROM"),
              "\"" + sourcePrimaryKeyColumn + "\"" + "," +
                      "\"" + sourceTimestampColumn + "\"");
        } else {
          sourceDataQuery = sourceDataQuery
                  .replace(StringUtils.substringBetween(sourceDataQuery, "SELECT ", " FROM"),
                  "\"" + sourcePrimaryKeyColumn + "\"");
        }
        firstRowQuery = sourceDataQuery + " order by " + "\"" + sourcePrimaryKeyColumn + "\"" + " limit 1";
        break;
      default:
        log.info("Unsupported target dbType {}", sourceDbType);
        break;
    }
    try (PreparedStatement preparedStatement = sourceConnection.prepareStatement(firstRowQuery);
         ResultSet firstRow = preparedStatement.executeQuery()) {
      if (firstRow.next()) {
        initStartProcessedData(firstRow);
      }
    } catch (SQLException e) {
      log.error("Error while querying first row in db {}: ", sourceDbType, e);
      throw new SQLException("Error while querying first row in db "+" ", e);
    }
  }

  /**
   * Mirror of setStartProcessedData using max and a descending order. Unlike the start values,
   * these always overwrite lastProcessedIdentifier, and the timestamp too in timestamp mode.
   */
  private void setLastProcessedData(String oracleQuery, String sourceDataQuery)
      throws SQLException {

    String lastRowQuery = null;
    switch (sourceDbType) {
      case "oracle":
        lastRowQuery = oracleQuery.replace("$MAXORMIN", "max");
        break;
      case "pgsql":
        if (isIncrementalJob && isTimestampRequired) {
          sourceDataQuery = sourceDataQuery.replace(
              StringUtils.substringBetween(sourceDataQuery, "SELECT ", " FROM"),
              "\"" + sourcePrimaryKeyColumn + "\"" + "," +
                      "\"" + sourceTimestampColumn + "\"");
        } else {
          sourceDataQuery = sourceDataQuery
                  .replace(StringUtils.substringBetween(sourceDataQuery, "SELECT ", " FROM"),
                  "\"" + sourcePrimaryKeyColumn + "\"");
        }
        lastRowQuery = sourceDataQuery + " order by " + "\"" + sourcePrimaryKeyColumn + "\"" + " desc limit 1";
        break;
      default:
        log.info("Unsupported target dbType {}", sourceDbType);
        break;
    }
    try (PreparedStatement preparedStatement = sourceConnection.prepareStatement(lastRowQuery);
         ResultSet lastRow = preparedStatement.executeQuery()) {
      if (lastRow.next()) {
        // Read by column name, so the selected key column must have the name held in
        // sourcePrimaryKeyColumn.
        lastProcessedIdentifier = lastRow.getString(sourcePrimaryKeyColumn);
        if (isIncrementalJob && isTimestampRequired) {
          lastProcessedTimestamp = lastRow.getString(sourceTimestampColumn);
        }
      }
    } catch (SQLException e) {
      log.error("Error while querying last row in db {}: ", sourceDbType, e);
      throw new SQLException("Error while querying last row in db ", e);
    }

  }

  /**
   * Runs both checksum queries in parallel and compares the first column case-insensitively. It
   * returns true on the first equal pair of rows, and false once either side runs out of rows
   * without a match, including when a side returns no rows.
   */
  private boolean getCheckSumAlgorithmResponse(String sourceDataQuery, String targetDataQuery)
      throws InterruptedException, SQLException {
    try {
      try {
        sourceDataStmt = sourceConnection.prepareStatement(sourceDataQuery, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        CompletableFuture<Void> sourceChecksumFuture = CompletableFuture.runAsync(() -> {
          try {
            sourceDataRset = sourceDataStmt.executeQuery();
          } catch (SQLException e) {
            handleFutureException(e, "Error while executing source checksum query");

          }
        });
        targetDataStmt = targetConnection
            .prepareStatement(targetDataQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        CompletableFuture<Void> targetChecksumFuture = CompletableFuture
            .runAsync(() -> {
              try {
                targetDataRset = targetDataStmt.executeQuery();
              } catch (SQLException e) {
                handleFutureException(e, "Error while executing target checksum query");
              }
            });

        try {
          // A pause here holds the thread before results are read; the queries keep executing on
          // the pool meanwhile.
          putMeOnWait();
          sourceChecksumFuture.get();
          targetChecksumFuture.get();
        } catch (ExecutionException e) {
          log.error("Error while getting future get: ", e);
          throw new SQLException("Error while getting future get ", e);
        } finally {
          // An error recorded by a query task is thrown here, after both futures are done.
          if (this.futureSQLException != null) {
            throw this.futureSQLException;
          }
        }

        String sourceDbResult;
        String targetDbResult;
        while (sourceDataRset.next() && targetDataRset.next()) {
          putMeOnWait();
          sourceDbResult = sourceDataRset.getString(1);
          targetDbResult = targetDataRset.getString(1);
          log.debug("{} source checksum result = {}", sourceDbType, sourceDbResult);
          log.debug("{} target checksum result = {}", targetDbType, targetDbResult);
          // Checksums are compared as text, ignoring case, so hex digits in different cases still
          // match.
          if (sourceDbResult.equalsIgnoreCase(targetDbResult)) {
            return true;
          }
        }
        return false;
      } catch (SQLException e) {
        log.error("Error while executing checksum query: ", e);
        throw new SQLException("Error while executing checksum query ", e);
      }
    } finally {
      closeStmtAndRset();
      cleanUpResources();
    }
  }

  /**
   * Returns the checksum select list for one side. oracle and pgsql delegate to their connectors.
   * The Hive types first register their aggregation UDAF on the connection; kafka and hdfs then
   * use targetTableNameWithPrefix whatever tableName is passed, and hudi uses
   * targetPrimaryKeyColumn. Unknown types return null.
   */
  private String getDbAllColumnQuery(Connection connection, String tableName, String dbType,
      String userSchema) throws SQLException, InterruptedException {
    String allColQuery = null;
    switch (dbType) {
      case "gaussforpostgres":
        allColQuery = getGaussAllColumnsQuery(connection, tableName, userSchema);
        break;
      case "oracle":
        OracleConnectorImpl oracleConnector = new OracleConnectorImpl();
        return oracleConnector.buildChecksumAllColumnsToStringQuery(connection, tableName, userSchema);
      case "pgsql":
        PostgresConnectorImpl postgresConnector = new PostgresConnectorImpl();
        return postgresConnector.buildChecksumAllColumnsQuery(connection, tableName, userSchema);
      case "kafka":
        hiveConnectorKafka.addUDAFForAggregationChecksum(connection);
        allColQuery = hiveConnectorKafka.getChecksumAllColumnsQuery(connection,
            targetTableNameWithPrefix, null);
        break;
      case "hdfs":
        hiveConnectorHdfs.addUDAFForAggregationChecksum(connection);
        allColQuery = hiveConnectorHdfs.getChecksumAllColumnsQuery(connection,
            targetTableNameWithPrefix, null);
        break;
      case "hudi":
        hiveConnectorHudi.addUDAFForAggregationChecksum(connection);
        allColQuery = hiveConnectorHudi.getChecksumAllColumnsQuery(connection,
                tableName, targetPrimaryKeyColumn);
        break;
      default:
        log.info("{} not supported", dbType);
    }
    return allColQuery;
  }


  /**
   * Builds checksum_aggregate over the text of every column in ordinal order; the schema is
   * upper-cased and the table name used as given. For columns a and b the result is
   * checksum_aggregate(COALESCE(a::text, '')||COALESCE(b::text, '')). COALESCE stops a null column
   * from turning the whole concatenation null.
   */
  private String getGaussAllColumnsQuery(Connection connection, String tableName, String userSchema)
      throws InterruptedException, SQLException {
    String getGaussColumnsQuery =
        ("SELECT column_name  FROM information_schema.columns WHERE table_name   = '$TABLE_NAME' "
            + "and table_schema = '$USER_SCHEMA' order by ordinal_position;")
            .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH))
            .replace("$TABLE_NAME", tableName);
    StringBuilder gaussAllColBuilder = new StringBuilder("checksum_aggregate(");
    try {
      stmt = connection.prepareStatement(getGaussColumnsQuery);
      rset = stmt.executeQuery();
      while (rset.next()) {
        // Each catalog row is a pause and interrupt point.
        putMeOnWait();
        // The last column gets no trailing ||, and the loop stops there.
        if (rset.isLast()) {
          gaussAllColBuilder.append("COALESCE(").append(rset.getString(1)).append("::text, '')");
          break;
        } else {
          gaussAllColBuilder.append("COALESCE(").append(rset.getString(1)).append("::text, '')")
              .append("||");
        }
      }
      gaussAllColBuilder.append(")");
    } catch (SQLException e) {
      log.error("Error while creating a Statement or executing a query: ", e);
      throw new SQLException("Error while creating a Statement or executing a query ", e);
    } finally {
      closeStmtAndRset();
    }
    return gaussAllColBuilder.toString();
  }



  /**
   * Creates the database-side aggregate used by the checksum query. Unlisted types are only
   * logged, since their checksum support comes from the connectors or UDAFs.
   */
  private void createAggregateFunctions(Connection connection, String dbType) throws SQLException {
    try {
      switch (dbType) {
        case "gaussforpostgres":
          aggregateFunctionGaussOnPostgres(connection);
          break;
        case "pgsql":
          aggregateFunctionForPostgres(connection);
          break;
        case "oracle":
          createAggregateFunctionsForOracle(connection);
          break;
        default:
          log.info("{} not supported", dbType);
      }
    } catch (SQLException e) {
      log.error("Error in Creating aggregate functions for DB {}. {}", dbType, e.getMessage());
      throw e;
    }
  }


  /**
   * Defines a pgsql aggregate: md5hash turns text into a 128-bit string taken from its hex MD5,
   * xor_calc XORs (#) each row's hash into the running state and skips null input, and xor_final
   * renders the 128 bits as 32 hex digits. Because XOR does not depend on order, both sides can be
   * read in any row order.
   */
  private void aggregateFunctionForPostgres(Connection connection) throws SQLException {
    String md5HashPgQuery = "create or replace function md5hash (in txt_ text) returns bit as $$\n"
            + "        select "
            + "('x' || md5(txt_))::bit(128) ;\n$$ LANGUAGE SQL STRICT;";
    String xorCalcPgQuery =
            "create or replace function xor_calc (acc_ bit,txt_ text) returns bit as $$\n"
                    + "declare\nans bit(128);\nbegin\n    if(acc_ = '' AND txt_ is null) then\n"
                    + "        return acc_;\n    end if;\n"
                    + "    if(acc_ = '') then\n        "
                    + "acc_ = ('x00000000000000000000000000000000')::bit(128);\n    end if;\n  "
                    + "  if(txt_ is null) then\n        return acc_;\n    end if;\n   "
                    + " ans = acc_ # md5hash(txt_);\n    return ans;\nend;\n$$ LANGUAGE plpgsql;";
    String xorFinalPgQuery =
            "create or replace function xor_final (bit) returns text as $$\n"
                    + "SELECT\n    CASE WHEN (\n        lpad(to_hex(substring ($1 from  1 for 32)::int),8, '0') ||\n"
                    + "        lpad(to_hex(substring ($1 from 33 for 32)::int),8, '0') ||\n"
                    + "        lpad(to_hex(substring ($1 from 65 for 32)::int),8, '0') ||\n"
                    + "        lpad(to_hex(substring ($1 from 97 for 32)::int),8, '0')\n"
                    + "    ) :: text='00000000000000000000000000000000' THEN ''\n"
                    + "    ELSE (\n"
                    + "        lpad(to_hex(substring ($1 from  1 for 32)::int),8, '0') ||\n"
                    + "        lpad(to_hex(substring ($1 from 33 for 32)::int),8, '0') ||\n"
                    + "        lpad(to_hex(substring ($1 from 65 for 32)::int),8, '0') ||\n"
                    + "        lpad(to_hex(substring ($1 from 97 for 32)::int),8, '0')\n"
                    + "    ) :: text\n    END;\n$$ LANGUAGE sql STRICT;";
    String aggregateFunctionPgQuery =
            "create or replace aggregate checksum_agg_func (text) (\n"
                    + "    sfunc = xor_calc,\n    stype = bit,\n"
                    + "    finalfunc = xor_final,\n    initcond = ''\n);";

    // after the first creation, only create the functions when they are missing
    if (!updatePgChecksumAggFuncFlag) {
      // The schema comes from connection.getSchema(). Whether md5hash exists decides alone whether
      // all four objects are skipped.
      stmt = connection.prepareStatement(
              " select exists(select * from pg_proc where proname = 'md5hash' AND pronamespace in "
                      + "(select oid from pg_namespace where nspname = '$SCHEMA'))"
                      .replace("$SCHEMA", connection.getSchema()));
      try (ResultSet resultSet = stmt.executeQuery()) {
        if (resultSet.next() && resultSet.getBoolean(1)) {
          log.info("Postgres Function For Checksum exists.");
          return;
        }
      } catch (SQLException e) {
        log.error("Error while executing aggregate functions for postgres: ", e);
        throw new SQLException("Error while executing aggregate functions for postgres ", e);
      } finally {
        closeStmtAndRset();
      }
    }

    // Created in dependency order: md5hash before xor_calc, which calls it, and both state and
    // final functions before the aggregate that names them. CREATE OR REPLACE makes repeated runs
    // redefine them.
    stmt = connection.prepareStatement(md5HashPgQuery);
    stmt.execute();
    stmt.close();
    stmt = connection.prepareStatement(xorCalcPgQuery);
    stmt.execute();
    stmt.close();
    stmt = connection.prepareStatement(xorFinalPgQuery);
    stmt.execute();
    stmt.close();
    stmt = connection.prepareStatement(aggregateFunctionPgQuery);
    stmt.execute();
    stmt.close();
    // Set only after all four statements succeed, so a failed creation is retried in full on the
    // next call.
    updatePgChecksumAggFuncFlag = false;
  }

  /**
   * Creates, once per schema, an ODCI aggregate type and the MD5_XOR_v2 aggregate function.
   * Iterate hashes each value with DBMS_CRYPTO.HASH and XORs it into the state, Merge XORs two
   * partial states so PARALLEL_ENABLE can split the work, and Terminate returns the state.
   */
  private void createAggregateFunctionsForOracle(Connection connection) throws SQLException {
    stmt = connection.prepareStatement(
        "SELECT OBJECT_NAME FROM USER_PROCEDURES WHERE object_name = 'MD5_XOR_V2'");

    try (ResultSet resultSet = stmt.executeQuery()) {
      // Unquoted names are stored upper-case, so the lookup for 'MD5_XOR_V2' finds the function
      // created as MD5_XOR_v2.
      if (resultSet.next() && resultSet.getString(1).equalsIgnoreCase("MD5_XOR_V2")) {
        log.info("Oracle Stored Procedure For Checksum exists.");
        return;
      }
      stmt.close();
      // create type
      stmt = connection.prepareStatement("CREATE \n"
          + "TYPE md5_xor_v2_type AS OBJECT\n"
          + "(\n"
          + "   md5Hash VARCHAR2(100),\n"

          + "   STATIC FUNCTION\n"
          + "        ODCIAggregateInitialize(sctx IN OUT md5_xor_v2_type )\n"
          + "        RETURN NUMBER,\n\n"

          + "   MEMBER FUNCTION\n"
          + "        ODCIAggregateIterate(self IN OUT md5_xor_v2_type ,\n"
          + "                             VALUE IN VARCHAR2 )\n"
          + "        RETURN NUMBER,\n"

          + "   MEMBER FUNCTION\n"
          + "        ODCIAggregateTerminate(self IN md5_xor_v2_type,\n"
          + "                               returnValue OUT  VARCHAR2,\n"
          + "                               flags IN NUMBER)\n"
          + "        RETURN NUMBER,\n"

          + "   MEMBER FUNCTION\n"
          + "        ODCIAggregateMerge(self IN OUT md5_xor_v2_type,\n"
          + "                           ctx2 IN md5_xor_v2_type)\n"
          + "        RETURN NUMBER\n"
          + ");");

      // The type specification has to exist before its body.
      stmt.execute();
      stmt.close();

      // create type body
      stmt = connection.prepareStatement("CREATE \n"
          + "TYPE BODY md5_xor_v2_type\n"
          + " IS \n"
          + " STATIC FUNCTION ODCIAggregateInitialize(sctx IN OUT md5_xor_v2_type)\n"
          + "  RETURN NUMBER\n"
          + "  IS\n"
          + " BEGIN\n"
          + "  sctx := md5_xor_v2_type( NULL );\n"
          + "  RETURN ODCIConst.Success;\n"
          + " END;\n"
          + " \n"
          + " MEMBER FUNCTION ODCIAggregateIterate(self IN OUT md5_xor_v2_type,\n"
          + "                                      VALUE IN VARCHAR2 )\n"
          + "  RETURN NUMBER\n"
          + "  IS\n"
          + " my_hash VARCHAR2(100); \n"
          + " BEGIN\n"
          + "  my_hash := DBMS_CRYPTO.HASH(utl_raw.cast_to_raw(VALUE),2);\n"
          + "  IF self.md5Hash IS NULL THEN \n"
          + "     self.md5Hash := my_hash;\n"
          + "  ELSE \n"
          +
          "     self.md5Hash := UTL_RAW.BIT_XOR(self.md5Hash,my_hash); \n"
          + "  END IF;  RETURN ODCIConst.Success;\n"
          + " END;\n"
          + " MEMBER FUNCTION ODCIAggregateTerminate(self IN md5_xor_v2_type,\n"
          + "                                        returnValue OUT VARCHAR2,\n"
          + "                                        flags IN NUMBER)\n"
          + "  RETURN NUMBER\n"
          + "  IS\n"
          + " BEGIN\n"
          + "  returnValue :=   self.md5Hash;\n"
          + "  RETURN ODCIConst.Success;\n"
          + " END;\n"
          + " \n"
          + " MEMBER FUNCTION ODCIAggregateMerge(self IN OUT md5_xor_v2_type,\n"
          + "                                    ctx2 IN md5_xor_v2_type)\n"
          + "  RETURN NUMBER\n"
          + "  IS  \n"
          + " BEGIN\n"
          + "  IF self.md5Hash IS NULL THEN\n"
          + "\tSELF.md5Hash := ctx2.md5Hash;\n"
          + "  ELSE\n"
          +
          "  SELF.md5Hash := UTL_RAW.BIT_XOR(self.md5Hash,ctx2.md5Hash); \n"
          + "  END IF;\n"
          + "  RETURN ODCIConst.Success;\n"
          + " END;\n"
          + "END;");

      // The body has to exist before the function that uses the type.
      stmt.execute();
      stmt.close();

      // Create Function
      stmt = connection.prepareStatement("CREATE \n"
          + "FUNCTION MD5_XOR_v2(input VARCHAR2)\n"
          + "RETURN VARCHAR2\n"
          + "PARALLEL_ENABLE AGGREGATE USING md5_xor_v2_type;");

      // The finally block closes this last statement.
      stmt.execute();

    } catch (SQLException e) {
      log.error("Error while creating aggregate functions for oracle: ", e);
      throw new SQLException("Error while creating aggregate functions for oracle ", e);
    } finally {
      closeStmtAndRset();
    }
  }

  /**
   * Installs the "gaussforpostgres" checksum helpers. add_wrap and subtract_wrap do 32-bit
   * wrap-around arithmetic: on overflow (SQLSTATE 22003) they redo the sum in bigint and shift it
   * by 2^32, so 2147483647 + 1 gives 2147483648 - 4294967296 = -2147483648.
   */
  private void aggregateFunctionGaussOnPostgres(Connection connection) throws SQLException {
    try {
      // create checksum functions on gauss
      String addWrapFunction = "create or replace function add_wrap("
          + "i integer, j integer) returns integer as $$ declare ans integer; num bigint; begin "
          + "\tans = i + j; \treturn ans;  exception \twhen sqlstate '22003' then \t\t"
          + "num = i::bigint + j; \t\tif (num > 2147483647) then \t\t\treturn (num - 2^32)::integer; \t\t"
          + "end if;  \t\tif(num < -2147483648) then \t\t\treturn (num + 2^32)::integer; \t\tend if; "
          + "end; $$ language plpgsql;";

      stmt = connection.prepareStatement(addWrapFunction);
      stmt.execute();
      stmt.close();

      String subtractWrapFunction = "create or replace function subtract_wrap(i integer, "
          + "j integer) returns integer as $$ declare ans integer; num bigint; begin \tans = i - j; "
          + "\treturn ans;  exception \twhen sqlstate '22003' then \t\tnum = i::bigint - j; \t\t"
          + "if (num > 2147483647) then \t\t\treturn (num - 2^32)::integer; \t\tend if;  "
          + "\t\tif(num < -2147483648) then \t\t\treturn (num + 2^32)::integer; \t\tend if; "
          + "end; $$ language plpgsql;";
      stmt = connection.prepareStatement(subtractWrapFunction);
      stmt.execute();
      stmt.close();

      // create_mask(k) sums 2^0 up to 2^(31-k), a mask of the low 32-k bits; for example,
      // create_mask(28) stops at cnt 4 and returns 1+2+4+8 = 15.
      String createMaskFunction = "create or replace function create_mask(k integer) "
          + "returns integer as $$ declare ans integer :=0; cnt integer :=0; begin \tloop \t"
          + "exit when cnt=32-k; \tans := ans + (2^cnt); \tcnt := cnt+1; \tend loop; \treturn ans; "
          + "end; $$ language plpgsql;";
      stmt = connection.prepareStatement(createMaskFunction);
      stmt.execute();
      stmt.close();

      // rot(x, k) rotates left by k. The arithmetic right shift copies the sign bit, so
      // create_mask(32-k), which keeps k low bits, clears those copies before the OR.
      String rotateFunction= "create or replace function rot(x integer, k integer) "
          + "returns integer as $$ begin \treturn ((x<<k) | ((x>>(32-k)) & create_mask(32-k))); end; $$ "
          + "language plpgsql;";
      stmt = connection.prepareStatement(rotateFunction);
      stmt.execute();
      stmt.close();

      // Runs before the aggregate below, which names checksum_transfn as its state function.
      String checkSumTransferFunction =
          DataCompareSQL.CHECKSUM_TRANSFER_FUNCTION;
      stmt = connection.prepareStatement(checkSumTransferFunction);
      stmt.execute();
      stmt.close();

      // CREATE AGGREGATE is used without OR REPLACE, so it runs only when the existence check
      // finds no checksum_aggregate in the connection's schema. The helper functions above are
      // replaced on every call.
      String aggregateFunction = "create aggregate checksum_aggregate(text) ( \tsfunc = checksum_transfn, \t"
          + "stype = bigint, \tinitcond = '0' );";
      // only create the aggregate when it is missing
      stmt = connection.prepareStatement(
          "select exists(select * from pg_proc where proname = 'checksum_aggregate' AND pronamespace in "
              + "(select oid from pg_namespace where nspname = ?))");
      stmt.setString(1, connection.getSchema());
      try (ResultSet resultSet = stmt.executeQuery()) {
        if (resultSet.next() && resultSet.getBoolean(1)) {
          // Returning inside the try still runs finally, which closes stmt.
          return;
        }
      }
      stmt.close();
      stmt = connection.prepareStatement(aggregateFunction);
      stmt.execute();
    } catch (SQLException e) {
      log.error("Error while executing aggregate functions for gauss: ", e);
      throw new SQLException("Error while executing aggregate functions for gauss ", e);
    } finally {
      closeStmtAndRset();
    }
  }

  /**
   * Copies HDFS data into Hive in four dependent steps. It reads the table schema from the schema
   * registry, creates an external table over hdfsUrl and target.entity.path, creates a managed
   * table, then merges external rows into it by key and timestamp column. The compare reads the
   * managed table as hdfs_managed_tbl_<name>.
   */
  private void dataTransferFromHdfsTOHive(String targetPrimaryKeyColumn) throws SQLException {
    /* converting target DB from hdfs to hive begin */
    hiveConnectorHdfs = new HiveConnectorImpl(envConfig);
    try {
      String tableSchemaFromSchemaRegistry = hiveConnectorHdfs
          .getTableSchemaFromSchemaRegistry(targetTableSchema, targetTableName);

      String path = targetEntityPropertyMap.get("target.entity.path");
      hiveConnectorHdfs.createExternalTableForHdfs(targetConnection, tableSchemaFromSchemaRegistry,
          targetTableName, hdfsUrl, path);

      hiveConnectorHdfs.createManagedTableForHdfs(targetConnection, tableSchemaFromSchemaRegistry,
          targetTableName);

      hiveConnectorHdfs
          .mergeDataFromExternalToManagedTableHdfs(targetConnection, targetTableName,
              targetPrimaryKeyColumn, targetTimestampColumn);
    } catch (SQLException e) {
      log.error("Error while kafka to hive table conversion. {}", e.getMessage());
      throw new SQLException(e);
    }
    /* converting target DB from hdfs to hive end */
  }

  /**
   * Same four steps as the hdfs path, for a Kafka topic. The external table reads the topic
   * through bootstrapServers, and the managed table (managed_tbl_<name>) receives the merged rows.
   */
  private void dataTransferFromKafkaTOHive(String targetPrimaryKeyColumn, String topic)
      throws SQLException {
    /* converting target DB from kafka to hive begin */
    hiveConnectorKafka = new HiveConnectorImpl(envConfig);
    //get target schema from avro schema registry
    try {
      String tableSchemaFromSchemaRegistry = hiveConnectorKafka
          .getTableSchemaFromSchemaRegistry(targetTableSchema, targetTableName);

      //create external table
      hiveConnectorKafka.createExternalTable(targetConnection, tableSchemaFromSchemaRegistry,
          topic, targetTableName, bootstrapServers);

      //create managed table
      hiveConnectorKafka
          .createManagedTable(targetConnection, tableSchemaFromSchemaRegistry, targetTableName);

      //insert data from external table to managed table
      hiveConnectorKafka
          .mergeDataFromExternalToManagedTable(targetConnection, tableSchemaFromSchemaRegistry,
              targetTableName, targetPrimaryKeyColumn, targetTimestampColumn);
    } catch (SQLException e) {
      log.error("Error while kafka to hive table conversion. {}", e.getMessage());
      throw new SQLException(e);
    }
    /* converting target DB from kafka to hive end */
  }

  /**
   * A null previous status means the execution was never stored, so it is inserted; otherwise it
   * is updated. Range and last processed values are copied with the status so progress is visible
   * while running. Synchronized with updateCompareExecutionDetails, so the two never write the
   * shared execution at once.
   */
  private synchronized void updateCompareExecutionStatus(String compareExecutionStatus) {
    String previousCompareExecutionStatus = dcJobCompareExecution.getStatus();
    dcJobCompareExecution.setStatus(compareExecutionStatus);
    dcJobCompareExecution.setRowStartRange(rowStartRange);
    dcJobCompareExecution.setLastProcessedIdentifier(lastProcessedIdentifier);
    dcJobCompareExecution.setLastProcessedTimestamp(lastProcessedTimestamp);
    DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
    // update an existing execution, otherwise save a new one
    if (previousCompareExecutionStatus != null) {
      dcJobCompareExecutionManagement.updateDcJobCompareExecution(dcJobCompareExecution);
    } else {
      dcJobCompareExecutionManagement.saveDcJobCompareExecution(dcJobCompareExecution);
    }
  }

  /**
   * Marks the parent job execution COMPLETED with the current time. The job execution id is stored
   * as text and parsed with Integer.parseInt.
   */
  private void updateJobExecutionStatusAsCompleted() {
    JobExecutionManagement jobExecutionManagement = new JobExecutionManagement();
    CdcJobExecution jobExecution = jobExecutionManagement
        .getJobExecution(Integer.parseInt(dcJobCompareExecution.getJobExecutionId()));
    jobExecution.setStatus(ApplicationStatus.COMPLETED.getStatus());
    jobExecution.setExecutionEndTime(LocalDateTime.now());
    jobExecutionManagement.updateJobExecution(jobExecution);
  }

  /**
   * When neither side processed rows (both counters <= 0), only the status is saved and every
   * count is zeroed. Otherwise it writes the counts, stores the per-row details first, and saves
   * status and error message last, so a failure while storing rows is rethrown before the final
   * update.
   */
  private synchronized void updateCompareExecutionDetails(String compareExecutionStatus, String errorMessage)
      throws SQLException {
    DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
    if (noOfSourceRecords <= 0 && noOfTargetRecords <= 0) {
      setCompareExecutionDetails(dcJobCompareExecution, compareExecutionStatus);
      dcJobCompareExecution.setRowStartRange(
          isPrimaryColumnIntegerType ? Integer.valueOf(lastProcessedIdentifier) : null);
      dcJobCompareExecution.setNoOfSourceRowsProcessed(0);
      dcJobCompareExecution.setNoOfTargetRowsProcessed(0);
      dcJobCompareExecution.setOutOfSyncDelete(0);
      dcJobCompareExecution.setOutOfSyncUpdate(0);
      dcJobCompareExecution.setOutOfSyncInsert(0);
      dcJobCompareExecution.setInFlightRecords(0);
      dcJobCompareExecution.setOutOfSyncRepaired(0);
      dcJobCompareExecution.setErrorMessage(errorMessage);
      // update status only
      dcJobCompareExecutionManagement.updateDcJobCompareExecution(dcJobCompareExecution);
    } else {
      dcJobCompareExecution.setOutOfSyncInsert(outOfSyncInsertCount);
      dcJobCompareExecution.setOutOfSyncUpdate(outOfSyncUpdateCount);
      dcJobCompareExecution.setOutOfSyncDelete(outOfSyncDeleteCount);
      dcJobCompareExecution.setInFlightRecords(0);
      dcJobCompareExecution.setOutOfSyncRepaired(0);

      // Counts from the CompareObject win when a row algorithm built one. After a checksum match
      // the counters from getNoOfRowsProcessed are used.
      dcJobCompareExecution
          .setNoOfSourceRowsProcessed(dataComparisonObject != null ? dataComparisonObject
              .getNoOfSourceRecords() : noOfSourceRecords);
      dcJobCompareExecution
          .setNoOfTargetRowsProcessed(dataComparisonObject != null ? dataComparisonObject
              .getNoOfTargetRecords() : noOfTargetRecords);
      // A null rowStartRange, as after a checksum-only run, keeps whatever range the execution
      // already had.
      if (rowStartRange != null)
      {
        dcJobCompareExecution.setRowStartRange(rowStartRange);
      }

      try {
        updateComparePairExecutionRowDetails(dcJobCompareExecution);
      } catch (SQLException e) {
        log.error("Error while updating compare pair execution row details: " + e.getMessage());
        // The row-detail error is set on the object but not saved here, since the exception skips
        // the update below.
        dcJobCompareExecution.setErrorMessage(e.getMessage());
        throw e;
      }
      dcJobCompareExecution.setErrorMessage(errorMessage);
      setCompareExecutionDetails(dcJobCompareExecution, compareExecutionStatus);
      // update everything
      dcJobCompareExecutionManagement.updateDcJobCompareExecution(dcJobCompareExecution);
    }
  }


  /**
   * Copies the identity fields of dcJobCompareExecution onto the given object (the same object in
   * the shown calls) and sets the status and processed bounds. A null last identifier becomes "0";
   * for integer keys rowEndRange is its value, so "1500" gives 1500.
   */
  private void setCompareExecutionDetails(DcJobCompareExecution compareExecution,
                                          String compareExecutionStatus) {
    compareExecution.setJobExecutionId(dcJobCompareExecution.getJobExecutionId());
    compareExecution.setName(dcJobCompareExecution.getName());
    compareExecution.setDescription(dcJobCompareExecution.getDescription());
    compareExecution.setStatus(compareExecutionStatus);
    if (lastProcessedIdentifier == null) {
      lastProcessedIdentifier = String.valueOf(0);
    }
    // 0 means no correlated execution was linked.
    if (jobCorrelatedId != 0) {
      compareExecution.setJobExecutionCorrelationId(jobCorrelatedId);
    }
    //Set start and last processed details
    compareExecution.setStartProcessedIdentifier(startProcessedIdentifier);
    compareExecution.setLastProcessedIdentifier(lastProcessedIdentifier);
    compareExecution.setRowEndRange(isPrimaryColumnIntegerType ? Integer.valueOf(lastProcessedIdentifier) : null);
    compareExecution.setLastProcessedTimestamp(lastProcessedTimestamp);
    compareExecution.setStartProcessedTimestamp(startProcessedTimestamp);
    compareExecution.setCreateUser(dcJobCompareExecution.getCreateUser());
    compareExecution.setUpdateUser(dcJobCompareExecution.getUpdateUser());
    if (entityAlgorithmType != null) {
      compareExecution.setEntityConsistent(entityConsistentResult);
    }
  }

  /**
   * Stores one row record per out-of-sync key, under the definition id and the job execution id of
   * the execution re-read by name. An insert stores the source row with an empty target, an update
   * stores both rows, and a delete stores only the target row. Nothing is stored when the
   * execution is not found or the threshold is exceeded.
   */
  public void updateComparePairExecutionRowDetails(DcJobCompareExecution dcJobCompareExecution)
      throws SQLException {
    DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
    dcJobCompareExecution = dcJobCompareExecutionManagement
        .getDcJobCompareExecutionWithJobExecutionId(dcJobCompareExecution.getName(),
            dcJobCompareExecution.getJobExecutionId());
    DcJobCompareExecutionRowManagement dcJobCompareExecutionRowManagement = new DcJobCompareExecutionRowManagement();
    if ((outOfSyncInsertCount + outOfSyncUpdateCount + outOfSyncDeleteCount)
        > MAX_OUT_OF_SYNC_ROWS_THRESHOLD) {
      log.warn(
          "Total out of sync rows is {} which exceeds maximum threshold value {}. So, Out of "
              + "sync rows are not persisted in DB",
          (outOfSyncInsertCount + outOfSyncUpdateCount + outOfSyncDeleteCount),
          MAX_OUT_OF_SYNC_ROWS_THRESHOLD);
      return;
    }
    String sourceRow;
    String targetRow;
    String id;
    // Quoting is needed because getOutOfSyncRow formats the names straight into SQL; the names are
    // unquoted again at the end.
    addTableColumnNamesBetweenQuotes();
    if (dcJobCompareExecution != null) {
      if (outOfSyncInsertCount > 0) {
        for (String s : outOfSyncInserts) {
          id = s;
          sourceRow = getOutOfSyncRow(sourceDbType, id, sourceTableNameWithPrefix,
              sourcePrimaryKeyColumn, sourceConnection);
          DcJobCompareExecutionRow dcJobCompareExecutionRow = new DcJobCompareExecutionRow();
          dcJobCompareExecutionRow
              .setComparePairId(String.valueOf(dcJobCompareDefinition.getId()));
          dcJobCompareExecutionRow.setJobExecutionId(dcJobCompareExecution.getJobExecutionId());
          dcJobCompareExecutionRow.setSourceRowDetails(sourceRow);
          dcJobCompareExecutionRow.setTargetRowDetails("");
          dcJobCompareExecutionRow.setOutOfSyncType("INSERT");
          dcJobCompareExecutionRowManagement.saveDcJobCompareExecutionRow(dcJobCompareExecutionRow);
        }
      }
      if (outOfSyncUpdateCount > 0) {
        for (String s : outOfSyncUpdates) {
          id = s;
          sourceRow = getOutOfSyncRow(sourceDbType, id, sourceTableNameWithPrefix,
              sourcePrimaryKeyColumn, sourceConnection);
          targetRow = getOutOfSyncRow(targetDbType, id, targetTableNameWithPrefix,
              targetPrimaryKeyColumn, targetConnection);
          DcJobCompareExecutionRow dcJobCompareExecutionRow = new DcJobCompareExecutionRow();
          dcJobCompareExecutionRow
              .setComparePairId(String.valueOf(dcJobCompareDefinition.getId()));
          dcJobCompareExecutionRow.setJobExecutionId(dcJobCompareExecution.getJobExecutionId());
          dcJobCompareExecutionRow.setSourceRowDetails(sourceRow);
          dcJobCompareExecutionRow.setTargetRowDetails(targetRow);
          dcJobCompareExecutionRow.setOutOfSyncType("UPDATE");
          dcJobCompareExecutionRowManagement.saveDcJobCompareExecutionRow(dcJobCompareExecutionRow);
        }
      }
      if (outOfSyncDeleteCount > 0) {
        for (String s : outOfSyncDeletes) {
          id = s;
          targetRow = getOutOfSyncRow(targetDbType, id, targetTableNameWithPrefix,
              targetPrimaryKeyColumn, targetConnection);
          DcJobCompareExecutionRow dcJobCompareExecutionRow = new DcJobCompareExecutionRow();
          dcJobCompareExecutionRow
              .setComparePairId(String.valueOf(dcJobCompareDefinition.getId()));
          dcJobCompareExecutionRow.setJobExecutionId(dcJobCompareExecution.getJobExecutionId());
          dcJobCompareExecutionRow.setTargetRowDetails(targetRow);
          dcJobCompareExecutionRow.setOutOfSyncType("DELETE");
          dcJobCompareExecutionRowManagement.saveDcJobCompareExecutionRow(dcJobCompareExecutionRow);
        }
      }
    }
    removeQuotesFromTableColumnNames();
  }

  /**
   * Renders matching rows as JSON-like text, for example {"id":"7","name":"x"}. Each column is
   * appended with a trailing comma, and the final substring drops the last comma before closing
   * the brace. hudi metadata columns are left out.
   */
  private String getOutOfSyncRow(String dbType, String id, String tableName,
      String primaryColName, Connection connection) throws SQLException {
    StringBuilder sb = new StringBuilder("{");
    String fetchSourceRowQuery = String
        .format("SELECT * FROM %s where %s in (?) ", tableName, primaryColName);
    try (PreparedStatement targetDataStmt = connection
        .prepareStatement(fetchSourceRowQuery, ResultSet.TYPE_SCROLL_SENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
      if (dbType.equalsIgnoreCase("pgsql") || dbType.equalsIgnoreCase("gaussforpostgres")) {
        // let the server infer the key type as it does for a quoted literal
        targetDataStmt.setObject(1, id, Types.OTHER);
      } else {
        // Other types bind the key as a string parameter.
        targetDataStmt.setString(1, id);
      }
      try (ResultSet targetDataRset = targetDataStmt.executeQuery()) {
        ResultSetMetaData metadata = targetDataRset.getMetaData();
        int columnCount = metadata.getColumnCount();

        String colName;
        String colValue;
        while (targetDataRset.next()) {
          for (int i = 1; i <= columnCount; i++) {
            // Names come from result-set metadata, so they are the labels the driver reports
            // rather than the configured names.
            colName = targetDataRset.getMetaData().getColumnName(i);
            if (dbType.equalsIgnoreCase("hudi")) {
              if (!hiveConnectorHudi.hudiMetadataColumnslist.contains(colName)) {
                colValue = targetDataRset.getString(i);
                sb.append(getField(colName, colValue));
                sb.append(",");
              }
            }
            else {
              colValue = targetDataRset.getString(i);
              sb.append(getField(colName, colValue));
              sb.append(",");
            }
          }
        }
      }
    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("Error while getting out of sync row ", e);
    }
    return sb.substring(0, sb.length() - 1) + "}";
  }


  /**
   * Null or whitespace-only values are written as empty strings; for example, ("name", null) gives
   * "name":"".
   */
  private String getField(String name, String value) {
    if (StringUtils.isBlank(value)) {
      value = "";
    }
    return "\"" + name + "\"" + ":" + "\"" + value + "\"";
  }

  /**
   * Unknown names, and any value other than the three listed, fall back to
   * compareOutOfSyncBasicValues, which compares keys only.
   */
  private void compareOutOfSyncData(String compareAlgorithmType)
      throws SQLException, InterruptedException {

      switch (compareAlgorithmType) {
        case "column_for_column":
          compareOutOfSyncDataColValues();
          break;
        case "row_hash":
          compareOutOfSyncDataRowKeyHash();
          break;
        case "row_count":
          compareOutOfSyncDataRowCount();
          break;
        default:
          compareOutOfSyncBasicValues();
      }
  }

  /**
   * Counts rows on each side by reading the key and non-key columns of every row; no inserts,
   * deletes or updates are recorded. The queries select the timestamp column too in timestamp
   * mode, so the last timestamp can be tracked.
   */
  private void compareOutOfSyncDataRowCount()
      throws SQLException, InterruptedException {
    String sourceAllColumns = getDbNonPkColumnQuery(sourceConnection, sourceDbType, sourceTableName,
        sourcePrimaryKeyColumn, sourceTableSchema);
    String targetAllColumns = getDbNonPkColumnQuery(targetConnection, targetDbType, targetTableName,
        targetPrimaryKeyColumn, targetTableSchema);
    String sourceDataQuery, targetDataQuery;
    if (isIncrementalJob && isTimestampRequired) {
      sourceDataQuery = getDataQueryIncrementalTimestamp(sourceDbType, sourceTableName,
          lastProcessedTimestamp, sourcePrimaryKeyColumn, sourceTimestampColumn,
          sourceTimestampColumn, sourcePrimaryKeyColumn, sourceAllColumns);
      targetDataQuery = getDataQueryIncrementalTimestamp(targetDbType,
          targetTableNameWithPrefix, lastProcessedTimestamp, targetPrimaryKeyColumn,
          targetTimestampColumn, targetTimestampColumn, targetPrimaryKeyColumn, targetAllColumns);
    } else if (isIncrementalJob) {
      sourceDataQuery = getDataQueryIncrementalWithOrdering(
          new Pair<>(sourceDbType, sourceTableName),
          lastProcessedIdentifier, sourcePrimaryKeyColumn, sourcePrimaryKeyColumn,
          sourcePrimaryKeyColumn, sourceAllColumns);
      targetDataQuery = getDataQueryIncrementalWithOrdering(
          new Pair<>(targetDbType, targetTableNameWithPrefix),
          lastProcessedIdentifier, targetPrimaryKeyColumn, targetPrimaryKeyColumn,
          targetPrimaryKeyColumn, targetAllColumns);
    } else {
      sourceDataQuery = getDataQuery(sourceDbType, sourceTableName, sourcePrimaryKeyColumn,
          sourcePrimaryKeyColumn, sourceAllColumns);
      targetDataQuery = getDataQuery(targetDbType, targetTableNameWithPrefix,
          targetPrimaryKeyColumn, targetPrimaryKeyColumn, targetAllColumns);
    }
    try {
      initSourceAndTargetRset(sourceDataQuery, targetDataQuery);
      // Reads every source row first, then every target row.
      updateRowCountOutOfSyncDetails();
      compareStop = System.currentTimeMillis();
      timeElapsed = compareStop - compareStart;
      // Unlike the walking algorithms, this CompareObject carries no out-of-sync counts.
      dataComparisonObject = new CompareObject();
      dataComparisonObject.setSourceEntity(sourceTableName);
      dataComparisonObject.setTargetEntity(targetTableNameWithPrefix);
      dataComparisonObject.setNoOfSourceRecords(noOfSourceRecords);
      dataComparisonObject.setNoOfTargetRecords(noOfTargetRecords);
      dataComparisonObject.setStartTime(timeStamp);
      dataComparisonObject.setDurationInMs(timeElapsed);


    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException(e);
    } finally {
      cleanUpResources();
    }
  }

  /**
   * Each source row moves the last processed key (and the timestamp when that column is selected
   * and non-null) and passes a pause checkpoint through the counter call.
   */
  private void updateRowCountOutOfSyncDetails() throws InterruptedException, SQLException {
    try {
      while (sourceDataRset.next()) {
        lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);

        if (sourceTimestampColumn != null && hasColumn(sourceDataRset, sourceTimestampColumn)
                && sourceDataRset.getString(sourceTimestampColumn) != null) {
          lastProcessedTimestamp = sourceDataRset.getString(sourceTimestampColumn);
        }
        increaseNoOfSourceRecordsByOne();
      }
      while (targetDataRset.next()) {
        increaseNoOfTargetRecordsByOne();
      }
    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("Error while updating row count out of sync details ", e);
    } finally {
      cleanUpResources();
    }

  }

  /**
   * oracle, mysql, pgsql and the Hive types delegate; kafka and hdfs add the managed-table prefix
   * because callers pass the bare name. "gaussforpostgres" reads every column's data_type from
   * information_schema and keeps the one whose name matches the key case-insensitively, returning
   * null when none does.
   */
  public String getDbPrimaryKeyDataType(Connection connection, String dbType, String tableName,
      String primaryKeyColumn, String userSchema) throws SQLException {
    String primaryKeyDataTypeQuery = null;
    String primaryKeyDataType = null;
    try {
      switch (dbType) {
        case "oracle":
          OracleConnectorImpl oracleConnector = new OracleConnectorImpl();
          return oracleConnector.getDbPrimaryKeyDataType(connection, tableName, primaryKeyColumn, userSchema);
        case "gaussforpostgres":
          primaryKeyDataTypeQuery =
                  "select column_name, data_type from information_schema.columns where table_name "
                                  + "= '$TABLE_NAME'  and table_schema = '$USER_SCHEMA'"
                          .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH))
                          .replace("$TABLE_NAME", tableName);
          break;
        case "mysql":
          MysqlConnectorImpl mysqlConnector = new MysqlConnectorImpl();
          return mysqlConnector.getDbPrimaryKeyDataType(connection, tableName, primaryKeyColumn, userSchema);
        case "pgsql":
          PostgresConnectorImpl postgresConnector = new PostgresConnectorImpl();
          return postgresConnector.getDbPrimaryKeyDataType(connection, tableName, primaryKeyColumn, userSchema);
        case "kafka":
          return hiveConnectorKafka.getDbPrimaryKeyDataType(connection,
              "managed_tbl_" + tableName, primaryKeyColumn, userSchema);
        case "hdfs":
          return hiveConnectorHdfs.getDbPrimaryKeyDataType(connection,
              "hdfs_managed_tbl_" + tableName, primaryKeyColumn, userSchema);
        case "hudi":
          return hiveConnectorHudi.getDbPrimaryKeyDataType(connection,
                  tableName, primaryKeyColumn, userSchema);
        default:
          log.info("{} not supported", dbType);
      }
      stmt = connection.prepareStatement(primaryKeyDataTypeQuery, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);
      rset = stmt.executeQuery();

      while (rset.next()) {
        if (rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
          primaryKeyDataType = rset.getString(2);
        }
      }
      return primaryKeyDataType;
    } catch (SQLException e) {
      log.error("Error while getting primary key data type from db {}. {} ", dbType,
          e.getMessage());
      throw new SQLException(e);
    }
  }

  /**
   * Decides whether keys can be compared as ints. For example, oracle "NUMBER" and pgsql "int"
   * give true, while "bigint" or "VARCHAR2" give false; unsupported types give false.
   */
  public boolean isIntegerType(String dbType, String primaryKeyDataType) {
    boolean isInteger = false;
    switch (dbType) {
      case "oracle":
        if (primaryKeyDataType.equalsIgnoreCase("NUMBER")) {
          isInteger = true;
        }
        break;
      case "gaussforpostgres":
      case "pgsql":
      case "mysql":
        if (primaryKeyDataType.equalsIgnoreCase("INTEGER") || primaryKeyDataType
            .equalsIgnoreCase("INT")) {
          isInteger = true;
        }
        break;
      case "kafka":
      case "hdfs":
      case "hudi":
        // primary keys of these sources are always treated as integers
        isInteger = true;
        break;
      default:
        log.info("{} not supported", dbType);
    }

    return isInteger;
  }

  /**
   * Finds the key column from the catalog. oracle upper-cases both schema and table name,
   * "gaussforpostgres" only the schema, and mysql and pgsql delegate. A null table name returns
   * null without a query.
   */
  public String getDbPrimaryKeyColumn(Connection connection, String dbType, String tableName,
      String userSchema) throws SQLException {
    if (tableName == null) {
      return null;
    }
    String primaryKeyColumn = null;
    String primaryKeyQuery = null;
    try {
      switch (dbType) {
        case "oracle":
          primaryKeyQuery =
              ("SELECT cols.column_name FROM all_constraints cons, all_cons_columns cols WHERE "
                  + "cols.table_name = '$TABLE_NAME' AND cons.constraint_type = 'P' AND "
                  + "cons.constraint_name = cols.constraint_name AND cols.OWNER = '$USER_SCHEMA'")
                  .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH))
                  .replace("$TABLE_NAME", tableName.toUpperCase(Locale.ENGLISH));
          break;
        case "gaussforpostgres":
          primaryKeyQuery =
              ("SELECT c.column_name FROM information_schema.table_constraints tc \n"
                  + "JOIN information_schema.constraint_column_usage AS ccu USING "
                  + "(constraint_schema, constraint_name) \nJOIN information_schema.columns AS c "
                  + "ON c.table_schema = tc.constraint_schema\n  "
                  + "AND tc.table_name = c.table_name AND ccu.column_name = c.column_name\n"
                  + "WHERE constraint_type = 'PRIMARY KEY' and tc.table_name = '$TABLE_NAME' "
                  + "and constraint_schema = '$USER_SCHEMA'")
                  .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH))
                  .replace("$TABLE_NAME", tableName);
          break;
        case "mysql":
          MysqlConnectorImpl mysqlConnector = new MysqlConnectorImpl();
          return mysqlConnector.getDbPrimaryKeyColumn(connection, tableName, userSchema);
        case "pgsql":
          PostgresConnectorImpl postgresConnector = new PostgresConnectorImpl();
          return postgresConnector.getDbPrimaryKeyColumn(connection, tableName, userSchema);
        default:
          log.error("This database " + dbType + " is not supported");
      }
      stmt = connection.prepareStatement(primaryKeyQuery);
      rset = stmt.executeQuery();
      // With several key columns the last row returned wins, so only one column is used.
      while (rset.next()) {
        primaryKeyColumn = rset.getString(1);
      }
    } catch (SQLException e) {
      log.error("Error while querying primary key column from db : {}. {}", dbType, e.getMessage());
      throw new SQLException(e);
    } finally {
      closeStmtAndRset();
    }
    return primaryKeyColumn;
  }


  /**
   * Builds MD5(CONCAT(...)) over the columns in ordinal order, leaving out the key column unless
   * it is the last one. The last column is appended without the check and ends the loop. For
   * example, columns id, name, price with key id give MD5(CONCAT(name,price)).
   */
  private String getGaussHashKeyQuery(Connection connection, String tableName,
      String gaussPrimaryKeyColumn, String userSchema) throws InterruptedException, SQLException {
    StringBuilder gaussHashBuilder = new StringBuilder("MD5(CONCAT(");
    String getGaussColumnsQuery =
        ("SELECT column_name  FROM information_schema.columns WHERE table_name   = '$TABLE_NAME' "
            + "and table_schema = '$USER_SCHEMA' order by ordinal_position;")
            .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH))
            .replace("$TABLE_NAME", tableName);
    try {
      stmt = connection.prepareStatement(getGaussColumnsQuery);
      rset = stmt.executeQuery();
      while (rset.next()) {
        putMeOnWait();
        if (rset.isLast()) {
          gaussHashBuilder.append(rset.getString(1));
          break;
        } else if (!rset.getString(1).equalsIgnoreCase(gaussPrimaryKeyColumn)) {
          gaussHashBuilder.append(rset.getString(1) + ",");
        }
      }
      gaussHashBuilder.append("))");
    } catch (SQLException e) {
      log.error("Error while creating a Statement or executing a query: ", e);
      throw new SQLException("Error while creating a Statement or executing a query ", e);
    } finally {
      closeStmtAndRset();
    }
    return gaussHashBuilder.toString();
  }

  /**
   * Returns the row-hash expression for one side. The query builders alias any select item that
   * starts with MD5 or DBMS_CRYPTO as ROWHASH, which hashKeyOutOfSyncUpdate reads. The
   * "gaussforpostgres" expression starts with MD5. hudi uses targetPrimaryKeyColumn whatever key
   * is passed.
   */
  public String getDbHashKeyQuery(Connection connection, String dbType,
                                  String tableName, String primaryKeyColumn, String userSchema)
      throws SQLException, InterruptedException {
    String hashBuilder = null;
    try {
      String hashKeyQuery;
      switch (dbType) {
        case "oracle":
          OracleConnectorImpl oracleConnector = new OracleConnectorImpl();
          return oracleConnector.getHashKeyQuery(connection, tableName, primaryKeyColumn, userSchema);
        case "gaussforpostgres":
          hashBuilder = getGaussHashKeyQuery(connection, tableName, primaryKeyColumn, userSchema);
          return hashBuilder;
        case "mysql":
          MysqlConnectorImpl mysqlConnector = new MysqlConnectorImpl();
          return mysqlConnector.getHashKeyQuery(connection, tableName, primaryKeyColumn, userSchema);
        case "pgsql":
          PostgresConnectorImpl postgresConnector = new PostgresConnectorImpl();
          return postgresConnector.getHashKeyQuery(connection, tableName, primaryKeyColumn, userSchema);
        case "kafka":
          return hiveConnectorKafka.getHashKeyQuery(connection,
              "managed_tbl_" + tableName, primaryKeyColumn, userSchema);
        case "hdfs":
          return hiveConnectorHdfs.getHashKeyQuery(connection,
              "hdfs_managed_tbl_" + tableName, primaryKeyColumn, userSchema);
        case "hudi":
          hashKeyQuery = hiveConnectorHudi.getHashKeyQuery(connection, tableName,
                  targetPrimaryKeyColumn, userSchema);
          break;
        default:
          log.info("{} not supported", dbType);
          return hashBuilder;
      }
      return hashKeyQuery;
    } catch (SQLException e) {
      log.error("Error while creating hash query for db {}:", dbType, e);
      throw new SQLException(e);
    }
  }

  /**
   * Selects the key and a row hash on both sides, ordered by key, then walks them in
   * processOutOfSyncUsingHash. With key bounds and last id "100" a side reads SELECT
   * id,MD5(CONCAT(name,price)) as ROWHASH FROM t WHERE id > 100 ORDER BY id. A correlated
   * execution uses an inclusive start/last range instead.
   */
  private void compareOutOfSyncDataRowKeyHash() throws SQLException, InterruptedException {
    String sourceHashKeyQuery = getDbHashKeyQuery(sourceConnection, sourceDbType, sourceTableName,
        sourcePrimaryKeyColumn, sourceTableSchema);
    String targetHashKeyQuery = getDbHashKeyQuery(targetConnection, targetDbType, targetTableName,
        targetPrimaryKeyColumn, targetTableSchema);
    tableName = setTableName(sourceTableSchema, sourceTableName);
    tableName = setTableName(targetTableSchema, targetTableName);

    String sourceDataQuery, targetDataQuery;

    // Quoting stays on only while the queries are built; it is removed at 1695, before the walk
    // reads columns by name.
    addTableColumnNamesBetweenQuotes();
    if (isIncrementalJob && isTimestampRequired) {
      // with a correlated execution, use its start and last processed timestamps
      if (correlatedDcJobCompareExecution != null) {
        sourceDataQuery = getDataQueryIncrementalStartAndLastTimestamp(sourceDbType,
            sourceTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedTimestamp(),
            correlatedDcJobCompareExecution.getLastProcessedTimestamp(),
            sourcePrimaryKeyColumn, sourceTimestampColumn, sourcePrimaryKeyColumn, sourceHashKeyQuery);
        targetDataQuery = getDataQueryIncrementalStartAndLastTimestamp(targetDbType,
            targetTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedTimestamp(),
            correlatedDcJobCompareExecution.getLastProcessedTimestamp(), targetPrimaryKeyColumn,
            targetTimestampColumn, targetPrimaryKeyColumn, targetHashKeyQuery);
      } else {
        sourceDataQuery = getDataQueryIncrementalTimestamp(sourceDbType,
            sourceTableNameWithPrefix, lastProcessedTimestamp, sourcePrimaryKeyColumn,
            sourceTimestampColumn, sourceTimestampColumn, sourcePrimaryKeyColumn, sourceHashKeyQuery);
        targetDataQuery = getDataQueryIncrementalTimestamp(targetDbType,
            targetTableNameWithPrefix, lastProcessedTimestamp, targetPrimaryKeyColumn,
            targetTimestampColumn, targetTimestampColumn, targetPrimaryKeyColumn, targetHashKeyQuery);
      }
    } else if (isIncrementalJob) {
      // with a correlated execution, use its start and last processed identifiers
      if (correlatedDcJobCompareExecution != null) {
        sourceDataQuery = getDataQueryIncrementalStartAndLast(sourceDbType,
            sourceTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedIdentifier(),
            correlatedDcJobCompareExecution.getLastProcessedIdentifier(), sourcePrimaryKeyColumn,
            sourcePrimaryKeyColumn, sourcePrimaryKeyColumn, sourceHashKeyQuery);
        targetDataQuery = getDataQueryIncrementalStartAndLast(targetDbType,
            targetTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedIdentifier(),
            correlatedDcJobCompareExecution.getLastProcessedIdentifier(), targetPrimaryKeyColumn,
            targetPrimaryKeyColumn, targetPrimaryKeyColumn, targetHashKeyQuery);
      } else {
        sourceDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(sourceDbType,
                sourceTableNameWithPrefix),
                lastProcessedIdentifier,
                sourcePrimaryKeyColumn,
                sourcePrimaryKeyColumn,
                sourcePrimaryKeyColumn,
                sourceHashKeyQuery);
        targetDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(targetDbType,
                targetTableNameWithPrefix),
                lastProcessedIdentifier,
                targetPrimaryKeyColumn,
                targetPrimaryKeyColumn,
                targetPrimaryKeyColumn,
                targetHashKeyQuery);
      }
    } else {
      sourceDataQuery = getDataQuery(sourceDbType, sourceTableNameWithPrefix,
          sourcePrimaryKeyColumn,
          sourcePrimaryKeyColumn, sourceHashKeyQuery);
      targetDataQuery = getDataQuery(targetDbType, targetTableNameWithPrefix,
          targetPrimaryKeyColumn,
          targetPrimaryKeyColumn, targetHashKeyQuery);
    }

    removeQuotesFromTableColumnNames();
    processOutOfSyncUsingHash(sourceDataQuery, targetDataQuery);

  }

  /**
   * Merge walk over two key-ordered result sets. Equal keys compare hashes and advance both sides;
   * unequal keys let calculateOutOfSyncInsertsAndDeletes advance the lower side. For example,
   * source 1,2,4 and target 1,3,4 give: 1 matched, 2 recorded as insert, 3 as delete, 4 matched.
   */
  private void processOutOfSyncUsingHash(String sourceDataQuery, String targetDataQuery)
      throws SQLException, InterruptedException {
    boolean isSinkNextRow;
    try {
      initSourceAndTargetRset(sourceDataQuery, targetDataQuery);
      boolean isSourceNext = sourceDataRset.next();
      boolean isTargetNext = targetDataRset.next();
      // The first source key becomes rowStartRange. For integer keys it is parsed with
      // Integer.valueOf, so it has to fit in an int.
      if (isSourceNext) {
        rowStartRange = isPrimaryColumnIntegerType
            ? Integer.valueOf(sourceDataRset.getString(sourcePrimaryKeyColumn)) : null;
        initStartProcessedData(sourceDataRset);
      }
      while (isSourceNext && isTargetNext) {
        isSinkNextRow = false;
        if (!sourceDataRset.getString(sourcePrimaryKeyColumn)
            .equalsIgnoreCase(targetDataRset.getString(targetPrimaryKeyColumn))) {
          isSinkNextRow = calculateOutOfSyncInsertsAndDeletes(sourceDataRset, targetDataRset);
          // the key walk may have passed the last row of either side
          isSourceNext = !sourceDataRset.isAfterLast();
          isTargetNext = !targetDataRset.isAfterLast();
          // When the source has run out the walk ends, and the target rows still left become
          // deletes in getAsyncInsDelAndInitCompObj.
          if (!isSourceNext) {
            break;
          }
        } else {

          hashKeyOutOfSyncUpdate();
          increaseNoOfSourceAndTargetRecordsByOne();
        }

        // The hash query selects only the key and ROWHASH, so the timestamp test below only
        // applies when a selected column has that name.
        lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);
        if (sourceTimestampColumn != null && hasColumn(sourceDataRset, sourceTimestampColumn)
                && sourceDataRset.getString(sourceTimestampColumn) != null) {
          lastProcessedTimestamp = sourceDataRset.getString(sourceTimestampColumn);
        }

        // After a key walk both rows already point at unprocessed data, so neither side is
        // advanced again.
        if (!isSinkNextRow) {
          isTargetNext = targetDataRset.next();
          isSourceNext = sourceDataRset.next();
        }
      }
      // Remaining source rows become inserts and remaining target rows deletes, then the
      // CompareObject is built.
      getAsyncInsDelAndInitCompObj(isSourceNext, isTargetNext);

    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("Error while processing out of sync using hash ", e);
    } finally {
      cleanUpResources();
    }

  }

  /**
   * Case-insensitive lookup among the result set's column names. It lets timestamp reads be
   * skipped when the query did not select that column.
   */
  private boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int columns = metaData.getColumnCount();
    for (int x = 1; x <= columns; x++) {
      if (columnName.equalsIgnoreCase(metaData.getColumnName(x))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Equal hashes, ignoring case, mean the row matches; any difference records the key as an
   * update.
   */
  private void hashKeyOutOfSyncUpdate() throws SQLException {
    if (sourceDataRset.getString(("ROWHASH"))
        .equalsIgnoreCase(targetDataRset.getString(("ROWHASH")))
        || sourceDataRset.getString(("ROWHASH"))
        .compareToIgnoreCase(targetDataRset.getString(("ROWHASH"))) == 0) {

    } else {
      addSourcePrimaryKeyInsideOutOfSyncUpdates();
    }

  }

  /**
   * Builds an inclusive timestamp range, for example WHERE ts >= 'S' AND ts <= 'L' ORDER BY id on
   * pgsql. A missing start or last bound falls back to the unbounded getDataQuery. hudi also
   * excludes rows flagged logical_is_deleted.
   */
  private String getDataQueryIncrementalStartAndLastTimestamp(String dbType,
                                                              String tableName,
                                                              String startProcessedTimestamp,
                                                              String lastProcessedTimestamp,
                                                              String orderBy,
                                                              String constraintColumn,
                                                              String... colNames) {
    if ((lastProcessedTimestamp == null || startProcessedTimestamp == null)) {
      return getDataQuery(dbType, tableName, orderBy, colNames);
    }

    StringJoiner colNamesJoiner = new StringJoiner(",");
    // JOin all the column names separated by ","
    Arrays.stream(colNames).forEach(colName -> {
      if (colName.startsWith("DBMS_CRYPTO") || colName.startsWith("MD5")) {
        colName += " as " + "ROWHASH";
      }
      colNamesJoiner.add(colName);
    });
    String startQueryTimestamp = getTimestamp(dbType, startProcessedTimestamp);
    String lastQueryTimestamp = getTimestamp(dbType, lastProcessedTimestamp);
    String sql;

    if (orderBy != null) {
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s AND logical_is_deleted != true ORDER BY %s";
      }
      else {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s ORDER BY %s";
      }
      return String
          .format(sql, colNamesJoiner.toString(), tableName, constraintColumn,
              startQueryTimestamp, constraintColumn, lastQueryTimestamp, orderBy);
    } else {
      // This query doesn't have the order by in the query
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s AND logical_is_deleted != true";
      }
      else {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s";
      }
      return String
          .format(sql, colNamesJoiner.toString(), tableName, constraintColumn, startQueryTimestamp,
              constraintColumn, lastQueryTimestamp);
    }
  }


  /**
   * A select list of "*" gives the single-row $MAXORMIN template over rows later than the
   * timestamp, keyed on sourcePrimaryKeyColumn, for callers to turn into min or max. Any other
   * list selects rows strictly later than the timestamp, ordered when orderBy is set; a null
   * timestamp falls back to getDataQuery.
   */
  private String getDataQueryIncrementalTimestamp(String dbType, String tableName,
      String lastProcessedTimestamp,
      String orderBy, String constraintColumn, String... colNames) {
    StringJoiner colNamesJoiner = new StringJoiner(",");
    // JOin all the column names separated by ","
    Arrays.stream(colNames).forEach(colName -> {
      if (colName.startsWith("DBMS_CRYPTO") || colName.startsWith("MD5")) {
        colName += " as " + "ROWHASH";
      }

      colNamesJoiner.add(colName);
    });
    String sql;

    if (colNamesJoiner.toString().equalsIgnoreCase("*")) {
      if (lastProcessedTimestamp != null) {
        if (dbType.equalsIgnoreCase("hudi")) {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where %s > %s and logical_is_deleted != true) AND logical_is_deleted != true";
        }
        else {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where %s > %s)";
        }

        String queryTimestamp = getTimestamp(dbType, lastProcessedTimestamp);
        return String
                .format(sql, colNamesJoiner.toString(), tableName, sourcePrimaryKeyColumn,
                        sourcePrimaryKeyColumn, tableName, constraintColumn, queryTimestamp);
      } else {
        if (dbType.equalsIgnoreCase("hudi")) {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where logical_is_deleted != true) AND logical_is_deleted != true";
        }
        else {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s)";
        }
        return String.format(sql, colNamesJoiner.toString(), tableName, sourcePrimaryKeyColumn,
                sourcePrimaryKeyColumn, tableName);
      }
    }

    // Placeholders fill in this order: select list, table, constraint column, timestamp literal,
    // order column.
    if (lastProcessedTimestamp != null && orderBy != null) {
      sql = getDataQueryIncrementalWithOrdering(dbType);
      String queryTimestamp = getTimestamp(dbType, lastProcessedTimestamp);
      return String
          .format(sql, colNamesJoiner.toString(), tableName, constraintColumn, queryTimestamp,
              orderBy);
    } else if (lastProcessedTimestamp != null) {
      sql = getDataQueryIncremental(dbType);
      String queryTimestamp = getTimestamp(dbType, lastProcessedTimestamp);
      return String
          .format(sql, colNamesJoiner.toString(),
              tableName, constraintColumn, queryTimestamp);
    } else {
      return getDataQuery(dbType, tableName, orderBy, colNames);
    }

  }

  /**
   * Turns a stored timestamp into a SQL literal. oracle wraps it as TO_TIMESTAMP('X','YYYY-MM-DD
   * HH24:MI:SSXFF') so fractional seconds parse, the listed types single-quote it, and unknown
   * types get the raw text.
   */
  private String getTimestamp(String dbType, String lastProcessedTimestamp) {
    switch (dbType) {
      case "oracle":
        return "TO_TIMESTAMP('" + lastProcessedTimestamp + "','YYYY-MM-DD HH24:MI:SSXFF')";
      case "gaussforpostgres":
      case "pgsql":
      case "mysql":
      case "kafka":
      case "hdfs":
      case "hudi":
        return "'" + lastProcessedTimestamp + "'";
      default:
        log.info("{} not supported", dbType);
        return lastProcessedTimestamp;
    }
  }

  /**
   * Joins with a dot; for example, ("sales", "orders") gives "sales.orders". StringJoiner writes a
   * null part as the text "null".
   */
  private String setTableName(String tableSchema, String tableName) {
    return new StringJoiner(".")
        .add(tableSchema)
        .add(tableName)
        .toString();
  }

  /**
   * Joins the select items, aliasing any that start with MD5 or DBMS_CRYPTO as ROWHASH. For
   * example, pgsql with key "id" and orderBy "id" gives SELECT "id" FROM "t" ORDER BY "id". A "*"
   * list gives the single-row $MAXORMIN template, and hudi filters out logically deleted rows.
   */
  protected String getDataQuery(String dbType, String tableName, String orderBy,
      String... colNames) {
    StringJoiner colNamesJoiner = new StringJoiner(",");
    // JOin all the column names separated by ","
    Arrays.stream(colNames).forEach(colName -> {
      if (colName.startsWith("DBMS_CRYPTO") || colName.startsWith("MD5")) {
        colName += " as " + "ROWHASH";
      }
      colNamesJoiner.add(colName);
    });

    String sql;
    // Query for the row with the min or max key; $MAXORMIN is replaced later
    if (colNamesJoiner.toString().equalsIgnoreCase("*")) {
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where logical_is_deleted != true) AND logical_is_deleted != true";
      }
      else {
        sql = "SELECT %s FROM %s where %s = (select $MAXORMIN(%s) from %s)";
      }

      // The template is keyed on sourcePrimaryKeyColumn whatever side is passed, matching its use
      // for source rows only.
      return String.format(sql, colNamesJoiner.toString(), tableName, sourcePrimaryKeyColumn,
              sourcePrimaryKeyColumn, tableName);
    }

    if (orderBy != null) {
      // The data query if there's an order by and using column for column basis where
      // columns are not * but specific colNames
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE logical_is_deleted != true ORDER BY %s";
      }
      else {
        sql = "SELECT %s FROM %s ORDER BY %s";
      }
      return String
              .format(sql, colNamesJoiner.toString(), tableName, orderBy);
    } else {
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE logical_is_deleted != true";
      }
      else {
        sql = "SELECT %s FROM %s ";
      }
      return String.format(sql, colNamesJoiner.toString(), tableName);
    }
  }

  /**
   * Key-bounded form: rows with a key strictly greater than lastProcessedIdentifier, which is
   * inserted without quotes. For example, "100" gives WHERE id > 100 ORDER BY id. A "*" list gives
   * the $MAXORMIN template over that range, and a null identifier falls back to getDataQuery.
   */
  protected String getDataQueryIncrementalWithOrdering(Pair<String, String> dbTypeTableNamePair,
      String lastProcessedIdentifier,
      String orderBy, String constraintColumn, String... colNames) {
    String dbType = dbTypeTableNamePair.getKey();
    String tableName = dbTypeTableNamePair.getValue();
    StringJoiner colNamesJoiner = new StringJoiner(",");
    // JOin all the column names separated by ","
    Arrays.stream(colNames).forEach(colName -> {
      if (colName.startsWith("DBMS_CRYPTO") || colName.startsWith("MD5")) {
        colName += " as " + "ROWHASH";
      }
      colNamesJoiner.add(colName);
    });


    String sql;
    // Query for the row with the min or max key; $MAXORMIN is replaced later
    if (colNamesJoiner.toString().equalsIgnoreCase("*")) {
      if (lastProcessedIdentifier != null) {
        if (dbType.equalsIgnoreCase("hudi")) {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where %s > %s and logical_is_deleted != true) AND logical_is_deleted != true";
        }
        else {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where %s > %s)";
        }
        return String.format(sql, colNamesJoiner.toString(), tableName, constraintColumn,
                constraintColumn, tableName, constraintColumn, lastProcessedIdentifier);
      } else {
        if (dbType.equalsIgnoreCase("hudi")) {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s where logical_is_deleted != true) AND logical_is_deleted != true";
        }
        else {
          sql = "SELECT %s FROM %s WHERE %s = (select $MAXORMIN(%s) from %s)";
        }
        return String.format(sql, colNamesJoiner.toString(), tableName, constraintColumn,
                constraintColumn, tableName);
      }


    }

    if (lastProcessedIdentifier != null && orderBy != null) {
      sql = getDataQueryIncrementalWithOrdering(dbType);
      return String
          .format(sql, colNamesJoiner.toString(),
              tableName, constraintColumn, lastProcessedIdentifier, orderBy);
    } else if (lastProcessedIdentifier != null) {
      sql = getDataQueryIncremental(dbType);
      return String
          .format(sql, colNamesJoiner.toString(),
              tableName, constraintColumn, lastProcessedIdentifier);
    } else {
      return getDataQuery(dbType, tableName, orderBy, colNames);
    }
  }

  /**
   * Template placeholders: select list, table, bound column, bound value, order column.
   */
  private String getDataQueryIncrementalWithOrdering(String dbType) {
    String sql;
    if (dbType.equalsIgnoreCase("hudi")) {
      sql = "SELECT %s FROM %s WHERE %s > %s AND logical_is_deleted != true ORDER BY %s";
    }
    else {
      sql = "SELECT %s FROM %s WHERE %s > %s ORDER BY %s";
    }

    return sql;
  }

  /**
   * Same as the ordered template but without ORDER BY.
   */
  private String getDataQueryIncremental(String dbType) {
    String sql;
    if (dbType.equalsIgnoreCase("hudi")) {
      sql = "SELECT %s FROM %s WHERE %s > %s AND logical_is_deleted != true";
    }
    else {
      sql = "SELECT %s FROM %s WHERE %s > %s";
    }

    return sql;
  }

  /**
   * Inclusive key range for a correlated execution; for example, start "10" and last "50" give
   * WHERE id >= 10 AND id <= 50. Both values are inserted without quotes, and a missing bound
   * falls back to the full-table query.
   */
  protected String getDataQueryIncrementalStartAndLast(String dbType, String tableName,
                                                       String startProcessedIdentifier, String lastProcessedIdentifier,
                                                       String orderBy,
                                                       String constraintColumn, String... colNames) {
    if (lastProcessedIdentifier == null || startProcessedIdentifier == null) {
      return getDataQuery(dbType, tableName, orderBy, colNames);
    }

    StringJoiner colNamesJoiner = new StringJoiner(",");
    // JOin all the column names separated by ","
    Arrays.stream(colNames).forEach(colName -> {
      if (colName.startsWith("DBMS_CRYPTO") || colName.startsWith("MD5")) {
        colName += " as " + "ROWHASH";
      }
      colNamesJoiner.add(colName);
    });

    String sql;
    if (orderBy != null) {
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s AND logical_is_deleted != true ORDER BY %s";
      }
      else {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s ORDER BY %s";
      }
      return String
              .format(sql, colNamesJoiner.toString(), tableName, constraintColumn,
                      startProcessedIdentifier, constraintColumn, lastProcessedIdentifier, orderBy);
    } else {
      // This query doesn't have the order by in the query
      if (dbType.equalsIgnoreCase("hudi")) {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s AND logical_is_deleted != true";
      }
      else {
        sql = "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s";
      }
      return String
              .format(sql, colNamesJoiner.toString(), tableName, constraintColumn,
                      startProcessedIdentifier, constraintColumn, lastProcessedIdentifier);
    }

  }

  /**
   * Closes the shared data statements and result sets. Closing a statement already closes its
   * result set, and closing a closed result set does nothing, so the order is harmless. Errors are
   * only logged.
   */
  private void cleanUpResources() {
    try {
      if (sourceDataStmt != null) {
        sourceDataStmt.close();
      }
      if (sourceDataRset != null) {
        sourceDataRset.close();
      }
      if (targetDataStmt != null) {
        targetDataStmt.close();
      }
      if (targetDataRset != null) {
        targetDataRset.close();
      }
    } catch (SQLException e) {
      log.info("Closing connections failed with the following exception " + e.getMessage());
    }
  }

  /**
   * Advances the side with the lower key until the keys meet or that side ends, recording keys
   * only in the source as inserts and keys only in the target as deletes. It returns true after
   * any advance. If the keys differ as text but are equal as integers, for example "07" and "7",
   * neither branch runs and false makes the caller advance both sides.
   */
  private boolean calculateOutOfSyncInsertsAndDeletes(ResultSet sourceDataRset,
      ResultSet targetDataRset) throws SQLException, InterruptedException {
    /*
     * Advance the side with the lower key, recording out of sync inserts or deletes
     */
    if (isPrimaryColumnIntegerType) {

      if (sourceDataRset.getInt(sourcePrimaryKeyColumn) > targetDataRset
          .getInt(targetPrimaryKeyColumn)) {
        while (sourceDataRset.getInt(sourcePrimaryKeyColumn) > targetDataRset
            .getInt(targetPrimaryKeyColumn)) {
          // A target-only key is a delete; the recorded key and the restart test come from the
          // target row.
          addSourcePrimaryKeyInsideOutOfSyncDeletes();
          increaseNoOfTargetRecordsByOne();
          // When the target ends, the loop breaks and the caller sees isAfterLast on the target.
          if (!targetDataRset.next()) {
            break;
          }
        }
        return true;
      } else if (sourceDataRset.getInt(sourcePrimaryKeyColumn) < targetDataRset
          .getInt(targetPrimaryKeyColumn)) {
        while (sourceDataRset.getInt(sourcePrimaryKeyColumn) < targetDataRset
            .getInt(targetPrimaryKeyColumn)) {

          addSourcePrimaryKeyInsideOutOfSyncInserts();
          increaseNoOfSourceRecordsByOne();
          // Each source-only key moves the last processed identifier, so a restart resumes after
          // it.
          lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);

          if (!sourceDataRset.next()) {
            break;
          }

        }
        return true;
      }

    } else {
      // Text keys are compared with compareToIgnoreCase, so the walk pairs rows correctly only
      // when both databases return keys in an order that agrees with it.
      if (sourceDataRset.getString(sourcePrimaryKeyColumn)
          .compareToIgnoreCase(targetDataRset.getString(targetPrimaryKeyColumn)) > 0) {
        while (sourceDataRset.getString(sourcePrimaryKeyColumn)
            .compareToIgnoreCase(targetDataRset.getString(targetPrimaryKeyColumn)) > 0) {

          addSourcePrimaryKeyInsideOutOfSyncDeletes();
          increaseNoOfTargetRecordsByOne();

          if (!targetDataRset.next()) {
            break;
          }
        }
        return true;
      } else if (sourceDataRset.getString(sourcePrimaryKeyColumn)
          .compareToIgnoreCase(targetDataRset.getString(targetPrimaryKeyColumn)) < 0) {
        while (sourceDataRset.getString(sourcePrimaryKeyColumn)
            .compareToIgnoreCase(targetDataRset.getString(targetPrimaryKeyColumn)) < 0) {

          addSourcePrimaryKeyInsideOutOfSyncInserts();
          increaseNoOfSourceRecordsByOne();
          lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);
          if (!sourceDataRset.next()) {
            break;
          }

        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the non-key column list for one side; the caller puts it after the key in the select
   * list. kafka and hdfs add the managed prefix, hudi uses the name as given, and unknown types
   * return null.
   */
  public String getDbNonPkColumnQuery(Connection connection, String dbType,
      String tableName, String primaryKeyColumn, String userSchema) throws SQLException, InterruptedException {
    String hashBuilder = null;
    try {
      switch (dbType) {
        case "oracle":
          OracleConnectorImpl oracleConnector = new OracleConnectorImpl();
          return oracleConnector.getNonPkColumnsQuery(connection, tableName, primaryKeyColumn, userSchema);
        case "mysql":
          MysqlConnectorImpl mysqlConnector = new MysqlConnectorImpl();
          return mysqlConnector.getNonPkColumnsQuery(connection, tableName, primaryKeyColumn, userSchema);
        case "gaussforpostgres":
          hashBuilder = getGaussNonPkColumnsQuery(connection, tableName, primaryKeyColumn, userSchema);
          break;

        case "pgsql":
          PostgresConnectorImpl postgresConnector = new PostgresConnectorImpl();
          hashBuilder = postgresConnector.getNonPkColumnsQuery(connection, tableName, primaryKeyColumn, userSchema);
          break;

        case "kafka":
          hashBuilder = hiveConnectorKafka
              .getNonPkColumnsQuery(connection, "managed_tbl_" + tableName,
                  primaryKeyColumn, userSchema);
          break;

        case "hdfs":
          hashBuilder = hiveConnectorHdfs
              .getNonPkColumnsQuery(connection, "hdfs_managed_tbl_" + tableName,
                  primaryKeyColumn, userSchema);
          break;

        case "hudi":
          hashBuilder = hiveConnectorHudi
                  .getNonPkColumnsQuery(connection, tableName,
                          primaryKeyColumn, userSchema);
          break;

        default:
          log.info("{} not supported", dbType);
      }
    } catch (SQLException e) {
      log.error("Error while getting non PK columns from db {}. {}", dbType, e.getMessage());
      throw new SQLException(e);
    }
    return hashBuilder;
  }


  /**
   * Lists the non-key columns in ordinal order, comma separated. For example, name, price, id with
   * key id gives "name,price,", and the trailing-comma trim then gives "name,price".
   */
  private String getGaussNonPkColumnsQuery(Connection connection, String tableName,
      String gaussPrimaryKeyColumn, String userSchema) throws InterruptedException, SQLException {
    StringBuilder gaussHashBuilder = new StringBuilder();
    String getGaussColumnsQuery =
        ("SELECT column_name  FROM information_schema.columns WHERE table_name   = '$TABLE_NAME' "
            + "and table_schema = '$USER_SCHEMA' order by ordinal_position;")
            .replace("$USER_SCHEMA", userSchema.toUpperCase(Locale.ENGLISH))
            .replace("$TABLE_NAME", tableName);
    try {
      stmt = connection.prepareStatement(getGaussColumnsQuery);
      rset = stmt.executeQuery();
      while (rset.next()) {
        putMeOnWait();
        // A key column in last place goes through the first branch and is skipped; any other last
        // column is appended without a comma and ends the loop.
        if (!rset.isLast() || rset.getString(1).equalsIgnoreCase(gaussPrimaryKeyColumn)) {
          if (!rset.getString(1).equalsIgnoreCase(gaussPrimaryKeyColumn)) {
            gaussHashBuilder.append(rset.getString(1) + ",");
          }
        } else {
          gaussHashBuilder.append(rset.getString(1));
          break;
        }
      }
      if (gaussHashBuilder.length() > 0 && gaussHashBuilder.charAt(gaussHashBuilder.length() - 1) == ',') {
        gaussHashBuilder.setLength(gaussHashBuilder.length() - 1);
      }

    } catch (SQLException e) {
      log.error("Error while creating a Statement or executing a query: ", e);
      throw new SQLException("Error while creating a Statement or executing a query ", e);
    } finally {
      closeStmtAndRset();
    }
    return gaussHashBuilder.toString();

  }

  /**
   * Closes the shared catalog statement and result set; errors are only logged.
   */
  private void closeStmtAndRset() {
    try {
      if (stmt != null) {
        stmt.close();
      }
      if (rset != null) {
        rset.close();
      }
    } catch (SQLException e) {
      log.info("Closing connections failed with the following exception " + e.getMessage());
    }
  }

  /**
   * Selects the key plus the non-key columns on both sides, ordered by key, using the same bound
   * choices as the row-hash algorithm, then compares matched rows column by column.
   */
  private void compareOutOfSyncDataColValues() throws SQLException, InterruptedException {
    String sourceNonPkColumns = getDbNonPkColumnQuery(sourceConnection, sourceDbType, sourceTableName,
        sourcePrimaryKeyColumn, sourceTableSchema);
    String targetNonPkColumns = getDbNonPkColumnQuery(targetConnection, targetDbType, targetTableName,
        targetPrimaryKeyColumn, targetTableSchema);
    String sourceDataQuery, targetDataQuery;
    addTableColumnNamesBetweenQuotes();
    tableName = setTableName(sourceTableSchema, sourceTableName);
    tableName = setTableName(targetTableSchema, targetTableName);
    if (isIncrementalJob && isTimestampRequired) {
      if (correlatedDcJobCompareExecution != null) {
        sourceDataQuery = getDataQueryIncrementalStartAndLastTimestamp(sourceDbType,
            sourceTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedTimestamp(),
            correlatedDcJobCompareExecution.getLastProcessedTimestamp(),
            sourcePrimaryKeyColumn, sourceTimestampColumn, sourcePrimaryKeyColumn, sourceNonPkColumns);
        targetDataQuery = getDataQueryIncrementalStartAndLastTimestamp(targetDbType,
            targetTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedTimestamp(),
            correlatedDcJobCompareExecution.getLastProcessedTimestamp(),
            targetPrimaryKeyColumn, targetTimestampColumn, targetPrimaryKeyColumn, targetNonPkColumns);
      } else {
        sourceDataQuery = getDataQueryIncrementalTimestamp(sourceDbType,
            sourceTableNameWithPrefix, lastProcessedTimestamp,
            sourcePrimaryKeyColumn, sourceTimestampColumn, sourcePrimaryKeyColumn,
            sourceNonPkColumns);
        targetDataQuery = getDataQueryIncrementalTimestamp(targetDbType,
            targetTableNameWithPrefix, lastProcessedTimestamp, targetPrimaryKeyColumn,
            targetTimestampColumn, targetPrimaryKeyColumn, targetNonPkColumns);
      }
    } else if (isIncrementalJob) {
      if (correlatedDcJobCompareExecution != null) {
        sourceDataQuery = getDataQueryIncrementalStartAndLast(sourceDbType,
            sourceTableNameWithPrefix, correlatedDcJobCompareExecution.getStartProcessedIdentifier(),
            correlatedDcJobCompareExecution.getLastProcessedIdentifier(), sourcePrimaryKeyColumn,
            sourcePrimaryKeyColumn, sourcePrimaryKeyColumn, sourceNonPkColumns);
        targetDataQuery = getDataQueryIncrementalStartAndLast(targetDbType, targetTableNameWithPrefix,
            correlatedDcJobCompareExecution.getStartProcessedIdentifier(),
            correlatedDcJobCompareExecution.getLastProcessedIdentifier(), targetPrimaryKeyColumn,
            targetPrimaryKeyColumn, targetPrimaryKeyColumn, targetNonPkColumns);
      } else {
        sourceDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(sourceDbType,
                sourceTableNameWithPrefix), lastProcessedIdentifier, sourcePrimaryKeyColumn,
                sourcePrimaryKeyColumn, sourcePrimaryKeyColumn, sourceNonPkColumns);
        targetDataQuery = getDataQueryIncrementalWithOrdering(new Pair<>(targetDbType,
                targetTableNameWithPrefix), lastProcessedIdentifier, targetPrimaryKeyColumn,
                targetPrimaryKeyColumn, targetPrimaryKeyColumn, targetNonPkColumns);
      }
    } else {
      sourceDataQuery = getDataQuery(sourceDbType, sourceTableNameWithPrefix,
          sourcePrimaryKeyColumn,
          sourcePrimaryKeyColumn, sourceNonPkColumns);
      targetDataQuery = getDataQuery(targetDbType, targetTableNameWithPrefix,
          targetPrimaryKeyColumn,
          targetPrimaryKeyColumn, targetNonPkColumns);
    }

    removeQuotesFromTableColumnNames();
    try {
      processOutOfSyncDataColValues(sourceDataQuery, targetDataQuery);
    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException(e);
    }
  }

  /**
   * pgsql folds unquoted names to lower case, so quotes keep names such as "OrderId" as written.
   * The call has to be paired with removeQuotesFromTableColumnNames, because a second call would
   * add a second pair of quotes.
   */
  private void addTableColumnNamesBetweenQuotes() {
    if (sourceDbType.equalsIgnoreCase("pgsql")) {
      sourcePrimaryKeyColumn = "\"" + sourcePrimaryKeyColumn + "\"";
      sourceTimestampColumn = "\"" + sourceTimestampColumn + "\"";
      sourceTableName = "\"" + sourceTableName + "\"";
      sourceTableNameWithPrefix = "\"" + sourceTableNameWithPrefix + "\"";
    }
    if (targetDbType.equalsIgnoreCase("pgsql")) {
      targetPrimaryKeyColumn = "\"" + targetPrimaryKeyColumn + "\"";
      targetTimestampColumn = "\"" + targetTimestampColumn + "\"";
      targetTableName = "\"" + targetTableName + "\"";
      targetTableNameWithPrefix = "\"" + targetTableNameWithPrefix + "\"";
    }
  }

  /**
   * Strips every double quote from the names, undoing addTableColumnNamesBetweenQuotes for pgsql
   * sides.
   */
  private void removeQuotesFromTableColumnNames() {
    if (sourceDbType.equalsIgnoreCase("pgsql")) {
      sourcePrimaryKeyColumn = sourcePrimaryKeyColumn.replace("\"", "");
      sourceTimestampColumn = sourceTimestampColumn.replace("\"", "");
      sourceTableName = sourceTableName.replace("\"", "");
      sourceTableNameWithPrefix = sourceTableNameWithPrefix.replace("\"", "");
    }
    if (targetDbType.equalsIgnoreCase("pgsql")) {
      targetPrimaryKeyColumn = targetPrimaryKeyColumn.replace("\"", "");
      targetTimestampColumn = targetTimestampColumn.replace("\"", "");
      targetTableName = targetTableName.replace("\"", "");
      targetTableNameWithPrefix = targetTableNameWithPrefix.replace("\"", "");
    }
  }

  /**
   * Same merge walk as processOutOfSyncUsingHash, except that matched keys go through
   * matchColumns. Metadata is read once before the loop, since every row of a side has the same
   * columns.
   */
  private void processOutOfSyncDataColValues(String sourceDataQuery, String targetDataQuery)
      throws SQLException, InterruptedException {
    boolean isSinkNextRow;
    try {
      initSourceAndTargetRset(sourceDataQuery, targetDataQuery);

      /*
       * Handling columns while records are same
       */

      ResultSetMetaData sourceRsetMetaData = sourceDataRset.getMetaData();
      int sourceColumnCount = sourceRsetMetaData.getColumnCount();

      ResultSetMetaData targetRsetMetaData = targetDataRset.getMetaData();
      int targetColumnCount = targetRsetMetaData.getColumnCount();
      boolean isSourceNext = sourceDataRset.next();
      boolean isTargetNext = targetDataRset.next();
      if (isSourceNext) {
        rowStartRange = isPrimaryColumnIntegerType
            ? Integer.valueOf(sourceDataRset.getString(sourcePrimaryKeyColumn)) : null;
        initStartProcessedData(sourceDataRset);
      }
      while (isSourceNext && isTargetNext) {
        isSinkNextRow = false;
        if (!sourceDataRset.getString(sourcePrimaryKeyColumn)
            .equalsIgnoreCase(targetDataRset.getString(targetPrimaryKeyColumn))) {
          isSinkNextRow = calculateOutOfSyncInsertsAndDeletes(sourceDataRset, targetDataRset);
          // the key walk may have passed the last row of either side
          isSourceNext = !sourceDataRset.isAfterLast();
          isTargetNext = !targetDataRset.isAfterLast();
          if (!isSourceNext) {
            break;
          }
        } else {

          matchColumns(sourceColumnCount, targetColumnCount, sourceRsetMetaData);
          increaseNoOfSourceAndTargetRecordsByOne();
        }

        lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);
        // The last timestamp is only tracked in incremental timestamp mode, and only when the
        // query selected that column.
        if (isIncrementalJob && isTimestampRequired && sourceTimestampColumn != null
                && hasColumn(sourceDataRset, sourceTimestampColumn)) {
          lastProcessedTimestamp = sourceDataRset.getString(sourceTimestampColumn);
        }

        if (!isSinkNextRow) {
          isTargetNext = targetDataRset.next();
          isSourceNext = sourceDataRset.next();
        }
      }
      getAsyncInsDelAndInitCompObj(isSourceNext, isTargetNext);

    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("Error while processing out of sync column values ", e);
    } finally {
      cleanUpResources();
    }
  }

  /**
   * A different column count marks the row as an update. Otherwise columns 2 to n are fetched by
   * the source column name on both sides and compared as strings, so null equals null but "Bob"
   * and "bob" differ. The first difference records one update and stops.
   */
  private void matchColumns(int sourceColumnCount, int targetColumnCount,
      ResultSetMetaData sourceRsetMetaData) throws InterruptedException, SQLException {
    try {
      if (sourceColumnCount == targetColumnCount) {
        String sourceValue;
        String targetValue;
        String columnName;
        // column 1 is the primary key, compare the remaining columns
        for (int currentSourceColumnIndex = 2; currentSourceColumnIndex <= sourceColumnCount;
             currentSourceColumnIndex++) {
          putMeOnWait();
          columnName = sourceRsetMetaData.getColumnName(currentSourceColumnIndex);
          sourceValue = Objects.toString(sourceDataRset.getObject(columnName), null);
          targetValue = Objects.toString(targetDataRset.getObject(columnName), null);
          if (!StringUtils.equals(sourceValue, targetValue)) {
            addSourcePrimaryKeyInsideOutOfSyncUpdates();
            break;
          }
        }
      } else {
        addSourcePrimaryKeyInsideOutOfSyncUpdates();
      }
    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("error while matching columns ", e);
    }
  }

  /**
   * Logs with both entity names, so the failing pair can be found in the log.
   */
  private void logDataCompError(Exception e) {
    log.error(
        "Data Comparison failed for source entity " + sourceTableName + "and target entity "
            + targetTableName + " with the following exception:  ", e);
  }

  /**
   * Finishes a walk: every source row still left becomes an insert and moves the last processed
   * key, and every target row still left becomes a delete. Then the CompareObject is built with
   * the counts and the duration since compareStart.
   */
  private void getAsyncInsDelAndInitCompObj(boolean sourceNextRow, boolean next)
      throws SQLException, InterruptedException {
    try {
      while (sourceNextRow) {
        lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);
        if (isIncrementalJob && isTimestampRequired && sourceTimestampColumn != null
                && hasColumn(sourceDataRset, sourceTimestampColumn)) {
          lastProcessedTimestamp = sourceDataRset.getString(sourceTimestampColumn);
        }
        addSourcePrimaryKeyInsideOutOfSyncInserts();
        increaseNoOfSourceRecordsByOne();
        sourceNextRow = sourceDataRset.next();
      }
      while (next) {
        addSourcePrimaryKeyInsideOutOfSyncDeletes();
        increaseNoOfTargetRecordsByOne();
        next = targetDataRset.next();
      }

      compareStop = System.currentTimeMillis();

      timeElapsed = compareStop - compareStart;
      dataComparisonObject = new CompareObject();
      dataComparisonObject.setSourceEntity(sourceTableName);
      dataComparisonObject.setTargetEntity(targetTableNameWithPrefix);
      dataComparisonObject.setNoOfSourceRecords(noOfSourceRecords);
      dataComparisonObject.setNoOfTargetRecords(noOfTargetRecords);
      dataComparisonObject.setStartTime(timeStamp);
      dataComparisonObject.setDurationInMs(timeElapsed);
      dataComparisonObject.setOutOfSyncInsertRecords(outOfSyncInsertCount);
      dataComparisonObject.setOutOfSyncDeleteRecords(outOfSyncDeleteCount);
    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("Error while getting async insert and delete ", e);
    }
  }

  /**
   * Compares keys only over the whole tables, with no incremental bounds. Rows found on both sides
   * are counted as matches, and their content is not checked.
   */
  public void compareOutOfSyncBasicValues() throws SQLException, InterruptedException {
    tableName = setTableName(sourceTableSchema, sourceTableName);
    addTableColumnNamesBetweenQuotes();
    String sourceDataQuery =
            getDataQuery(sourceDbType, sourceTableName, sourcePrimaryKeyColumn,
                    sourcePrimaryKeyColumn);
    tableName = setTableName(targetTableSchema, targetTableName);
    String targetDataQuery =
            getDataQuery(targetDbType, targetTableNameWithPrefix, targetPrimaryKeyColumn,
                    targetPrimaryKeyColumn);

    removeQuotesFromTableColumnNames();
    boolean isSinkNextRow;
    try {

      initSourceAndTargetRset(sourceDataQuery, targetDataQuery);
      boolean isSourceNext = sourceDataRset.next();
      boolean isTargetNext = targetDataRset.next();
      if (isSourceNext) {
        rowStartRange = isPrimaryColumnIntegerType
            ? Integer.valueOf(sourceDataRset.getString(sourcePrimaryKeyColumn)) : null;
        // A start identifier already set, for example from a resumed execution, is kept.
        if (startProcessedIdentifier == null) {
          startProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);
        }
      }
      while (isSourceNext && isTargetNext) {
        isSinkNextRow = false;
        // Only the key is selected, so column 1 holds it on both sides.
        if (!sourceDataRset.getString(1).equalsIgnoreCase(targetDataRset.getString(1))) {
          isSinkNextRow = calculateOutOfSyncInsertsAndDeletes(sourceDataRset, targetDataRset);
          // the key walk may have passed the last row of either side
          isSourceNext = !sourceDataRset.isAfterLast();
          isTargetNext = !targetDataRset.isAfterLast();
          if (!isSourceNext) {
            break;
          }
        } else {
          increaseNoOfSourceAndTargetRecordsByOne();
        }
        lastProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);

        if (!isSinkNextRow) {
          isTargetNext = targetDataRset.next();
          isSourceNext = sourceDataRset.next();
        }
      }
      getAsyncInsDelAndInitCompObj(isSourceNext, isTargetNext);
    } catch (SQLException e) {
      logDataCompError(e);
      throw new SQLException("Error while Compare out of sync data basic values ", e);
    } finally {
      cleanUpResources();
    }


  }


  /**
   * With a restart threshold, only keys above it are recorded; for example, with "500" key 480 is
   * skipped and 520 recorded. Both values go through Integer.parseInt, so a non-numeric key throws
   * NumberFormatException on this path.
   */
  private void addSourcePrimaryKeyInsideOutOfSyncInserts() throws SQLException {
    if (restartFlag && lastProcessedIdentifierOnRestart != null) {
      if (Integer.parseInt(sourceDataRset.getString(sourcePrimaryKeyColumn))
          > Integer.parseInt(lastProcessedIdentifierOnRestart)) {
        this.outOfSyncInserts.add(sourceDataRset.getString(sourcePrimaryKeyColumn));
        this.outOfSyncInsertCount++;
      }
    } else {
      this.outOfSyncInserts.add(sourceDataRset.getString(sourcePrimaryKeyColumn));
      this.outOfSyncInsertCount++;
    }
  }

  /**
   * Uses the current target key, since a delete exists only in the target.
   */
  private void addSourcePrimaryKeyInsideOutOfSyncDeletes() throws SQLException {
    if (restartFlag && lastProcessedIdentifierOnRestart != null) {
      if (Integer.parseInt(targetDataRset.getString(targetPrimaryKeyColumn))
          > Integer.parseInt(lastProcessedIdentifierOnRestart)) {
        this.outOfSyncDeletes.add(targetDataRset.getString(targetPrimaryKeyColumn));
        this.outOfSyncDeleteCount++;
      }
    } else {
      this.outOfSyncDeletes.add(targetDataRset.getString(targetPrimaryKeyColumn));
      this.outOfSyncDeleteCount++;
    }
  }

  /**
   * Records the target key, which at this point equals the matched source key.
   */
  private void addSourcePrimaryKeyInsideOutOfSyncUpdates() throws SQLException {
    if (restartFlag && lastProcessedIdentifierOnRestart != null) {
      if (Integer.parseInt(targetDataRset.getString(targetPrimaryKeyColumn))
          > Integer.parseInt(lastProcessedIdentifierOnRestart)) {
        this.outOfSyncUpdates.add(targetDataRset.getString(targetPrimaryKeyColumn));
        this.outOfSyncUpdateCount++;
      }
    } else {
      this.outOfSyncUpdates.add(targetDataRset.getString(targetPrimaryKeyColumn));
      this.outOfSyncUpdateCount++;
    }
  }

  /**
   * The checkpoint comes first, so every counted row is a pause and interrupt point. The restart
   * threshold applies as in the add helpers.
   */
  private void increaseNoOfSourceRecordsByOne() throws SQLException, InterruptedException {
    putMeOnWait();
    if (restartFlag && lastProcessedIdentifierOnRestart != null) {
      if (Integer.parseInt(sourceDataRset.getString(sourcePrimaryKeyColumn))
          > Integer.parseInt(lastProcessedIdentifierOnRestart)) {
        this.noOfSourceRecords++;
      }
    } else {
      this.noOfSourceRecords++;
    }
  }

  private void increaseNoOfTargetRecordsByOne() throws SQLException, InterruptedException {
    putMeOnWait();
    if (restartFlag && lastProcessedIdentifierOnRestart != null) {
      if (Integer.parseInt(targetDataRset.getString(targetPrimaryKeyColumn))
          > Integer.parseInt(lastProcessedIdentifierOnRestart)) {
        this.noOfTargetRecords++;
      }
    } else {
      this.noOfTargetRecords++;
    }
  }

  /**
   * Counts one matched row on both sides; the restart test uses the source key.
   */
  private void increaseNoOfSourceAndTargetRecordsByOne()
      throws SQLException, InterruptedException {
    putMeOnWait();
    if (restartFlag && lastProcessedIdentifierOnRestart != null) {
      if (Integer.parseInt(sourceDataRset.getString(sourcePrimaryKeyColumn))
          > Integer.parseInt(lastProcessedIdentifierOnRestart)) {
        this.noOfSourceRecords++;
        this.noOfTargetRecords++;
      }
    } else {
      this.noOfSourceRecords++;
      this.noOfTargetRecords++;
    }
  }

  /**
   * Fills the start values only when they are still null, so a resumed execution keeps its stored
   * start. The timestamp is read only in incremental timestamp mode.
   */
  private void initStartProcessedData(ResultSet sourceDataRset) throws SQLException {
    if (startProcessedIdentifier == null) {
      startProcessedIdentifier = sourceDataRset.getString(sourcePrimaryKeyColumn);
    }

    if ((startProcessedTimestamp == null && isIncrementalJob && isTimestampRequired)) {
      startProcessedTimestamp = sourceDataRset.getString(sourceTimestampColumn);
    }
  }

  /**
   * Records the start time, then runs both data queries on the common pool and waits with a pause
   * checkpoint. An error recorded by either task is thrown after both finish.
   */
  private void initSourceAndTargetRset(String sourceDataQuery, String targetDataQuery)
      throws SQLException, InterruptedException {
    timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().
            getTime());

    compareStart = System.currentTimeMillis();

    // Scroll-insensitive result sets allow the isAfterLast checks made during the walks.
    sourceDataStmt = sourceConnection.prepareStatement(sourceDataQuery, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
    CompletableFuture<Void> sourceTableQuery = CompletableFuture.runAsync(() -> {
      try {
        sourceDataRset = sourceDataStmt.executeQuery();
        // The fetch size is set after the query runs, so it affects only the later fetches.
        sourceDataRset.setFetchSize(DB_ROWS_FETCH_SIZE);
      } catch (SQLException e) {
        handleFutureException(e, "Error while executing query to get source data");
      }
    });

    targetDataStmt = targetConnection.prepareStatement(targetDataQuery, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
    CompletableFuture<Void> targetTableQuery = CompletableFuture.runAsync(() -> {
      try {
        targetDataRset = targetDataStmt.executeQuery();
        targetDataRset.setFetchSize(DB_ROWS_FETCH_SIZE);
      } catch (SQLException e) {
        handleFutureException(e, "Error while executing query to get target data");
      }
    });
    try {
      putMeOnWait();
      sourceTableQuery.get();
      targetTableQuery.get();
    } catch (ExecutionException e) {
      log.error("Error in future get: ", e);
      throw new SQLException("Error in future get ", e);
    }
    finally {
      if (this.futureSQLException != null) {
        throw this.futureSQLException;
      }
    }
  }

  /**
   * Closes all the connections.
   */
  public void invalidate() {
    // Closes the connections taken from the pool. With stopFlag set, the SQLException this raises
    // in a running step is handled in run() as a stop.
    if (this.sourceConnection != null) {
      try {
        this.sourceConnection.close();
      } catch (SQLException sqlException) {
        log.warn("Error while closing the source connection. {}", sqlException.getMessage());
      }
    }

    if (this.targetConnection != null) {
      try {
        this.targetConnection.close();
      } catch (SQLException sqlException) {
        log.warn("Error while closing the target connection. {}", sqlException.getMessage());
      }
    }
  }

}
