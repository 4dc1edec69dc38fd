package com.huawei.cdc.service.endpointmetrics.model;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Summary of the stored request metrics of one or all endpoints; the figures are kept as text.
 */
@Getter
@Setter
public class EndpointAggregateMetrics {

    private String count;
    private String uri;
    private String instance;
    private String method;
    private String average;
    private String min;
    private String max;
    private String response1xx;
    private String response2xx;
    private String response3xx;
    private String response4xx;
    private String response5xx;
    private LocalDateTime timestamp;
}
