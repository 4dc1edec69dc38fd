/*
 * Builds the read-only answer for one execution log entry, with fields copied from the log and the
 * job name taken from the execution or given directly. Kebab-case keys come from the getters, and
 * there are no setters, so it is only written out as JSON.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.CdcJobExecutionLog;

/**
 * One log entry of a job execution, under the keys the connectors post it with, plus the job name
 * and the submission id.
 */
public class ExecutionLogResponse {

    private String jobName;
    private Integer submissionId;
    private String jobLogId;
    private String message;
    private String severity;
    private String stack;
    private String status;
    private String source;

    /**
     * Uses the execution's name as the job name; the submission id still comes from the log entry.
     */
    public static ExecutionLogResponse getInstance(CdcJobExecutionLog executionLog, CdcJobExecution jobExecution) {
        return getInstance(executionLog, jobExecution.getName());
    }

    public static ExecutionLogResponse getInstance(CdcJobExecutionLog executionLog, String jobName) {
        ExecutionLogResponse response = new ExecutionLogResponse();
        response.jobName = jobName;
        // The submission id is the execution id stored on the log entry.
        response.submissionId = executionLog.getExecutionId();
        response.jobLogId = executionLog.getJobLogId();
        response.message = executionLog.getMessage();
        response.severity = executionLog.getSeverity();
        response.stack = executionLog.getStack();
        response.status = executionLog.getStatus();
        response.source = executionLog.getSource();
        return response;
    }

    @JsonProperty("job-name")
    public String getJobName() {
        return jobName;
    }

    @JsonProperty("submission-id")
    public Integer getSubmissionId() {
        return submissionId;
    }

    @JsonProperty("job-log-id")
    public String getJobLogId() {
        return jobLogId;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("severity")
    public String getSeverity() {
        return severity;
    }

    @JsonProperty("stack")
    public String getStack() {
        return stack;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("source")
    public String getSource() {
        return source;
    }
}
