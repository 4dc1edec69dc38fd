package com.huawei.cdc.common.metadata.models;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Mapped superclass holding the source and target connection ids of a heartbeat row. The entity
 * that extends it supplies the table and identifier.
 */
@MappedSuperclass
public class HeartbeatConnectionMetadata {

    @Column(name = "SOURCE_CONNECTION_ID")
    private String sourceConnectionId;

    @Column(name = "TARGET_CONNECTION_ID")
    private String targetConnectionId;

    public String getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(String sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }

    public String getTargetConnectionId() {
        return targetConnectionId;
    }

    public void setTargetConnectionId(String targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
    }
}
