package com.huawei.cdc.service.endpointmetrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MonitoredUris class is helper class which consists functionality of picking
 * API metrics names and URIs from endpoint-metrics.properties file.
 *
 */
@Component
public class MonitoredUris {

    public static final Logger log = LoggerFactory.getLogger(MonitoredUris.class);

    /**
     * Sentinel key for URIs matching no configured pattern. Callers compare against it with
     * equals.
     */
    static final String KEY_NOT_FOUND = "OTHERS";

    private static final String ENDPOINT_METRICS_CONFIG_DIR = "config/endpoint-metrics.properties";

    /**
     * If loading fails, the map stays empty, so every URI maps to KEY_NOT_FOUND and no endpoint is
     * timed.
     */
    private static Map<String, String> metricNamesAndUris = new HashMap<String, String>(2);

    static {
        try {
            // The relative path is resolved against the process working directory.
            Properties props = Utils.loadProps(ENDPOINT_METRICS_CONFIG_DIR);
            metricNamesAndUris = Utils.propsToStringMap(props);
        } catch (Exception e) {
            log.error("Failed to load endpoint-metrics.properties file, error: " + e.getMessage(), e);
        }
    }

    /**
     * compareUri method which is used for comparing the uri which was invoked with
     * configured uri which is present in file.
     *
     * @param patternDef
     *            which is taken from endpoint-metrics.properties file.
     * @param str
     *            is uri which is being invoked from application.
     * @return true if there is match.
     */
    private static boolean compareUri(String patternDef, String str) {
        // The pattern is compiled on every call. find() matches anywhere in the URI, so an
        // unanchored "/jobs" also matches "/api/jobs/5".
        Pattern pattern = Pattern.compile(patternDef);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * getMetricNameFromUri method which is used to map the URI in the request with
     * the patterns in the endpoint-metrics.properties file and returns the metrics
     * key name.
     *
     * @param uri
     * @param methodType
     * @return metricsKey
     */
    public static String getMetricNameFromUri(String uri, String methodType) {
        String metricsKey = null;

        if (uri != null) {
            // methodType must be non-null whenever uri is. Key prefixes map to methods:
            // POST→CREATE, DELETE→DELETE, GET→VIEW, and PUT→any key without those three prefixes.
            if (methodType.equalsIgnoreCase("POST")) {
                metricsKey = getMetricNameStartsWithGivenPrefix(uri, "CREATE");
            } else if (methodType.equalsIgnoreCase("DELETE")) {
                metricsKey = getMetricNameStartsWithGivenPrefix(uri, "DELETE");
            } else if (methodType.equalsIgnoreCase("GET")) {
                metricsKey = getMetricNameStartsWithGivenPrefix(uri, "VIEW");
            } else if (methodType.equalsIgnoreCase("PUT")) {
                // HashMap iteration order is unspecified. When several patterns match, which key
                // wins is not fixed.
                for (Map.Entry<String, String> metricNameAndUri : metricNamesAndUris.entrySet()) {
                    if (!metricNameAndUri.getKey().startsWith("CREATE") && !metricNameAndUri.getKey().startsWith("DELETE")
                            && !metricNameAndUri.getKey().startsWith("VIEW") && compareUri(metricNameAndUri.getValue(), uri)) {
                        metricsKey = metricNameAndUri.getKey();
                        break;
                    }
                }
            }
        }

        if (metricsKey == null) {
            log.info("Key is not available for URI, i.e. the {} endpoint is not monitored", uri);
            metricsKey = KEY_NOT_FOUND;
        }

        return metricsKey;
    }

    private static String getMetricNameStartsWithGivenPrefix(String uri, String metricNamePrefix) {
        String metricsKey = null;
        for (Map.Entry<String, String> metricNameAndUri : metricNamesAndUris.entrySet()) {
            if (metricNameAndUri.getKey().startsWith(metricNamePrefix) && compareUri(metricNameAndUri.getValue(), uri)) {
                metricsKey = metricNameAndUri.getKey();
                break;
            }
        }
        return metricsKey;
    }

    /**
     * Returns the live map, not a copy.
     */
    public static Map<String, String> getMetricNamesAndUri() {
        return metricNamesAndUris;
    }

    public static List<String> getMetricNames() {
        return metricNamesAndUris.keySet()
                .parallelStream()
                .collect(Collectors.toList());
    }
}
