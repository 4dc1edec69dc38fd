/*
 * JSON view of a stored CdcConnection. It adds an id plus creation and update dates and users,
 * under hyphenated keys, on top of the link fields of LinkResponse. Two factories build it.
 * convertToConnectionInfo fills every field and turns the id and dates into strings through
 * HeartbeatUtils.valueOf. convertToViewAllLinksInfo fills only the link fields. Both take the
 * configuration values from getEncryptedProperties.
 */
package com.huawei.cdc.service.connection.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcConnection;

/**
 * The createUser getter and setter override inherited ones, so the creator is held in this class's
 * own field and serialised as create-user.
 */
public class ConnectionResponse extends LinkResponse {

    private String id;
    private String createDate;
    private String createUser;
    private String updateDate;
    private String updateUser;

    /**
     * Convert CdcConnection to ConnectionResponse
     *
     * @param cdcConnection the CdcConnection object
     * @return the link response
     */
    public static ConnectionResponse convertToConnectionInfo(CdcConnection cdcConnection) {

        ConnectionResponse connectionResp = new ConnectionResponse();
        // The id is converted to a string here rather than copied, unlike the name and description
        // fields.
        connectionResp.setId(HeartbeatUtils.valueOf(cdcConnection.getId()));
        connectionResp.setName(cdcConnection.getName());
        connectionResp.setDescription(cdcConnection.getDescription());
        connectionResp.setLinkType(cdcConnection.getType());
        connectionResp.setEnabled(cdcConnection.getEnable());
        connectionResp.setCreateDate(HeartbeatUtils.valueOf(cdcConnection.getCreateDate()));
        connectionResp.setCreateUser(cdcConnection.getCreateUser());
        connectionResp.setUpdateDate(HeartbeatUtils.valueOf(cdcConnection.getUpdateDate()));
        connectionResp.setUpdateUser(cdcConnection.getUpdateUser());
        // The values are passed as getEncryptedProperties returns them. Nothing in this method
        // decodes them.
        connectionResp.setLinkConfigValues(cdcConnection.getEncryptedProperties());

        return connectionResp;
    }

    /**
     * Convert CdcConnection to a ConnectionResponse for the view-all-links list
     *
     * @param cdcConnection the CdcConnection object
     * @return the link response
     */
    public static ConnectionResponse convertToViewAllLinksInfo(CdcConnection cdcConnection) {
        // The list view fills only name, description, type, enabled and config values. Id, dates
        // and users stay null.
        ConnectionResponse connectionResp = new ConnectionResponse();
        connectionResp.setName(cdcConnection.getName());
        connectionResp.setDescription(cdcConnection.getDescription());
        connectionResp.setLinkType(cdcConnection.getType());
        connectionResp.setEnabled(cdcConnection.getEnable());
        connectionResp.setLinkConfigValues(cdcConnection.getEncryptedProperties());
        return connectionResp;
    }

    /**
     * Each property has its JSON name on both the getter and the setter, so serialisation and
     * deserialisation use the same hyphenated key.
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

    @Override
    @JsonProperty("create-user")
    public String getCreateUser() {
        return createUser;
    }

    @Override
    @JsonProperty("create-user")
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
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
