/*
 * Writes Kafka Connect change records to OBS as CSV, with one data object per table per flush
 * cycle, plus objects for DDL rows, schema-replication rows and large-object column values.
 * initialize must run first to set the base path, the OBS clients, optional HDFS access, the cache
 * size and the enabled operations. write turns row operations into CSV lines held in a per-table
 * cache and appends a table's cache to its object once it holds cacheRefreshRate lines; DDL and
 * schema rows are appended at once. flush appends what is left, sends one notification per table
 * and resets the per-table maps, so later records resolve new object keys.
 */
package com.huawei.cdc.connect.obs.writer;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;
import com.huawei.cdc.common.VariablePreprocess;
import com.huawei.cdc.common.auth.hdfs.AuthUtil;
import com.huawei.cdc.common.auth.hdfs.HAClusterUtil;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.conf.ConfigUtil;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.sink.parser.SinkRecordParser;
import com.huawei.cdc.common.storageutil.storageutilimpl.OBSStroageImpl;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.SinkWriterUtils;
import com.huawei.cdc.connect.obs.config.ObsConnectorConfig;
import com.huawei.cdc.notification.INotification;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AppendObjectRequest;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadResult;
import com.obs.services.model.ObsObject;
import com.obs.services.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

public class ObsWriter {
    private static final Logger log = LoggerFactory.getLogger(ObsWriter.class);

    public static final String CSV_FORMAT = ".csv";

    /**
     * Either the whole base path, when no sink path is configured, or the last part appended to a
     * configured path by constructObsSinkBasePath.
     */
    private static final String OBS_SINK_BASE_DIR = "CDL" + File.separator;
    private String endPoint;
    private ObsClient  obsClient;
    private boolean lobDownload=false;
    private String lobDownloadType;
    /**
     * initObsCredentials replaces this with the configured bucket, so the value here only holds
     * until initialize runs.
     */
    private String bucketName="cdc-test";
    private ObsClient sourceObsClient;
    private static final int MAX_RETRIES = 3;
    private FileSystem fs;
    private String messageFormat;
    private String tableNameString;
    private String lobColumnString;
    private Boolean isOggType ;
    private String operationTimestampString;
    /**
     * Number of cached lines for one table that triggers an upload in writeData. It defaults to
     * 500 and is replaced by cache.size when that is set.
     */
    private int cacheRefreshRate = 500;
    
    /**
     * Resolved by VariablePreprocess against the first record seen for a table in a flush cycle.
     * The result is then reused from objectPathMap until flush clears it.
     */
    private String path ="${datastore}/schemas/${schemaName}/tables/${tableName}/data/${changeTime(yyyyMMddHHmmss)}/${tableName}.csv";

    /**
     * When set, LOB object keys start with this value plus the table name instead of the table's
     * data object key. It does not get the base path prefix.
     */
    private String lobPath;

    private String tableSchemaPath = "${datastore}/schemas/${schemaName}/tables/${tableName}/metadata/${changeTime(yyyyMMddHHmmss)}/${tableName}.csv";

    private String indexSchemaPath = "${datastore}/schemas/${schemaName}/tables/${tableName}/metadata/${changeTime(yyyyMMddHHmmss)}/${tableName}_index.csv";

    private String schemaReplicationPath = "${datastore}/schemas/${schemaName}/metadata/${schemaName}.csv";

    private boolean isLobPathEnabled =false;
    private boolean insertSupported;
    private boolean updateSupported;
    private boolean deleteSupported;
    private SimpleDateFormat dataFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Stays -1 until the first record arrives. After that it holds the offset of the last record
     * seen, including records that were skipped.
     */
    private long currentOffset = -1;
    /**
     * Maps a table key to its table-field value. Here an entry only marks that the header check
     * for the table's object was done in this flush cycle, so later cache refills skip it.
     */
    private Map<String, String> unCommitFiles=new HashMap<>();
    /**
     * Holds the resolved data object key for each table. Its key set is also the list of tables
     * that flush uploads and reports.
     */
    private Map<String, String> objectPathMap=new HashMap<>();
    /**
     * Holds pending CSV lines for each table, each ending in a newline. A missing entry means the
     * table has not been seen since the last flush or the last cache-full upload.
     */
    private Map<String, List<String>> tableCache=new HashMap<>();
    private String afterDataString;
    private String uniqueDataString;
    private String targetConnectionId;
    private SinkRecordParser sinkRecordParser;
    private String baseFilePath;
    /**
     * Reset at the start of each write call. It counts only the operations that were actually
     * dispatched, so operations skipped because their mode is off are not counted.
     */
    private int processedRecords;
    private String jobExecutionId;
    private String targetTaskId;

    /**
     * Run once per instance, because each call prepends baseFilePath to the path templates again.
     */
    public void initialize(Map<String, String> obsProps) {
        // initialize fills these fields before any other method uses them. write, flush and close
        // assume it has already run on this instance.
        final ObsConnectorConfig obsConnectorConfig = new ObsConnectorConfig(obsProps);
        sinkRecordParser =new SinkRecordParser();
        baseFilePath = null;

        // Precedence is connector OBS path, then CommonConfiguration.SINK_FILE_PATH, then the bare
        // base dir. For example, an OBS path of "data" becomes "data/CDL/" on a '/'-separator
        // system.
        if(StringUtils.isNotBlank(obsConnectorConfig.getObsPath())){
            baseFilePath = obsConnectorConfig.getObsPath();
            constructObsSinkBasePath();
        }else if(StringUtils.isNotBlank(CommonConfiguration.SINK_FILE_PATH)){
            baseFilePath = CommonConfiguration.SINK_FILE_PATH;
            constructObsSinkBasePath();
        }else{
            baseFilePath = OBS_SINK_BASE_DIR;
        }

        if (baseFilePath != null) {
            // Every data, table-DDL, index-DDL and schema-replication object key starts with the
            // base path from here on.
            path = baseFilePath + path;
            tableSchemaPath = baseFilePath + tableSchemaPath;
            indexSchemaPath = baseFilePath + indexSchemaPath;
            schemaReplicationPath = baseFilePath + schemaReplicationPath;
        }

        // Left null when the setting is blank. The value is passed unchanged to the heartbeat sent
        // after each row record.
        if (StringUtils.isNotBlank(obsConnectorConfig.getTargetConnectionId()))
            targetConnectionId = obsConnectorConfig.getTargetConnectionId();

        if(StringUtils.isNotBlank(obsConnectorConfig.getJobExecutionId()))
            jobExecutionId=obsConnectorConfig.getJobExecutionId();

        // Initialize Obs Credentials
        initObsCredentials(obsConnectorConfig);
       // lobDownload must be set before initHdfsCredentials and initObsProperties, because both
       // use it to decide whether to open HDFS or a source OBS client. Values other than obs or
       // hdfs set it false. A blank value leaves it false.
       if(StringUtils.isNotBlank(obsConnectorConfig.getLobDirectDownload())) {
           lobDownloadType = obsConnectorConfig.getLobDirectDownload().toLowerCase(Locale.ROOT);
           lobDownload= lobDownloadType.equals("obs") || lobDownloadType.equals("hdfs");
       }
        initHdfsCredentials(obsConnectorConfig);
        if (StringUtils.isNotBlank(obsConnectorConfig.getLobPath())) {
            isLobPathEnabled =true;
            lobPath = obsConnectorConfig.getLobPath();
        }
        // A value that is not an integer fails the task here rather than falling back to 500.
        if (StringUtils.isNotBlank(obsConnectorConfig.getCacheSize()))
        {
            try {
                cacheRefreshRate=Integer.parseInt(obsConnectorConfig.getCacheSize());
            } catch (NumberFormatException e) {
                log.error("Error while parsing \"cache.size\" value.  Please provide with proper value");
                throw new ConnectException("Error while parsing \"cache.size\" value.  Please provide with proper value",e);
            }
        }
        // Runs after lobDownload and lobDownloadType are set, since the source OBS client depends
        // on them.
        initObsProperties(obsConnectorConfig);
        initializeMode(obsConnectorConfig);
        // Used as the task id in heartbeats, built as the connector name, an underscore and the
        // task.id property.
        targetTaskId = obsConnectorConfig.getConnectorName()+"_"+obsProps.get("task.id");
    }

    /**
     * Makes sure the path ends with a separator before the base dir is appended. For example, "/x"
     * becomes "/x/CDL/" and "/x/" becomes "/x/CDL/" on a '/'-separator system.
     */
    private void constructObsSinkBasePath() {
        if (!baseFilePath.endsWith(File.separator)) {
            baseFilePath += File.separator;
        }
        baseFilePath += OBS_SINK_BASE_DIR;
    }

    /**
     * Timeouts are 30 s for sockets and 10 s for connections. An ObsException is logged and fails
     * the setup. The source client is built only for the obs download type, and only when the
     * source key, secret and endpoint are all non-null.
     */
    private void initObsProperties(ObsConnectorConfig obsConnectorConfig) {

        try {
            ObsConfiguration config = new ObsConfiguration();
            config.setSocketTimeout(30000);
            config.setConnectionTimeout(10000);
            config.setEndPoint(endPoint);
            ConfigUtil.setLog4j2XMLPath(this);
            obsClient=new ObsClient(obsConnectorConfig.getObsAuthenticationKey(), obsConnectorConfig.getObsSecretKey(), config);


        } catch (ObsException e) {
            log.error("HTTP Code: " + e.getResponseCode());
            log.error("Error Code:" + e.getErrorCode());
            log.error("Error Message: " + e.getErrorMessage());

            log.error("Request ID:" + e.getErrorRequestId());
            log.error("Host ID:" + e.getErrorHostId());
            throw new ConnectException("Error while creating OBS client", e);
        }
        
        if(lobDownload && lobDownloadType.equals("obs")){
            String sourceEndPoint = obsConnectorConfig.getSourceObsEndpoint();
            // Returning here leaves sourceObsClient null and raises no error.
            if (obsConnectorConfig.getSourceObsAuthenticationKey() == null || obsConnectorConfig.getSourceObsSecretKey() == null || sourceEndPoint == null) {
                return;
            }
            try {
                ObsConfiguration obsConfiguration = new ObsConfiguration();
                obsConfiguration.setSocketTimeout(30000);
                obsConfiguration.setConnectionTimeout(10000);
                obsConfiguration.setEndPoint(sourceEndPoint);
                ConfigUtil.setLog4j2XMLPath(this);
                sourceObsClient=new ObsClient(obsConnectorConfig.getSourceObsAuthenticationKey(), obsConnectorConfig.getSourceObsSecretKey(), obsConfiguration);

            }
            catch (ObsException e)
            {
                log.error("HTTP Code: " + e.getResponseCode());
                log.error("Error Code:" + e.getErrorCode());
                log.error("Error Message: " + e.getErrorMessage());

                log.error("Request ID:" + e.getErrorRequestId());
                log.error("Host ID:" + e.getErrorHostId());
                throw new ConnectException("Error while creating OBS client", e);
            }
        }
    }

    private void initializeMode(ObsConnectorConfig obsConnectorConfig) {
        // The mode string is comma-separated, and each entry is trimmed and matched
        // case-insensitively. For example, "Insert, DELETE" enables insert and delete but leaves
        // update off. Unknown entries are ignored, and flags are only ever set to true.
        String modeStr = obsConnectorConfig.getMODE();
        String[] modeList = modeStr.split(",");
        for (String mode:modeList) {
            if(mode.trim().equalsIgnoreCase("insert")){
                insertSupported=true;
            }else if(mode.trim().equalsIgnoreCase("update")){
                updateSupported=true;
            }else if(mode.trim().equalsIgnoreCase("delete")){
                deleteSupported=true;

            }
        }

    }

    /**
     * Acts only for the hdfs download type. An authentication failure or a failure to get the
     * FileSystem stops the task.
     */
    public void initHdfsCredentials(ObsConnectorConfig obsConnectorConfig) {
        if(lobDownload && lobDownloadType.equals("hdfs")) {
            // Any HDFS auth type other than kerberos, in any case, is passed on as non-Kerberos.
            boolean isKerberosEnabled = "kerberos".equalsIgnoreCase(obsConnectorConfig.getHdfsAuthType());
            try {
                AuthUtil.getAuthenticator(obsConnectorConfig.getHdfsAuthPrincipal(),
                        obsConnectorConfig.getHdfsAuthKeytabfile(), isKerberosEnabled);
            }catch (IOException e){
                if (e.getMessage().contains("Auth Error")) {
                    log.error("Error while Authenticating Kerberos Credentials.  Failed with error: " + e.toString());
                }
                throw new ConnectException("Kerberos Authentication Failed " + e);
            }
            // The FileSystem opened from this configuration is kept in fs and used by
            // handleLobDataWrite to read LOB files.
            Configuration conf = HAClusterUtil.getConf(isKerberosEnabled);
            try {
                fs = FileSystem.get(conf);
            } catch (IOException e) {
                log.error("error while connecting to hdfs filesystem with following message " + e.getMessage());
                throw new ConnectException("Error while connecting to hdfs filesystem", e);
            }
    }
    }

    private void initObsCredentials(ObsConnectorConfig obsConnectorConfig) {
        // Rejects an empty value or the literal text "null", first for the access key and then for
        // the secret key. The endpoint and bucket are copied without checks.
        if(obsConnectorConfig.getObsAuthenticationKey().equals("") || obsConnectorConfig.getObsAuthenticationKey().equals("null")){
            log.error("Error in Consumer Config: access key should not be empty or null");
            throw new ConnectException("Error in Consumer Config: access key should not be empty or null");
        }else if (obsConnectorConfig.getObsSecretKey().equals("") || obsConnectorConfig.getObsSecretKey().equals("null")){
            log.error("Error in Consumer Config: source key should not be empty or null");
            throw new ConnectException("Error in Consumer Config: source key should not be empty or null");
        }
        endPoint=obsConnectorConfig.getObsEndpoint();
        bucketName=obsConnectorConfig.getObsBucket();
    }

    public void write(Collection<SinkRecord> sinkRecords,ConnectorClient connectorClient){
        processedRecords=0;
        for (SinkRecord sinkRecord : sinkRecords) {
            // Logs only the first offset this instance sees, since currentOffset is set just below
            // and never returns to -1.
            if(currentOffset == -1){
                log.info("The start offset: {}",sinkRecord.kafkaOffset());
            }
            // The offset is updated before the STRUCT check, so skipped records also advance it.
            currentOffset = sinkRecord.kafkaOffset();
            if(!(sinkRecord.valueSchema().type() == Schema.Type.STRUCT)){
                continue;
            }

            Struct structValue = (Struct) sinkRecord.value();
            // Format and field names come from the parser for each record, and setFieldValues
            // primes it with the table field before the record is processed.
            messageFormat =sinkRecordParser.getMessageFormat();
            isOggType = sinkRecordParser.getOggFormat(messageFormat);
            // A non-OGG record without a TIMESTAMP field, a source's schema record, goes to
            // schemaReplication. No heartbeat is sent for it.
            if(!isOggType && structValue.schema().field("TIMESTAMP") == null){
                schemaReplication(sinkRecord);
                continue;
            }
            tableNameString = sinkRecordParser.getTableField(isOggType);
            operationTimestampString = sinkRecordParser.getOperationTimestampField(isOggType);
            afterDataString = sinkRecordParser.getAfterDataField(isOggType);
            uniqueDataString = sinkRecordParser.getUniqueDataField(isOggType);
            lobColumnString = sinkRecordParser.getLobColumnField(isOggType);
            sinkRecordParser.setFieldValues(tableNameString,isOggType);

            // A heartbeat is sent for every STRUCT row record that reaches this point, even when
            // its operation was skipped because its mode is off.
            processOperation(structValue,sinkRecord);
            String sourceValue = sinkRecordParser.getSourceValue(structValue);
            sinkRecordParser.createSinkHeartbeat(connectorClient,structValue,targetConnectionId,sourceValue,jobExecutionId,targetTaskId);
        }
    }

    public void processOperation(Struct structValue, SinkRecord sinkRecord) {
        // Only "ogg", in any case, uses op_type; every other format reads OPERATION.
        if (messageFormat.equalsIgnoreCase("ogg")) {
            processOggOperation(structValue, sinkRecord);
        } else {
            processDefaultOperation(structValue, sinkRecord);
        }
    }

    public void processOggOperation(Struct structValue, SinkRecord sinkRecord) {
       // Operation names are matched case-sensitively. A disabled operation is skipped silently
       // and is not counted.
       String operation = structValue.getString("op_type");
       switch (operation){
           case "INSERT":
               if(insertSupported) {
                   processedRecords++;
                   insert(sinkRecord);
               }
               break;
           case "DELETE":
               if(deleteSupported) {
                   processedRecords++;
                   delete(sinkRecord);
               }
               break;
           case "UPDATE":
               if(updateSupported) {
                   processedRecords++;
                   update(sinkRecord);
               }
               break;
           default:
               log.info("Operation {} not supported",operation);
               break;
       }

    }

    public void processDefaultOperation(Struct structValue, SinkRecord sinkRecord) {
        String operation = structValue.getString("OPERATION");
        switch (operation){
            case "INSERT":
                if(insertSupported) {
                    processedRecords++;
                    insert(sinkRecord);
                }
                break;
            case "DELETE":
                if(deleteSupported) {
                    processedRecords++;
                    delete(sinkRecord);
                }
                break;
            case "UPDATE":
                if(updateSupported) {
                    processedRecords++;
                    update(sinkRecord);
                }
                break;
            // DDL operations ignore the insert, update and delete flags. Table DDL goes to
            // tableSchemaPath, and index DDL goes to indexSchemaPath.
            case "CREATE_TABLE":
            case "ALTER_TABLE":
            case "DROP_TABLE":
                processedRecords++;
                ddlData(sinkRecord,tableSchemaPath);
                break;
            case "CREATE_INDEX":
            case "ALTER_INDEX":
            case "DROP_INDEX":
                processedRecords++;
                ddlData(sinkRecord,indexSchemaPath);
                break;
            default:
                log.info("Operation {} not supported",operation);
        }

    }

    public long getCurrentOffset(){
        return currentOffset;
    }

    /**
     * For a LOB with lobPath set, the key is rebuilt on every call and not cached. Otherwise the
     * first record of a table fixes the key for the rest of the flush cycle, even if later records
     * carry a different changeTime.
     */
    private String getPath(String fromTableName, Struct structValue, boolean isLobFile) {
        String objectPath=null;
        if(isLobFile && isLobPathEnabled)
        {
            return lobPath+fromTableName;
        }
        if(objectPathMap.containsKey(fromTableName)) {
            objectPath = objectPathMap.get(fromTableName);
        }else {
            VariablePreprocess variablePreprocess=new VariablePreprocess();
            String fileName=variablePreprocess.preprocess(path,structValue,false);
            log.info("New file: " + fileName);
            objectPathMap.put(fromTableName,fileName);
            objectPath=fileName;
        }

        return objectPath;
    }

    /**
     * Resolves the template afresh for each DDL record with no caching, so each record may name a
     * different object.
     */
    private String getDDLPath(String fromTableName, Struct structValue, boolean isLobFile, String filePath) {
        VariablePreprocess variablePreprocess=new VariablePreprocess();
        String fileName=variablePreprocess.preprocess(filePath,structValue,false);
        log.info("New file: " + fileName);
        return fileName;
    }

    private void uploadData(String fileName, AppendObjectRequest request, String cacheData) {

        // The lock is on the class, so all writers in the JVM share it. That keeps the existence
        // check, the next-position read and the append together, and stops two appends to one
        // object from using the same position. For example, a 1200-byte object gets position 1200.
        synchronized (ObsWriter.class) {
            if (obsClient.doesObjectExist(bucketName, fileName)) {
                request.setPosition(obsClient.getObjectMetadata(bucketName, fileName).getNextPosition());
            } else {
                request.setPosition(0L);
            }
            // The text is encoded with the platform default charset.
            request.setInput(new ByteArrayInputStream(cacheData.getBytes()));
            obsClient.appendObject(request);

        }
        log.info("New file: " + fileName);
    }

    private void uploadDDLQueries(String filePath, String data, String fromTableName, Struct structValue, boolean isIdentifier) {
        int retryCount = 0;
        String fileName = getDDLPath(fromTableName, structValue, false,filePath);

            AppendObjectRequest request = new AppendObjectRequest();
            request.setBucketName(bucketName);
            request.setObjectKey(fileName);
        do{
            try{
                synchronized (ObsWriter.class) {
                    // A new object first gets a header row, with the identifier column only when
                    // isIdentifier is true. If the data append later fails, the retry finds the
                    // object already there and does not write the header again.
                    if (!obsClient.doesObjectExist(bucketName, fileName)) {
                        request.setPosition(0L);
                        String rowStr = CSVFormat.DEFAULT.format(SinkWriterUtils.getDDLColumnDetails(isIdentifier));
                        request.setInput(new ByteArrayInputStream((rowStr+"\n").getBytes()));
                        obsClient.appendObject(request);
                    }
                    request.setPosition(obsClient.getObjectMetadata(bucketName, fileName).getNextPosition());
                    request.setInput(new ByteArrayInputStream((data+"\n").getBytes()));
                    obsClient.appendObject(request);
                }
                log.info("New file: " + fileName);
                break;
            }catch (ObsException e){
                retryCount++;
                boolean isReachedMaxRetry = checkAndLog(e,retryCount);
                if(isReachedMaxRetry)
                    throw new ConnectException("Error while uploading data to OBS",e);
            }
        } while (true);
    }


    private boolean checkAndLog(ObsException e, int retryCount) {
        // Only response code -1 is retried. With MAX_RETRIES 3, retryCount values 1, 2 and 3
        // return false and 4 returns true, so there are at most four attempts. Any other code
        // fails on the first error.
        if (e.getResponseCode() == -1 && retryCount <= MAX_RETRIES) {
            log.error("Error while upload Data to OBS with error: "+e.toString());
            return false;
        } else {
            log.error("HTTP Code: " + e.getResponseCode());
            log.error("Error Code:" + e.getErrorCode());
            log.error("Error Message: " + e.getErrorMessage());

            log.error("Request ID:" + e.getErrorRequestId());
            log.error("Host ID:" + e.getErrorHostId());
            return true;
        }
    }

    private void writeData(String fromTableName, Struct structValue,String data, String dataField){
        int retryCount = 0;
        // First row for this table since the last flush or cache-full upload: a fresh list is
        // created and the object key is resolved.
        if((tableCache.get(fromTableName)) == null) {
            tableCache.put(fromTableName, new ArrayList<String>());
            String fileName = getPath(fromTableName, structValue, false);
            // The header check runs once per table per flush cycle. The header, built from the
            // columns of dataField, is cached only when the object does not exist yet.
            if ((unCommitFiles.get(fromTableName) == null)) {
                boolean isObjectExists ;
                synchronized (ObsWriter.class) {
                    isObjectExists = obsClient.doesObjectExist(bucketName, fileName);
                }
                if(!isObjectExists) {
                    String columnDetails = CSVFormat.DEFAULT.format(SinkWriterUtils.getColumnDetails(structValue,dataField,isOggType));
                    List<String> tableData=tableCache.get(fromTableName);
                    tableData.add(columnDetails+"\n");
                    tableCache.put(fromTableName,tableData);
                }
                unCommitFiles.put(fromTableName, structValue.getString(tableNameString));
            }

        }

        // The size is checked before the incoming row is added. For example, with cacheRefreshRate
        // 500 and 500 lines cached, one append uploads those 500 lines plus this row. With 0 or
        // less, every row is uploaded at once.
        if(tableCache.get(fromTableName).size() >= cacheRefreshRate){
            String cacheData = Joiner.on("").join(tableCache.get(fromTableName))+data+"\n";
            // Removing the list makes the next row start a fresh one. Its header step is skipped
            // because unCommitFiles still has the table, and flush still reports the table through
            // objectPathMap.
            tableCache.remove(fromTableName);
            String fileName = getPath(fromTableName, structValue, false);
            log.info("Cache Limit Reached. Writing Data from Table Cache to OBS. TablePath: "+ fileName);
            AppendObjectRequest request = new AppendObjectRequest();
            request.setBucketName(bucketName);
            request.setObjectKey(fileName);

            do {
                try{
                    uploadData(fileName, request,cacheData);
                    break;
                }catch (ObsException e){
                    retryCount++;
                    boolean isReachedMaxRetry = checkAndLog(e,retryCount);
                    if(isReachedMaxRetry)
                        throw new ConnectException("Error while uploading data to OBS",e);
                }
            } while (true);
        }else {
            List<String> tableData=tableCache.get(fromTableName);
            tableData.add(data+"\n");
            tableCache.put(fromTableName,tableData);
        }

    }



    /**
     * Uploads the whole stream as a single part, number 1, of a new multipart upload. The
     * completion request is built by OBSStroageImpl.
     */
    private void writeLOBData(Field field,String objectKey, InputStream blobDataStream)  {
        int retryCount = 0;
        OBSStroageImpl multiPartUploadProcessor=new OBSStroageImpl();
        do
        {
        try{
            System.out.println("Step 1: initiate multipart upload \n");
            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest();
            request.setBucketName(bucketName);
            request.setObjectKey(objectKey);
            InitiateMultipartUploadResult result = obsClient.initiateMultipartUpload(request);
            System.out.println("Step 2: upload part \n");
            int partNumber =1;
            UploadPartResult uploadPartResult = obsClient.uploadPart(bucketName,objectKey,result.getUploadId(),partNumber,blobDataStream);
            System.out.println("Step 3: complete multipart upload \n");
            CompleteMultipartUploadRequest completeMultipartUploadRequest =multiPartUploadProcessor.prepareMultiPartUpload(bucketName,objectKey,result,uploadPartResult);
            obsClient.completeMultipartUpload(completeMultipartUploadRequest);
            break;
        }catch (ObsException e){
            retryCount++;
            boolean isReachedMaxRetry = checkAndLog(e,retryCount);
            if(isReachedMaxRetry)
                throw new ConnectException("Error while uploading data to OBS",e);
            // Before a retry the stream is rewound: HDFS streams seek to 0, and others use reset,
            // which takes a ByteArrayInputStream back to its start. If the rewind fails, the task
            // fails with the upload error. Each retry starts a new multipart upload.
            try {
                if (blobDataStream instanceof FSDataInputStream) {
                    ((FSDataInputStream) blobDataStream).seek(0);
                } else {
                    blobDataStream.reset();
                }
            } catch (IOException resetError) {
                throw new ConnectException("Error while uploading data to OBS",e);
            }
        }
        } while (true);
    }

    private void insert(SinkRecord sinkRecord) {
        Struct structValue = ((Struct) sinkRecord.value());
        String transactionIdentifier= sinkRecordParser.getTransactionIdentifier(structValue);
        Struct data = structValue.getStruct(sinkRecordParser.getAfterDataField(isOggType));
        Struct uniqueData = structValue.getStruct(sinkRecordParser.getUniqueDataField(isOggType));
        String uniqueValues=SinkWriterUtils.getUniqueValues(uniqueData,uniqueData.schema());
        String dataRowFieldType="after";
        String operation=sinkRecordParser.getOperation(structValue);

        // The row carries the after values labeled "after", and its CSV text is cached or uploaded
        // under the record's table name.
        Object []row= getDataValueRow(data,structValue,uniqueValues,transactionIdentifier,operation,dataRowFieldType);
        writeData(sinkRecordParser.getTableName(structValue),structValue,CSVFormat.DEFAULT.format(row),afterDataString);

    }

    private void delete(SinkRecord sinkRecord) {
        Struct structValue = ((Struct) sinkRecord.value());
        String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
        // Deletes write the before image labeled "before". When the table is new in this cycle,
        // the header also comes from the before columns.
        Struct data = structValue.getStruct("before");
        Struct uniqueData = structValue.getStruct(uniqueDataString);
        String uniqueValues=SinkWriterUtils.getUniqueValues(uniqueData,uniqueData.schema());
        String dataRowFieldType="before";
        String operation=sinkRecordParser.getOperation(structValue);
        Object []row= getDataValueRow(data,structValue,uniqueValues,transactionIdentifier,operation,dataRowFieldType);
        String rowStr = CSVFormat.DEFAULT.format(row);
        writeData(sinkRecordParser.getTableName(structValue),structValue,rowStr,"before");
    }

    protected void update(SinkRecord sinkRecord) {
        Struct structValue = ((Struct) sinkRecord.value());
        String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
        Struct beforeData = structValue.getStruct("before");
        Struct uniqueData = structValue.getStruct(uniqueDataString);
        String uniqueValues=SinkWriterUtils.getUniqueValues(uniqueData,uniqueData.schema());
        String dataRowFieldType="before";
        // An update becomes two lines in order: the before image labeled UPDATE, then the after
        // image labeled INSERT. The header, when needed, is decided by the first call and so uses
        // the before columns.
        Object []beforeRow= getDataValueRow(beforeData,structValue,uniqueValues,transactionIdentifier,"UPDATE",dataRowFieldType);
        String beforeRowStr = CSVFormat.DEFAULT.format(beforeRow);
        Struct afterData = structValue.getStruct(sinkRecordParser.getAfterDataField(isOggType));
        String afterDataRowFieldType="after";
        Object []afterRow= getDataValueRow(afterData,structValue,uniqueValues,transactionIdentifier,"INSERT",afterDataRowFieldType);
        String afterRowStr = CSVFormat.DEFAULT.format(afterRow);
        writeData(sinkRecordParser.getTableName(structValue),structValue,beforeRowStr,"before");
        writeData(sinkRecordParser.getTableName(structValue),structValue,afterRowStr, afterDataString);
    }

    /**
     * Commas in the table field become underscores in the LOB key prefix. In every branch the
     * returned index is the one passed in and the flag is false, so the caller moves to the next
     * column after each LOB column.
     */
    public Pair<Integer,Boolean> handleLobDataWrite(Struct data, Field field, Struct structValue, String uniqueValues, String transactionIdentifier, Object[] row, int i) {
        String fromTableName = structValue.getString(tableNameString).replace(",","_");
        if(lobDownload && lobDownloadType.equals("obs")) {
            String obsBlobPath = data.get(field.name()) !=null? data.getString(field.name()) : null;
            if(StringUtils.isNotBlank(obsBlobPath)){
                // value is "<bucket>#<object key>" in the source OBS
                String[] bucketAndPath = obsBlobPath.split("#",2);
                // A value without '#' leaves row[i] as getObjectRow set it, and the same holds
                // when an IOException is logged before the assignment.
                if(bucketAndPath.length > 1){
                    ObsObject obsObject = sourceObsClient.getObject(bucketAndPath[0], bucketAndPath[1]);
                    try(InputStream objectContent = obsObject.getObjectContent();) {
                        String fileName = getLobFileName(getPath(fromTableName, structValue, true), field, uniqueValues, transactionIdentifier);
                        writeLOBData(field, fileName, objectContent);
                        row[i] = fileName;
                    } catch (IOException e) {
                        log.error("Error initializing or closing resources",e);
                    }
                }
            }
        }else if(lobDownload && lobDownloadType.equals("hdfs")){
            String hdfsBlobPath = data.get(field.name()) !=null? data.getString(field.name()) : null;
            if (StringUtils.isNotBlank(hdfsBlobPath)){
            // The column value names an HDFS path without its extension, and ".csv" is added
            // before it is opened.
            try (FSDataInputStream inputStream = fs.open(new Path(hdfsBlobPath+".csv"))) {
                String fileName = getLobFileName(getPath(fromTableName, structValue, true), field, uniqueValues, transactionIdentifier);
                writeLOBData(field, fileName, inputStream);
                row[i] = fileName;
            } catch (IOException e) {
                log.error("error while opening hdfs file "+ e.getMessage());
            }
        }}
        else {
            Pair<Integer, String> pair = new Pair<Integer,String>(i,transactionIdentifier);
            Pair<Integer,Boolean> pair2 = lobDataWriteForBytesAndStringType(field, data, row, fromTableName, structValue, uniqueValues, pair);
            i = pair2.getKey();
        }
        return new Pair<Integer,Boolean>(i,false);
    }



    /**
     * Handles only STRING and BYTES columns. For any other type, row[i] is left as it was. A null
     * or empty value sets the cell to null, returns true and skips the upload.
     */
    private Pair<Integer,Boolean> lobDataWriteForBytesAndStringType(Field field, Struct data, Object[] row, String fromTableName, Struct structValue, String uniqueValues, Pair<Integer, String> pair) {
        int i = pair.getKey();
        String transactionIdentifier = pair.getValue();
        if (field.schema().type() == Schema.Type.STRING) {
            String blobData = data.getString(field.name());
        if (blobData == null || blobData.isEmpty()) {
            row[i] = null;
            return new Pair<Integer,Boolean>(i,true);
        }
        // Encodes the string with the platform default charset.
        byte[] blobBytes = blobData.getBytes();
        String fileName = getLobFileName(getPath(fromTableName, structValue, true), field, uniqueValues,
                transactionIdentifier);

            writeLOBData(field, fileName, new ByteArrayInputStream(blobBytes));
            row[i] = fileName;
        } else if (field.schema().type() == Schema.Type.BYTES) {
        byte[] blobData = (byte[]) data.get(field);
            if (blobData == null || blobData.length == 0) {
            row[i] = null;
            return new Pair<Integer,Boolean>(i,true);
        }
        String fileName = getLobFileName(getPath(fromTableName, structValue, true), field, uniqueValues,
                transactionIdentifier);
            writeLOBData(field, fileName, new ByteArrayInputStream(blobData));
        row[i] = fileName;
    }
        return new Pair<Integer,Boolean>(i,false);

    }

    private Object[] getDataValueRow(Struct data, Struct structValue, String uniqueValues, String transactionIdentifier, String operationName, String dataRowFieldType) {
        String fromTableName = sinkRecordParser.getTableName(structValue);
        String source = sinkRecordParser.getSourceTableField(structValue,fromTableName);
        String operationTimestamp = dataFormat.format((Date) structValue.get(operationTimestampString));
        String currentTimestamp = dataFormat.format(new Date());
        String lobColumnsString = structValue.getString(lobColumnString);
        // The LOB list is split on commas without trimming, so "A, B" matches columns "A" and " B"
        // but not "B". When the field is null, no column is treated as a LOB.
        Set<String> lobColumns =  lobColumnsString != null ? new HashSet<>(Arrays.asList(lobColumnsString.split(","))) : null;
        Object[] row=sinkRecordParser.getObjectRow(data.schema());
        int i =0;
        for(Field field : data.schema().fields()) {
            if (lobColumns != null && lobColumns.contains(field.name())) {
                Pair<Integer, Boolean> isContinue = handleLobDataWrite(data, field, structValue, uniqueValues, transactionIdentifier, row, i);
                i = isContinue.getKey();
                if(isContinue.getValue())
                continue;
            } else if("io.debezium.data.VariableScaleDecimal".equals(field.schema().name())) {
                // Debezium variable-scale decimals are decoded through CommonUtil instead of being
                // written as raw structs.
                row[i] = CommonUtil.decodeEncodedNumericOrDecimalValues(data, field);
            } else {
                row[i] = data.get(field);
            }
            i++;
        }
        // After the data columns come source, operation, operation time, write time and row type,
        // plus the transaction id for non-OGG records. For example, three data fields in a non-OGG
        // record fill indices 0 to 8, so the array from getObjectRow must have room for them all.
        row[i++]=source;
        row[i++]=operationName;
        row[i++]=operationTimestamp;
        row[i++]=currentTimestamp;
        row[i++]=dataRowFieldType;
        if(!isOggType)
            row[i++]= transactionIdentifier;
        return row;
    }

    public void schemaReplication(SinkRecord sinkRecord) {
        Struct structValue = ((Struct) sinkRecord.value());
        String tableName = structValue.getString("TABLE_NAME").replace(",","_");
        String segOwner = structValue.getString("SEG_OWNER");
        String operation = structValue.getString("OPERATION");
        // Only the first newline in the SQL is removed.
        String sql = structValue.getString("SQL_REDO").replaceFirst("\n","");
        Struct data = structValue.getStruct("data");
        Object row[] = new Object[5];
        int i=0;
        row[i++]= sql;
        row[i++]= segOwner;
        row[i++]= tableName;
        row[i++]= operation;
        // The data struct is written as its string form through CSVFormat.
        row[i]= data;
        String rowStr = CSVFormat.DEFAULT.format(row);
        // Schema rows use a header without the identifier column, matching the five columns built
        // here.
        uploadDDLQueries(schemaReplicationPath,rowStr,tableName,structValue,false);
    }

    protected void ddlData(SinkRecord sinkRecord,String filePath) {
        Struct structValue = ((Struct) sinkRecord.value());
        String tableName = structValue.getString("OBJECT_NAME").replace(",","_");
        String segOwner = structValue.getString("SEG_OWNER");
        String operation = structValue.getString("OPERATION");
        String transactionIdentifier = sinkRecordParser.getTransactionIdentifier(structValue);
        String sql = structValue.getString("SQL_REDO");
        Struct data = structValue.getStruct("data");
        // DDL rows have six columns, with the transaction id before the data struct, and their
        // header is written with the identifier flag set.
        Object row[] = new Object[6];
        int i=0;
        row[i++]= sql;
        row[i++]= segOwner;
        row[i++]= tableName;
        row[i++]= operation;
        row[i++]= transactionIdentifier;
        row[i]= data;
        String rowStr = CSVFormat.DEFAULT.format(row);
        uploadDDLQueries(filePath,rowStr,tableName,structValue,true);
    }

    private String buildMessage(String tableName, String path){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("table", tableName);
        jsonObject.addProperty("path", "s3a://" + bucketName + "/" + path);
        return jsonObject.toString();
    }

    public void close(){
        log.info("closing");
        try {
            // Both clients are closed in one try block, and an IOException is logged, not
            // rethrown.
            if (obsClient != null) {
                obsClient.close();
            }
            if (sourceObsClient != null) {
                sourceObsClient.close();
            }
        } catch (IOException e) {
            log.error("Error while closing OBS client", e);
        }
    }

    public void flush(INotification notification, String channel) {
        for (Map.Entry<String, String> kv : objectPathMap.entrySet()) {
            int retryCount = 0;
            String table = kv.getKey();
            String objectPath = kv.getValue();
            // Only tables with lines still cached are uploaded here. A notification is sent for
            // every table with a resolved path, even when its cache was already emptied by a
            // cache-full upload.
            if(tableCache.get(table) != null && tableCache.get(table).size() > 0){
                log.info("Writing Data from Table Cache to OBS during flush. TablePath: " + objectPath );
                AppendObjectRequest request = new AppendObjectRequest();
                request.setBucketName(bucketName);
                request.setObjectKey(objectPath);
                do {
                    try{
                        uploadData(objectPath, request,Joiner.on("").join(tableCache.get(table)));
                        break;
                    }catch (ObsException e){
                        retryCount++;
                        boolean isReachedMaxRetry = checkAndLog(e,retryCount);
                        // If an upload fails for good, the exception leaves every map as it was,
                        // so tables not yet handled keep their cached lines.
                        if(isReachedMaxRetry)
                            throw new ConnectException("Error while uploading data to OBS",e);
                    }
                } while (true);
            }

            if (notification != null) {
                String message = buildMessage(table, objectPath);
                log.info("Send data {} to channel {}", message, channel);
                notification.sendData(channel, message);
            }

            unCommitFiles.remove(kv.getKey());
            tableCache.remove(kv.getKey());
        }
        // Clearing the paths makes the next row of each table resolve a new object key from the
        // template.
        objectPathMap.clear();
    }

    /**
     * The key is the path, an underscore, the field name, the unique values, another underscore
     * and the transaction id. For example, path "lob/EMP", field "PHOTO", unique values U and
     * transaction t give "lob/EMP_PHOTO" then U then "_t".
     */
    private String getLobFileName(String path, Field field, String uniqueValues, String transactionIdentifier) {
        return path.concat("_"+field.name()+uniqueValues+"_"+transactionIdentifier);
    }

    /**
     * Gives the count from the most recent write call only.
     */
    public int  getProcessedRecords() {
        return processedRecords;
    }

}
