/*
 * Mutable holder for a connector URI, an int status for that URI, a connector status and a
 * connector worker id. @SuperBuilder declares no public constructor, so instances are created
 * through builder() and changed through the setters.
 */
package com.huawei.cdc.service.health.model;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class ConnectorResponse {
    private String uri;
    private int uriStatus;
    private String connectorStatus;
    private String connectorWorkerId;

    public String getUri() {
        return uri;
    }

    public int getUriStatus() {
        return uriStatus;
    }

    public String getConnectorStatus() {
        return connectorStatus;
    }

    public String getConnectorWorkerId() {
        return connectorWorkerId;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUriStatus(int uriStatus) {
        this.uriStatus = uriStatus;
    }

    public void setConnectorStatus(String connectorStatus) {
        this.connectorStatus = connectorStatus;
    }

    public void setConnectorWorkerId(String connectorWorkerId) {
        this.connectorWorkerId = connectorWorkerId;
    }
}
