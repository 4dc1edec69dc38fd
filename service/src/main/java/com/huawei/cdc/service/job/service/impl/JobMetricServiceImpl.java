/*
 * Serves per-job metrics for change-capture jobs and runs two scheduled maintenance tasks over
 * Kafka Connect connectors and the metadata store. getJobMetrics takes the latest execution of a
 * job and reads the source connector's status. It gets position info from a live task-status call,
 * or falls back to the last restart-task record, then adds a human-readable processed-data size.
 * updateJobMetric holds a distributed lock, reloads the static caches through refreshJob, then
 * persists status and metrics per execution; getConnectorName, getConnectionByID and
 * getExecutionDuration read those caches, so they only see data as of the last refresh.
 * getConnectorsDetails deletes Kafka Connect connectors that no active execution in the metadata
 * store accounts for.
 */
package com.huawei.cdc.service.job.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.datacomparison.DataComparisonJob;
import com.huawei.cdc.metadata.distributelock.DistributeLockManagement;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcDistributeLockEntity;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobDetailMetric;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.CdcRestartTaskEntity;
import com.huawei.cdc.metadata.task.CDCRestartTaskDAO;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.job.controller.CDCJobExecutionMetricsResource;
import com.huawei.cdc.service.job.service.JobExecutionService;
import com.huawei.cdc.service.job.service.JobMetricService;
import com.huawei.cdc.service.job.view.JobMetricInfo;
import com.huawei.cdc.service.rest.RestClient;
import com.huawei.cdc.service.util.JobControllerUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.RollbackException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONStringer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Scheduling is enabled here so that updateJobMetric and getConnectorsDetails run on the fixed
 * delays named by their property keys.
 */
@Service
@EnableScheduling
public class JobMetricServiceImpl implements JobMetricService {

    private static final Logger LOG = LoggerFactory.getLogger(JobMetricServiceImpl.class);

    /**
     * The four static lists are caches shared by every instance; refreshJob swaps in whole new
     * lists, and the lookup methods iterate whichever list reference was assigned last.
     */
    private static List<CdcJobDefinition> cdcJobDefinitions = new ArrayList<>();

    private static List<CdcJobExecution> cdcJobExecutions = new ArrayList<>();

    private static List<CdcJobDetailMetric> cdcJobDetailMetricList = new ArrayList<>();

    private static List<CdcConnection> cdcConnections = new ArrayList<>();

    /**
     * Used as prefixes for Hadoop's getPropsWithPrefix, so keys that extend them (one per resource
     * manager, for instance) are matched as well.
     */
    private static final String YARN_CONF_RM_WEBAPP_HTTPS_ADDRESS = "yarn.resourcemanager.webapp.https.address";
    private static final String YARN_CONF_RM_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";
    private static final String YARN_CONF_FILE_NAME = "yarn-site.xml";

    @Autowired
    private JobDefinitionManagement jobDefinitionManagement;

    @Autowired
    private CDCRestartTaskDAO cdcRestartTaskDAO;

    @Autowired
    private JobExecutionManagement jobExecutionManagement;

    @Autowired
    private JobExecutionMetricsManagement jobExecutionMetricsManagement;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private DistributeLockManagement lockManagement;

    /**
     * Fails with ParameterException 104 when the job has no definition, 112 when it has never
     * executed, and 106 when the latest execution has no source connector.
     */
    @Override
    public JobMetricInfo getJobMetrics(String jobName) {
        CdcJobDefinition jobDefinition = jobDefinitionManagement.getDefinition(jobName);
        if (jobDefinition == null) {
            throw new ParameterException(104, jobName);
        }

        CdcJobExecution jobExecution = jobExecutionManagement.getLatestJobExecution(jobName);
        if (jobExecution == null) {
            throw new ParameterException(112, jobName);
        }
        if (null == jobExecution.getSourceConnectorId()) {
            throw new ParameterException(106, jobName);
        }

        JobMetricInfo jobMetricInfo = getJobMetricInfo(jobName, String.valueOf(jobExecution.getId()));
        // A missing metric or an empty value is treated as "0", which getDataProcessed renders as
        // "0.0Byte".
        CdcJobDetailMetric cdcJobDetailMetric = jobExecutionMetricsManagement.getJobExecutionMetrics(jobExecution.getId().intValue(), "Data processed");
        String processedData = cdcJobDetailMetric != null && !StringUtils.isEmpty(cdcJobDetailMetric.getValue()) ? cdcJobDetailMetric.getValue() : "0";
        jobMetricInfo.setProcessedData(getDataProcessed(processedData));
        return jobMetricInfo;
    }

    /**
     * A FAILED connector or an error_code in the status map means no task can report its position,
     * so the last restart-task record is used instead. Otherwise tasks are asked in order, and the
     * first non-empty status wins. Any exception inside the loop ends the whole search, including
     * ParameterException 310, a missing worker_id or a bad cast. The result is then the empty
     * JobMetricInfo created at the start.
     */
    private JobMetricInfo getJobMetricInfo(String jobName, String jobExecutionID) {
        JobMetricInfo jobMetricInfo = new JobMetricInfo();
        String sourceConnectorName = jobExecutionManagement.getConnectorName(jobName, jobExecutionID, true);
        Map<String, Object> connectorStatus = JobControllerUtils.getConnectorStatus(sourceConnectorName, true);
        if (ApplicationStatus.FAILED.getStatus().equals(connectorStatus.get("status")) || connectorStatus.containsKey("error_code")) {
            LOG.info("Connector Status is {}. Or Get cdl job status error {} !", connectorStatus.get("status"), connectorStatus.get("message"));
            jobMetricInfo = getJobMetricInfoBySource(sourceConnectorName);
        } else {
            try {
                List<Map<String, Object>> taskList = (List<Map<String, Object>>) connectorStatus.get("tasks");
                for (Map<String, Object> task : taskList) {
                    String taskStatus = getTaskStatus(task.get("worker_id").toString(), sourceConnectorName, String.valueOf(task.get("id")));
                    // A null status means the worker answered with a non-200 code, so the next
                    // task is tried.
                    if (!StringUtils.isEmpty(taskStatus)) {
                        jobMetricInfo = convert(taskStatus);
                        break;
                    }
                }
            } catch (Exception e) {
                LOG.warn("Get task status failed ! {}", e.getMessage());
            }
        }

        return jobMetricInfo;
    }

    /**
     * With no restart entry the result is an empty JobMetricInfo. An entry with an empty
     * identifier throws ParameterException 309. JSON that cannot be parsed is logged, and an empty
     * result is returned.
     */
    private JobMetricInfo getJobMetricInfoBySource(String sourceConnectorName) {
        JobMetricInfo jobMetricInfo = new JobMetricInfo();
        CdcRestartTaskEntity entity = cdcRestartTaskDAO.getLastPreviousEntry(sourceConnectorName);
        if (entity != null) {
            String lastProcessedRecordIdentifier = entity.getLastProcessedRecordIdentifier();
            if (StringUtils.isEmpty(lastProcessedRecordIdentifier)) {
                throw new ParameterException(309, sourceConnectorName);
            }
            ObjectMapper mapper = new ObjectMapper();
            try {
                jobMetricInfo = mapper.readValue(lastProcessedRecordIdentifier, JobMetricInfo.class);
            } catch (JsonProcessingException e) {
                LOG.error("Error Processing json lastProcessedRecordIdentifier string for position info " + e.getMessage(), e);
            }
        }
        return jobMetricInfo;
    }

    /**
     * Expects a JSON array of objects and returns an empty JobMetricInfo if parsing fails. Only
     * the file, gtid, pos and scn keys of the flattened mapping are read; every other key is
     * ignored.
     */
    private JobMetricInfo convert(String json) {
        ObjectMapper mapper = new ObjectMapper();
        JobMetricInfo jobMetricInfo = new JobMetricInfo();
        List<Map<String, String>> jobMetricInfos;
        try {
            jobMetricInfos = mapper.readValue(json, List.class);
        } catch (JsonProcessingException e) {
            LOG.error("Error Processing json Identifier String for Task Status " + e.getMessage());
            return jobMetricInfo;
        }

        Map<String, String> filedValueMapping = new HashMap<>();
        // Each entry's own value becomes a key mapped to the object's "value" field. For
        // {"field":"pos","value":"42"} this puts pos→42 and also 42→42; the second pair is never
        // read.
        for (Map<String, String> map : jobMetricInfos) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String realKey = map.get(key);
                String value = map.get("value");
                filedValueMapping.put(realKey, value);
            }
        }
        jobMetricInfo.setFile(filedValueMapping.get("file"));
        jobMetricInfo.setGtid(filedValueMapping.get("gtid"));
        jobMetricInfo.setPos(filedValueMapping.get("pos"));
        jobMetricInfo.setScn(filedValueMapping.get("scn"));
        return jobMetricInfo;
    }

    /**
     * The task is queried on its own worker, built from worker_id as host:port, with a fresh
     * ConnectorClient initialised per call.
     */
    private String getTaskStatus(String workerId, String connectorName, String taskId) {
        String url = "/connectors/" + connectorName + "/tasks/" + taskId + "/task_status";
        String server = "http://" + workerId;
        ConnectorClient connectorClient = new ConnectorClient();
        connectorClient.init();
        Response response = connectorClient.makeRestCall(url, "GET", null, server);
        if (response.getStatus() == HttpStatus.OK.value()) {
            Map<String, Object> rs = response.readEntity(Map.class);
            // The identifier is serialised back to JSON text with JSONStringer, and convert parses
            // it again. A 200 reply without the identifier throws code 310 rather than returning
            // null.
            if (!CollectionUtils.isEmpty(rs) && null != rs.get("current_record_identifier")) {
                return JSONStringer.valueToString(rs.get("current_record_identifier"));
            } else {
                throw new ParameterException(310, "Get task status is empty");
            }
        }
        // Any non-200 status yields null, so the caller moves on to the next task.
        return null;
    }

    /**
     * The value is divided by 1024 at most three times, and only while it is strictly above 1024;
     * count records how many units are left. Example: 5000000 becomes 4882.8125 (count 3), then
     * 4.76837158203125 (count 2), giving "4.76837158203125MB". Exactly 1024 stays "1024.0Byte".
     * Anything beyond the GB range is still reported in GB. Input that is not numeric gives
     * "0.0Byte".
     */
    private static String getDataProcessed(Object dataProcessed) {
        try {
            double processed = Double.parseDouble(String.valueOf(dataProcessed));
            int count = 4;
            while (count > 1 && processed > 1024.0) {
                processed /= 1024.0;
                count--;
            }
            switch (count) {
                case 1:
                    return processed + "GB";
                case 2:
                    return processed + "MB";
                case 3:
                    return processed + "KB";
                default:
                    return processed + "Byte";
            }
        } catch (NumberFormatException e) {
            double processed = 0D;
            JobControllerUtils.log.error("Failed to covert in to bytes: {}", dataProcessed);
            return processed + "Byte";
        }
    }

    /**
     * If the lock cannot be created (RollbackException), the whole run is skipped. The lock is
     * deleted in finally only when it was created here.
     */
    @Scheduled(fixedDelayString = "${fixedDelay.in.milliseconds}")
    public void updateJobMetric() {
        LOG.debug(" Updating the Job Metric");
        CdcDistributeLockEntity lock = null;
        try {
            lock = lockManagement.createDistributeLock("UPDATE-JOB-STATUS-LOCK", CommonConfiguration.CDL_ADMIN_USERS);
        } catch (RollbackException e) {
            JobControllerUtils.log.error("Failed to create distribute lock when update job status, {}", e.toString());
            return;
        }
        // This local JobExecutionManagement hides the injected field; it is closed when the loop
        // ends and is the one handed to the data-comparison sync. An exception for one execution
        // aborts the rest of this run.
        try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
            refreshJob();
            DataComparisonJob dataComparisonJob = new DataComparisonJob();
            for (CdcJobExecution cdcJobExecution : cdcJobExecutions) {
                // Data comparison jobs only sync their status. Other jobs get status and metrics
                // persisted only in STARTED (connector tasks not yet running when the start
                // answered), RUNNING, PARTIAL, FAILED or STOPPED.
                if (cdcJobExecution.getJobType().equals("DATA_COMPARE_JOB")) {
                    dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution, jobExecutionManagement);
                } else if (ApplicationStatus.STARTED.getStatus().equalsIgnoreCase(cdcJobExecution.getStatus())
                        || ApplicationStatus.RUNNING.getStatus().equalsIgnoreCase(cdcJobExecution.getStatus())
                        || ApplicationStatus.PARTIAL.getStatus().equalsIgnoreCase(cdcJobExecution.getStatus())
                        || ApplicationStatus.FAILED.getStatus().equalsIgnoreCase(cdcJobExecution.getStatus())
                        || ApplicationStatus.STOPPED.getStatus().equalsIgnoreCase(cdcJobExecution.getStatus())) {
                    persistJobMetrics(cdcJobExecution);
                }
            }
        } catch (Exception exception) {
            JobControllerUtils.log.error("Failed to update Job Info. {} ", exception.getMessage());
        } finally {
            if (null != lock) {
                lockManagement.deleteDistributeLockByResource("UPDATE-JOB-STATUS-LOCK");
            }
        }
    }

    @Override
    public void refreshJob() {
        synchronized(this) {
            try (JobExecutionMetricsManagement jobExecutionMetricsManagement = new JobExecutionMetricsManagement()) {
                cdcJobExecutions = jobExecutionMetricsManagement.getCdcJobExecutions();
                cdcJobDefinitions = jobExecutionMetricsManagement.getAllJobDefinitions();
                cdcJobDetailMetricList = jobExecutionMetricsManagement.getAllJobDetailMetrics();
                cdcConnections = jobExecutionMetricsManagement.getAllConnections();
            } catch (Exception exception) {
                JobControllerUtils.log.error("Failed to update Job Info. {} ", exception.getMessage());
            }
        }
    }

    public Set<String> buildYarnMetricsRequestPath(String appId) {
        Configuration conf = new Configuration();
        conf.addResource(new Path(System.getenv("CDL_CONF_DIR"), YARN_CONF_FILE_NAME));
        Map<String, String> yarnWebAppAddress = null;
        String yarnApplicationUrlFrame;

        if (UserGroupInformation.isSecurityEnabled()) {
            yarnWebAppAddress = conf.getPropsWithPrefix(YARN_CONF_RM_WEBAPP_HTTPS_ADDRESS);
            yarnApplicationUrlFrame = "https://HOST:PORT/proxy/APP_ID/api/v1/applications/APP_ID/streaming/statistics?mode=monitoring";
        } else {
            yarnWebAppAddress = conf.getPropsWithPrefix(YARN_CONF_RM_WEBAPP_ADDRESS);
            yarnApplicationUrlFrame = "http://HOST:PORT/proxy/APP_ID/api/v1/applications/APP_ID/streaming/statistics?mode=monitoring";
        }

        Set<String> values = yarnWebAppAddress.values().stream().map(str -> yarnApplicationUrlFrame.replace("HOST:PORT", str).replaceAll("APP_ID", appId))
                .filter(str -> !str.contains("0.0.0.0")).collect(Collectors.toSet());

        return values;
    }

    /**
     * Needs at least one usable address, because index 0 is read unchecked. The Set has no defined
     * order, so which address goes first is not fixed. A RuntimeException from the first request
     * is retried against the second address only when there are exactly two; otherwise it is
     * rethrown.
     */
    @Override
    public String doQueryAppMetrics(String appId) {
        Set<String> httpRequestPaths = buildYarnMetricsRequestPath(appId);
        Object[] requestPaths = httpRequestPaths.toArray();

        String requestPath = (String) requestPaths[0];
        try {
            Response response = RestClient.doRequestDirectlyWithPath(requestPath, null, "GET");
            final String responseBody = response.readEntity(String.class);
            // The body is passed through JsonSanitizer so the caller always gets well-formed JSON
            // text.
            final String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
            return sanitizedResponseBody;
        } catch (RuntimeException e) {
            if (requestPaths.length == 2) {
                requestPath = (String) requestPaths[1];
                Response response = RestClient.doRequestDirectlyWithPath(requestPath, null, "GET");
                final String responseBody = response.readEntity(String.class);
                final String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
                return sanitizedResponseBody;
            }
            throw e;
        }
    }

    /**
     * Maps are merged in order: status update, connector REST metrics, then the deduced metrics
     * and the average. A later key overwrites an earlier one. Deduced metrics are skipped when the
     * connector call returned error_code, and error_code is removed so it is never persisted.
     * Every exception is logged, and whatever was collected so far is returned.
     */
    @Override
    public Map<String, Object> persistJobMetrics(CdcJobExecution cdcJobExecution) {
        Map<String, Object> connectorMetrics = new HashMap<>();
        try (JobExecutionMetricsManagement jobExecutionMetricsManagement = new JobExecutionMetricsManagement()) {

            String sourceConnectorName = getConnectorName(cdcJobExecution.getName(), cdcJobExecution.getId(), true);
            connectorMetrics.putAll(jobExecutionService.updateJobExecutionStatus(cdcJobExecution));
            connectorMetrics.putAll(getConnectorMetrics(sourceConnectorName, cdcJobExecution.getId()));
            if (!connectorMetrics.containsKey("error_code")) {
                connectorMetrics.putAll(getDeducedMetrics(cdcJobExecution, jobExecutionMetricsManagement));
                connectorMetrics.put("Average Data Processed", CDCJobExecutionMetricsResource.getAverageDataProcessed(connectorMetrics));
            }
            connectorMetrics.remove("error_code");
            jobExecutionMetricsManagement.persistMetrics(connectorMetrics, cdcJobExecution.getId());

        } catch (BadRequestException ex) {
            LOG.error("Failed to update job-metric records, message: {}", ex.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to update job-metric records, message: {}", e.getMessage());
        }
        return connectorMetrics;
    }

    /**
     * Builds the connector name as jobName---connectorId---submissionId, for example
     * orders---7---42, using the connector id from the cached definition. The same format is
     * rebuilt in updateDbConnectorList, so the two must stay in step. A job missing from the cache
     * throws ParameterException 103.
     */
    @Override
    public String getConnectorName(String jobName, int submissionId, boolean isSource) {
        for (CdcJobDefinition cdcJobDefinition : cdcJobDefinitions) {
            if (cdcJobDefinition.getName().equals(jobName)) {
                Integer connectorId = isSource ? cdcJobDefinition.getSourceConnectorId() : cdcJobDefinition.getTargetConnectorId();
                return jobName + "---" + connectorId + "---" + submissionId;
            }
        }
        LOG.error("{} Job definition doesnot exist.", jobName);
        throw new ParameterException(103, jobName);
    }

    /**
     * Filters the cached detail metrics, so values recorded after the last refreshJob are not
     * seen.
     */
    private List<CdcJobDetailMetric> getCdcJobDetailMetricListByID(int submissionId) {
        List<CdcJobDetailMetric> cdcJobDetailMetricsID = new ArrayList<>();
        for (CdcJobDetailMetric cdcJobDetailMetric : cdcJobDetailMetricList) {
            if (cdcJobDetailMetric.getJobExecutionId().intValue() == submissionId) {
                cdcJobDetailMetricsID.add(cdcJobDetailMetric);
            }
        }

        return cdcJobDetailMetricsID;
    }

    /**
     * Looks only in the cached connections and throws ParameterException 103 when the id is
     * absent.
     */
    @Override
    public CdcConnection getConnectionByID(Integer id) {
        for (CdcConnection cdcConnection : cdcConnections) {
            if (cdcConnection.getId().equals(id)) {
                return cdcConnection;
            }
        }
        LOG.error("{} Connection Id doesnot exist.", id);
        throw new ParameterException(103, id.toString());
    }

    /**
     * The four helpers write distinct keys, so the merge order does not matter.
     */
    private Map<String, Object> getDeducedMetrics(CdcJobExecution cdcJobExecution,
            JobExecutionMetricsManagement jobExecutionMetricsManagement) {
        Map<String, Object> deducedMetrics = new HashMap<>();
        deducedMetrics.putAll(getExecutionDuration(cdcJobExecution));
        deducedMetrics.putAll(getErrorLogCount(cdcJobExecution.getId(), jobExecutionMetricsManagement));
        deducedMetrics.putAll(getAverageHistSourceToSinkLag(cdcJobExecution.getId(), jobExecutionMetricsManagement));
        deducedMetrics.putAll(getAverageInstSourceToSinkLag(cdcJobExecution.getId(), jobExecutionMetricsManagement));
        return deducedMetrics;
    }

    /**
     * createDate is always set, but the duration only when a start time exists. Times are
     * converted to epoch millis in the system default zone, and metric values are parsed as epoch
     * millis with Long.parseLong.
     */
    private Map<String, Object> getExecutionDuration(CdcJobExecution execution) {
        Map<String, Object> executionStatus = new HashMap<>();
        if (execution == null) {
            throw new ParameterException(104);
        }
        executionStatus.put("createDate", execution.getCreateDate());
        List<CdcJobDetailMetric> cdcJobDetailMetricListByID = getCdcJobDetailMetricListByID(execution.getId());
        Optional<CdcJobDetailMetric> pauseStartTime = Optional.ofNullable(cdcJobDetailMetricListByID).get().stream()
                .filter(j -> "Job Execution Pause Start Time".equals(j.getNAME())).findFirst();
        Optional<CdcJobDetailMetric> pauseTotalTime = Optional.ofNullable(cdcJobDetailMetricListByID).get().stream()
                .filter(j -> "Job Execution Total Pause Time".equals(j.getNAME())).findFirst();
        if (execution.getExecutionStartTime() != null) {
            long executionDuration;
            // A finished run uses end minus start. An unfinished run uses the recorded pause
            // start, or else the current time. Example: start 1000000, pause start 1600000 and
            // total pause 100000 give 600000 - 100000 = 500000 ms.
            if (execution.getExecutionEndTime() != null) {
                executionDuration = execution.getExecutionEndTime().atZone(ZoneId.systemDefault()).toInstant()
                        .toEpochMilli()
                        - execution.getExecutionStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } else {
                executionDuration = pauseStartTime.map(cdcJobDetailMetric -> Long.parseLong(cdcJobDetailMetric.getValue())
                                - execution.getExecutionStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                        .orElseGet(() -> System.currentTimeMillis()
                                - execution.getExecutionStartTime().atZone(ZoneId.systemDefault()).toInstant()
                                .toEpochMilli());
            }
            if (pauseTotalTime.isPresent()) {
                // A metric value that is not numeric throws NumberFormatException here, and
                // persistJobMetrics logs it.
                executionDuration -= Long.parseLong(pauseTotalTime.get().getValue());
            }
            executionStatus.put("Job Execution Duration", executionDuration);
        }
        return executionStatus;
    }

    @Override
    public Map<String, Object> getErrorLogCount(int submissionId,
            JobExecutionMetricsManagement jobExecutionMetricsManagement) {
        Map<String, Object> errorLogCountMap = new HashMap<>();
        Long errorLogCount = jobExecutionMetricsManagement.getLogCount(submissionId);
        // Stored as a string; a null count from the store becomes "null".
        errorLogCountMap.put("Error Counts in Execution", String.valueOf(errorLogCount));
        return errorLogCountMap;
    }

    @Override
    public Map<String, Object> getAverageHistSourceToSinkLag(int submissionId,
            JobExecutionMetricsManagement jobExecutionMetricsManagement) {
        Map<String, Object> histLagMap = new HashMap<>();
        String averageHistLag = jobExecutionMetricsManagement.getAverageHistSourceToSinkLag(submissionId);
        histLagMap.put("Average source to target heartbeat lag (historical)", averageHistLag);
        return histLagMap;
    }

    @Override
    public Map<String, Object> getAverageInstSourceToSinkLag(int submissionId,
            JobExecutionMetricsManagement jobExecutionMetricsManagement) {
        Map<String, Object> instLagMap = new HashMap<>();
        String averageInstLag = jobExecutionMetricsManagement.getAverageInstSourceToSinkLag(submissionId);
        instLagMap.put("Average source to target heartbeat lag (instantaneous)", averageInstLag);
        return instLagMap;
    }

    /**
     * Parsing or sanitising errors become EntityException 304, which persistJobMetrics catches and
     * logs.
     */
    private Map<String, Object> getConnectorMetrics(String sourceConnector, int submissionId) {
        String path = "/connectors/$CONNECTOR/submissions/$SUB"
                .replace("$CONNECTOR", sourceConnector)
                .replace("$SUB", String.valueOf(submissionId));

        Response response = RestClient.doRequest(path, "GET");

        final String responseBody = response.readEntity(String.class);
        final String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> responseMap = objectMapper.readValue(sanitizedResponseBody, Map.class);
            return responseMap;
        } catch (Exception r) {
            LOG.error("Could not read JSON response {}", sanitizedResponseBody, r);
            throw new EntityException(304, "getting connector metrics " + sourceConnector);
        }
    }

    /**
     * Lists the connectors in Kafka Connect and builds the names that active executions in the
     * metadata store account for. It then deletes every listed connector that is not in that set.
     */
    @Scheduled(fixedDelayString = "${fixedDelay.for.connection.status}")
    public void getConnectorsDetails() {
        List<String> kafkaConnectorList = new ArrayList<>();
        Response response = RestClient.doRequest("connectors", "GET");
        if (response == null) {
            LOG.info("Response from kafka connect is empty.");
            return;
        }
        String responseBody;
        try {
            responseBody = response.readEntity(String.class);
        } catch (Exception exception) {
            LOG.info("Error while reading kafka connect response: {}", exception.getMessage());
            return;
        }
        // The JSON array is split by hand: the brackets are cut, the quotes removed, and the rest
        // split on commas. ["a","b"] gives a and b, while "[]" gives one empty string that the
        // next filter removes.
        if (!responseBody.isEmpty()) {
            responseBody = responseBody.substring(1, responseBody.length() - 1);
            responseBody = responseBody.replace("\"", "");
            String[] arr = responseBody.split(",");
            kafkaConnectorList = Arrays.asList(arr);
        }
        kafkaConnectorList = kafkaConnectorList.stream().filter(item -> !item.isEmpty()).collect(Collectors.toList());
        LOG.info("Total number of connectors present in kafka connect: " + kafkaConnectorList.size() + " Connector list : " + kafkaConnectorList);
        List<String> dbConnectorList = new ArrayList<>();
        // Read fresh from the store rather than from the cache. If that read fails, the method
        // returns before any deletion, so a store outage cannot make every connector look stale.
        List<CdcJobExecution> freshJobExecutionList = freshJobExecutionList();
        if (freshJobExecutionList == null) {
            return;
        }
        for (CdcJobExecution cdcJobExecution : freshJobExecutionList) {
            // Data comparison jobs and STOPPED executions add no names, so their connectors are
            // deleted if they still exist.
            if (!cdcJobExecution.getJobType().equals("DATA_COMPARE_JOB") && !cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.STOPPED.getStatus())) {
                updateDbConnectorList(dbConnectorList, cdcJobExecution, cdcJobExecution.getSourceConnectorId());
                updateDbConnectorList(dbConnectorList, cdcJobExecution, cdcJobExecution.getTargetConnectorId());
            }
        }
        LOG.info("Total number of connectors present in MetaStore : " + dbConnectorList.size() + " Connector list : " + dbConnectorList);
        kafkaConnectorList.removeAll(dbConnectorList);
        LOG.info("Invalid connectors present in kafka connect: " + kafkaConnectorList);
        // Only status 204 counts as success; other statuses are logged, and the loop continues.
        for (String kafkaConnector : kafkaConnectorList) {
            LOG.info("Start deleting connector :" + kafkaConnector);
            response = RestClient.doRequest("connectors/" + kafkaConnector, "DELETE");
            if (response.getStatus() == 204) {
                LOG.info("Connector deleted successfully : " + kafkaConnector);
            } else {
                LOG.info("Deletion of connector {} failed with status {} ", kafkaConnector, response.getStatus());
            }
        }
    }

    /**
     * Returns null instead of an empty list on failure, which is how getConnectorsDetails tells an
     * outage apart from having no executions.
     */
    private List<CdcJobExecution> freshJobExecutionList() {
        try (JobExecutionMetricsManagement jobExecutionMetricsManagement = new JobExecutionMetricsManagement()) {
            return jobExecutionMetricsManagement.getCdcJobExecutions();
        } catch (Exception exception) {
            JobControllerUtils.log.warn("Failed to update Job Info. {} ", exception.getMessage());
            return null;
        }
    }

    /**
     * The connection is looked up in the cache, so an id missing there throws ParameterException
     * and ends getConnectorsDetails before any deletion. Connections that isKafkaTypeLink reports
     * as Kafka links add no name. The name format must match getConnectorName, but it uses the
     * execution's connection id.
     */
    private void updateDbConnectorList(List<String> dbConnectorList, CdcJobExecution cdcJobExecution, Integer connectionId) {
        if (connectionId != null) {
            CdcConnection cdcConnection = getConnectionByID(connectionId);
            if (!JobControllerUtils.isKafkaTypeLink(cdcConnection)) {
                String connectorName = cdcJobExecution.getName() + "---" + connectionId + "---" + cdcJobExecution.getId();
                dbConnectorList.add(connectorName);
            }
        }
    }
}
