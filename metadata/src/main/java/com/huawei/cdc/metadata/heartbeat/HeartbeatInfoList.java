/*
 * Pairs a count with a list of HeartbeatInfoDAO records for JSON; Jackson builds it through the
 * annotated constructor and writes it back as "count" and "items".
 */
package com.huawei.cdc.metadata.heartbeat;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.heartbeat.dao.HeartbeatInfoDAO;

import java.util.List;

public class HeartbeatInfoList {

    private final Long count;
    private final List<HeartbeatInfoDAO> items;

    @JsonCreator
    public HeartbeatInfoList(@JsonProperty("count") long count,
                             @JsonProperty("items") List<HeartbeatInfoDAO> items) {
        super();
        this.count = count;
        this.items = items;
    }

    @JsonProperty("count")
    public Long count() {
        return count;
    }

    /**
     * Items are left out of the output when the list is null or empty.
     */
    @JsonProperty("items")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<HeartbeatInfoDAO> items() {
        return items;
    }

}
