/*
 * Maps one row of the CDC_JOB_EXECUTION table as a JPA entity. It adds per-run fields to those
 * inherited from CommonCdcJobMetadata: status, error code and message, target connector, execution
 * environment, start and end times, properties and an application id. State lives in plain fields
 * read and written through getters and setters. The one exception is getAppId, which turns blank
 * values into an empty string. toString joins the inherited values, read through superclass
 * getters, with this class's own fields into one line.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.CommonCdcJobMetadata;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "CDC_JOB_EXECUTION")
public class CdcJobExecution extends CommonCdcJobMetadata {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The database assigns the key on insert through an identity column declared with the serial
	 * type. On a new instance id stays null until the entity is persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", columnDefinition = "serial")
	private Integer id;
	
	/**
	 * Required: mapped with nullable = false, so a run must be given its job definition id before
	 * it is persisted.
	 */
	@Column(name = "JOB_DEFINITION_ID", nullable = false)
	private Integer jobDefinitionId;
	
	@Column(name = "STATUS")
	private String status;
	
	@Column(name = "ERROR_CODE")
	private String errorCode;
	
	@Column(name = "ERROR_MESSAGE")
	private String errorMessage;
	
	@Column(name = "TARGET_CONNECTOR_ID")
	private Integer targetConnectorId;
	
	@Column(name = "EXECUTION_ENVIRONMENT_ID")
	private Integer executionEnvironmentId;
	
	/**
	 * Start and end are LocalDateTime values with no zone. Either may be null because both columns
	 * are nullable.
	 */
	@Column(name = "EXECUTION_START_TIME")
	private LocalDateTime executionStartTime;
	
	@Column(name = "EXECUTION_END_TIME")
	private LocalDateTime executionEndTime;
	
	@Column(name = "PROPERTIES")
	private String properties;
	
	@Column(name = "APP_ID")
	private String appId;

	/**
	 * Overrides the inherited accessor pair, so callers holding the superclass type read and write
	 * this class's properties field.
	 */
	@Override
	public String getProperties() {
		return properties;
	}

	@Override
	public void setProperties(String properties) {
		this.properties = properties;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setJobDefinitionId(Integer jobDefinitionId) {
		this.jobDefinitionId = jobDefinitionId;
	}

	public Integer getJobDefinitionId() {
		return jobDefinitionId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setTargetConnectorId(Integer targetConnectorId) {
		this.targetConnectorId = targetConnectorId;
	}

	public Integer getTargetConnectorId() {
		return targetConnectorId;
	}

	public Integer getExecutionEnvironmentId() {
		return executionEnvironmentId;
	}

	public void setExecutionEnvironmentId(Integer executionEnvironmentId) {
		this.executionEnvironmentId = executionEnvironmentId;
	}

	public LocalDateTime getExecutionStartTime() {
		return executionStartTime;
	}

	public void setExecutionStartTime(LocalDateTime executionStartTime) {
		this.executionStartTime = executionStartTime;
	}

	public LocalDateTime getExecutionEndTime() {
		return executionEndTime;
	}

	public void setExecutionEndTime(LocalDateTime executionEndTime) {
		this.executionEndTime = executionEndTime;
	}

	/**
	 * Never returns null. Null, empty and whitespace-only values (StringUtils.isBlank) all come
	 * back as "": a stored "  " yields "", while "app_1" is returned unchanged. The stored field
	 * itself is not altered.
	 */
	public String getAppId() {
		return StringUtils.isBlank(appId) ? "" : appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Reads appId and the other own fields directly, so a blank appId prints as stored, possibly
	 * null, rather than as the "" that getAppId returns.
	 */
	@Override
	public String toString() {
		return "CdcJobExecution{" +
				"createDate=" + this.getCreateDate() + '\'' +
				"createUser=" + this.getCreateUser() + '\'' +
				"DESCRIPTION=" + this.getDescription() + '\'' +
				"errorCode=" + this.errorCode + '\'' +
				"errorMessage=" + this.errorMessage + '\'' +
				"ID=" + this.id + '\'' +
				"jobDefinitionId=" + this.jobDefinitionId + '\'' +
				"jobType=" + this.getJobType() + '\'' +
				"NAME=" + this.getName() + '\'' +
				"PROPERTIES=" + this.getProperties() + '\'' +
				"sourceConnectorId=" + this.getSourceConnectorId() + '\'' +
				"STATUS=" + this.status + '\'' +
				"targetConnectorId=" + this.targetConnectorId + '\'' +
				"appId=" + this.appId + '\'' +
				"executionEnvironmentId=" + this.executionEnvironmentId + '\'' +
				"updateDate=" + this.getUpdateDate() + '\'' +
				"updateUser=" + this.getUpdateUser() + '\'' +
				"executionStartTime=" + this.executionStartTime + '\'' +
				"executionEndTime=" + this.executionEndTime + '\'' +
				'}';
	}
}
