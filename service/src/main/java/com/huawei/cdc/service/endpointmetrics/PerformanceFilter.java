/*
 * Times each HTTP request whose URI and method map to a monitored metric name, and passes the
 * result to MetricSink. doFilter checks the mapping through MonitoredUris before running the
 * chain, and starts a Timer only for monitored requests. After the chain returns, the Timer builds
 * an HttpRequestMetrics with the URI, method, status, latency in milliseconds, host IP and
 * wall-clock time. The host IP is read once in init and shared by every request.
 */
package com.huawei.cdc.service.endpointmetrics;

import com.huawei.cdc.service.endpointmetrics.model.HttpRequestMetrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 1)
public class PerformanceFilter implements Filter {

    public static final Logger log = LoggerFactory.getLogger(PerformanceFilter.class);

    @Autowired
    MetricSink metricsSink;

    /**
     * The default is true when the property is absent; false skips timing for all requests.
     */
    @Value("${endpoint.metrics.enabled:true}")
    private boolean metricsEnabled;

    private String ip;

    @Override
    public void init(FilterConfig filterConfig) {
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.error("Can't fetch instance IP, so setting it to empty");
            // An empty string rather than null is stored, so metrics still get an instance value.
            ip = "";
        }
    }

    /**
     * doFilter method which is used to intercept all the calls made to each and
     * every endpoint with time and performance filter.
     *
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse res = (HttpServletResponse) response;

        // This stays null for disabled or unmonitored requests, so stop is skipped after the
        // chain.
        Timer timer = null;

        // Read each request and its response time
        if (metricsEnabled && !MonitoredUris.getMetricNameFromUri(req.getRequestURI(), req.getMethod())
                .equals(MonitoredUris.KEY_NOT_FOUND)) {
            timer = new Timer();
        }
        // Latency covers every later filter and the handler. If the chain throws, stop is never
        // reached and no metric is recorded.
        chain.doFilter(request, response);
        if (timer != null) {
            timer.stop(req, res);
        }
    }

    /**
     * Timer class which performs time related operations and inititalizes
     * httpRequestMetrics with required parameters.
     *
     */
    private class Timer {
        private final long startTime;

        public Timer() {
            startTime = monotonicTime();
        }

        private long stop(HttpServletRequest req, HttpServletResponse res) {
            final long durationNs = monotonicTime() - startTime;
            try {
                // Nanoseconds are divided by 1.0e6 and truncated, so 2,750,000 ns becomes 2 ms.
                // Any failure is only logged, so the response is unaffected.
                HttpRequestMetrics httpRequestMetrics = HttpRequestMetrics.builder().uri(req.getRequestURI())
                        .method(req.getMethod()).status(res.getStatus()).latency((long) (durationNs / 1.0e6))
                        .instance(ip).timestamp(System.currentTimeMillis()).build();
                // notifying to new event
                metricsSink.write(httpRequestMetrics);
            } catch (Exception exception) {
                log.error("Endpoint metric capture failed for {}: {}", req.getRequestURI(), exception.getMessage());
            }
            return durationNs;
        }

        private long monotonicTime() {
            // nanoTime is unaffected by wall-clock changes, which makes it suited to durations.
            return System.nanoTime();
        }
    }
}
