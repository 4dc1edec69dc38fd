/*
 * Builds the JSON body for one CDC job execution by copying fields from a stored CdcJobExecution
 * into this mutable bean. Callers use one of the static factories. The one-argument getInstance
 * delegates to the four-argument form, which can also attach live connector and application
 * status. The data-compare factory fills a smaller set of fields. Stored dates are turned into
 * Strings through HeartbeatUtils.valueOf before they are set, and Jackson maps each getter and
 * setter pair to one JSON key, with NON_EMPTY on some getters dropping optional keys.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcJobExecution;

import java.time.LocalDateTime;

/**
 * Jackson response describing one job execution. It can also carry the live status of its source
 * connector, sink connector and application. Properties marked NON_EMPTY are dropped when null or
 * empty.
 */
public class ExecutionResponse extends UserResponse {

	/**
	 * Each field backs exactly one JSON key through the annotated getter and setter below. An
	 * unset field stays null, and is then dropped or written according to its getter's inclusion
	 * rule.
	 */
	private String jobName;
	private String jobType;
	private String description;
	private Integer submissionId;
	private Integer sourceConnectorId;
	private Integer sinkConnectorId;
	private String sourceConnectorName;
	private String sinkConnectorName;
	/**
	 * Typed as Object so a caller can pass any status structure, which Jackson serializes
	 * according to its runtime type.
	 */
	private Object sourceStatus;
	private Object sinkStatus;
	private String status;
	/**
	 * Dates are held as ready-made Strings from HeartbeatUtils.valueOf, so the JSON carries
	 * exactly that text rather than a Jackson-formatted date.
	 */
	private String createDate;
	private String updateUser;
	private String updateDate;
	private String executionStartTime;
	private String executionEndTime;
	private String errorCode;
	private String errorMessage;
	private String appId;
	/**
	 * Unlike the other fields, appStatus has package access, so classes in this package can read
	 * or set it without the accessors.
	 */
	String appStatus;

	/**
	 * The no-argument constructor lets Jackson create the bean when reading JSON, and lets the
	 * factories fill it through the setters.
	 */
	public ExecutionResponse() {

	}

	@JsonProperty("job-name")
	public String getJobName() {
		return jobName;
	}

	@JsonProperty("job-name")
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * This key uses an underscore while every other key here is hyphenated, so clients must read
	 * "job_type".
	 */
	@JsonProperty("job_type")
	public String getJobType() {
		return jobType;
	}

	@JsonProperty("job_type")
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	@JsonProperty("submission-id")
	public Integer getSubmissionId() {
		return submissionId;
	}

	@JsonProperty("submission-id")
	public void setSubmissionId(Integer submissionId) {
		this.submissionId = submissionId;
	}

	/**
	 * This property has no per-property exclusion, unlike the sink id. Whether a null is written
	 * depends on the mapper's default inclusion.
	 */
	@JsonProperty("source-connector-id")
	public Integer getSourceConnectorId() {
		return sourceConnectorId;
	}

	@JsonProperty("source-connector-id")
	public void setSourceConnectorId(Integer sourceConnectorId) {
		this.sourceConnectorId = sourceConnectorId;
	}

	/**
	 * The inclusion rule sits only on the getter because it affects serialization alone; the
	 * setter needs none.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("sink-connector-id")
	public Integer getSinkConnectorId() {
		return sinkConnectorId;
	}

	@JsonProperty("sink-connector-id")
	public void setSinkConnectorId(Integer sinkConnectorId) {
		this.sinkConnectorId = sinkConnectorId;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("source-connector-name")
	public String getSourceConnectorName() {
		return sourceConnectorName;
	}

	@JsonProperty("source-connector-name")
	public void setSourceConnectorName(String sourceConnectorName) {
		this.sourceConnectorName = sourceConnectorName;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("sink-connector-name")
	public String getSinkConnectorName() {
		return sinkConnectorName;
	}

	@JsonProperty("sink-connector-name")
	public void setSinkConnectorName(String sinkConnectorName) {
		this.sinkConnectorName = sinkConnectorName;
	}

	/**
	 * An arbitrary object, serialized as it is. Null is omitted, and so is an empty String,
	 * collection or map.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("source-connector-status")
	public Object getSourceStatus() {
		return sourceStatus;
	}

	@JsonProperty("source-connector-status")
	public void setSourceStatus(Object sourceStatus) {
		this.sourceStatus = sourceStatus;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("sink-connector-status")
	public Object getSinkStatus() {
		return sinkStatus;
	}

	@JsonProperty("sink-connector-status")
	public void setSinkStatus(Object sinkStatus) {
		this.sinkStatus = sinkStatus;
	}

	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Unlike execution-end-time, create-date has no NON_EMPTY rule, so its key is not dropped by a
	 * per-property rule when the value is null.
	 */
	@JsonProperty("create-date")
	public String getCreateDate() {
		return createDate;
	}

	@JsonProperty("create-date")
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("update-user")
	public String getUpdateUser() {
		return updateUser;
	}

	@JsonProperty("update-user")
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	@JsonProperty("update-date")
	public String getUpdateDate() {
		return updateDate;
	}

	@JsonProperty("update-date")
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	@JsonProperty("execution-start-time")
	public String getExecutionStartTime() {
		return executionStartTime;
	}

	@JsonProperty("execution-start-time")
	public void setExecutionStartTime(String executionStartTime) {
		this.executionStartTime = executionStartTime;
	}

	/**
	 * When no end-time string is set, the key is left out, while create-date, update-date and
	 * execution-start-time carry no such rule.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("execution-end-time")
	public String getExecutionEndTime() {
		return executionEndTime;
	}

	@JsonProperty("execution-end-time")
	public void setExecutionEndTime(String executionEndTime) {
		this.executionEndTime = executionEndTime;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("error-code")
	public String getErrorCode() {
		return errorCode;
	}

	@JsonProperty("error-code")
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("error-message")
	public String getErrorMessage() {
		return errorMessage;
	}

	@JsonProperty("error-message")
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Omitted when null or empty, so data-compare responses, which never set it, have no app-id
	 * key.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("app-id")
	public String getAppId() {
		return this.appId;
	}

	@JsonProperty("app-id")
	public void setAppId(String appId) {
		this.appId = appId;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("app-status")
	public String getAppStatus() {
		return this.appStatus;
	}

	@JsonProperty("app-status")
	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	/**
	 * Short form for callers without live status. Source, sink and app status stay null, so they
	 * are left out of the JSON.
	 */
	public static ExecutionResponse getInstance(final CdcJobExecution jobExecution) {
		// Passing three nulls means getInstance(exec) and getInstance(exec, null, null, null)
		// build the same response.
		return getInstance(jobExecution, null, null, null);
	}

	/**
	 * jobExecution must be non-null. The status objects are kept by reference. appStatus is
	 * written only when it is non-null and non-empty.
	 */
	public static ExecutionResponse getInstance(final CdcJobExecution jobExecution, final Object sourceStatus,
			final Object sinkStatus, final String appStatus) {
		// Each setter here writes a different field exactly once, so the order of these calls does
		// not change the result.
		final ExecutionResponse execRes = new ExecutionResponse();
		execRes.setJobName(jobExecution.getName());
		execRes.setJobType(jobExecution.getJobType());
		execRes.setDescription(jobExecution.getDescription());
		execRes.setSubmissionId(jobExecution.getId());
		execRes.setSourceConnectorId(jobExecution.getSourceConnectorId());
		// The execution calls the sink side "target"; the response keeps the "sink" name.
		execRes.setSinkConnectorId(jobExecution.getTargetConnectorId());
		execRes.setAppId(jobExecution.getAppId());
		// Passing an empty map or list as a status still drops the key, the same as passing null.
		execRes.setSourceStatus(sourceStatus);
		execRes.setSinkStatus(sinkStatus);
		execRes.setAppStatus(appStatus);
		execRes.setStatus(jobExecution.getStatus());
		// setCreateUser comes from UserResponse, so the create user is written under that class's
		// mapping rather than a property declared here.
		execRes.setCreateUser(jobExecution.getCreateUser());
		// All four stored dates go through HeartbeatUtils.valueOf, so a change to the date text
		// format belongs in that method, not in these factories.
		execRes.setCreateDate(HeartbeatUtils.valueOf(jobExecution.getCreateDate()));
		execRes.setUpdateUser(jobExecution.getUpdateUser());
		execRes.setUpdateDate(HeartbeatUtils.valueOf(jobExecution.getUpdateDate()));
		execRes.setExecutionStartTime(HeartbeatUtils.valueOf(jobExecution.getExecutionStartTime()));
		execRes.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));
		execRes.setErrorCode(jobExecution.getErrorCode());
		execRes.setErrorMessage(jobExecution.getErrorMessage());
		return execRes;
	}

	/**
	 * Variant for data-compare executions. It sets no app id, app status, connector status or
	 * update user, so all of those keys are omitted through NON_EMPTY.
	 */
	public static ExecutionResponse getDataCompareJobExecutionInstance(final CdcJobExecution jobExecution) {
		// Builds a fresh bean, so no value from any other response carries over.
		final ExecutionResponse execRes = new ExecutionResponse();
		execRes.setJobName(jobExecution.getName());
		execRes.setJobType(jobExecution.getJobType());
		execRes.setDescription(jobExecution.getDescription());
		execRes.setSubmissionId(jobExecution.getId());
		// Status is copied unchanged from the stored execution, as in the general factory.
		execRes.setStatus(jobExecution.getStatus());
		execRes.setCreateUser(jobExecution.getCreateUser());
		execRes.setCreateDate(HeartbeatUtils.valueOf(jobExecution.getCreateDate()));
		execRes.setExecutionStartTime(HeartbeatUtils.valueOf(jobExecution.getExecutionStartTime()));
		execRes.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));
		execRes.setErrorCode(jobExecution.getErrorCode());
		// Connector ids are copied here as in getInstance, again reading the sink id from the
		// target getter.
		execRes.setSourceConnectorId(jobExecution.getSourceConnectorId());
		execRes.setSinkConnectorId(jobExecution.getTargetConnectorId());
		// update-date comes from the local clock when the response is built.
		// execution-end-time keeps the stored end time of the execution.
		execRes.setUpdateDate(HeartbeatUtils.valueOf(LocalDateTime.now()));
		execRes.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));

		// The error message is copied alongside the error code, so a failed compare reports both
		// keys when they are non-empty.
		execRes.setErrorMessage(jobExecution.getErrorMessage());
		execRes.setSourceConnectorId(jobExecution.getSourceConnectorId());
		execRes.setSinkConnectorId(jobExecution.getTargetConnectorId());
		execRes.setUpdateDate(HeartbeatUtils.valueOf(LocalDateTime.now()));

		execRes.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));

		// Returns the filled bean to the caller, who serializes it. No live status or app fields
		// are set, so those keys never appear.
		return execRes;

	}

}
