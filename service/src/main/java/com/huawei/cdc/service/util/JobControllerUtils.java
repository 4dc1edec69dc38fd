package com.huawei.cdc.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.rest.RestClient;
import com.huawei.cdc.service.validation.EntityConvertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Helpers over the Kafka Connect REST API, reached through RestClient: connector and task status,
 * the job status made from its two sides, the wait between status polls, the config sent when a
 * running job is updated, and the deletion of stopped jobs.
 * Where a method takes ignoreError, true hands back the error reply of Kafka Connect (a map with
 * error_code and message) and false throws it as EntityException 303.
 */
public final class JobControllerUtils {

    public static final Logger log = LoggerFactory.getLogger(JobControllerUtils.class);

    /**
     * Name of the job-config-values input that makes the target a Hudi application.
     */
    private static final String HUDI_ENABLED = "hudi.enabled";

    private static final long RETRY_WAIT_MS = 1000L;

    private static final int REBALANCE_RETRIES = 30;

    private static final String DATA_COMPARE_JOB = "DATA_COMPARE_JOB";

    private JobControllerUtils() {
    }

    public static boolean isKafkaTypeLink(CdcConnection connection) {
        return "kafka".equals(connection.getType());
    }

    public static boolean isHudiEnabled(CdcJobDefinition jobDefinition) {
        if (jobDefinition == null || StringUtils.isBlank(jobDefinition.getProperties())) {
            return false;
        }
        try {
            return isHudiEnabled(CommonConstants.JSON_MAPPER.readValue(
                    JsonSanitizer.sanitize(jobDefinition.getProperties()), new TypeReference<Map<String, Object>>() {
                    }));
        } catch (IOException e) {
            ParameterException exception = new ParameterException(101, "job-config-values");
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

    /**
     * Reads hudi.enabled from the inputs of job-config-values.
     */
    public static boolean isHudiEnabled(Map<String, Object> jobConfigValues) {
        if (jobConfigValues == null || !(jobConfigValues.get("inputs") instanceof List)) {
            return false;
        }
        for (Object input : (List<?>) jobConfigValues.get("inputs")) {
            if (input instanceof Map && HUDI_ENABLED.equals(((Map<?, ?>) input).get("name"))) {
                return Boolean.parseBoolean(String.valueOf(((Map<?, ?>) input).get("value")));
            }
        }
        return false;
    }

    /**
     * The reply of GET /connectors/{name}/status.
     */
    public static Map<String, Object> getConnectorStatus(String connectorName, boolean ignoreError) {
        String path = RestConstants.CONNECTOR_STATUS_SUFFIX.replace(RestConstants.CONNECTOR_NAME, connectorName);
        Response response = getAfterRebalance(path);
        Map<String, Object> status = readMap(response, "getting status of connector " + connectorName);
        if (response.getStatus() != HttpStatus.OK.value() && !ignoreError) {
            throw new EntityException(303, String.valueOf(status.get(RestConstants.KAFKA_ERROR_CODE)),
                    String.valueOf(status.get(RestConstants.KAFKA_ERROR_MESSAGE)));
        }
        return status;
    }

    /**
     * True when Kafka Connect knows the connector, whatever its state.
     */
    public static boolean isConnectorRunning(String connectorName) {
        String path = RestConstants.STOP_CONNECTOR_SUFFIX.replace(RestConstants.CONNECTOR_NAME, connectorName);
        Response response = getAfterRebalance(path);
        response.close();
        return response.getStatus() == HttpStatus.OK.value();
    }

    /**
     * The status of a connector and its tasks, as a job execution status.
     */
    public static String getConnectorTaskStatus(String connectorName, boolean ignoreError) {
        return toExecutionStatus(getConnectorStatus(connectorName, ignoreError));
    }

    /**
     * Like getConnectorTaskStatus, but a connector Kafka Connect does not know counts as STOPPED.
     */
    public static String getConnectorsTaskStatus(String connectorName, boolean ignoreError) {
        if (!isConnectorRunning(connectorName)) {
            return ApplicationStatus.STOPPED.getStatus();
        }
        return getConnectorTaskStatus(connectorName, ignoreError);
    }

    /**
     * Status for a connector whose state is already known: only a RUNNING connector has its tasks
     * read again. A blank state gives null.
     */
    public static String connectorTaskStatus(String state, String connectorName, boolean ignoreError) {
        if (StringUtils.isBlank(state)) {
            return null;
        }
        if (ApplicationStatus.RUNNING.name().equals(state)) {
            return getConnectorTaskStatus(connectorName, ignoreError);
        }
        return connectorStateToStatus(state);
    }

    /**
     * The connector state of a status reply; null for anything else, e.g. a text telling that the
     * connector is starting.
     */
    public static String getState(Object status) {
        if (status instanceof Map && ((Map<?, ?>) status).get(RestConstants.CONNECTOR) instanceof Map) {
            Object state = ((Map<?, ?>) ((Map<?, ?>) status).get(RestConstants.CONNECTOR)).get(RestConstants.STATE);
            return state == null ? null : String.valueOf(state);
        }
        return null;
    }

    /**
     * The errors in a status reply: the Kafka Connect error, or the trace of the failed connector
     * ("connector") and tasks ("task-<id>"). Null when there is none.
     */
    public static Map<String, String> getInfo(Object status) {
        if (!(status instanceof Map)) {
            return null;
        }
        Map<?, ?> statusMap = (Map<?, ?>) status;
        Map<String, String> info = new LinkedHashMap<>();
        if (statusMap.containsKey(RestConstants.KAFKA_ERROR_CODE)) {
            info.put(RestConstants.KAFKA_ERROR_CODE, String.valueOf(statusMap.get(RestConstants.KAFKA_ERROR_CODE)));
            info.put(RestConstants.KAFKA_ERROR_MESSAGE,
                    String.valueOf(statusMap.get(RestConstants.KAFKA_ERROR_MESSAGE)));
        }
        if (statusMap.get(RestConstants.CONNECTOR) instanceof Map) {
            putTrace(info, RestConstants.CONNECTOR, (Map<?, ?>) statusMap.get(RestConstants.CONNECTOR));
        }
        for (Map<?, ?> task : tasks(statusMap)) {
            putTrace(info, "task-" + task.get(RestConstants.ID), task);
        }
        return info.isEmpty() ? null : info;
    }

    private static void putTrace(Map<String, String> info, String key, Map<?, ?> entry) {
        if (entry.get("trace") != null) {
            info.put(key, String.valueOf(entry.get("trace")));
        }
    }

    /**
     * The status of a job from the status of its source and its target (a connector, or the
     * Hudi application's state).
     */
    public static String getJobStatus(String sourceStatus, String targetStatus) {
        String source = normalize(sourceStatus);
        String target = normalize(targetStatus);
        String running = ApplicationStatus.RUNNING.getStatus();
        String failed = ApplicationStatus.FAILED.getStatus();
        String partial = ApplicationStatus.PARTIAL.getStatus();
        if (source.equals(target)) {
            return source;
        }
        if (partial.equals(source) || partial.equals(target) || (running.equals(source) && failed.equals(target))
                || (failed.equals(source) && running.equals(target))) {
            return partial;
        }
        for (ApplicationStatus status : new ApplicationStatus[] {ApplicationStatus.FAILED, ApplicationStatus.STOPPED,
            ApplicationStatus.PAUSED}) {
            if (status.getStatus().equals(source) || status.getStatus().equals(target)) {
                return status.getStatus();
            }
        }
        return ApplicationStatus.STARTED.getStatus();
    }

    /**
     * Maps connector and application states onto execution statuses; null counts as STOPPED.
     */
    private static String normalize(String status) {
        if (status == null) {
            return ApplicationStatus.STOPPED.getStatus();
        }
        switch (status) {
            case "KILLED":
            case "FINISHED":
                return ApplicationStatus.STOPPED.getStatus();
            case "LOST":
                return ApplicationStatus.FAILED.getStatus();
            case "UNKNOWN":
            case "CONNECTED":
            case "SUBMITTED":
            case "UNASSIGNED":
                return ApplicationStatus.STARTED.getStatus();
            default:
                return status;
        }
    }

    /**
     * Waits before the next status poll and returns the raised counter. When the retries are used
     * up, the last reply is thrown as EntityException 303.
     */
    public static int incrementRetryCounterAndWait(int retryCounter, int maxRetries, Map<String, Object> responseMap) {
        if (retryCounter >= maxRetries) {
            Object message = responseMap.containsKey(RestConstants.KAFKA_ERROR_MESSAGE)
                    ? responseMap.get(RestConstants.KAFKA_ERROR_MESSAGE)
                    : "connector " + responseMap.get("name") + " stays in state " + getState(responseMap);
            throw new EntityException(303, String.valueOf(responseMap.getOrDefault(RestConstants.KAFKA_ERROR_CODE, "")),
                    String.valueOf(message));
        }
        try {
            Thread.sleep(RETRY_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return retryCounter + 1;
    }

    /**
     * The flat connector config for PUT /connectors/{name}/config. As on start, a key keeps its
     * first value in the order link, side, job, identifiers.
     */
    public static String getUpdateConfigJson(String linkProperties, String connectorProperties,
                                             String jobProperties, Map<String, String> jobIdentifiers) {
        Map<String, String> config = EntityConvertor.getPropertiesFromJSON(linkProperties, false);
        EntityConvertor.combineMapsWithNoOverlap(config, EntityConvertor.getPropertiesFromJSON(connectorProperties,
                false));
        EntityConvertor.combineMapsWithNoOverlap(config, EntityConvertor.getPropertiesFromJSON(jobProperties, false));
        EntityConvertor.combineMapsWithNoOverlap(config, jobIdentifiers);
        try {
            return CommonConstants.JSON_MAPPER.writeValueAsString(config);
        } catch (JsonProcessingException e) {
            ParameterException exception = new ParameterException(101);
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

    /**
     * Deletes the definitions of the named stopped jobs (with their compare pairs), each name once.
     */
    public static void deleteLinkedJobs(List<String> jobNames) {
        try (JobDefinitionManagement jobDefinitionManagement = new JobDefinitionManagement();
             DcJobCompareDefinitionManagement compareDefinitionManagement = new DcJobCompareDefinitionManagement()) {
            for (String jobName : new LinkedHashSet<>(jobNames)) {
                CdcJobDefinition jobDefinition = jobDefinitionManagement.getDefinition(jobName);
                if (jobDefinition == null) {
                    continue;
                }
                if (DATA_COMPARE_JOB.equals(jobDefinition.getJobType())) {
                    List<DcJobCompareDefinition> comparePairs =
                            compareDefinitionManagement.getDcJobCompareDefinitions(jobDefinition.getId(), "", "");
                    if (comparePairs != null) {
                        comparePairs.forEach(compareDefinitionManagement::deleteJobDefinition);
                    }
                }
                jobDefinitionManagement.deleteJobDefinition(jobDefinition);
                log.info("Deleted linked job {}", jobName);
            }
        }
    }

    private static String toExecutionStatus(Map<String, Object> status) {
        if (status.containsKey(RestConstants.KAFKA_ERROR_CODE)) {
            return ApplicationStatus.FAILED.getStatus();
        }
        String state = getState(status);
        if (!ApplicationStatus.RUNNING.name().equals(state)) {
            return connectorStateToStatus(state);
        }
        List<Map<?, ?>> tasks = tasks(status);
        Map<String, Integer> counts = new HashMap<>();
        tasks.forEach(task -> counts.merge(String.valueOf(task.get(RestConstants.STATE)), 1, Integer::sum));
        if (tasks.isEmpty()) {
            return ApplicationStatus.STARTED.getStatus();
        }
        for (ApplicationStatus same : new ApplicationStatus[] {ApplicationStatus.RUNNING, ApplicationStatus.FAILED,
            ApplicationStatus.PAUSED}) {
            if (counts.getOrDefault(same.name(), 0) == tasks.size()) {
                return same.getStatus();
            }
        }
        return counts.containsKey(ApplicationStatus.FAILED.name()) ? ApplicationStatus.PARTIAL.getStatus() : ApplicationStatus.STARTED.getStatus();
    }

    private static String connectorStateToStatus(String state) {
        if (ApplicationStatus.FAILED.name().equals(state) || ApplicationStatus.PAUSED.name().equals(state)) {
            return state;
        }
        return state == null ? ApplicationStatus.FAILED.getStatus() : ApplicationStatus.STARTED.getStatus();
    }

    private static List<Map<?, ?>> tasks(Map<?, ?> status) {
        Object tasks = status.get(RestConstants.TASKS);
        if (!(tasks instanceof List)) {
            return Collections.emptyList();
        }
        List<Map<?, ?>> taskList = new ArrayList<>();
        for (Object task : (List<?>) tasks) {
            if (task instanceof Map) {
                taskList.add((Map<?, ?>) task);
            }
        }
        return taskList;
    }

    /**
     * GET from Kafka Connect, sent again while it answers 409: a worker does so while its group
     * rebalances, e.g. right after a connector was created or deleted, and knows nothing then.
     */
    private static Response getAfterRebalance(String path) {
        Response response = RestClient.doRequest(path, RestConstants.HTTP_GET);
        for (int retry = 0; response.getStatus() == HttpStatus.CONFLICT.value() && retry < REBALANCE_RETRIES;
             retry++) {
            response.close();
            try {
                Thread.sleep(RETRY_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            response = RestClient.doRequest(path, RestConstants.HTTP_GET);
        }
        return response;
    }

    private static Map<String, Object> readMap(Response response, String action) {
        String body = response.readEntity(String.class);
        try {
            return CommonConstants.JSON_MAPPER.readValue(JsonSanitizer.sanitize(body),
                    new TypeReference<Map<String, Object>>() {
                    });
        } catch (IOException e) {
            log.error("Could not read JSON response {}", body, e);
            throw new EntityException(304, action);
        }
    }
}
