/*
 * Turns Kafka Connect sink records carrying change events into CSV files under a base directory.
 * Row changes are appended to one data file per table, DDL and schema-replication records go to
 * metadata CSV files, and LOB columns are written to separate files whose names replace the values
 * in the row. LOB content is either inline or, when direct download is configured, fetched from
 * OBS or HDFS. `initialize` must run before `write`. Per-table rows are buffered in `tableCache`
 * and printed to the streams kept in `streamMap`. `flush` drains the buffers, closes the streams
 * and sends a notification. `close` deletes the data files still listed in `unCommitFiles`.
 */
package com.huawei.cdc.connect.file.writer;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;
import com.huawei.cdc.common.VariablePreprocess;
import com.huawei.cdc.common.auth.hdfs.AuthUtil;
import com.huawei.cdc.common.auth.hdfs.HAClusterUtil;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.conf.ConfigUtil;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.sink.parser.SinkRecordParser;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.SinkWriterUtils;
import com.huawei.cdc.connect.file.config.FileConnectorConfig;
import com.huawei.cdc.notification.INotification;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.ObsObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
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
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriter {
    private static final Logger log = LoggerFactory.getLogger(FileWriter.class);
    /**
     * Created only when OBS download is configured with a key, a secret and an endpoint; otherwise
     * stays null, and `close` checks for that.
     */
    private ObsClient sourceObsClient;
    /**
     * True only when the direct-download type is "obs" or "hdfs". In that case LOB column values
     * are read as remote paths to fetch, not as the content itself.
     */
    private boolean lobDownload = false;
    /**
     * Passed to `SinkWriterUtils.logConnectionError` together with the running retry count after
     * each failed write attempt.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Appended to a configured base path, or used alone and resolved against the working directory
     * when no path is configured.
     */
    private static final String FILE_SINK_BASE_DIR = "CDL" + File.separator;
    /**
     * Suffix added to HDFS LOB paths before they are opened.
     */
    public static final String CSV_FORMAT = ".csv";
    private String lobPath;
    /**
     * Number of buffered entries for one table at which `writeData` prints the buffer to the
     * stream; 500 unless a cache size is configured.
     */
    private int cacheRefreshRate = 500;
    /**
     * Template for per-table data files. `initialize` prefixes it with the base directory, and
     * `VariablePreprocess.preprocess` fills the placeholders from each record.
     */
    private String path =
            "${datastore}/schemas/${schemaName}/tables/${tableName}/data/${changeTime(yyyyMMddHHmmss)}" + "/${tableName}.csv";
    /**
     * Table DDL records (`CREATE_TABLE`, `ALTER_TABLE`, `DROP_TABLE`) are written here. It differs
     * from `indexSchemaPath` only by the `_index` suffix of the file name.
     */
    private String tableSchemaPath =
            "${datastore}/schemas/${schemaName}/tables/${tableName}/metadata/${changeTime(yyyyMMddHHmmss)}" + "/${tableName}.csv";
    private String indexSchemaPath =
            "${datastore}/schemas/${schemaName}/tables/${tableName}/metadata/${changeTime(yyyyMMddHHmmss)}" + "/${tableName}_index.csv";
    /**
     * Has no table or time placeholder, so every schema-replication record of one schema appends
     * to the same file.
     */
    private String schemaReplicationPath =
            "${datastore}/schemas/${schemaName}/metadata/${schemaName}.csv";
    private boolean isLobPathEnabled = false;
    private boolean insertSupported;
    private boolean updateSupported;
    private boolean deleteSupported;
    /**
     * Open append stream per table name, reused across `write` calls until `flush` or `close`.
     */
    private Map<String, PrintStream> streamMap = new HashMap<>();
    /**
     * Formats both the operation timestamp and the processing time of each row, with millisecond
     * precision.
     */
    private SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Stays -1 until the first record arrives, which is what makes the start offset log only once.
     * It then holds the offset of the last record seen, including records that were skipped.
     */
    private long currentOffset = -1;
    /**
     * Table name to data file path opened since the last flush. `flush` reports and removes these
     * entries; `close` deletes the files.
     */
    private Map<String, String> unCommitFiles = new HashMap<>();
    /**
     * Table name to pending CSV text not yet printed. When a table's file is created, its header
     * line goes in first.
     */
    private Map<String, List<String>> tableCache = new HashMap<>();
    private String messageFormat;
    private boolean isOggType;
    private String tableNameString;
    private String operationTimestampString;
    private String afterDataString;
    private String uniqueDataString;
    private String lobColumnString;
    private String targetConnectionId;
    private SinkRecordParser sinkRecordParser;
    private String baseFilePath;
    /**
     * Permissions rwxr-x--- applied to every directory this class creates.
     */
    private FileAttribute<Set<PosixFilePermission>> fileAttributes;
    private String lobDownloadType;
    /**
     * Set only when HDFS download is configured; used by `downloadLobFromHdfs`.
     */
    private FileSystem fs;
    /**
     * Reset at the start of each `write` call.
     */
    private int processedRecords;
    private String jobExecutionId;
    private String targetTaskId;

    public void initialize(Map<String, String> fileProps) throws IOException {
        FileConnectorConfig fileConnectorConfig = new FileConnectorConfig(fileProps);
        sinkRecordParser = new SinkRecordParser();
        baseFilePath = null;

        // Base directory precedence: the connector PATH, then
        // `CommonConfiguration.SINK_FILE_PATH`, each getting "CDL/" appended, otherwise "CDL/"
        // alone. For example, a PATH of "/data" gives "/data/CDL/".
        if (StringUtils.isNotBlank(fileConnectorConfig.getPATH())) {
            baseFilePath = fileConnectorConfig.getPATH();
            constructFileSinkBasePath();
        } else if (StringUtils.isNotBlank(CommonConfiguration.SINK_FILE_PATH)) {
            baseFilePath = CommonConfiguration.SINK_FILE_PATH;
            constructFileSinkBasePath();
        } else {
            baseFilePath = FILE_SINK_BASE_DIR;
        }

        // Every branch above assigns a non-blank value, so this block runs on each call.
        if (baseFilePath != null) {
            // Makes the path absolute with a trailing separator so the templates can be appended
            // directly and `checkWithinBase` compares absolute paths. For example, "CDL/" with
            // working directory /opt/app becomes "/opt/app/CDL" and then "/opt/app/CDL/".
            baseFilePath = Paths.get(baseFilePath).toAbsolutePath() + File.separator;
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-x---");
            fileAttributes = PosixFilePermissions.asFileAttribute(permissions);
            changeBaseDirectoryPermission(fileAttributes);
            path = baseFilePath + path;
            tableSchemaPath = baseFilePath + tableSchemaPath;
            indexSchemaPath = baseFilePath + indexSchemaPath;
            schemaReplicationPath = baseFilePath + schemaReplicationPath;
        }

        if (StringUtils.isNotBlank(fileConnectorConfig.getTargetConnectionId())) {
            targetConnectionId = fileConnectorConfig.getTargetConnectionId();
        }

        if (StringUtils.isNotBlank(fileConnectorConfig.getJobExecutionId())) {
            jobExecutionId = fileConnectorConfig.getJobExecutionId();
        }

        if (StringUtils.isNotBlank(fileConnectorConfig.getCacheSize())) {
            // A non-numeric cache size makes `Integer.parseInt` throw `NumberFormatException` out
            // of `initialize`.
            cacheRefreshRate = Integer.parseInt(fileConnectorConfig.getCacheSize());
        }

        if (StringUtils.isNotBlank(fileConnectorConfig.getLobDirectDownload())) {
            // Lower-cased with `Locale.ROOT` so that "OBS" or "HDFS" match. Any other value leaves
            // `lobDownload` false.
            lobDownloadType = fileConnectorConfig.getLobDirectDownload().toLowerCase(Locale.ROOT);
            lobDownload = lobDownloadType.equals("obs") || lobDownloadType.equals("hdfs");
        }

        // Both calls read `lobDownload` and `lobDownloadType`, so they must follow the block
        // above.
        initializeObsProperties(fileConnectorConfig);
        initHdfsCredentials(fileConnectorConfig);

        // `lobPath` is used as a plain string prefix: LOB file names are concatenated to it
        // without a separator. A trailing separator therefore puts the files inside that
        // directory; without one, the last path element becomes a name prefix.
        if (StringUtils.isNotBlank(fileConnectorConfig.getLobPath())) {
            isLobPathEnabled = true;
            this.lobPath = fileConnectorConfig.getLobPath();
        }

        initializeMode(fileConnectorConfig);
        targetTaskId = fileConnectorConfig.getConnectorName() + "_" + fileProps.get("task.id");
    }

    private void initializeObsProperties(FileConnectorConfig fileConnectorConfig) {
        // The client is built only when all three of key, secret and endpoint are non-null;
        // otherwise nothing is created and OBS downloads cannot run.
        if (lobDownload && lobDownloadType.equals("obs")) {
            ObsConfiguration sourceConfig;
            String sourceEndPoint = fileConnectorConfig.getSourceObsEndpoint();

            if (fileConnectorConfig.getSourceObsAuthenticationKey() != null
                    && fileConnectorConfig.getSourceObsSecretKey() != null && sourceEndPoint != null) {
                try {
                    sourceConfig = new ObsConfiguration();
                    sourceConfig.setSocketTimeout(30000);
                    sourceConfig.setConnectionTimeout(10000);
                    sourceConfig.setEndPoint(sourceEndPoint);
                    ConfigUtil.setLog4j2XMLPath(this);
                    sourceObsClient =
                            new ObsClient(fileConnectorConfig.getSourceObsAuthenticationKey(),
                                    fileConnectorConfig.getSourceObsSecretKey(), sourceConfig);
                } catch (ObsException e) {
                    // Logs the service's response details before rethrowing, so `initialize` fails
                    // with a `ConnectException`.
                    log.error("\nHTTP Code: " + e.getResponseCode() + "\nError Code:" + e.getErrorCode()
                            + "\nError Message: " + e.getErrorMessage() + "\nRequest ID:" + e.getErrorRequestId()
                            + "\nHost ID:" + e.getErrorHostId());
                    throw new ConnectException("Error while creating OBS client", e);
                }
            }
        }
    }

    private void initHdfsCredentials(FileConnectorConfig fileConnectorConfig) {
        if (lobDownload && lobDownloadType.equals("hdfs")) {
            // Any auth type other than "kerberos" (compared ignoring case) selects non-Kerberos
            // authentication.
            boolean isKerberosEnabled = "kerberos".equalsIgnoreCase(fileConnectorConfig.getHdfsAuthType());
            try {
                AuthUtil.getAuthenticator(
                        fileConnectorConfig.getHdfsAuthPrincipal(), fileConnectorConfig.getHdfsAuthKeytabfile(), isKerberosEnabled);
            } catch (IOException e) {
                // Only messages containing "Auth Error" are logged, but every `IOException` is
                // rethrown as a `ConnectException`.
                if (e.getMessage().contains("Auth Error")) {
                    log.error("Error while Authenticating Kerberos Credentials.  Failed with error: " + e.toString());
                }
                throw new ConnectException("Kerberos Authentication Failed " + e);
            }
            Configuration conf = HAClusterUtil.getConf(isKerberosEnabled);

            try {
                // The `FileSystem` is built from the configuration obtained after authentication,
                // and kept in `fs` for later LOB reads.
                fs = FileSystem.get(conf);
            } catch (IOException e) {
                log.error("error while connecting to hdfs filesystem with following message " + e.getMessage());
                throw new ConnectException("Error while connecting to hdfs filesystem", e);
            }
        }
    }

    private void constructFileSinkBasePath() {
        // For example, "/data" becomes "/data/" and then "/data/CDL/"; "/data/" gets no second
        // separator.
        if (!baseFilePath.endsWith(File.separator)) {
            baseFilePath = baseFilePath + File.separator;
        }

        baseFilePath = baseFilePath + FILE_SINK_BASE_DIR;
    }

    private void initializeMode(FileConnectorConfig fileConnectorConfig) {
        String modeStr = fileConnectorConfig.getMODE();
        // MODE is a comma-separated list, trimmed and matched ignoring case. Unknown entries are
        // ignored, and operations not listed are later dropped without being counted.
        String[] modeList = modeStr.split(",");

        for (String mode : modeList) {
            if (mode.trim().equalsIgnoreCase("insert")) {
                insertSupported = true;
            } else if (mode.trim().equalsIgnoreCase("update")) {
                updateSupported = true;
            } else if (mode.trim().equalsIgnoreCase("delete")) {
                deleteSupported = true;
            }
        }
    }

    public void write(Collection<SinkRecord> fileSinkRecords, ConnectorClient connectorClient) {
        processedRecords = 0;

        for (SinkRecord fileSinkRecord : fileSinkRecords) {
            // Checked before `currentOffset` is updated, so the start offset is logged only for
            // the first record this instance sees.
            if (currentOffset == -1) {
                log.info("The start offset: {}", fileSinkRecord.kafkaOffset());
            }

            currentOffset = fileSinkRecord.kafkaOffset();
            Schema valueSchema = fileSinkRecord.valueSchema();
            // Records without a struct value are skipped, but their offset has already been taken
            // into `currentOffset`.
            if (valueSchema.type() != Schema.Type.STRUCT) {
                continue;
            }
            Struct structValue = (Struct) fileSinkRecord.value();
            // Format and field names are read again for each record and stored in fields that
            // `processOperation`, `getDataValueRow`, `delete` and `update` use later.
            messageFormat = sinkRecordParser.getMessageFormat();
            isOggType = sinkRecordParser.getOggFormat(messageFormat);

            // OGG records, and records whose struct has a TIMESTAMP field, are treated as change
            // events. Anything else is handled as a schema-replication record.
            if (isOggType || structValue.schema().field("TIMESTAMP") != null) {
                tableNameString = sinkRecordParser.getTableField(isOggType);
                operationTimestampString = sinkRecordParser.getOperationTimestampField(isOggType);
                afterDataString = sinkRecordParser.getAfterDataField(isOggType);
                uniqueDataString = sinkRecordParser.getUniqueDataField(isOggType);
                lobColumnString = sinkRecordParser.getLobColumnField(isOggType);
                sinkRecordParser.setFieldValues(tableNameString, isOggType);
                processOperation(structValue, fileSinkRecord);
                // The heartbeat is sent for each change record after processing, whether or not
                // the mode allowed its operation.
                String sourceValue = sinkRecordParser.getSourceValue(structValue);
                sinkRecordParser.createSinkHeartbeat(
                        connectorClient, structValue, targetConnectionId, sourceValue, jobExecutionId, targetTaskId);
            } else {
                schemaReplication(fileSinkRecord);
            }
        }
    }

    public void processOperation(Struct structValue, SinkRecord sinkRecord) {
        // Dispatch uses the format string compared ignoring case, not the `isOggType` flag.
        if (messageFormat.equalsIgnoreCase("ogg")) {
            processOggOperation(structValue, sinkRecord);
        } else {
            processDefaultOperation(structValue, sinkRecord);
        }
    }

    public void processOggOperation(Struct structValue, SinkRecord sinkRecord) {
        // OGG records carry the operation in `op_type`. DDL is not handled on this path and falls
        // to the default branch.
        String operation = structValue.getString("op_type");

        switch (operation) {
            case "INSERT":
                if (insertSupported) {
                    processedRecords++;
                    insert(sinkRecord);
                }

                break;
            case "DELETE":
                if (deleteSupported) {
                    processedRecords++;
                    delete(sinkRecord);
                }

                break;
            case "UPDATE":
                if (updateSupported) {
                    processedRecords++;
                    update(sinkRecord);
                }

                break;
            default:
                log.info("Operation {} not supported", operation);
                break;
        }
    }

    public void processDefaultOperation(Struct structValue, SinkRecord sinkRecord) {
        // Row operations obey the mode flags. DDL ignores them and is always counted: table DDL
        // goes to `tableSchemaPath` and index DDL to `indexSchemaPath`.
        String operation = structValue.getString("OPERATION");

        switch (operation) {
            case "INSERT":
                if (insertSupported) {
                    processedRecords++;
                    insert(sinkRecord);
                }

                break;
            case "DELETE":
                if (deleteSupported) {
                    processedRecords++;
                    delete(sinkRecord);
                }

                break;
            case "UPDATE":
                if (updateSupported) {
                    processedRecords++;
                    update(sinkRecord);
                }

                break;

            case "CREATE_TABLE":
            case "ALTER_TABLE":
            case "DROP_TABLE":
                processedRecords++;
                ddlData(sinkRecord, tableSchemaPath);
                break;
            case "CREATE_INDEX":
            case "ALTER_INDEX":
            case "DROP_INDEX":
                processedRecords++;
                ddlData(sinkRecord, indexSchemaPath);
                break;
            default:
                log.info("Operation {} not supported", operation);
                break;
        }
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    /**
     * Both paths are normalized so that ".." segments are resolved before the prefix test.
     * `Path.startsWith` compares whole name elements, so "/a/CDLx" is not inside "/a/CDL". For
     * example, with base "/a/CDL/", the file "/a/CDL/../x" normalizes to "/a/x" and is rejected.
     */
    private void checkWithinBase(String fileName, String baseDirectory) {
        Path basePath = Paths.get(baseDirectory).toAbsolutePath().normalize();
        Path filePath = Paths.get(fileName).toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new ConnectException("File path is outside of the base directory: " + fileName);
        }
    }

    /**
     * LOB names are appended to `lobPath` as a prefix, so the containing directory is `lobPath`
     * itself when it ends with a separator, and its parent otherwise. For example, "/lob/pre_"
     * gives "/lob". A single relative name gives "", which `checkWithinBase` resolves to the
     * working directory.
     */
    private String lobBaseDirectory() {
        if (lobPath.endsWith(File.separator) || lobPath.endsWith("/")) {
            return lobPath;
        }
        Path parent = Paths.get(lobPath).getParent();
        return parent == null ? "" : parent.toString();
    }

    /**
     * Creates the parent directories on first use and opens the file in append mode, so a repeated
     * LOB name appends to the existing file. Callers close the stream, which flushes it since
     * autoflush is off.
     */
    private PrintStream getBlobWriter(String fileName) {
        PrintStream writer = null;

        try {
            Path filePath = Paths.get(fileName);
            if (Files.notExists(filePath)) {
                Files.createDirectories(filePath.getParent(), fileAttributes);
            }

            writer =
                    new PrintStream(
                            Files.newOutputStream(filePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND), false,
                            StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new ConnectException("Error while opening File stream", e);
        }

        return writer;
    }

    /**
     * For example, with `lobPath` "/lob/", table T, field DOC, `uniqueValues` "_7" and transaction
     * "t9", the file is "/lob/T_DOC_7_t9". Without `lobPath`, `SinkWriterUtils` derives the name
     * from the data file template.
     */
    private String writeLobData(
            String fromTableName, Field field, Struct structValue, InputStream blobData, String uniqueValues,
            String transactionIdentifier) {
        String fileName = null;
        int retryCount = 0;
        if (isLobPathEnabled) {
            fileName = lobPath.concat(
                    fromTableName
                            + "_" + field.name()
                            + uniqueValues
                            + "_" + transactionIdentifier);
        } else {
            fileName = SinkWriterUtils.getLobFileName(
                    fromTableName, structValue, field, uniqueValues, transactionIdentifier, unCommitFiles, path);
        }
        // The location is validated before the remote stream is read, so a rejected name reads
        // nothing.
        checkWithinBase(fileName, isLobPathEnabled ? lobBaseDirectory() : baseFilePath);
        // The stream is read once, so a retry does not write what is left of a half-read stream.
        String lobText;
        try {
            lobText = IOUtils.toString(blobData);
        } catch (IOException e) {
            throw new ConnectException("Error while reading LOB data", e);
        }
        // The loop ends only through `break` after a successful write, or through an exception
        // from `logConnectionError`. `retryCount` is increased before each call to it.
        while (true) {
            try {
                try (PrintStream writer = getBlobWriter(fileName)) {
                    writer.println(lobText);
                }
                break;
            } catch (Exception e) {
                SinkWriterUtils.logConnectionError(e, log, ++retryCount, MAX_RETRIES);
            }
        }
        return fileName;
    }

    /**
     * Same naming and retry rules as `writeLobData`, but the text is written with `println`, so
     * the file ends with a line separator.
     */
    private String writeClobData(
            String fromTableName, Field field, Struct structValue, String blobData, String uniqueValues,
            String transactionIdentifier) {
        String fileName = null;
        int retryCount = 0;
        if (isLobPathEnabled) {
            fileName = lobPath.concat(
                    fromTableName
                            + "_" + field.name()
                            + uniqueValues
                            + "_" + transactionIdentifier);
        } else {
            fileName = SinkWriterUtils.getLobFileName(
                    fromTableName, structValue, field, uniqueValues, transactionIdentifier, unCommitFiles, path);
        }
        checkWithinBase(fileName, isLobPathEnabled ? lobBaseDirectory() : baseFilePath);
        while (true) {
            try {
                try (PrintStream writer = getBlobWriter(fileName)) {
                    writer.println(blobData);
                }
                break;
            } catch (Exception e) {
                SinkWriterUtils.logConnectionError(e, log, ++retryCount, MAX_RETRIES);
            }
        }
        return fileName;
    }

    /**
     * Writes the raw bytes with no line separator, and returns from inside the loop on the first
     * successful write.
     */
    private String writeBlobData(
            String fromTableName, Field field, Struct structValue, byte[] blobData, String uniqueValues,
            String transactionIdentifier) {
        String fileName = null;
        int retryCount = 0;
        if (isLobPathEnabled) {
            fileName = lobPath.concat(
                    fromTableName
                            + "_" + field.name()
                            + uniqueValues
                            + "_" + transactionIdentifier);
        } else {
            fileName = SinkWriterUtils.getLobFileName(
                    fromTableName, structValue, field, uniqueValues, transactionIdentifier, unCommitFiles, path);
        }
        checkWithinBase(fileName, isLobPathEnabled ? lobBaseDirectory() : baseFilePath);
        while (true) {
            try {
                try (PrintStream writer = getBlobWriter(fileName)) {
                    writer.write(blobData, 0, blobData.length);
                }
                return fileName;
            } catch (Exception e) {
                SinkWriterUtils.logConnectionError(e, log, ++retryCount, MAX_RETRIES);
            }
        }
    }

    private boolean checkIfFileExists(String filePath, Struct structValue) {
        VariablePreprocess variablePreprocess = new VariablePreprocess();
        // The template is resolved from the same record that `getDDLWriter` later uses, so the
        // answer refers to the file that will be opened.
        String fileName = variablePreprocess.preprocess(filePath, structValue, true);

        try {
            Path path = Paths.get(fileName);
            if (!Files.exists(path)) {
                return false;
            }
        } catch (Exception e) {
            throw new ConnectException("Error while checking File stream", e);
        }

        return true;
    }

    private PrintStream getWriter(String fromTableName, Struct structValue, String dataField) {
        PrintStream writer = null;
        // Once a stream exists for a table, all of that table's rows until the next flush go to
        // the file named from the first record, whatever the change time of later records.
        if (streamMap.containsKey(fromTableName)) {
            writer = streamMap.get(fromTableName);
        } else {
            VariablePreprocess variablePreprocess = new VariablePreprocess();
            String fileName = variablePreprocess.preprocess(path, structValue, true);

            try {
                checkWithinBase(fileName, baseFilePath);
                Path filePath = Paths.get(fileName);
                // The header is added only when the file is new, and goes into `tableCache`, which
                // must already hold a list for this table. When this is reached from `writeData`'s
                // first-sight branch, that list is empty, so the header comes before every row.
                if (Files.notExists(filePath)) {
                    Files.createDirectories(filePath.getParent(), fileAttributes);
                    String columnDetails =
                            CSVFormat.DEFAULT.format(SinkWriterUtils.getColumnDetails(structValue, dataField, isOggType));
                    List<String> tableData = tableCache.get(fromTableName);
                    tableData.add(columnDetails + "\n");
                    tableCache.put(fromTableName, tableData);
                }

                writer =
                        new PrintStream(
                                Files.newOutputStream(filePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND), false,
                                StandardCharsets.UTF_8.name());
                log.info("New file: " + fileName);
            } catch (Exception e) {
                throw new ConnectException("Error while opening File stream", e);
            }

            // Recorded so that later rows reuse the stream, and so that `flush` and `close` can
            // find the stream and the file.
            streamMap.put(fromTableName, writer);
            unCommitFiles.put(fromTableName, fileName);
        }

        return writer;
    }

    private void writeData(
            String fromTableName, String data, Struct structValue, String dataField) {
        int retryCount = 0;
        // On first sight of a table, a buffer is created. The writer is opened only if no
        // uncommitted file is listed, which may put the header in the new buffer.
        if (tableCache.get(fromTableName) == null) {
            tableCache.put(fromTableName, new ArrayList<>());
            if (unCommitFiles.get(fromTableName) == null) getWriter(fromTableName, structValue, dataField);
        }
        // For example, with `cacheRefreshRate` 500, the first call that finds 500 or more buffered
        // entries prints them all, followed by its own row, instead of buffering that row. It then
        // drops the buffer, so the next call starts a new one.
        if (tableCache.get(fromTableName).size() >= cacheRefreshRate) {
            String cacheData = Joiner.on("").join(tableCache.get(fromTableName));
            tableCache.remove(fromTableName);
            while (true) {
                // The stream stays open in streamMap; flush() and close() release it.
                try {
                    PrintStream writer = getWriter(fromTableName, structValue, dataField);
                    // `CSVFormat.format` returns the record without a trailing separator, hence
                    // the added "\n".
                    writer.print(cacheData + data + "\n");
                    return;
                } catch (Exception e) {
                    SinkWriterUtils.logConnectionError(e, log, ++retryCount, MAX_RETRIES);
                }
            }
        } else {
            SinkWriterUtils.getFromCacheAndAppendData(tableCache, fromTableName, data);
        }
    }

    /**
     * Unlike `getWriter`, this opens a new append stream on every call and does not cache it; the
     * caller closes it.
     */
    private PrintStream getDDLWriter(String filePath, Struct structValue) {
        PrintStream writer = null;
        VariablePreprocess variablePreprocess = new VariablePreprocess();
        String fileName = variablePreprocess.preprocess(filePath, structValue, true);

        try {
            checkWithinBase(fileName, baseFilePath);
            Path path = Paths.get(fileName);
            if (Files.notExists(path)) {
                Files.createDirectories(path.getParent(), fileAttributes);
            }

            writer =
                    new PrintStream(
                            Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND), false,
                            StandardCharsets.UTF_8.name());
            log.info("New file: " + fileName);
        } catch (Exception e) {
            throw new ConnectException("Error while opening File stream", e);
        }

        return writer;
    }

    private void writeDDLData(PrintStream writer, String data) {
        int retryCount = 0;
        while (true) {
            try {
                // The stream is closed right after the single line, inside the retry loop. The
                // loop ends only on success or when `logConnectionError` throws.
                writer.println(data);
                writer.close();
                break;
            } catch (Exception e) {
                SinkWriterUtils.logConnectionError(e, log, ++retryCount, MAX_RETRIES);
            }
        }
    }

    private void insert(SinkRecord sinkRecord) {
        Struct structValue = (Struct) sinkRecord.value();
        String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
        // The row data comes from the after-image field, and `afterDataString` is passed on so a
        // new file's header is built from that struct.
        Struct data = structValue.getStruct(sinkRecordParser.getAfterDataField(isOggType));
        Struct uniqueData = structValue.getStruct(sinkRecordParser.getUniqueDataField(isOggType));
        String uniqueValues = SinkWriterUtils.getUniqueValues(uniqueData, uniqueData.schema());
        String dataRowFieldType = "after";
        String operation = sinkRecordParser.getOperation(structValue);
        Object[] row = getDataValueRow(
                data, structValue, uniqueValues, transactionIdentifier, operation, dataRowFieldType);
        String rowStr = CSVFormat.DEFAULT.format(row);
        writeData(sinkRecordParser.getTableName(structValue), rowStr, structValue, afterDataString);
    }

    private void delete(SinkRecord sinkRecord) {
        Struct structValue = (Struct) sinkRecord.value();
        String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
        // Delete rows use the before image and label it "before". The header of a newly created
        // file is built from the "before" struct.
        Struct data = structValue.getStruct("before");
        Struct uniqueData = structValue.getStruct(uniqueDataString);
        String uniqueValues = SinkWriterUtils.getUniqueValues(uniqueData, uniqueData.schema());
        String dataRowFieldType = "before";
        String operation = sinkRecordParser.getOperation(structValue);
        Object[] row = getDataValueRow(
                data, structValue, uniqueValues, transactionIdentifier, operation, dataRowFieldType);
        String rowStr = CSVFormat.DEFAULT.format(row);
        writeData(sinkRecordParser.getTableName(structValue), rowStr, structValue, "before");
    }

    /**
     * Writes two rows: the before image labelled UPDATE/"before", then the after image labelled
     * INSERT/"after", both with the same unique values. Each goes through `writeData` separately,
     * so a cache print can happen between them.
     */
    protected void update(SinkRecord sinkRecord) {
        Struct structValue = (Struct) sinkRecord.value();
        String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);

        Struct beforeData = structValue.getStruct("before");
        Struct uniqueData = structValue.getStruct(uniqueDataString);
        String uniqueValues = SinkWriterUtils.getUniqueValues(uniqueData, uniqueData.schema());
        String dataRowFieldType = "before";
        Object[] beforeRow = getDataValueRow(
                beforeData, structValue, uniqueValues, transactionIdentifier, "UPDATE", dataRowFieldType);
        String beforeRowStr = CSVFormat.DEFAULT.format(beforeRow);

        Struct afterData = structValue.getStruct(sinkRecordParser.getAfterDataField(isOggType));
        String afterDataRowFieldType = "after";
        Object[] afterRow = getDataValueRow(
                afterData, structValue, uniqueValues, transactionIdentifier, "INSERT", afterDataRowFieldType);
        String afterRowStr = CSVFormat.DEFAULT.format(afterRow);

        writeData(sinkRecordParser.getTableName(structValue), beforeRowStr, structValue, "before");
        writeData(sinkRecordParser.getTableName(structValue), afterRowStr, structValue, afterDataString);
    }

    /**
     * Fills one slot per data field, then source, operation, operation timestamp, processing time,
     * the before/after label and, for non-OGG rows, the transaction id. For example, fields ID and
     * NAME give [ID, NAME, source, op, opTime, now, "after", txn].
     */
    private Object[] getDataValueRow(
            Struct data, Struct structValue, String uniqueValues, String transactionIdentifier, String operationName,
            String dataRowFieldType) {
        String fromTableName = sinkRecordParser.getTableName(structValue);
        String source = sinkRecordParser.getSourceTableField(structValue, fromTableName);
        // The cast requires the operation timestamp field to hold a `java.util.Date`.
        String operationTimestamp = dataFormat.format((Date) structValue.get(operationTimestampString));
        String currentTimestamp = dataFormat.format(new Date());

        // LOB column names are split on commas and matched exactly, without trimming; a null list
        // means no LOB columns.
        String lobColumnsString = structValue.getString(lobColumnString);
        Set<String> lobColumns =
                (lobColumnsString != null) ? new HashSet<>(Arrays.asList(lobColumnsString.split(","))) : null;

        Object[] row = sinkRecordParser.getObjectRow(data.schema());

        int i = 0;

        for (Field field : data.schema().fields()) {
            if (lobColumns != null && lobColumns.contains(field.name())) {
                // Process Lob data.
                Pair<Integer, Boolean> isContinue = handleLobDataWrite(
                        data, field, structValue, uniqueValues, transactionIdentifier, row, i);
                // `handleLobDataWrite` returns the next index, and true when it has already
                // advanced it; `continue` then skips the increment below so that no slot is
                // skipped.
                i = isContinue.getKey();
                if (isContinue.getValue()) {
                    continue;
                }
            } else if ("io.debezium.data.VariableScaleDecimal".equals(field.schema().name())) {
                // Handle VariableScaleDecimal data
                row[i] = CommonUtil.decodeEncodedNumericOrDecimalValues(data, field);
            } else {
                // Handle any other data type
                row[i] = data.get(field);
            }
            i++;
        }

        // Fixed trailing columns after the data columns; their order is the same for every row.
        row[i++] = source;
        row[i++] = operationName;
        row[i++] = operationTimestamp;
        row[i++] = currentTimestamp;
        row[i++] = dataRowFieldType;
        // OGG rows leave the transaction slot unfilled.
        if (!isOggType) {
            row[i] = transactionIdentifier;
        }

        return row;
    }

    public void schemaReplication(SinkRecord sinkRecord) {
        Struct structValue = (Struct) sinkRecord.value();

        // Commas in the table name become underscores, for example "A,B" becomes "A_B". Only the
        // first newline of `SQL_REDO` is removed.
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
        // The existence check must run before `getDDLWriter`, because opening with CREATE makes
        // the file exist. The header is prepended only for a new file.
        if (!checkIfFileExists(schemaReplicationPath, structValue)) {
            String columnDetails = CSVFormat.DEFAULT.format(SinkWriterUtils.getDDLColumnDetails(false));
            rowStr = columnDetails + "\n" + rowStr;
        }
        try (PrintStream writer = getDDLWriter(schemaReplicationPath, structValue)) {
            writeDDLData(writer, rowStr);
        }
    }

    public void ddlData(SinkRecord sinkRecord, String filePath) {
        Struct structValue = (Struct) sinkRecord.value();

        // DDL rows use `OBJECT_NAME` and add the transaction id, giving six columns against five
        // in `schemaReplication`. The header variant is requested with true here and false there.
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
        // Checked before opening for the same reason as in `schemaReplication`.
        if (!checkIfFileExists(filePath, structValue)) {
            String columnDetails = CSVFormat.DEFAULT.format(SinkWriterUtils.getDDLColumnDetails(true));
            rowStr = columnDetails + "\n" + rowStr;
        }

        try (PrintStream writer = getDDLWriter(filePath, structValue)) {
            writeDDLData(writer, rowStr);
        }
    }

    public void flush(final INotification notification, final String channel) {
        // For each open stream, the remaining buffer is printed and the stream closed. If a
        // notification is given, a message is sent, and then the table's uncommitted and cache
        // entries are removed.
        for (final Map.Entry<String, PrintStream> kv : this.streamMap.entrySet()) {
            try {
                String table = kv.getKey();
                // Closing here flushes what `getWriter` streams had buffered, since they were
                // opened without autoflush.
                try (PrintStream writer = kv.getValue();) {
                    if (tableCache.get(table) != null && tableCache.get(table).size() > 0) {
                        String cacheData = Joiner.on("").join(tableCache.get(table));
                        writer.print(cacheData);
                    }
                }

                final String fileName = this.unCommitFiles.get(kv.getKey());
                log.info("Writing data to file {} ", fileName);
                if (notification != null) {
                    // The message is a JSON object with the table name and the file path; for
                    // example, {"table":"T","path":"/a/CDL/.../T.csv"}.
                    String message = buildMessage(table, fileName);
                    log.info("Send data {} to channel {}", message, channel);
                    notification.sendData(channel, message);
                }

                this.unCommitFiles.remove(kv.getKey());
                tableCache.remove(kv.getKey());
            } catch (final Exception e) {
                // Any failure stops the loop, and then `streamMap` is not cleared.
                throw new ConnectException("close stream", e);
            }
        }
        // Cleared after the loop, not during it, because removing entries while iterating the
        // entry set would throw `ConcurrentModificationException`.
        streamMap.clear();
    }

    private String buildMessage(
            final String tableName, final String path) {
        // For example, table "T" and path "/x/T.csv" give {"table":"T","path":"/x/T.csv"}.
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("table", tableName);
        jsonObject.addProperty("path", path);
        return jsonObject.toString();
    }

    /**
     * Deletes each data file opened since the last flush, and closes its stream in `finally`
     * either way. Only the first `IOException` is kept, and it is thrown after all streams and the
     * OBS client are closed.
     */
    public void close() {
        log.info("closing");
        ConnectException failure = null;
        for (Map.Entry<String, PrintStream> kv : this.streamMap.entrySet()) {
            try {
                final String unCommitFile = this.unCommitFiles.get(kv.getKey());
                Files.delete(Paths.get(unCommitFile));
            } catch (IOException e) {
                log.error(e.getMessage());
                if (failure == null) {
                    failure = new ConnectException("close stream", e);
                }
            } finally {
                kv.getValue().close();
            }
        }
        if (sourceObsClient != null) {
            try {
                sourceObsClient.close();
            } catch (IOException e) {
                log.error("Error while closing OBS client", e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private Pair<Integer, Boolean> handleLobDataWrite(
            Struct data, Field field, Struct structValue, String uniqueValues, String transactionIdentifier,
            Object[] row, int index) {
        String fromTableName = sinkRecordParser.getTableName(structValue);
        // With direct download, the column value is a remote path, read only when it is non-null.
        String blobPath = (lobDownload && data.get(field.name()) != null) ? data.getString(field.name()) : null;

        // The OBS and HDFS branches fill `row[index]` only when the download succeeds; otherwise
        // the slot keeps what `getObjectRow` put there.
        if (lobDownload && lobDownloadType.equals("obs")) {
            downloadLobFromObs(blobPath, fromTableName, field, structValue, uniqueValues, transactionIdentifier, row, index);
        } else if (lobDownload && lobDownloadType.equals("hdfs")) {
            downloadLobFromHdfs(blobPath, fromTableName, field, structValue, uniqueValues, transactionIdentifier, row, index);
        } else if (field.schema().type() == Schema.Type.STRING) {
            String blobData = data.getString(field.name());
            // Null or empty LOB values become null, and index + 1 with true is returned so that
            // `getDataValueRow` does not increment again.
            if (blobData == null || blobData.isEmpty()) {
                row[index] = null;
                return new Pair<>(index + 1, true);
            }
            String fileName = writeClobData(fromTableName, field, structValue, blobData, uniqueValues, transactionIdentifier);
            row[index] = fileName;
        } else if (field.schema().type() == Schema.Type.BYTES) {
            byte[] blobData = (byte[]) data.get(field);
            if (blobData == null || blobData.length == 0) {
                row[index] = null;
                return new Pair<>(index + 1, true);
            }
            String fileName = writeBlobData(fromTableName, field, structValue, blobData, uniqueValues, transactionIdentifier);
            row[index] = fileName;
        }

        // Returns the index unchanged with false so that the caller increments it. Fields that are
        // neither STRING nor BYTES, without download, leave the slot unset.
        return new Pair<>(index, false);
    }

    private void downloadLobFromObs(
            String blobPath, String fromTableName, Field field, Struct structValue, String uniqueValues,
            String transactionIdentifier, Object[] row, int index) {
        if (StringUtils.isNotBlank(blobPath)) {
            // The value is split at the first '#' into bucket and key. For example, "bkt#dir/a#b"
            // gives bucket "bkt" and key "dir/a#b"; without a '#', nothing is fetched.
            String[] bucketAndPath = blobPath.split("#", 2);
            if (bucketAndPath.length > 1) {
                ObsObject obsObject = sourceObsClient.getObject(bucketAndPath[0], bucketAndPath[1]);
                // The content is read in full inside `writeLobData`. An `IOException` from closing
                // the stream is logged and not rethrown.
                try (InputStream objectContent = obsObject.getObjectContent()) {
                    String fileName =
                            writeLobData(fromTableName, field, structValue, objectContent, uniqueValues, transactionIdentifier);
                    row[index] = fileName;
                } catch (IOException e) {
                    log.error("Error initializing or closing resources", e);
                }
            }
        }
    }

    private void downloadLobFromHdfs(
            String blobPath, String fromTableName, Field field, Struct structValue, String uniqueValues,
            String transactionIdentifier, Object[] row, int index) {
        if (StringUtils.isNotBlank(blobPath)) {
            // The HDFS file read is the column value plus ".csv"; for example, "/lob/x" opens
            // "/lob/x.csv". A failure to open is logged, and the row slot is left unset.
            try (FSDataInputStream inputStream = fs.open(new org.apache.hadoop.fs.Path(blobPath + CSV_FORMAT))) {
                String fileName =
                        writeLobData(fromTableName, field, structValue, inputStream, uniqueValues, transactionIdentifier);
                row[index] = fileName;
            } catch (IOException e) {
                log.error("error while opening hdfs file " + e.getMessage());
            }
        }
    }


    /**
     * Creates the base directory with `fileAttributes` only when it is absent; an existing
     * directory keeps its permissions.
     */
    private void changeBaseDirectoryPermission(FileAttribute<Set<PosixFilePermission>> fileAttributes) {
        Path basePath = Paths.get(baseFilePath);
        try {
            if (Files.notExists(basePath)) {
                Files.createDirectories(basePath, fileAttributes);
            }
        } catch (IOException e) {
            throw new ConnectException("Error while opening File stream", e);
        }
    }

    /**
     * Counts records from the most recent `write` call whose operation was handled: row changes
     * allowed by the mode, plus all DDL.
     */
    public int getProcessedRecords() {
        return processedRecords;
    }
}
