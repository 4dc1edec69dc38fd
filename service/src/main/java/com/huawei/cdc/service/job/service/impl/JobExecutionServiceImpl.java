/*
 * Works out a CDC job execution's overall status from the states of its source and sink sides, and
 * writes it back to the metadata store only when it has changed. getJobExecutionStatus resolves
 * connector names and connection types through the lazily injected metric service. It then chooses
 * how each side's task status is read: from the connector, from the YARN application state for a
 * Hudi target, or as a fixed running value when both ends are Kafka. The pair is folded into one
 * job status. updateJobExecutionStatus runs this and then saves the result, while getJobStatus
 * reads the latest stored statuses for many job definition ids in chunks of 1000.
 */
package com.huawei.cdc.service.job.service.impl;

import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.service.job.service.JobExecutionService;
import com.huawei.cdc.service.job.service.JobMetricService;
import com.huawei.cdc.service.job.view.JobStatusView;
import com.huawei.cdc.service.util.JobControllerUtils;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class JobExecutionServiceImpl implements JobExecutionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobExecutionServiceImpl.class);
    // Lazy, because JobMetricServiceImpl injects this service in turn.
    @Autowired
    @Lazy
    private JobMetricService jobMetricService;

    @Autowired
    private JobDefinitionManagement jobDefinitionManagement;

    @Autowired
    private JobExecutionManagement jobExecutionManagement;

    /**
     * Computes the status map first and hands its "Job Execution Status" entry to
     * saveJobExecution, so the stored status and the returned map agree. The caller's entity may
     * be changed in place by the save.
     */
    @Override
    public Map<String, Object> updateJobExecutionStatus(CdcJobExecution cdcJobExecution) {
        Map<String, Object> executionStatus = getJobExecutionStatus(cdcJobExecution);
        saveJobExecution(executionStatus.get("Job Execution Status").toString(),
                cdcJobExecution);
        return executionStatus;
    }

    /**
     * Both connector names are looked up every time, even when the chosen branch in getTaskStatus
     * ignores them, as it does when both ends are Kafka.
     */
    @Override
    public Map<String, Object> getJobExecutionStatus(CdcJobExecution cdcJobExecution) {
        String sourceConnectorName = jobMetricService
                .getConnectorName(cdcJobExecution.getName(), cdcJobExecution.getId(), true);
        String targetConnectorName = jobMetricService
                .getConnectorName(cdcJobExecution.getName(), cdcJobExecution.getId(), false);
        boolean isKafkaTypeTarget = isKafkaType(cdcJobExecution, false);
        boolean isKafkaTypeSource = isKafkaType(cdcJobExecution, true);
        boolean isHudiTarget = isHudiTypeTarget(cdcJobExecution);
        Map<String, String> taskStatus = getTaskStatus(isHudiTarget, cdcJobExecution.getAppId(), isKafkaTypeSource,
                isKafkaTypeTarget, sourceConnectorName, targetConnectorName);
        return updateExecutionStatus(taskStatus.get("SOURCE_TASK_STATUS"),
                taskStatus.get("TARGET_TASK_STATUS"), cdcJobExecution);
    }

    /**
     * CollectionUtils.isEmpty covers both null and empty input, so callers always get a list,
     * never null.
     */
    @Override
    public List<JobStatusView> getJobStatus(List<Integer> lastSubmissionIds) {
        List<JobStatusView> rs = new ArrayList<>();
        if (CollectionUtils.isEmpty(lastSubmissionIds)) {
            return rs;
        }

        LOGGER.debug("Get job status by lastSubmissionIds, total id : {}", lastSubmissionIds.size());

        // Query in batches of 1000 ids
        int size = lastSubmissionIds.size();
        // The chunk count is the ceiling of size/1000. For example, 2500 ids give 2 + 1 = 3
        // chunks, covering [0,1000), [1000,2000) and [2000,2500), while exactly 2000 ids give 2.
        int n = size / 1000 + (size % 1000 == 0 ? 0 : 1);
        for (int i = 0; i < n; i++) {
            // Math.min clips the end of the last chunk to size, so subList never runs past the
            // list.
            int lastIndex = Math.min(1000 * (i + 1), size);
            List<String> temp = lastSubmissionIds.subList(1000 * i, lastIndex)
                .stream()
                .map(Object::toString)
                .collect(Collectors.toList());

            // Ids are joined into one comma-separated string, so [7, 12, 30] becomes "7,12,30",
            // the form getLatestJobExecutionStatus takes.
            String idStr = String.join(",", temp);

            List<Map<String, Object>> jobStatus = jobExecutionManagement
                .getLatestJobExecutionStatus(idStr);

            jobStatus.forEach(x -> {
                JobStatusView view = new JobStatusView();
                // Each returned row must hold an Integer under jobDefinitionId, or the cast throws
                // ClassCastException. Rows are appended chunk by chunk, in the order the query
                // returns them.
                view.setId((Integer) x.get("jobDefinitionId"));
                view.setStatus(x.get("status"));
                rs.add(view);
            });
        }

        return rs;
    }

    /**
     * The Hudi decision is made on the job definition found under the execution's name, not on the
     * execution's own connector ids.
     */
    private boolean isHudiTypeTarget(CdcJobExecution cdcJobExecution) {
        CdcJobDefinition cdcJobDefinition = jobDefinitionManagement.getDefinition(cdcJobExecution.getName());
        return JobControllerUtils.isHudiEnabled(cdcJobDefinition);
    }

    /**
     * Returns false when the requested side has no connector id. A missing id is therefore treated
     * as a non-Kafka endpoint, and that side's status is read from its connector.
     */
    private boolean isKafkaType(CdcJobExecution cdcJobExecution, boolean isSource) {
        if (isSource && cdcJobExecution.getSourceConnectorId() != null) {
            CdcConnection sourceConnectionLink = jobMetricService.getConnectionByID(
                    cdcJobExecution.getSourceConnectorId());
            return JobControllerUtils.isKafkaTypeLink(sourceConnectionLink);
        } else if (!isSource && cdcJobExecution.getTargetConnectorId() != null) {
            CdcConnection targetConnectionLink = jobMetricService.getConnectionByID(
                    cdcJobExecution.getTargetConnectorId());
            return JobControllerUtils.isKafkaTypeLink(targetConnectionLink);
        }
        return false;
    }

    /**
     * Branches are tried in order, with the Hudi target first, so a Hudi job with Kafka ends still
     * takes the connector-plus-YARN path. Every branch fills both SOURCE_TASK_STATUS and
     * TARGET_TASK_STATUS, which getJobExecutionStatus reads back.
     */
    private Map<String, String> getTaskStatus(boolean isHudiTarget, String appId, boolean isKafkaTypeSource,
                                              boolean isKafkaTypeTarget, String sourceConnectorName,
                                              String targetConnectorName) {
        Map<String, String> taskStatus = new HashMap<>();
        if (isHudiTarget) {
            taskStatus.put("SOURCE_TASK_STATUS", JobControllerUtils.
                    getConnectorsTaskStatus(sourceConnectorName, true));
            // For a Hudi target, the sink status is the name of the YARN application state for
            // appId, not a connector task status.
            taskStatus.put("TARGET_TASK_STATUS",
                    YarnClientUtil.getStatus(appId).name());
        } else if (isKafkaTypeSource && isKafkaTypeTarget) {
            // When both ends are Kafka, no connector is queried and both sides report RUNNING
            // without any check.
            taskStatus.put("SOURCE_TASK_STATUS", ApplicationStatus.RUNNING.getStatus());
            taskStatus.put("TARGET_TASK_STATUS", ApplicationStatus.RUNNING.getStatus());
        } else if (isKafkaTypeSource) {
            // With a Kafka source, only the target connector is queried, and its status is copied
            // to the source side, so the combined status is judged on one value given twice.
            taskStatus.put("TARGET_TASK_STATUS", JobControllerUtils
                    .getConnectorsTaskStatus(targetConnectorName, true));
            taskStatus.put("SOURCE_TASK_STATUS",
                    taskStatus.get("TARGET_TASK_STATUS"));
        } else if (isKafkaTypeTarget) {
            // With a Kafka target, the mirror case applies: only the source connector is queried,
            // and its status also stands in for the target side.
            taskStatus.put("SOURCE_TASK_STATUS", JobControllerUtils
                    .getConnectorsTaskStatus(sourceConnectorName, true));
            taskStatus.put("TARGET_TASK_STATUS",
                    taskStatus.get("SOURCE_TASK_STATUS"));
        } else {
            taskStatus.put("SOURCE_TASK_STATUS", JobControllerUtils
                    .getConnectorsTaskStatus(sourceConnectorName, true));
            taskStatus.put("TARGET_TASK_STATUS", JobControllerUtils
                    .getConnectorsTaskStatus(targetConnectorName, true));
        }
        return taskStatus;
    }

    /**
     * Combines the two side statuses through JobControllerUtils.getJobStatus and returns the
     * result next to them. The "Job Execution Status" key must match the one
     * updateJobExecutionStatus reads back.
     */
    private Map<String, Object> updateExecutionStatus(String sourceTaskStatus, String targetTaskStatus,
                                                      CdcJobExecution cdcJobExecution) {
        Map<String, Object> executionStatus = new HashMap<>();
        String jobStatus = JobControllerUtils
                .getJobStatus(sourceTaskStatus, targetTaskStatus);

        executionStatus.put("Job Execution Status", jobStatus);
        executionStatus.put("source-connector-status", sourceTaskStatus);
        executionStatus.put("sink-connector-status", targetTaskStatus);
        return executionStatus;
    }

    /**
     * Skips the write when the computed status equals the stored one. Otherwise it sets the status
     * on the caller's entity and persists it through a locally created JobExecutionManagement that
     * shadows the injected field; try-with-resources closes it after the update. executionStatus
     * must not be null, because equals is called on it.
     */
    private void saveJobExecution(String executionStatus, CdcJobExecution cdcJobExecution) {
        if (!executionStatus.equals(cdcJobExecution.getStatus())) {
            cdcJobExecution.setStatus(executionStatus);
            try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
                jobExecutionManagement.updateJobExecution(cdcJobExecution);
            }
        }
    }
}
