/*
 * Builds the JSON view of a job definition from two sources. The stored CdcJobDefinition supplies
 * the id, name, description, environment id, dates, type and users, while a separate map supplies
 * the from and to link names. Most text values pass through HeartbeatUtils.valueOf before being
 * stored. Optional fields such as the environment id, dates and users are marked NON_EMPTY and
 * disappear from the JSON when unset.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.service.models.BaseResponse;

import java.util.Map;

public class JobDefinitionResponse extends BaseResponse {

	private Integer id;
	private String fromLinkName;
	private String toLinkName;
	private Integer executionEnvId;
	private String createDate;
	private String updateDate;
	private String jobType;
	private String createUser;
	private String updateUser;

	public JobDefinitionResponse() {

	}

	@JsonProperty("id")
	public Integer getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(int id) {
		this.id = id;
	}

	@JsonProperty("from-link-name")
	public String getFromLinkName() {
		return fromLinkName;
	}

	@JsonProperty("from-link-name")
	public void setFromLinkName(String fromLinkName) {
		this.fromLinkName = fromLinkName;
	}

	@JsonProperty("to-link-name")
	public String getToLinkName() {
		return toLinkName;
	}

	@JsonProperty("to-link-name")
	public void setToLinkName(String toLinkName) {
		this.toLinkName = toLinkName;
	}

	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("execution-env-id")
	public Integer getExecutionEnvId() {
		return executionEnvId;
	}

	@JsonProperty("execution-env-id")
	public void setExecutionEnvId(Integer executionEnvId) {
		this.executionEnvId = executionEnvId;
	}

	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("create-date")
	public String getCreateDate() {
		return createDate;
	}

	@JsonProperty("create-date")
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("update-date")
	public String getUpdateDate() {
		return updateDate;
	}

	@JsonProperty("update-date")
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * The underscore key matches the one used by the data-compare execution response; keep the two
	 * the same if either changes.
	 */
	@JsonProperty("job_type")
	public String getJobType() {
		return jobType;
	}

	@JsonProperty("job_type")
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	/**
	 * Overrides the BaseResponse accessor so the value comes from this class's own createUser
	 * field and is written under create-user. It is omitted when null or empty.
	 */
	@Override
	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("create-user")
	public String getCreateUser() {
		return createUser;
	}

	@Override
	@JsonProperty("create-user")
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("update-user")
	public String getUpdateUser() {
		return updateUser;
	}

	@JsonProperty("update-user")
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	/**
	 * Reads only the from-link-name and to-link-name entries of jobDefinition. An absent key makes
	 * Map.get return null, which is then passed to HeartbeatUtils.valueOf.
	 */
	public static JobDefinitionResponse getInstance(final CdcJobDefinition cdcJobDefinition,
			final Map<String, Object> jobDefinition) {
		final JobDefinitionResponse jobDefResponse = new JobDefinitionResponse();
		jobDefResponse.setId(cdcJobDefinition.getId());
		// setName and setDescription are inherited from BaseResponse; this class declares no
		// fields for them.
		jobDefResponse.setName(HeartbeatUtils.valueOf(cdcJobDefinition.getName()));
		jobDefResponse.setDescription(HeartbeatUtils.valueOf(cdcJobDefinition.getDescription()));
		jobDefResponse.setFromLinkName(HeartbeatUtils.valueOf(jobDefinition.get("from-link-name")));
		jobDefResponse.setToLinkName(HeartbeatUtils.valueOf(jobDefinition.get("to-link-name")));
		// The environment id and the job type are copied without conversion, unlike the values
		// around them.
		jobDefResponse.setExecutionEnvId(cdcJobDefinition.getExecutionEnvironmentId());
		jobDefResponse.setCreateDate(HeartbeatUtils.valueOf(cdcJobDefinition.getCreateDate()));
		jobDefResponse.setUpdateDate(HeartbeatUtils.valueOf(cdcJobDefinition.getUpdateDate()));
		jobDefResponse.setJobType(cdcJobDefinition.getJobType());
		jobDefResponse.setCreateUser(HeartbeatUtils.valueOf(cdcJobDefinition.getCreateUser()));
		jobDefResponse.setUpdateUser(HeartbeatUtils.valueOf(cdcJobDefinition.getUpdateUser()));
		return jobDefResponse;
	}

}
