/*
 * Converts a stored execution environment into its listing form. Type and properties are added to
 * the BaseResponse fields, and the dates stay LocalDateTime under create-time and update-time.
 */
package com.huawei.cdc.service.execution.env.element.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.service.models.BaseResponse;

/**
 * An execution environment in a listing: the BaseResponse fields plus its type and properties.
 */
public class ExecutionEnvResponseView extends BaseResponse {

    /**
     * Properties is carried as a single string.
     */
    private String type;
    private String properties;

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("properties")
    public String getProperties() {
        return properties;
    }

    @JsonProperty("properties")
    public void setProperties(String properties) {
        this.properties = properties;
    }

    /**
     * Convert CdcExecutionEnv to ExecutionEnvResponseView
     *
     * @param executionEnv the CdcExecutionEnv object
     * @return the environment view
     */
    public static ExecutionEnvResponseView convertToExecutionEnvResponse(CdcExecutionEnv executionEnv) {
        // The id and update user are not copied, so a listing omits them.
        ExecutionEnvResponseView envView = new ExecutionEnvResponseView();
        envView.setName(executionEnv.getName());
        envView.setDescription(executionEnv.getDescription());
        envView.setType(executionEnv.getType());
        envView.setProperties(executionEnv.getProperties());
        // The entity's create and update dates fill the inherited time fields unchanged.
        envView.setCreateTime(executionEnv.getCreateDate());
        envView.setUpdateTime(executionEnv.getUpdateDate());
        envView.setCreateUser(executionEnv.getCreateUser());
        return envView;
    }
}
