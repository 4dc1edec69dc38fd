/*
 * Carries the request URI, HTTP status and connector names for a list response; instances are made
 * through its builder.
 */
package com.huawei.cdc.service.health.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.springframework.http.HttpStatus;

@Getter
@Setter
@SuperBuilder
public class ConnectsListResponse {
    private String requestUri;
    private HttpStatus responseStatus;
    private List<String> connectorNames;
}
