/*
 * Maps the CDC_RESTART_TASK table without the shared audit superclass. Its own audit columns are
 * named CREATED_USER and UPDATED_USER, not BaseMetadata's CREATE_USER and UPDATE_USER. Callers
 * fill the fields through setters before persisting. The id also has a setter, so a caller can
 * carry a known row id on an instance. The created and updated user fields have getters only, and
 * nothing in this class assigns them.
 */
package com.huawei.cdc.metadata.models;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the CDC_RESTART_TASK table: the restart state of one connector task, with the record
 * it last processed and the record it failed on.
 */
@Entity
@Table(name = "CDC_RESTART_TASK")
public class CdcRestartTaskEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this serial value on insert when the caller leaves it null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    @Column(name = "CONNECTOR_NAME")
    private String connectorName;

    /**
     * The task id is text, not a number, so any comparison on it is a string comparison: "10"
     * sorts before "9".
     */
    @Column(name = "TASK_ID")
    private String taskId;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "TASK_STATUS")
    private String taskStatus;

    /**
     * Both record identifiers are opaque strings; this class neither parses nor compares them.
     */
    @Column(name = "LAST_PROCESSED_RECORD_IDENTIFIER")
    private String lastProcessedRecordIdentifier;

    @Column(name = "FAILED_RECORD_IDENTIFIER")
    private String failedRecordIdentifier;

    /**
     * LocalDateTime carries no zone, so the stored time is whatever local time the writer
     * supplies.
     */
    @Column(name = "CREATE_DATE")
    private LocalDateTime createDate;

    /**
     * Getter only: nothing in this class sets it, so it is null unless the row already carries a
     * value.
     */
    @Column(name = "CREATED_USER")
    private String createdUser;

    @Column(name = "UPDATE_DATE")
    private LocalDateTime updateDate;

    @Column(name = "UPDATED_USER")
    private String updatedUser;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getLastProcessedRecordIdentifier() {
        return lastProcessedRecordIdentifier;
    }

    public void setLastProcessedRecordIdentifier(String lastProcessedRecordIdentifier) {
        this.lastProcessedRecordIdentifier = lastProcessedRecordIdentifier;
    }

    public String getFailedRecordIdentifier() {
        return failedRecordIdentifier;
    }

    public void setFailedRecordIdentifier(String failedRecordIdentifier) {
        this.failedRecordIdentifier = failedRecordIdentifier;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public String getCreatedUser() {
        return createdUser;
    }

    public LocalDateTime getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(LocalDateTime updateDate) {
        this.updateDate = updateDate;
    }

    public String getUpdatedUser() {
        return updatedUser;
    }
}
