/*
 * Builds the JSON body for one data-compare job execution. The static factory copies fields from a
 * CdcJobExecution, adds an optional correlation id and attaches the per-row compare results.
 * Jackson then writes each getter under its annotated key. Dates and times are passed through
 * HeartbeatUtils.valueOf and stored as strings. Several getters carry NON_EMPTY, so an unset
 * correlation id, update user, end time, error code or error message is left out of the output
 * rather than written as null.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcJobExecution;

import java.util.List;

public class DataCompareExecutionResponse extends UserResponse {

	private String jobName;
	private String jobType;
	private String description;
	private Integer submissionId;
	private Integer jobExecutionCorrelationId;
	private String status;
	private String createDate;
	private String updateUser;
	private String updateDate;
	private String executionStartTime;
	private String executionEndTime;
	private String errorCode;
	private String errorMessage;
	/**
	 * The list is untyped; the factory fills it with DataCompareExecutionDetailsResponse items,
	 * which are serialized under compare-result.
	 */
	private List compareResult;

	public DataCompareExecutionResponse() {

	}

	@JsonProperty("compare-result")
	public List getCompareResult() {
		return compareResult;
	}

	@JsonProperty("compare-result")
	public void setCompareResult(List compareResult) {
		this.compareResult = compareResult;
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
	 * This key uses an underscore while the others use hyphens; clients read it exactly as
	 * annotated, so renaming it changes the response contract.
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

	/**
	 * The getter and setter share the key job-execution-correlation-id, so reading and writing use
	 * the same name even though the two methods are declared apart.
	 */
	@JsonProperty("job-execution-correlation-id")
	public void setJobExecutionCorrelationId(Integer jobExecutionCorrelationId) {
		this.jobExecutionCorrelationId = jobExecutionCorrelationId;
	}

	/**
	 * The field stays null whenever the factory skips the setter, and NON_EMPTY then drops the key
	 * from the JSON entirely.
	 */
	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("job-execution-correlation-id")
	public Integer getJobExecutionCorrelationId() {
		return jobExecutionCorrelationId;
	}

	@JsonProperty("submission-id")
	public void setSubmissionId(Integer submissionId) {
		this.submissionId = submissionId;
	}

	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	@JsonProperty("create-date")
	public String getCreateDate() {
		return createDate;
	}

	@JsonProperty("create-date")
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/**
	 * NON_EMPTY removes the key when the value is null or an empty string, so a never-updated
	 * execution shows no update-user.
	 */
	@JsonInclude(Include.NON_EMPTY)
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

	@JsonInclude(Include.NON_EMPTY)
	@JsonProperty("execution-end-time")
	public String getExecutionEndTime() {
		return executionEndTime;
	}

	@JsonProperty("execution-end-time")
	public void setExecutionEndTime(String executionEndTime) {
		this.executionEndTime = executionEndTime;
	}

	@JsonInclude(Include.NON_EMPTY)
	@JsonProperty("error-code")
	public String getErrorCode() {
		return errorCode;
	}

	@JsonProperty("error-code")
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@JsonInclude(Include.NON_EMPTY)
	@JsonProperty("error-message")
	public String getErrorMessage() {
		return errorMessage;
	}

	@JsonProperty("error-message")
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}





	/**
	 * Maps one stored execution to a response; jobExecution must not be null, since every getter
	 * is called on it. The details list may be null, which leaves compare-result null.
	 */
	public static DataCompareExecutionResponse getDataCompareJobExecutionInstance(
			final CdcJobExecution jobExecution,final Integer jobCorrelatedExecutionId,List<DataCompareExecutionDetailsResponse> dataCompareExecutionDetailsResponses) {
		final DataCompareExecutionResponse dataCompareExecutionResponse = new DataCompareExecutionResponse();
		dataCompareExecutionResponse.setJobName(jobExecution.getName());
		dataCompareExecutionResponse.setJobType(jobExecution.getJobType());
		dataCompareExecutionResponse.setDescription(jobExecution.getDescription());
		dataCompareExecutionResponse.setSubmissionId(jobExecution.getId());
		// Zero is treated like null: an id of 0 leaves the field unset, so the output has no
		// correlation key, while an id of 7 is copied and written out.
		if(null != jobCorrelatedExecutionId && 0 != jobCorrelatedExecutionId) {
			dataCompareExecutionResponse.setJobExecutionCorrelationId(jobCorrelatedExecutionId);
		}
		dataCompareExecutionResponse.setStatus(jobExecution.getStatus());
		// The create user is set through the inherited UserResponse setter, because this class
		// declares no field for it.
		dataCompareExecutionResponse.setCreateUser(jobExecution.getCreateUser());
		dataCompareExecutionResponse.setCreateDate(HeartbeatUtils.valueOf(jobExecution.getCreateDate()));
		dataCompareExecutionResponse.setUpdateDate(HeartbeatUtils.valueOf(jobExecution.getUpdateDate()));
		dataCompareExecutionResponse.setUpdateUser(jobExecution.getUpdateUser());
		dataCompareExecutionResponse.setExecutionStartTime(HeartbeatUtils.valueOf(jobExecution.getExecutionStartTime()));
		dataCompareExecutionResponse.setExecutionEndTime(HeartbeatUtils.valueOf(jobExecution.getExecutionEndTime()));
		dataCompareExecutionResponse.setErrorCode(jobExecution.getErrorCode());
		dataCompareExecutionResponse.setErrorMessage(jobExecution.getErrorMessage());
		// The caller's list reference is stored as given, so later changes the caller makes to
		// that list show in this response.
		dataCompareExecutionResponse.setCompareResult(dataCompareExecutionDetailsResponses);
		return dataCompareExecutionResponse;
	}

	

}
