/*
 * Converts a stored execution environment into the create and update answer: the listing view's
 * fields plus the id and audit dates as strings. The dates use the keys "create-date" and
 * "update-date", while the inherited "create-time" and "update-time" keys are left unset here.
 */
package com.huawei.cdc.service.execution.env.element.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;

/**
 * A stored execution environment as answered on create and update: the view plus its id and the
 * create/update audit fields, all carried as strings.
 */
public class ExecutionEnvResponse extends ExecutionEnvResponseView {

    private String id;
    private String createDate;
    private String updateDate;
    private String updateUser;

    /**
     * Convert CdcExecutionEnv to ExecutionEnvResponse
     *
     * @param executionEnv the CdcExecutionEnv object
     * @return the environment response
     */
    public static ExecutionEnvResponse convertToExecutionEnvInfo(CdcExecutionEnv executionEnv) {
        // The view's convertToExecutionEnvResponse is not reused; only name, description, type,
        // properties and create user are copied from the inherited fields.
        ExecutionEnvResponse envResp = new ExecutionEnvResponse();
        // HeartbeatUtils.valueOf turns the numeric id and both dates into strings.
        envResp.setId(HeartbeatUtils.valueOf(executionEnv.getId()));
        envResp.setName(executionEnv.getName());
        envResp.setDescription(executionEnv.getDescription());
        envResp.setType(executionEnv.getType());
        envResp.setProperties(executionEnv.getProperties());
        envResp.setCreateDate(HeartbeatUtils.valueOf(executionEnv.getCreateDate()));
        envResp.setCreateUser(executionEnv.getCreateUser());
        envResp.setUpdateDate(HeartbeatUtils.valueOf(executionEnv.getUpdateDate()));
        envResp.setUpdateUser(executionEnv.getUpdateUser());
        return envResp;
    }

    /**
     * Each getter and setter pair shares one key, so the JSON key is the same on read and on
     * write.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("create-date")
    public String getCreateDate() {
        return createDate;
    }

    @JsonProperty("create-date")
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    @JsonProperty("update-date")
    public String getUpdateDate() {
        return updateDate;
    }

    @JsonProperty("update-date")
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @JsonProperty("update-user")
    public String getUpdateUser() {
        return updateUser;
    }

    @JsonProperty("update-user")
    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }
}
