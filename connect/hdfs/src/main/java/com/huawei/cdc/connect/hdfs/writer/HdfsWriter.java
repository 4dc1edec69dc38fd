/*
 * Writes Kafka Connect change records as CSV rows into per-table files on HDFS. DML rows are held
 * in an in-memory list per table and written out when the list reaches a threshold or when flush
 * runs. initialize must run first, because it builds the path templates, the operation modes, the
 * privileged executor and the FileSystem that every later call uses. write sends each record
 * either to schemaReplication or, through processOperation, to insert, update, delete or ddlData;
 * large-object columns go to files of their own and the row keeps the file name. streamMap,
 * unCommitFiles, tableCache and closedFiles together track open files, pending rows and files
 * awaiting notification, and flush writes, closes and reports them.
 */
package com.huawei.cdc.connect.hdfs.writer;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;
import com.huawei.cdc.common.VariablePreprocess;
import com.huawei.cdc.common.auth.hdfs.AuthUtil;
import com.huawei.cdc.common.auth.hdfs.HAClusterUtil;
import com.huawei.cdc.common.auth.hdfs.PrivilegedExecutor;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.conf.ConfigUtil;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.sink.parser.SinkRecordParser;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.SinkWriterUtils;
import com.huawei.cdc.connect.hdfs.config.HdfsConnectorConfig;
import com.huawei.cdc.notification.INotification;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.ObsObject;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps all per-table state in plain HashMaps and instance fields with no locking, shared by
 * write, flush and close.
 */
public class HdfsWriter {

  /**
   * Suffix added to the source path read in hdfs LOB download mode, so a column value of /src/lob1
   * is read from /src/lob1.csv.
   */
  public static final String CSV_FORMAT = ".csv";

  private static final Logger log = LoggerFactory.getLogger(HdfsWriter.class);

  /**
   * Created only in obs download mode, and only when the endpoint, access key and secret key are
   * all set; otherwise it stays null.
   */
  private ObsClient sourceObsClient;
  /**
   * True only when the LOB download type is obs or hdfs, in any letter case.
   */
  private boolean lobDownload = false;
  /**
   * Fixed sink folder: initialize appends it to a configured base path, or uses it alone with a
   * leading slash added when no base is configured.
   */
  private static final String HDFS_SINK_BASE_DIR = "CDL" + File.separator;
  private String lobDownloadType;
  private SinkRecordParser sinkRecordParser;

  /**
   * Table name to the writer of its currently open data file; each table has at most one entry,
   * and the entry is removed whenever that file is closed.
   */
  private final Map<String, BufferedWriter> streamMap = new HashMap<>();

  /**
   * Formats the operation and processing timestamps in each row, in the JVM default time zone.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Table name to the resolved path of its open data file; used to build LOB file names and flush
   * notifications.
   */
  private final Map<String, String> unCommitFiles = new HashMap<>();

  /**
   * Pairs of table and path for data files closed when the cache limit was reached; flush reports
   * them and then clears the set.
   */
  private final Set<Pair<String, String>> closedFiles = new HashSet<>();

  /**
   * Table name to row strings not yet written to HDFS, including the header row of a newly created
   * file.
   */
  private final Map<String, List<String>> tableCache = new HashMap<>();

  /**
   * Row count at which a table's cached rows are written and its file closed; the cache.size
   * setting replaces the default of 500.
   */
  private int cacheRefreshRate = 500;

  private FileSystem fs;

  /**
   * Data file template whose placeholders are filled from each record by VariablePreprocess;
   * initialize puts the base path in front of it.
   */
  private String path =
          "${datastore}/schemas/${schemaName}/tables/${tableName}/data/${changeTime(yyyyMMddHHmmss)}/${tableName}.csv";

  /**
   * When set, LOB file names are appended to this value directly, with no separator added.
   */
  private String lobPath;

  /**
   * Table DDL metadata template; ddlData writes table DDL here and index DDL to the _index variant
   * below.
   */
  private String tableSchemaPath =
          "${datastore}/schemas/${schemaName}/tables/${tableName}/metadata/${changeTime"
                  + "(yyyyMMddHHmmss)}/${tableName}.csv";

  private String indexSchemaPath =
          "${datastore}/schemas/${schemaName}/tables/${tableName}/metadata/${changeTime"
                  + "(yyyyMMddHHmmss)}/${tableName}_index.csv";

  /**
   * Per-schema file that receives records routed to schemaReplication.
   */
  private String schemaReplicationPath =
          "${datastore}/schemas/${schemaName}/metadata/${schemaName}.csv";

  private boolean isLobPathEnabled = false;

  /**
   * Set by initializeMode; each flag gates one DML operation, while DDL records are written
   * regardless of these flags.
   */
  private boolean insertSupported;

  private boolean updateSupported;

  private boolean deleteSupported;

  private PrivilegedExecutor executor;

  /**
   * Kafka offset of the last record seen by write, including skipped ones; -1 until the first
   * record arrives.
   */
  private long currentOffset = -1L;

  private boolean isPerfLogEnabled = false;

  /**
   * Cumulative time spent opening and writing HDFS streams, logged when performance logging is on.
   */
  private Duration hdfsWriteTime;
  private Duration totalTime;
  private String messageFormat;
  private boolean isOggType;
  private String tableNameString;
  private String lobColumnString;
  private String operationTimestampString;
  private String afterDataString;
  private String uniqueDataString;
  private String targetConnectionId;
  /**
   * Set by getWriter when it creates a file rather than appending to one; writeData reads it to
   * queue the header row and then resets it.
   */
  private boolean newFile;
  private String baseFilePath;
  /**
   * Count of records in the latest write call that matched an enabled operation or a DDL type.
   */
  private int processedRecords;
  private String jobExecutionId;
  private String targetTaskId;

  /**
   * Initialize the hdfs writer and kerberos auth.
   */
  public void initialize(Map<String, String> hdfsProps) throws IOException {
    HdfsConnectorConfig hdfsConnectorConfig = new HdfsConnectorConfig(hdfsProps);
    this.sinkRecordParser = new SinkRecordParser();
    hdfsWriteTime = Duration.ofSeconds(0);
    totalTime = Duration.ofSeconds(0);
    String perfLog = hdfsConnectorConfig.getLogTime();

    if (StringUtils.isNotBlank(hdfsConnectorConfig.getTargetConnectionId())) {
      this.targetConnectionId = hdfsConnectorConfig.getTargetConnectionId();
    }

    if (StringUtils.isNotBlank(hdfsConnectorConfig.getJobExecutionId())) {
      this.jobExecutionId = hdfsConnectorConfig.getJobExecutionId();
    }

    if (StringUtils.isNotBlank(perfLog)) {
      this.isPerfLogEnabled = Boolean.parseBoolean(perfLog);
    }

    // The LOB download type must be set here, before initializeObsProperties reads it further
    // down.
    if (StringUtils.isNotBlank(hdfsConnectorConfig.getLobDirectDownload())) {
      this.lobDownloadType = hdfsConnectorConfig.getLobDirectDownload().toLowerCase(Locale.ROOT);
      lobDownload = this.lobDownloadType.equals("obs") || this.lobDownloadType.equals("hdfs");
    }

    if (StringUtils.isNotBlank(hdfsConnectorConfig.getLobPath())) {
      this.isLobPathEnabled = true;
      this.lobPath = hdfsConnectorConfig.getLobPath();
    }
    // A non-numeric cache.size stops the connector instead of falling back to 500.
    if (StringUtils.isNotBlank(hdfsConnectorConfig.getCacheSize())) {
      try {
        this.cacheRefreshRate = Integer.parseInt(hdfsConnectorConfig.getCacheSize());
      } catch (NumberFormatException e) {
        log.error("Error while parsing \"cache.size\" value.  Please provide with proper value");
        throw new ConnectException(
                "Error while parsing \"cache.size\" value.  Please provide with proper value", e);
      }
    }
    initializeObsProperties(hdfsConnectorConfig);
    this.baseFilePath = null;
    // Base path precedence: the connector PATH setting, then CommonConfiguration.SINK_FILE_PATH,
    // each followed by CDL/; otherwise CDL/ alone.
    if (StringUtils.isNotBlank(hdfsConnectorConfig.getPATH())) {
      this.baseFilePath = hdfsConnectorConfig.getPATH();
      constructHdfsSinkBasePath();
    } else if (StringUtils.isNotBlank(CommonConfiguration.SINK_FILE_PATH)) {
      this.baseFilePath = CommonConfiguration.SINK_FILE_PATH;
      constructHdfsSinkBasePath();
    } else {
      this.baseFilePath = HDFS_SINK_BASE_DIR;
    }

    if (this.baseFilePath != null) {
      // The path templates are resolved from the root, so the base is too.
      this.baseFilePath = this.baseFilePath.startsWith("/") ? this.baseFilePath : "/" + this.baseFilePath;
      // Example: PATH data becomes data/CDL/ and then /data/CDL/, so the data template starts
      // /data/CDL/${datastore}/schemas/...; the same base later bounds checkInsideBaseDir.
      this.path = this.baseFilePath + this.path;
      this.tableSchemaPath = this.baseFilePath + this.tableSchemaPath;
      this.indexSchemaPath = this.baseFilePath + this.indexSchemaPath;
      this.schemaReplicationPath = this.baseFilePath + this.schemaReplicationPath;
    }

    // Task identity sent with heartbeats; for example, connector cdc with task.id 0 gives cdc_0.
    this.targetTaskId = hdfsConnectorConfig.getConnectorName() + "_" + hdfsProps.get("task.id");

    initializeMode(hdfsConnectorConfig);
    try {
      // Builds the executor that runs privileged HDFS actions. Kerberos is used only when the auth
      // type equals kerberos ignoring case, and any IOException becomes a ConnectException.
      this.executor = AuthUtil.getAuthenticator(hdfsConnectorConfig.getAuthPrincipal(),
              hdfsConnectorConfig.getKeytabFilePath(),
              "kerberos".equalsIgnoreCase(hdfsConnectorConfig.getAuthType()));
    } catch (IOException e) {
      if (e.getMessage().contains("Auth Error")) {
        log.error("Error while Authenticating Kerberos Credentials.  Failed with error: "
                + e.toString());
      }
      throw new ConnectException("Kerberos Authentication Failed " + e);
    }
    boolean isKerberosEnabled = "kerberos".equalsIgnoreCase(hdfsConnectorConfig.getAuthType());
    // The FileSystem comes from the HA cluster configuration with the same Kerberos flag, and
    // every exists, create, append and open call goes through it.
    Configuration conf = HAClusterUtil.getConf(isKerberosEnabled);
    this.fs = FileSystem.get(conf);
  }

  /**
   * Adds a trailing separator before appending CDL/, so both data and data/ yield data/CDL/.
   */
  private void constructHdfsSinkBasePath() {
    if (!this.baseFilePath.endsWith(File.separator)) {
      this.baseFilePath = this.baseFilePath + File.separator;
    }
    this.baseFilePath = this.baseFilePath + HDFS_SINK_BASE_DIR;
  }

  /**
   * Creates the source OBS client only in obs mode with the endpoint and both keys present;
   * creation errors are logged with their OBS response details and rethrown as ConnectException.
   */
  private void initializeObsProperties(HdfsConnectorConfig hdfsConnectorConfig) {
    if (lobDownload && (lobDownloadType.equals("obs"))) {
      String sourceEndPoint = hdfsConnectorConfig.getSourceObsEndpoint();
      if ((hdfsConnectorConfig.getSourceObsAuthenticationKey() != null) && (
              hdfsConnectorConfig.getSourceObsSecretKey() != null) && (sourceEndPoint != null)) {
        try {
          ObsConfiguration sourceConfig = new com.obs.services.ObsConfiguration();
          sourceConfig.setSocketTimeout(30000);
          sourceConfig.setConnectionTimeout(10000);
          sourceConfig.setEndPoint(sourceEndPoint);

          ConfigUtil.setLog4j2XMLPath(this);
          sourceObsClient = new ObsClient(hdfsConnectorConfig.getSourceObsAuthenticationKey(),
                  hdfsConnectorConfig.getSourceObsSecretKey(), sourceConfig);
        } catch (ObsException e) {
          log.error("\nHTTP Code: " + e.getResponseCode() + "\n" + "Error Code:" + e
                  .getErrorCode() + "\nError Message: " + e.getErrorMessage() + "\nRequest ID:" + e
                  .getErrorRequestId() + "\nHost ID:" + e.getErrorHostId());
          throw new ConnectException("Error while creating OBS client", e);
        }
      }
    }
  }

  /**
   * Parses a comma-separated mode list, trimmed and ignoring case. Unknown words are ignored and
   * an operation that is not listed stays disabled; for example, "insert, Update" enables insert
   * and update but not delete.
   */
  private void initializeMode(HdfsConnectorConfig hdfsConnectorConfig) {
    String modeStr = hdfsConnectorConfig.getMODE();
    String[] modeList = modeStr.split(",");
    for (String mode : modeList) {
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
   * Write the messages received in kafka to hdfs .If the data has in oggformat, parses the message,
   * chooses right ops . Writes into files based on the tablename.
   */
  public void write(Collection<SinkRecord> hdfsSinkRecords,
                    ConnectorClient connectorClient) {
    // The counter restarts on each call, so getProcessedRecords reflects only this batch.
    processedRecords = 0;
    Instant pollStartTime = Instant.now();
    if (this.isPerfLogEnabled) {
      log.info("Total Number Records received during poll: {}", hdfsSinkRecords.size());
    }
    for (SinkRecord hdfsSinkRecord : hdfsSinkRecords) {
      // Logs the starting offset once per writer, because currentOffset is overwritten for every
      // record that follows, skipped ones included.
      if (this.currentOffset == -1L) {
        log.info("The start offset: {}", hdfsSinkRecord.kafkaOffset());
      }
      currentOffset = hdfsSinkRecord.kafkaOffset();
      Schema valueSchema = hdfsSinkRecord.valueSchema();

      // Records whose value schema is not a struct are skipped, but they have already advanced
      // currentOffset.
      if (valueSchema.type() != Schema.Type.STRUCT) {
        continue;
      }
      Struct structValue = (Struct) hdfsSinkRecord.value();
      // The message format and field names are re-read from the parser for each record and stored
      // in fields that insert, delete, update and getDataValueRow read later.
      messageFormat = sinkRecordParser.getMessageFormat();
      isOggType = sinkRecordParser.getOggFormat(messageFormat);
      // A non-OGG record without a TIMESTAMP field is treated as schema replication: it is written
      // straight to the schema metadata file, is not counted in processedRecords and sends no
      // heartbeat.
      if (!isOggType && structValue.schema().field("TIMESTAMP") == null) {
        schemaReplication(hdfsSinkRecord);
      } else {
        tableNameString = sinkRecordParser.getTableField(isOggType);
        operationTimestampString = sinkRecordParser.getOperationTimestampField(isOggType);
        afterDataString = sinkRecordParser.getAfterDataField(isOggType);
        uniqueDataString = sinkRecordParser.getUniqueDataField(isOggType);
        lobColumnString = sinkRecordParser.getLobColumnField(isOggType);
        sinkRecordParser.setFieldValues(tableNameString, isOggType);
        processOperation(structValue, hdfsSinkRecord);
        // The heartbeat follows processing, so it is sent even when the operation was disabled and
        // nothing was written.
        String sourceValue = sinkRecordParser.getSourceValue(structValue);
        sinkRecordParser.createSinkHeartbeat(connectorClient, structValue, targetConnectionId,
                sourceValue, jobExecutionId, targetTaskId);
      }
    }
    if (this.isPerfLogEnabled) {
      Instant pollEndTime = Instant.now();
      Duration timeElapsed = Duration.between(pollStartTime, pollEndTime);
      log.info("Time to process" + hdfsSinkRecords.size() + "records is " + timeElapsed);
      // totalTime accumulates across calls, and flush adds its own write time to it as well.
      totalTime = totalTime.plus(timeElapsed);
      log.info("Cumulative time spent for operations is " + totalTime + " for thread : " + Thread
              .currentThread().getName());
      log.info("Time taken for HDFS write operations is :" + hdfsWriteTime + " for thread : " + Thread
              .currentThread().getName());
    }
  }

  /**
   * process SinkRecord.
   */
  public void processOperation(Struct structValue, SinkRecord sinkRecord) {
    // Takes the OGG path only when the parser's format equals ogg ignoring case; that path reads
    // op_type and has no DDL handling.
    if (messageFormat.equalsIgnoreCase("ogg")) {
      processOggOperation(structValue, sinkRecord);
    } else {
      processDefaultOperation(structValue, sinkRecord);
    }
  }

  /**
   * process SinkRecord.
   */

  public void processOggOperation(Struct structValue, SinkRecord sinkRecord) {
    // Disabled or unknown operations are skipped without counting; with no DDL cases here, OGG DDL
    // records are only logged.
    String operation = structValue.getString("op_type");
    switch (operation) {
      case "INSERT":
        if (this.insertSupported) {
          processedRecords++;
          insert(sinkRecord);
        }
        break;
      case "DELETE":
        if (this.deleteSupported) {
          processedRecords++;
          delete(sinkRecord);
        }
        break;
      case "UPDATE":
        if (this.updateSupported) {
          processedRecords++;
          update(sinkRecord);
        }
        break;
      default:
        log.info("Operation {} not supported", operation);
        break;
    }
  }

  /**
   * process SinkRecord.
   */
  public void processDefaultOperation(Struct structValue, SinkRecord sinkRecord) {
    // DDL cases are counted and written whatever the configured mode; table DDL goes to the table
    // metadata file and index DDL to the _index file.
    String operation = structValue.getString("OPERATION");
    switch (operation) {
      case "INSERT":
        if (this.insertSupported) {
          processedRecords++;
          insert(sinkRecord);
        }
        break;
      case "DELETE":
        if (this.deleteSupported) {
          processedRecords++;
          delete(sinkRecord);
        }
        break;
      case "UPDATE":
        if (this.updateSupported) {
          processedRecords++;
          update(sinkRecord);
        }
        break;
      case "CREATE_TABLE":
      case "ALTER_TABLE":
      case "DROP_TABLE":
        processedRecords++;
        ddlData(sinkRecord, this.tableSchemaPath);
        break;
      case "CREATE_INDEX":
      case "ALTER_INDEX":
      case "DROP_INDEX":
        processedRecords++;
        ddlData(sinkRecord, this.indexSchemaPath);
        break;
      default:
        log.info("Operation {} not supported", operation);
        break;
    }
  }

  /**
   * Reflects records handled by write, whether or not their rows have been written to HDFS yet.
   */
  public long getCurrentOffset() {
    return this.currentOffset;
  }

  /**
   * Opens a LOB file with the single-argument FileSystem.create, which replaces an existing file.
   * The name must lie under the LOB directory when lobPath is set (for /lob/files/doc_ that
   * directory is /lob/files/), or under baseFilePath otherwise. A NoRouteToHostException in the
   * message is retried up to three more times with no delay; any other failure, or a fourth such
   * one, becomes a ConnectException.
   */
  private BufferedOutputStream getBlobWriter(String fileName) {
    int retryCount = 0;
    BufferedOutputStream writer = null;
    checkInsideBaseDir(fileName,
            isLobPathEnabled ? FilenameUtils.getFullPath(lobPath) : this.baseFilePath);
    while (true) {
      try {
        writer = new BufferedOutputStream(new DataOutputStream(fs.create(new Path(fileName))));
        return writer;
      } catch (IOException e) {
        if (e.getMessage() != null && e.getMessage().contains("NoRouteToHostException")
            && (++retryCount <= 3)) {
          log.error("Error while creating fileStream. With error: " + e.getMessage()
                  + ". Retrying Again");
          continue;
        }
        throw new ConnectException("Error while opening File stream", e);
      }
    }
  }

  /**
   * Streams LOB content into a file and returns its name for the row. With lobPath set, the name
   * is lobPath followed by table, _, field, unique values, _ and transaction id; for example,
   * /lob/ with T1, DOC, ID_5 and 12_3 gives /lob/T1_DOCID_5_12_3. Otherwise SinkWriterUtils builds
   * the name from the record, unCommitFiles and the data path template.
   */
  private String writeLobData(String fromTableName, Field field, Struct structValue,
                              InputStream blobData, String uniqueValues, String transactionIdentifier) {
    String fileName = null;
    if (isLobPathEnabled) {
      fileName = lobPath.concat(
              fromTableName + "_" + field.name() + uniqueValues + "_" + transactionIdentifier);
    } else {
      fileName =
              SinkWriterUtils.getLobFileName(fromTableName, structValue, field, uniqueValues,
                      transactionIdentifier,
                      unCommitFiles, path);
    }
    BufferedOutputStream writer = null;
    try {
      writer = getBlobWriter(fileName);
      // The whole stream is read into memory before anything is written.
      writeByteData(writer, IOUtils.toByteArray(blobData));
    } catch (Exception e) {
      log.error("Error while writing lob data", e.getMessage());
      throw new ConnectException("Error while writing lob data", e);
    } finally {
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources", e.getMessage());
        }
      }
    }
    return fileName;
  }

  /**
   * Same naming and write flow as writeLobData, applied to a string LOB value turned into bytes.
   */
  private String writeClobData(String fromTableName, Field field, Struct structValue,
                               String blobData, String uniqueValues, String transactionIdentifier) {
    String fileName = null;
    if (isLobPathEnabled) {
      fileName = lobPath.concat(
              fromTableName + "_" + field.name() + uniqueValues + "_" + transactionIdentifier);
    } else {
      fileName =
              SinkWriterUtils.getLobFileName(fromTableName, structValue, field, uniqueValues,
                      transactionIdentifier,
                      unCommitFiles, path);
    }
    BufferedOutputStream writer = null;
    try {
      writer = getBlobWriter(fileName);
      writeByteData(writer, blobData.getBytes());
    } catch (Exception e) {
      log.error("Error while writing clob data", e.getMessage());
      throw new ConnectException("Error while writing clob data", e);
    } finally {
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources", e.getMessage());
        }
      }
    }
    return fileName;
  }

  /**
   * Same naming and write flow as writeLobData, applied to a byte-array LOB value written as
   * given.
   */
  private String writeBlobData(String fromTableName, Field field, Struct structValue,
                               byte[] blobData, String uniqueValues, String transactionIdentifier) {
    String fileName = null;
    if (isLobPathEnabled) {
      fileName = lobPath.concat(
              fromTableName + "_" + field.name() + uniqueValues + "_" + transactionIdentifier);
    } else {
      fileName =
              SinkWriterUtils.getLobFileName(fromTableName, structValue, field, uniqueValues,
                      transactionIdentifier,
                      unCommitFiles, path);
    }

    BufferedOutputStream writer = null;
    try {
      writer = getBlobWriter(fileName);
      writeByteData(writer, blobData);
    } catch (Exception e) {
      log.error("Error while writing blob data", e.getMessage());
      throw new ConnectException("Error while writing blob data", e);
    } finally {
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources", e.getMessage());
        }
      }
    }
    return fileName;
  }

  /**
   * Both paths are normalized with forward slashes and then given a plain prefix test. normalize
   * returns null when .. climbs above the root, and that case fails too. Example: with base /CDL/,
   * the name /CDL/ds/../../etc normalizes to /etc and is rejected.
   */
  private void checkInsideBaseDir(String fileName, String baseDir) {
    String normalizedBase = FilenameUtils.normalize(baseDir, true);
    String normalizedFile = FilenameUtils.normalize(fileName, true);
    if (normalizedBase == null || normalizedFile == null
            || !normalizedFile.startsWith(normalizedBase)) {
      throw new ConnectException("File path " + fileName + " is outside of " + baseDir);
    }
  }

  /**
   * Runs a privileged action and retries it in full after each failure. The loop ends only on
   * success or when SinkWriterUtils.logConnectionError throws; that method receives the attempt
   * count and a limit of 3.
   */
  private void executeAction(PrivilegedExceptionAction<Void> action) {
    int retryCount = 0;
    while (true) {
      try {
        executor.execute(action);
        return;
      } catch (Exception e) {
        SinkWriterUtils.logConnectionError(e, log, ++retryCount, 3);
      }
    }
  }

  /**
   * Resolves the template against the record and asks HDFS whether the file exists; a failed
   * lookup becomes a ConnectException rather than false.
   */
  private boolean checkIfFileExists(String filePath, Struct structValue) {
    VariablePreprocess variablePreprocess = new VariablePreprocess();
    String fileName = variablePreprocess.preprocess(filePath, structValue, true);
    try {
      if (!fs.exists(new Path(fileName))) {
        return false;
      }
    } catch (Exception e) {
      throw new ConnectException("Error while checking File stream", e);
    }
    return true;
  }

  /**
   * Returns the table's writer when one is registered. Otherwise it resolves the data template
   * from this record, checks that the result stays under baseFilePath, and appends to the file if
   * it exists or creates it if it does not; only creation sets newFile. The writer and resolved
   * name go into streamMap and unCommitFiles, so later rows of the table reuse them until the file
   * is closed.
   */
  private BufferedWriter getWriter(String fromTableName, Struct structValue, String dataField) {
    BufferedWriter writer = null;
    int retryCount = 0;
    if (!streamMap.containsKey(fromTableName)) {
      VariablePreprocess variablePreprocess = new VariablePreprocess();
      // Placeholders such as changeTime are resolved from this first record, so later rows of the
      // table land in the same file while it stays open.
      String fileName = variablePreprocess.preprocess(path, structValue, true);
      checkInsideBaseDir(fileName, this.baseFilePath);
      while (true) {
        try {
          Instant hdfsWriteStart = Instant.now();
          if (!checkIfFileExists(fileName, structValue)) {
            log.info("Creating a new file {}", fileName);
            writer = new BufferedWriter(new OutputStreamWriter(fs.create(
                    new Path(fileName)),
                    StandardCharsets.UTF_8), 10240);
            newFile = true;
          } else {
            log.info("Appending to already existing file {}", fileName);
            writer = new BufferedWriter(new OutputStreamWriter(fs.append(
                    new Path(fileName)),
                    StandardCharsets.UTF_8), 10240);
          }
          Instant hdfsWriteEnd = Instant.now();
          Duration elapsedTime = Duration.between(hdfsWriteStart, hdfsWriteEnd);
          hdfsWriteTime = hdfsWriteTime.plus(elapsedTime);
        } catch (Exception e) {
          // Retries only for NoRouteToHostException, and at most three times.
          if (e.getMessage() != null && e.getMessage().contains("NoRouteToHostException")
              && (++retryCount <= 3)) {
            log.error("Error while creating fileStream. With error: " + e.getMessage()
                    + ". Retrying Again");
            continue;
          }
          throw new ConnectException("Error while opening File stream", e);
        }
        streamMap.put(fromTableName, writer);
        unCommitFiles.put(fromTableName, fileName);
        return writer;
      }
    } else {
      writer = streamMap.get(fromTableName);
    }
    return writer;
  }

  /**
   * Buffers one CSV row for a table. The first row after the table's cache is cleared opens the
   * file if none is open and, for a newly created file, queues the column header first. Once the
   * cache already holds cacheRefreshRate entries, the cached rows and this row are written in one
   * call, the writer is closed and dropped from streamMap, and the table and path pair moves to
   * closedFiles for flush to report. Later rows reopen the file through the template.
   */
  private void writeData(String fromTableName, String data, Struct structValue, String dataField) {
    if (tableCache.get(fromTableName) == null) {
      tableCache.put(fromTableName, new ArrayList<>());
      /*No file is open for this table yet.*/
      if (unCommitFiles.get(fromTableName) == null) {
        /*Opens the file, creating it when it does not exist*/
        getWriter(fromTableName, structValue, dataField);
        if (isNewFile()) {
          String columnDetails = CSVFormat.DEFAULT.format(
                  SinkWriterUtils.getColumnDetails(structValue, dataField, isOggType));
          List<String> tableData = tableCache.get(fromTableName);
          tableData.add(columnDetails + "\n");
          tableCache.put(fromTableName, tableData);
          newFile = false;
        }
      }
    }

    // With the default of 500, the write happens on the row that arrives while 500 entries are
    // queued. A cacheRefreshRate of 0 or less makes every row write and close the file at once,
    // since an empty list already passes this test.
    if (tableCache.get(fromTableName).size() >= cacheRefreshRate) {
      // Cached entries are joined with no separator, and writeStringData then adds one final
      // newline.
      String cacheData = Joiner.on("").join(tableCache.get(fromTableName)) + data;
      tableCache.remove(fromTableName);
      BufferedWriter writer = null;
      try {
        // Returns the stream opened earlier or, if it is no longer registered, opens the file
        // again.
        writer = getWriter(fromTableName, structValue, dataField);
        writeStringData(writer, cacheData);
      } catch (Exception e) {
        log.error("Error while writing data", e.getMessage());
        throw new ConnectException("Error while writing data", e);
      } finally {
        if (null != writer) {
          try {
            writer.close();
          } catch (IOException e) {
            log.error("Error initializing or closing resources", e.getMessage());
          }
        }
      }
      // writeStringData has already closed this writer, so it must leave streamMap; otherwise
      // flush would write to a closed stream.
      streamMap.remove(fromTableName);
      closedFiles.add(new Pair<>(fromTableName, unCommitFiles.remove(fromTableName)));
    } else {
      SinkWriterUtils.getFromCacheAndAppendData(tableCache, fromTableName, data);
    }
  }

  /**
   * Opens a metadata file for appending, creating it when absent, after the base-directory check.
   * The writer is not cached, so each caller closes it. Retries follow the same
   * NoRouteToHostException rule as getWriter.
   */
  private BufferedWriter getDDLWriter(String filePath, Struct structValue) {
    int retryCount = 0;
    BufferedWriter writer = null;
    VariablePreprocess variablePreprocess = new VariablePreprocess();
    String fileName = variablePreprocess.preprocess(filePath, structValue, true);
    checkInsideBaseDir(fileName, this.baseFilePath);
    while (true) {
      try {
        Instant hdfsWriteStart = Instant.now();
        Path ddlFile = new Path(fileName);
        writer =
                new BufferedWriter(new OutputStreamWriter(fs.exists(ddlFile) ? fs.append(ddlFile) : fs.create(ddlFile),
                        StandardCharsets.UTF_8), 10240);
        Instant hdfsWriteEnd = Instant.now();
        Duration elapsedTime = Duration.between(hdfsWriteStart, hdfsWriteEnd);
        hdfsWriteTime = hdfsWriteTime.plus(elapsedTime);
      } catch (Exception e) {
        if (e.getMessage() != null && e.getMessage().contains("NoRouteToHostException")
            && (++retryCount <= 3)) {
          log.error("Error while creating fileStream. With error: " + e.getMessage()
                  + ". Retrying Again");
          continue;
        }
        throw new ConnectException("Error while opening File stream", e);
      }
      log.info("New file: " + fileName);
      return writer;
    }
  }

  /**
   * Writes the text plus a newline and closes the writer inside the privileged executor, so the
   * writer cannot be used again afterwards.
   */
  private void writeStringData(BufferedWriter writer, String data) {
    PrivilegedExceptionAction<Void> action = () -> {
      writer.write(data + "\n");
      writer.close();
      return null;
    };
    executeAction(action);
  }

  /**
   * IOExceptions are logged and rethrown so executeAction can retry the action or give up.
   */
  private void writeByteData(BufferedOutputStream writer, byte[] data) {
    PrivilegedExceptionAction<Void> action = () -> {
      try {
        writer.write(data);
        writer.close();
      } catch (IOException e) {
        log.error("Writing lob data failed with following exception", e);
        throw e;
      }
      return null;
    };
    executeAction(action);
  }

  /**
   * Builds the row from the after-image, tagged after, with the parser's operation name; a new
   * file takes its header from the after-data field.
   */
  private void insert(SinkRecord sinkRecord) {
    Struct structValue = (Struct) sinkRecord.value();
    String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
    Struct data = structValue.getStruct(sinkRecordParser.getAfterDataField(isOggType));
    Struct uniqueData = structValue.getStruct(sinkRecordParser.getUniqueDataField(isOggType));

    String uniqueValues = SinkWriterUtils.getUniqueValues(uniqueData, uniqueData.schema());
    String dataRowFieldType = "after";

    String operation = sinkRecordParser.getOperation(structValue);
    Object[] row =
            getDataValueRow(data, structValue, uniqueValues, transactionIdentifier, operation,
                    dataRowFieldType);
    String rowStr = CSVFormat.DEFAULT.format(row);
    writeData(sinkRecordParser.getTableName(structValue), rowStr, structValue, afterDataString);

  }

  /**
   * Uses the before struct and the unique-data field name stored by write, and tags the row
   * before.
   */
  private void delete(SinkRecord sinkRecord) {
    Struct structValue = (Struct) sinkRecord.value();
    String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
    Struct data = structValue.getStruct("before");
    Struct uniqueData = structValue.getStruct(uniqueDataString);

    String uniqueValues = SinkWriterUtils.getUniqueValues(uniqueData, uniqueData.schema());
    String dataRowFieldType = "before";

    String operation = sinkRecordParser.getOperation(structValue);
    Object[] row =
            getDataValueRow(data, structValue, uniqueValues, transactionIdentifier, operation,
                    dataRowFieldType);
    String rowStr = CSVFormat.DEFAULT.format(row);
    writeData(sinkRecordParser.getTableName(structValue), rowStr, structValue, "before");

  }

  /**
   * An update becomes two rows in the same table file, in this order: the before-image labelled
   * UPDATE and before, then the after-image labelled INSERT and after. Both rows share the unique
   * values and transaction id. When this call opens a new file, the header is built from the
   * before struct, because that row is written first.
   */
  protected void update(SinkRecord sinkRecord) {
    Struct structValue = (Struct) sinkRecord.value();
    String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
    Struct beforeData = structValue.getStruct("before");
    Struct uniqueData = structValue.getStruct(uniqueDataString);

    String uniqueValues = SinkWriterUtils.getUniqueValues(uniqueData, uniqueData.schema());
    String dataRowFieldType = "before";

    Object[] beforeRow = getDataValueRow(beforeData, structValue, uniqueValues,
            transactionIdentifier, "UPDATE", dataRowFieldType);
    String beforeRowStr = CSVFormat.DEFAULT.format(beforeRow);

    Struct afterData = structValue.getStruct(sinkRecordParser.getAfterDataField(isOggType));
    String afterDataRowFieldType = "after";
    Object[] afterRow =
            getDataValueRow(afterData, structValue, uniqueValues, transactionIdentifier, "INSERT",
                    afterDataRowFieldType);
    String afterRowStr = CSVFormat.DEFAULT.format(afterRow);

    writeData(sinkRecordParser.getTableName(structValue), beforeRowStr, structValue, "before");
    writeData(sinkRecordParser.getTableName(structValue), afterRowStr, structValue,
            afterDataString);
  }

  /**
   * Lays out the row as the data struct's fields in schema order, then source, operation name,
   * operation timestamp, current timestamp and the before/after tag, plus the transaction id for
   * non-OGG records. LOB columns hold the written file name instead of the value. Debezium
   * variable-scale decimals are decoded through CommonUtil. The array itself comes from the
   * parser, built from the data schema.
   */
  private Object[] getDataValueRow(Struct data, Struct structValue, String uniqueValues,
                                   String transactionIdentifier, String operationName, String dataRowFieldType) {
    String fromTableName = sinkRecordParser.getTableName(structValue);

    String source = sinkRecordParser.getSourceTableField(structValue, fromTableName);
    String operationTimestamp = dateFormat.format((Date) structValue.get(operationTimestampString));
    String currentTimestamp = dateFormat.format(new Date());
    String lobColumnsString = structValue.getString(lobColumnString);

    // LOB column names come from a comma-separated field and are matched exactly, without
    // trimming; a null field means there are no LOB columns.
    Set<String> lobColumns = lobColumnsString != null ?
            new HashSet<>(Arrays.asList(lobColumnsString.split(","))) :
            null;

    Object[] row = sinkRecordParser.getObjectRow(data.schema());
    int i = 0;
    for (Field field : data.schema().fields()) {
      if (lobColumns != null && lobColumns.contains(field.name())) {
        // Spaces in the unique values and colons in the transaction id become underscores for file
        // names; for example, ID 5 and 12:3 become ID_5 and 12_3.
        Pair<Integer, Boolean> isContinue =
                handleLobDataWrite(data, field, structValue, fromTableName,
                        uniqueValues.replace(" ",
                                "_"), transactionIdentifier.replace(":", "_"), row, i);

        i = isContinue.getKey();
        if (isContinue.getValue()) {
          continue;
        }
      } else if ("io.debezium.data.VariableScaleDecimal".equals(field.schema().name())) {
        row[i] = CommonUtil.decodeEncodedNumericOrDecimalValues(data, field);
      } else {
        row[i] = data.get(field);
      }
      i++;
    }
    // The trailing metadata columns follow the last data field.
    row[i++] = source;
    row[i++] = operationName;
    row[i++] = operationTimestamp;
    row[i++] = currentTimestamp;
    row[i++] = dataRowFieldType;
    if (!this.isOggType) {
      row[i] = transactionIdentifier;
    }
    return row;
  }

  /**
   * Writes one LOB column and puts the file name at row[i]. In obs mode the value is bucket#key
   * split at the first #, so b1#dir/a#1 reads key dir/a#1 from bucket b1; in hdfs mode the value
   * plus .csv is read from HDFS. A blank value, or an obs value without #, writes nothing, and I/O
   * errors on these streams are only logged, leaving row[i] as it was. In any other mode the value
   * is written from its inline string or bytes.
   */
  public Pair<Integer, Boolean> handleLobDataWrite

          (Struct data, Field field, Struct structValue, String fromTableName, String uniqueValues,
           String transactionIdentifier, Object[] row, int i) {
    if (lobDownload && lobDownloadType.equals("obs")) {

      String obsBlobPath = data.get(field.name()) != null ? data.getString(field.name()) : null;
      if (StringUtils.isNotBlank(obsBlobPath)) {
        String[] bucketAndPath = obsBlobPath.split("#", 2);
        if (bucketAndPath.length > 1) {
          ObsObject obsObject = sourceObsClient.getObject(bucketAndPath[0], bucketAndPath[1]);
          try (InputStream objectContent = obsObject.getObjectContent()) {
            String fileName =
                    writeLobData(fromTableName, field, structValue, objectContent, uniqueValues,
                            transactionIdentifier);
            row[i] = fileName;
          } catch (IOException e) {
            log.error("Error initializing or closing resources", e);
          }
        }
      }
    } else if (lobDownload && lobDownloadType.equals("hdfs")) {
      String hdfsBlobPath = data.get(field.name()) != null ? data.getString(field.name()) : null;
      if (StringUtils.isNotBlank(hdfsBlobPath)) {
        try (FSDataInputStream inputStream = fs.open(new Path(hdfsBlobPath + CSV_FORMAT))) {
          String fileName = writeLobData(fromTableName, field, structValue, inputStream,
                  uniqueValues, transactionIdentifier);
          row[i] = fileName;
        } catch (IOException e) {
          log.error("error while opening hdfs file " + e.getMessage());
        }
      }
    } else {
      Pair<Integer, Boolean> pair = lobDataWriteForBytesAndStringType(field, data, row, fromTableName,
              structValue, uniqueValues, new Pair<>(i, transactionIdentifier));
      i = pair.getKey();
    }
    return new Pair<>(i, false);
  }

  /**
   * The pair carries the row index and the transaction id. A null or empty string or byte value
   * gives a null cell and a true flag, with no file written; fields of any other type leave row[i]
   * untouched.
   */
  private Pair<Integer, Boolean> lobDataWriteForBytesAndStringType(Field field, Struct data, Object[] row, String fromTableName, Struct structValue, String uniqueValues, Pair<Integer, String> pair) {
    int i = pair.getKey();
    String transactionIdentifier = pair.getValue();
    if (field.schema().type() == Schema.Type.STRING) {
      String blobData = data.getString(field.name());
      if (blobData == null || blobData.isEmpty()) {
        row[i] = null;
        return new Pair<>(i, true);
      }
      String fileName = writeClobData(fromTableName, field, structValue, blobData, uniqueValues,
              transactionIdentifier);
      row[i] = fileName;
    } else if (field.schema().type() == Schema.Type.BYTES) {
      byte[] blobData = (byte[]) (data.get(field));
      if (blobData == null || blobData.length == 0) {
        row[i] = null;
        return new Pair<>(i, true);
      }
      String fileName = writeBlobData(fromTableName, field, structValue, blobData, uniqueValues,
              transactionIdentifier);
      row[i] = fileName;
    }
    return new Pair<>(i, false);
  }

  /**
   * Appends a five-column row (SQL_REDO, SEG_OWNER, TABLE_NAME, OPERATION, data) to the schema
   * metadata file, with the header in front when the file does not exist yet. The first newline in
   * the SQL is removed, and commas in the table name become underscores, so A,B gives A_B.
   */
  public void schemaReplication(SinkRecord sinkRecord) {
    Struct structValue = (Struct) sinkRecord.value();
    String tableName = structValue.getString("TABLE_NAME").replace(",", "_");
    String segOwner = structValue.getString("SEG_OWNER");
    String operation = structValue.getString("OPERATION");
    String sql = structValue.getString("SQL_REDO").replaceFirst("\n", "");
    Struct data = structValue.getStruct("data");

    Object[] row = new Object[5];
    int i = 0;
    row[i++] = sql;
    row[i++] = segOwner;
    row[i++] = tableName;
    row[i++] = operation;
    row[i] = data;
    String rowStr = CSVFormat.DEFAULT.format(row);
    // The existence check must come before getDDLWriter, because that call creates the file.
    if (!checkIfFileExists(this.schemaReplicationPath, structValue)) {
      String columnDetails =
              CSVFormat.DEFAULT.format(SinkWriterUtils.getDDLColumnDetails(false));
      rowStr = columnDetails + "\n" + rowStr;
    }
    // Failures while opening propagate as ConnectException, while failures while writing below are
    // only logged.
    BufferedWriter writer = getDDLWriter(this.schemaReplicationPath, structValue);
    try {
      writeStringData(writer, rowStr);
    } catch (Exception e) {
      log.error("Error while writing schema data {}", e.getMessage());
    } finally {
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources {}", e.getMessage());
        }
      }
    }
  }

  /**
   * writes DDL Data into files.
   */
  public void ddlData(SinkRecord sinkRecord, String filePath) {
    // Works like schemaReplication but with six columns: it adds the transaction id, uses
    // OBJECT_NAME and the DDL header, keeps the SQL unchanged, and writes to the table or index
    // metadata path given. Opening and writing failures are both caught and only logged, so the
    // record still counts as processed.
    Struct structValue = (Struct) sinkRecord.value();
    String tableName = structValue.getString("OBJECT_NAME").replace(",", "_");
    String segOwner = structValue.getString("SEG_OWNER");
    String operation = structValue.getString("OPERATION");
    String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
    String sql = structValue.getString("SQL_REDO");
    Struct data = structValue.getStruct("data");

    Object[] row = new Object[6];
    int i = 0;
    row[i++] = sql;
    row[i++] = segOwner;
    row[i++] = tableName;
    row[i++] = operation;
    row[i++] = transactionIdentifier;
    row[i] = data;
    String rowStr = CSVFormat.DEFAULT.format(row);
    if (!checkIfFileExists(filePath, structValue)) {
      String columnDetails =
              CSVFormat.DEFAULT.format(SinkWriterUtils.getDDLColumnDetails(true));
      rowStr = columnDetails + "\n" + rowStr;
    }
    BufferedWriter writer = null;
    try {
      writer = getDDLWriter(filePath, structValue);
      writeStringData(writer, rowStr);
    } catch (Exception e) {
      log.error("Error while writing DDL data {}", e.getMessage());
    } finally {
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources {}", e.getMessage());
        }
      }
    }
  }

  /**
   * Close the stream when flush.
   */
  public void flush(INotification notification, String channel) {
    // For each open file, writes its remaining cached rows, closes the file, sends a table and
    // path message to the channel when a notifier is given, and drops its state. The file's pair
    // is also removed from closedFiles, so a file that was closed at the threshold and then
    // reopened under the same name is reported once.
    PrivilegedExceptionAction<Void> action = () -> {
      for (Map.Entry<String, BufferedWriter> kv : streamMap.entrySet()) {
        try {
          String table = kv.getKey();
          Writer writer = kv.getValue();
          if (tableCache.get(table) != null && tableCache.get(table).size() > 0) {
            String cacheData = Joiner.on("").join(tableCache.get(table));
            Instant hdfsWriteStart = Instant.now();
            writer.write(cacheData);
            log.debug("Cache size while flushing to HDFS is {}", tableCache.get(table).size());
            Instant hdfsWriteEnd = Instant.now();
            Duration elapsedTime = Duration.between(hdfsWriteStart, hdfsWriteEnd);
            hdfsWriteTime = hdfsWriteTime.plus(elapsedTime);
            totalTime = totalTime.plus(elapsedTime);
          }
          writer.close();
          String finalFileName = unCommitFiles.get(kv.getKey());
          if (notification != null) {
            String message = buildMessage(table, finalFileName);
            log.info("Send data {} to channel {}", message, channel);
            notification.sendData(channel, message);
          }
          unCommitFiles.remove(kv.getKey());
          closedFiles.remove(new Pair<>(table, finalFileName));
          tableCache.remove(kv.getKey());
        } catch (IOException e1) {
          throw new ConnectException("close stream", e1);
        }
      }
      // Files closed at the threshold are reported here, and the set is cleared afterwards whether
      // or not a notifier was given.
      for (Pair<String, String> closed : closedFiles) {
        if (notification != null) {
          String message = buildMessage(closed.getKey(), closed.getValue());
          log.info("Send data {} to channel {}", message, channel);
          notification.sendData(channel, message);
        }
      }
      closedFiles.clear();
      streamMap.clear();
      return null;
    };
    try {
      // Any failure, including a ConnectException from a close, is rethrown as Close stream
      // failed.
      executor.execute(action);
    } catch (Exception e) {
      throw new ConnectException("Close stream failed", e);
    }
  }

  /**
   * Example result: {"table":"T1","path":"/CDL/ds/schemas/S/tables/T1/data/20240101000000/T1.csv"}
   * for table T1 and that path.
   */
  private String buildMessage(String tableName, String path) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("table", tableName);
    jsonObject.addProperty("path", path);
    return jsonObject.toString();
  }

  /**
   * Close the resources.
   */
  public void close() {
    // Closes every open writer and removes its uncommitted entry. The first close failure is kept
    // and thrown only after the OBS client is closed and the maps are cleared; later failures are
    // only logged. Cached rows are discarded without being written, so flush must run first to
    // keep them. With executor cleared, initialize is needed before the writer can be used again.
    log.info("closing");
    ConnectException failure = null;
    for (Map.Entry<String, BufferedWriter> kv : streamMap.entrySet()) {
      try {
        try (Writer writer = kv.getValue()) {
          unCommitFiles.remove(kv.getKey());
        }
      } catch (IOException e) {
        log.error(e.getMessage());
        if (failure == null) {
          failure = new ConnectException("close stream", e);
        }
      }
    }
    if (sourceObsClient != null) {
      try {
        sourceObsClient.close();
      } catch (IOException e) {
        log.error("Error while closing OBS client", e);
      }
    }
    executor = null;
    streamMap.clear();
    tableCache.clear();
    if (failure != null) {
      throw failure;
    }
  }

  private boolean isNewFile() {
    return newFile;
  }

  /**
   * Used to return the number of records processed.
   *
   * @return the number of records processed in the last write call
   */
  public int getProcessedRecords() {
    return processedRecords;
  }
}
