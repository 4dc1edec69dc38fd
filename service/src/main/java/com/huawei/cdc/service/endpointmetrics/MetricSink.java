/*
 * Hands each captured request metric to a background thread that stores it through MetricResource,
 * so requests never wait on database inserts.
 */
package com.huawei.cdc.service.endpointmetrics;

import com.huawei.cdc.service.endpointmetrics.model.HttpRequestMetrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetricSink implements DisposableBean {

    @Autowired
    MetricResource metricResource;

    /**
     * The single worker runs writes one at a time, in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void write(final HttpRequestMetrics metrics) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                metricResource.writeEndpointMetricsToDB(metrics);
            }
        });
    }

    @Override
    public void destroy() {
        // Later writes are rejected, but queued ones still run.
        executor.shutdown();
    }
}
