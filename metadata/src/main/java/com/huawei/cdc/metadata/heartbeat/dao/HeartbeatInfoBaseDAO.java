/*
 * Holds the source datastore, schema and entity shared by the heartbeat DTOs and exposes them to
 * Jackson through getters that skip null or empty values. Extending HeartbeatInfoCommonUtils gives
 * subclasses the static Heartbeat converter.
 */
package com.huawei.cdc.metadata.heartbeat.dao;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.heartbeat.HeartbeatInfoCommonUtils;

public class HeartbeatInfoBaseDAO extends HeartbeatInfoCommonUtils {
    public String sourceDataStore;
    public String sourceSchema;
    public String sourceEntity;

    /**
     * Leaves all three fields null; the converters fill them by assigning the fields directly.
     */
    public HeartbeatInfoBaseDAO() {
    }

    public HeartbeatInfoBaseDAO(String sourceDataStore, String sourceSchema, String sourceEntity) {
        this.sourceDataStore = sourceDataStore;
        this.sourceSchema = sourceSchema;
        this.sourceEntity = sourceEntity;

    }

    @JsonProperty("source.data.store")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceDataStore() {
        return sourceDataStore;
    }

    @JsonProperty("source.schema")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceSchema() {
        return sourceSchema;
    }

    /**
     * Uses "source_entity" with an underscore, unlike the dotted names beside it;
     * HeartbeatInfoDAO.createHeartbeatData reads the same key.
     */
    @JsonProperty("source_entity")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceEntity() {
        return sourceEntity;
    }
}
