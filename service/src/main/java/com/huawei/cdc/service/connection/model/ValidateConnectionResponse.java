package com.huawei.cdc.service.connection.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of a link check made with validate=true: the link name and the outcome.
 */
public class ValidateConnectionResponse {

    private final String name;
    private final String status;

    public ValidateConnectionResponse(String name, String status) {
        this.name = name;
        this.status = status;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }
}
