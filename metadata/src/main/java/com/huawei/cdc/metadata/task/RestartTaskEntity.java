/*
 * Carries restart-task data as strings for JSON and turns stored CdcRestartTaskEntity records into
 * RestartTaskResponse objects. The static getInstance path copies each field of the stored record
 * into a new response. On the way it turns the id into text with String.valueOf and the two
 * LocalDateTime timestamps into text with valueOf. The instance side is a JPA entity keyed by a
 * string id; its fields mirror the response and are exposed to Jackson under fixed property names,
 * and toString prints them all for logging.
 */
package com.huawei.cdc.metadata.task;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.task.RestartTaskResponse;
import com.huawei.cdc.metadata.models.CdcRestartTaskEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

@Produces("application/json")
@Entity
@Consumes("application/json")
public class RestartTaskEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The primary key is a String, matching the text form getInstanceMethod gives the stored
     * record's id.
     */
    @Id
    private String id;
    private String connectorName;
    private String taskId;
    /**
     * Dates are plain strings, so setting them involves no parsing or validation; text made by
     * valueOf has the form yyyy-MM-dd HH:mm:ss, with a space where ISO puts T.
     */
    private String createDate;
    private String createdUser;
    private String updateDate;
    private String updatedUser;
    /**
     * type, taskStatus and both record identifiers are free text; getInstanceMethod copies the
     * stored values across unchanged.
     */
    private String type;
    private String lastProcessedRecordIdentifier;
    private String failedRecordIdentifier;
    private String taskStatus;

    /**
     * Delegates to getInstanceMethod unchanged, so both names give the same result.
     */
    public static RestartTaskResponse getInstance(CdcRestartTaskEntity cdcRestartTaskEntity) {
        return getInstanceMethod(cdcRestartTaskEntity);
    }

    /**
     * A null record does not yield null: the caller gets a new response on which no setter was
     * called, so absence cannot be detected by a null check. The id goes through String.valueOf,
     * while both dates go through valueOf so that a null date stays null.
     */
    public static RestartTaskResponse getInstanceMethod(CdcRestartTaskEntity cdcRestartTaskEntity) {
        RestartTaskResponse restartTaskResponse = new RestartTaskResponse();
        if (cdcRestartTaskEntity != null) {
            restartTaskResponse.setConnectorName(cdcRestartTaskEntity.getConnectorName());
            restartTaskResponse.setTaskId(cdcRestartTaskEntity.getTaskId());
            restartTaskResponse.setId(String.valueOf(cdcRestartTaskEntity.getId()));
            restartTaskResponse.setLastProcessedRecordIdentifier(cdcRestartTaskEntity.getLastProcessedRecordIdentifier());
            restartTaskResponse.setTaskStatus(cdcRestartTaskEntity.getTaskStatus());
            restartTaskResponse.setFailedRecordIdentifier(cdcRestartTaskEntity.getFailedRecordIdentifier());
            restartTaskResponse.setCreateDate(valueOf(cdcRestartTaskEntity.getCreateDate()));
            restartTaskResponse.setUpdateDate(valueOf(cdcRestartTaskEntity.getUpdateDate()));
            restartTaskResponse.setType(cdcRestartTaskEntity.getType());
            restartTaskResponse.setUpdatedUser(cdcRestartTaskEntity.getUpdatedUser());
            restartTaskResponse.setCreatedUser(cdcRestartTaskEntity.getCreatedUser());
        }
        return restartTaskResponse;
    }

    /**
     * Null stays null instead of becoming the text null, as String.valueOf would give. A
     * LocalDateTime has the T of its ISO text swapped for a space, so a value printing as
     * ...T10:15:30 becomes ... 10:15:30. Any other object falls back to String.valueOf.
     */
    public static String valueOf(Object object) {
        if (null == object) {
            return null;
        } else if (object instanceof LocalDateTime) {
            return String.valueOf(object)
                    .replace("T", " ");
        } else {
            return String.valueOf(object);
        }
    }

    /**
     * Labels the output RestartTaskResponseData, not the class name, and quotes every field, so a
     * null field appears as 'null'.
     */
    @Override
    public String toString() {
        return "RestartTaskResponseData{" + "id='" + id + '\'' + ", connectorName='" + connectorName + '\''
                + ", taskId='" + taskId + '\'' + ", createDate='" + createDate + '\'' + ", createdUser='" + createdUser
                + '\'' + ", updateDate='" + updateDate + '\'' + ", updatedUser='" + updatedUser + '\'' + ", type='"
                + type + '\'' + ", lastProcessedRecordIdentifier='" + lastProcessedRecordIdentifier + '\''
                + ", failedRecordIdentifier='" + failedRecordIdentifier + '\'' + ", taskStatus='" + taskStatus + '\''
                + '}';
    }

    /**
     * Each getter/setter pair names its JSON key explicitly and the names match the fields, so
     * renaming a Java field leaves the JSON keys unchanged as long as these annotations stay.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("connectorName")
    public String getConnectorName() {
        return connectorName;
    }

    @JsonProperty("connectorName")
    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    @JsonProperty("taskId")
    public String getTaskId() {
        return taskId;
    }

    @JsonProperty("taskId")
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @JsonProperty("createDate")
    public String getCreateDate() {
        return createDate;
    }

    @JsonProperty("createDate")
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    @JsonProperty("createdUser")
    public String getCreatedUser() {
        return createdUser;
    }

    @JsonProperty("createdUser")
    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    @JsonProperty("updateDate")
    public String getUpdateDate() {
        return updateDate;
    }

    @JsonProperty("updateDate")
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @JsonProperty("updatedUser")
    public String getUpdatedUser() {
        return updatedUser;
    }

    @JsonProperty("updatedUser")
    public void setUpdatedUser(String updatedUser) {
        this.updatedUser = updatedUser;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("lastProcessedRecordIdentifier")
    public String getLastProcessedRecordIdentifier() {
        return lastProcessedRecordIdentifier;
    }

    @JsonProperty("lastProcessedRecordIdentifier")
    public void setLastProcessedRecordIdentifier(String lastProcessedRecordIdentifier) {
        this.lastProcessedRecordIdentifier = lastProcessedRecordIdentifier;
    }

    @JsonProperty("failedRecordIdentifier")
    public String getFailedRecordIdentifier() {
        return failedRecordIdentifier;
    }

    @JsonProperty("failedRecordIdentifier")
    public void setFailedRecordIdentifier(String failedRecordIdentifier) {
        this.failedRecordIdentifier = failedRecordIdentifier;
    }

    @JsonProperty("taskStatus")
    public String getTaskStatus() {
        return taskStatus;
    }

    @JsonProperty("taskStatus")
    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
}
