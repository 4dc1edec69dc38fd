/*
 * Holds one task-restart record that Jackson maps to and from JSON: the annotated fields and
 * setters bind the JSON keys, the getters expose the values, and unknown input keys are skipped.
 * Every field is a String, including the two date fields, so dates must be turned into text before
 * they are set. The static valueOf does that for a LocalDateTime or any other object. Null fields
 * are left out when the object is written back to JSON.
 */
package com.huawei.cdc.common.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * ignoreUnknown lets a payload carry extra keys without failing deserialization; NON_NULL omits
 * any field that is still null, so an unset failedRecordIdentifier produces no key at all.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RestartTaskResponse {

  @JsonProperty("id")
  private String id;
  @JsonProperty("connectorName")
  private String connectorName;
  @JsonProperty("taskId")
  private String taskId;
  @JsonProperty("createDate")
  private String createDate;
  @JsonProperty("createdUser")
  private String createdUser;
  @JsonProperty("type")
  private String type;
  @JsonProperty("updateDate")
  private String updateDate;
  @JsonProperty("updatedUser")
  private String updatedUser;
  @JsonProperty("lastProcessedRecordIdentifier")
  private String lastProcessedRecordIdentifier;
  @JsonProperty("failedRecordIdentifier")
  private String failedRecordIdentifier;
  @JsonProperty("taskStatus")
  private String taskStatus;

  @Override
  public String toString() {
    // The printed label is RestartTaskResponseData rather than the class name; each field appears
    // in single quotes, and a null field prints as the word null inside them.
    return "RestartTaskResponseData{"
      + "id='"
      + id
      + '\''
      + ", connectorName='"
      + connectorName
      + '\''
      + ", taskId='"
      + taskId
      + '\''
      + ", createDate='"
      + createDate
      + '\''
      + ", createdUser='"
      + createdUser
      + '\''
      + ", type='"
      + type
      + '\''
      + ", updateDate='"
      + updateDate
      + '\''
      + ", updatedUser='"
      + updatedUser
      + '\''
      + ", lastProcessedRecordIdentifier='"
      + lastProcessedRecordIdentifier
      + '\''
      + ", failedRecordIdentifier='"
      + failedRecordIdentifier
      + '\''
      + ", taskStatus='"
      + taskStatus
      + '\''
      + '}';
  }

  /**
   * Null stays null rather than becoming the text null, which keeps the field out of JSON under
   * NON_NULL. A LocalDateTime's ISO text has its T separator replaced by a space, turning the form
   * yyyy-MM-ddTHH:mm into yyyy-MM-dd HH:mm. Other objects go through String.valueOf.
   */
  public static String valueOf(Object object) {
    if (object == null) {
      return null;
    } else if (object instanceof LocalDateTime) {
      return String.valueOf(object).replace("T", " ");
    } else {
      return String.valueOf(object);
    }
  }

  /**
   * The getters carry no annotation, but Jackson's naming from getX yields the same keys as the
   * annotated fields, so serialized names match the input names.
   */
  public String getId() {
    return id;
  }

  public String getConnectorName() {
    return connectorName;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getCreateDate() {
    return createDate;
  }

  public String getCreatedUser() {
    return createdUser;
  }

  public String getType() {
    return type;
  }

  public String getUpdateDate() {
    return updateDate;
  }

  public String getUpdatedUser() {
    return updatedUser;
  }

  public String getLastProcessedRecordIdentifier() {
    return lastProcessedRecordIdentifier;
  }

  public String getFailedRecordIdentifier() {
    return failedRecordIdentifier;
  }

  public String getTaskStatus() {
    return taskStatus;
  }

  @JsonProperty("id")
  public void setId(String id) {
    this.id = id;
  }

  @JsonProperty("connectorName")
  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  @JsonProperty("taskId")
  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  @JsonProperty("createDate")
  public void setCreateDate(String createDate) {
    this.createDate = createDate;
  }

  @JsonProperty("createdUser")
  public void setCreatedUser(String createdUser) {
    this.createdUser = createdUser;
  }

  @JsonProperty("type")
  public void setType(String type) {
    this.type = type;
  }

  @JsonProperty("updateDate")
  public void setUpdateDate(String updateDate) {
    this.updateDate = updateDate;
  }

  @JsonProperty("updatedUser")
  public void setUpdatedUser(String updatedUser) {
    this.updatedUser = updatedUser;
  }

  @JsonProperty("lastProcessedRecordIdentifier")
  public void setLastProcessedRecordIdentifier(String lastProcessedRecordIdentifier) {
    this.lastProcessedRecordIdentifier = lastProcessedRecordIdentifier;
  }

  @JsonProperty("failedRecordIdentifier")
  public void setFailedRecordIdentifier(String failedRecordIdentifier) {
    this.failedRecordIdentifier = failedRecordIdentifier;
  }

  @JsonProperty("taskStatus")
  public void setTaskStatus(String taskStatus) {
    this.taskStatus = taskStatus;
  }
}
