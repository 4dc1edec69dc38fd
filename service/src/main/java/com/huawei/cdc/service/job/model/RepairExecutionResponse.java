package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcJobExecution;

import java.time.LocalDateTime;

/**
 * Create user and its "create-user" key come from UserResponse. Date and time fields are held as
 * strings converted through HeartbeatUtils.valueOf.
 */
public class RepairExecutionResponse extends UserResponse {

  private String jobName;
  /**
   * Written as "job_type" with an underscore, unlike the hyphenated names of the other properties,
   * so JSON readers depend on this exact spelling.
   */
  private String jobType;
  private String description;
  private String status;
  private String createDate;
  /**
   * Its getter is NON_EMPTY, so "update-user" is absent when this is null or empty.
   */
  private String updateUser;
  private String updateDate;
  private String executionStartTime;
  /**
   * Its getter is NON_EMPTY, so "execution-end-time" is absent when this is null or empty.
   */
  private String executionEndTime;
  private String appId;
  /**
   * Its getter is NON_EMPTY, so "app-status" is absent when this is null or empty.
   */
  String appStatus;

  public static RepairExecutionResponse getInstance(CdcJobExecution jobExecution) {
    // App status is null on this path, so "app-status" never appears in the JSON.
    return getInstance(jobExecution, null, null, null);
  }

  /**
   * Instantiate instance of {@link RepairExecutionResponse}.
   *
   * @param jobExecution     {@link CdcJobExecution}
   * @param sourceStatus - {@link Object}
   * @param sinkStatus - {@link Object}
   * @param appStatus - status of the App
   * @return {@link RepairExecutionResponse}
   */
  public static RepairExecutionResponse getInstance(CdcJobExecution jobExecution, Object sourceStatus,
      Object sinkStatus, String appStatus) {
    // App status and job status are separate fields. The first comes from the caller and the
    // second from the execution entity.
    final RepairExecutionResponse execRes = new RepairExecutionResponse();
    execRes.setJobName(jobExecution.getName());
    execRes.setJobType(jobExecution.getJobType());
    execRes.setDescription(jobExecution.getDescription());
    execRes.setAppId(jobExecution.getAppId());
    // this is app status
    execRes.setAppStatus(appStatus);
    // this is job status
    execRes.setStatus(jobExecution.getStatus());
    // Inherited setter, which fills the "create-user" key defined in UserResponse.
    execRes.setCreateUser(jobExecution.getCreateUser());
    execRes.setCreateDate(HeartbeatUtils.valueOf(jobExecution.getCreateDate()));
    execRes.setUpdateUser(jobExecution.getUpdateUser());
    execRes.setUpdateDate(HeartbeatUtils.valueOf(jobExecution.getUpdateDate()));
    execRes.setExecutionStartTime(HeartbeatUtils.valueOf(jobExecution.getExecutionStartTime()));
    execRes.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));
    return execRes;
  }

  /**
   * Instantiate instance of {@link RepairExecutionResponse} for dataCompareJobExecution.
   *
   * @param jobExecution - {@link CdcJobExecution}
   * @return {@link RepairExecutionResponse}
   */
  public static RepairExecutionResponse getDataCompareJobExecutionInstance(CdcJobExecution jobExecution) {
    // App id, app status and update user are never set here, so those NON_EMPTY keys are dropped.
    // Update date and execution end time end up as the current time, not the entity's values.
    final RepairExecutionResponse execRes = new RepairExecutionResponse();
    execRes.setJobName(jobExecution.getName());
    execRes.setJobType(jobExecution.getJobType());
    execRes.setDescription(jobExecution.getDescription());
    // this is job status
    execRes.setStatus(jobExecution.getStatus());
    execRes.setCreateUser(jobExecution.getCreateUser());
    execRes.setCreateDate(HeartbeatUtils.valueOf(jobExecution.getCreateDate()));
    execRes.setExecutionStartTime(HeartbeatUtils.valueOf(jobExecution.getExecutionStartTime()));
    execRes.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));
    execRes.setUpdateDate(HeartbeatUtils.valueOf(LocalDateTime.now()));
    execRes.setExecutionEndTime(HeartbeatUtils.valueOf(LocalDateTime.now()));
    execRes.setUpdateDate(HeartbeatUtils.valueOf(LocalDateTime.now()));
    execRes.setExecutionEndTime(HeartbeatUtils.valueOf(LocalDateTime.now()));
    return execRes;
  }

  /**
   * Returns the name of the job.
   *
   * @return Name of the job
   */
  @JsonProperty("job-name")
  public String getJobName() {
    return jobName;
  }

  /**
   * To set name of the job.
   *
   * @param jobName Name of the job
   */
  @JsonProperty("job-name")
  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  /**
   * Returns the job type.
   *
   * @return job type
   */
  @JsonProperty("job_type")
  public String getJobType() {
    return jobType;
  }

  /**
   * Set name of the job type.
   *
   * @param jobType Name of the job type
   */
  @JsonProperty("job_type")
  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  /**
   * Returns the job description.
   *
   * @return job description
   */
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  /**
   * To set String description of the job.
   */
  @JsonProperty("description")
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns the status of the job.
   *
   * @return status of the job
   */
  @JsonProperty("status")
  public String getStatus() {
    return status;
  }

  /**
   * To set String status of the job.
   */
  @JsonProperty("status")
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Returns the created date of the job.
   *
   * @return created date of the job
   */
  @JsonProperty("create-date")
  public String getCreateDate() {
    return createDate;
  }

  /**
   * To set date of the job creation.
   */
  @JsonProperty("create-date")
  public void setCreateDate(String createDate) {
    this.createDate = createDate;
  }

  /**
   * Returns the user of the job.
   *
   * @return user of the job
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("update-user")
  public String getUpdateUser() {
    return updateUser;
  }

  /**
   * To set String user of the job.
   */
  @JsonProperty("update-user")
  public void setUpdateUser(String updateUser) {
    this.updateUser = updateUser;
  }

  /**
   * Returns the date of the job.
   *
   * @return date of the job
   */
  @JsonProperty("update-date")
  public String getUpdateDate() {
    return updateDate;
  }

  /**
   * To set String date of the job.
   */
  @JsonProperty("update-date")
  public void setUpdateDate(String updateDate) {
    this.updateDate = updateDate;
  }

  /**
   * Returns the execution start-time of the job.
   *
   * @return start-time of the job execution
   */
  @JsonProperty("execution-start-time")
  public String getExecutionStartTime() {
    return executionStartTime;
  }

  /**
   * To set start-time of job execution.
   */
  @JsonProperty("execution-start-time")
  public void setExecutionStartTime(String executionStartTime) {
    this.executionStartTime = executionStartTime;
  }

  /**
   * Returns the job execution completion time.
   *
   * @return completion time of the job execution
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("execution-end-time")
  public String getExecutionEndTime() {
    return executionEndTime;
  }

  /**
   * To set completion time of job execution.
   */
  @JsonProperty("execution-end-time")
  public void setExecutionEndTime(String executionEndTime) {
    this.executionEndTime = executionEndTime;
  }

  /**
   * Get Job Execution App Id.
   *
   * @return String
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("app-id")
  public String getAppId() {
    return appId;
  }

  /**
   * Set App Id to the instance.
   *
   * @param appId String, this is the App id
   */
  @JsonProperty("app-id")
  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * Get App status from the application executions.
   *
   * @return String
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("app-status")
  public String getAppStatus() {
    return appStatus;
  }

  /**
   * Set the App status to this instance.
   *
   * @param status String field represents the status of the App
   */
  @JsonProperty("app-status")
  public void setAppStatus(String status) {
    this.appStatus = status;
  }
}
