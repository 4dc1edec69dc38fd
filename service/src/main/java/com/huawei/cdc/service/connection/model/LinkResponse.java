/*
 * Jackson view of a connection's link settings that extends BaseResponse with type, enabled flag
 * and configuration values under hyphenated keys. convertToLinkResponse copies a CdcConnection
 * into it. It also fills the inherited create time, update time and creator, but never an id or an
 * updater.
 */
package com.huawei.cdc.service.connection.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.service.models.BaseResponse;

public class LinkResponse extends BaseResponse {

    private String linkType;
    /**
     * Kept as a String and copied unchanged from getEnable, so whatever text the connection holds
     * is what the client sees.
     */
    private String enabled;
    private String linkConfigValues;

    @JsonProperty("link-type")
    public String getLinkType() {
        return linkType;
    }

    @JsonProperty("link-type")
    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    @JsonProperty("enabled")
    public String getEnabled() {
        return enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    @JsonProperty("link-config-values")
    public String getLinkConfigValues() {
        return linkConfigValues;
    }

    @JsonProperty("link-config-values")
    public void setLinkConfigValues(String linkConfigValues) {
        this.linkConfigValues = linkConfigValues;
    }

    /**
     * Convert CdcConnection to LinkResponse
     *
     * @param cdcConnection the CdcConnection object
     * @return the link response
     */
    public static LinkResponse convertToLinkResponse(CdcConnection cdcConnection) {
        LinkResponse linkResp = new LinkResponse();
        linkResp.setName(cdcConnection.getName());
        linkResp.setDescription(cdcConnection.getDescription());
        linkResp.setLinkType(cdcConnection.getType());
        linkResp.setEnabled(cdcConnection.getEnable());
        linkResp.setLinkConfigValues(cdcConnection.getEncryptedProperties());
        // The dates are handed to the base class as returned, with no HeartbeatUtils conversion as
        // in ConnectionResponse.
        linkResp.setCreateTime(cdcConnection.getCreateDate());
        linkResp.setUpdateTime(cdcConnection.getUpdateDate());
        linkResp.setCreateUser(cdcConnection.getCreateUser());
        return linkResp;
    }

}
