package com.huawei.cdc.service.endpointmetrics.model;

import lombok.Builder;
import lombok.Getter;

/**
 * One served request as measured by the performance filter: latency in milliseconds, timestamp in
 * epoch milliseconds.
 */
@Builder
@Getter
public class HttpRequestMetrics {

    private final String uri;
    private final String method;
    private final int status;
    private final long latency;
    private final String instance;
    private final long timestamp;
}
