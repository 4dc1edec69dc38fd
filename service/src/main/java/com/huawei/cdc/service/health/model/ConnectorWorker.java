/*
 * Holds the connector-level entry of a status document: the worker_id that runs it and its state
 * string, with unknown keys ignored and nulls dropped on output.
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
public class ConnectorWorker {
    @JsonProperty("worker_id")
    private String workerId;
    @JsonProperty("state")
    private String state;
}
