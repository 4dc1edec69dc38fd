/*
 * Turns a ConnectorWorker into a health view that keeps the worker id and reduces the state to an
 * UP or DOWN status.
 */
package com.huawei.cdc.service.health.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConnectorWorkerView {
    @JsonProperty("worker_id")
    private String workerId;
    @JsonProperty("status")
    private String status;

    public ConnectorWorkerView(ConnectorWorker connector) {
        this.workerId = connector.getWorkerId();
        // Only the exact, case-sensitive state RUNNING gives UP, so PAUSED or FAILED both give
        // DOWN; the connector and its state must be non-null.
        this.status = connector.getState().equals("RUNNING") ? "UP" : "DOWN";
    }
}
