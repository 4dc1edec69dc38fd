/*
 * Maps the CDC_JOB_EXECUTION_LOG table as a plain bean, where each field is one column reached
 * through a getter and setter pair. The audit columns come from BaseMetadata. The generated id has
 * no accessor at all. The execution id is a bare Integer with no mapped relation, so nothing here
 * checks it against an execution row.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.BaseMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the CDC_JOB_EXECUTION_LOG table: one log entry reported for a job execution.
 */
@Entity
@Table(name = "CDC_JOB_EXECUTION_LOG")
public class CdcJobExecutionLog extends BaseMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation means the value exists only after the insert is flushed, and with no
     * getter callers cannot read it through this class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    /**
     * A plain Integer rather than an association, so loading a log row loads no execution entity
     * with it.
     */
    @Column(name = "EXECUTION_ID")
    private Integer executionId;

    /**
     * Kept as text, separate from the numeric execution id; this class attaches no meaning or
     * format to it.
     */
    @Column(name = "JOB_LOG_ID")
    private String jobLogId;

    @Column(name = "MESSAGE")
    private String message;

    @Column(name = "SEVERITY")
    private String severity;

    /**
     * The stack text is stored as given; this class neither trims nor splits it.
     */
    @Column(name = "STACK")
    private String stack;

    @Column(name = "STATUS")
    private String status;

    @Column(name = "SOURCE")
    private String source;

    public Integer getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Integer executionId) {
        this.executionId = executionId;
    }

    public String getJobLogId() {
        return jobLogId;
    }

    public void setJobLogId(String jobLogId) {
        this.jobLogId = jobLogId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
