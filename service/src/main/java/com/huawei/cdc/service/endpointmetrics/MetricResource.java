package com.huawei.cdc.service.endpointmetrics;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.IdGenerator;
import com.huawei.cdc.metadata.models.Metrics;
import com.huawei.cdc.service.endpointmetrics.model.EndpointAggregateMetrics;
import com.huawei.cdc.service.endpointmetrics.model.HttpRequestMetrics;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * MetricResource class which contains APIs for getting metrics from DB and
 * inserting metrics into DB.
 *
 */
@Service
public class MetricResource implements AutoCloseable{
    
    public static final Logger log = LoggerFactory.getLogger(MetricResource.class);

    public static final String METRIC_TIME_SUFFIX = "_TIME";

    public static final String METRIC_STATUS_CODE_SUFFIX = "_CODE";

    private final JPARepository<Metrics, Integer> metricsRepository;

    private final JPARepository<IdGenerator, Integer> idGeneratorRepository;

    private final EntityManager entityManager;
    
    /**
     * Opens its own EntityManager rather than using a container-managed one. All reads and writes
     * in this instance share it, and close() releases it.
     */
    public MetricResource() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        entityManager = dbEntityManager.getEntityManager();
        metricsRepository = new JPARepository<Metrics, Integer>(Metrics.class, entityManager);
        idGeneratorRepository = new JPARepository<IdGenerator, Integer>(IdGenerator.class, entityManager);
    }
    
    /**
     * The "#" pattern prints no fraction digits and rounds to a whole number with DecimalFormat's
     * default HALF_EVEN mode. For example, 42.0 gives "42" and 2.5 gives "2".
     */
    private static String trimTrailingZeros(Object o) {
        DecimalFormat formatter = new DecimalFormat("#");
        return formatter.format(o);
    }

    /**
     * getOverallPerformanceSummary method called by controller for getting metrics
     * summary of all API and stroting the data in EndpointAggregateMetrics object.
     *
     * @return
     */
    public EndpointAggregateMetrics getOverallPerformanceSummary() {
        EndpointAggregateMetrics endpointAggregateMetrics = new EndpointAggregateMetrics();
        // Counts distinct batch ids. Each recorded request writes a _TIME row and a _CODE row
        // under one batch id, so this equals the number of requests.
        Long recordCount = getRecordCount();
        endpointAggregateMetrics.setCount(trimTrailingZeros(recordCount));

        // With no rows, only the count "0" is set and the other fields keep their defaults. This
        // also keeps setAggregates from calling getAsDouble on an empty min or max.
        if (recordCount != 0) {
            endpointAggregateMetrics.setUri(getInvokedUris().toString());
            endpointAggregateMetrics.setInstance(getInstances().toString());
            endpointAggregateMetrics.setMethod(getMethods().toString());
            List<Double> responseTimes = getLatencies();
            setAggregates(endpointAggregateMetrics, responseTimes, recordCount);
            List<Double> responseStatusCodes = getResponseStatusCodes();
            setStatusCodes(endpointAggregateMetrics, responseStatusCodes);
            endpointAggregateMetrics.setTimestamp(LocalDateTime.now());
        }
        return endpointAggregateMetrics;
    }

    /**
     * getEachEndpointSummary method called by controller for getting metrics
     * summary of each monitored API and stroting the data in EndpointAggregateMetrics objects.
     *
     * @return
     */
    public List<EndpointAggregateMetrics> getEachEndpointSummary() {
        List<EndpointAggregateMetrics> metrics = new ArrayList<>();
        // One summary per configured metric name, including names that have no recorded rows yet.
        List<String> metricNames = MonitoredUris.getMetricNames();
        metricNames.stream().forEach(name -> {
            EndpointAggregateMetrics s = getEndpointAggregateMetrics(name);
            if (s != null)
                metrics.add(s);
        });
        return metrics;
    }

    /**
     * getEndpointSummary method called by controller for getting metrics summary of
     * particular API and stroting the data in EndpointAggregateMetrics object.
     *
     * @param uri
     *            which is passed as argument from controller.
     * @param methodType
     *            which is passed as argument from controller.
     * @return endpointAggregateMetrics object which is returned as response to
     *         controller.
     * @see EndpointAggregateMetrics
     */
    public EndpointAggregateMetrics getEndpointSummary(final String uri, final String methodType) {
        // Returns KEY_NOT_FOUND when the URI and method match no configured pattern, including for
        // methods other than POST, DELETE, GET and PUT.
        String metricNamePrefix = MonitoredUris
                .getMetricNameFromUri(uri, methodType);
        if (!metricNamePrefix.equals(MonitoredUris.KEY_NOT_FOUND)) {
            return getEndpointAggregateMetrics(metricNamePrefix);
        }

        // An unmonitored URI gets an object with only the URI set, echoing the caller's input.
        EndpointAggregateMetrics m = new EndpointAggregateMetrics();
        m.setUri(uri);
        return m;
    }

    /**
     * getEndpointAggregateMetrics method which perform operations over DB.
     *
     * @param metricNamePrefix
     *            which is passed as argument.
     * @return endpointAggregateMetrics object which is returned as response.
     */
    
    public EndpointAggregateMetrics getEndpointAggregateMetrics(final String metricNamePrefix) {
        EndpointAggregateMetrics endpointAggregateMetrics = new EndpointAggregateMetrics();
        // Writes store each request under prefix + "_TIME" and prefix + "_CODE". Reads must use
        // the same suffixes to find those rows.
        String metricNameTime = getMetricNameWithTimeSuffixed(metricNamePrefix);
        String metricNameCode = getMetricNameWithStatusSuffixed(metricNamePrefix);
        // Counts only the _TIME rows, one per request. This count is the divisor for the average.
        Long recordCount = getRecordCount(metricNameTime);
        // With no rows, the configured URI pattern is reported instead of invoked URIs, and the
        // aggregates are skipped because min and max would be empty.
        if (recordCount == 0) {
            endpointAggregateMetrics.setUri(MonitoredUris.getMetricNamesAndUri().get(metricNamePrefix));
            return endpointAggregateMetrics;
        }
        endpointAggregateMetrics.setCount(trimTrailingZeros(recordCount));
        endpointAggregateMetrics.setInstance(getInstances(metricNameTime).toString());
        endpointAggregateMetrics.setMethod(getMethods(metricNameTime).toString());
        endpointAggregateMetrics.setUri(getInvokedUris(metricNameTime).toString());
        List<Double> responseTimes = getLatencies(metricNameTime);
        setAggregates(endpointAggregateMetrics, responseTimes, recordCount);
        endpointAggregateMetrics.setTimestamp(LocalDateTime.now());
        List<Double> responseStatusCodes = getResponseStatusCodes(metricNameCode);
        setStatusCodes(endpointAggregateMetrics, responseStatusCodes);
        return endpointAggregateMetrics;
    }

    /**
     * getRecordCount method to get count of total metrics from DB.
     *
     * @return
     */
    
    public Long getRecordCount() {
        String recordCount = "select count(distinct(m.batchId)) from Metrics m";
        Long count = (Long) callNativeQueryForSingleResult(recordCount);
        return count;
    }

    /**
     * getRecordCount method to get count of metrics based on particular uri name
     * from DB.
     *
     * @param metricKey
     * @return
     */
    
    public Long getRecordCount(String metricKey) {
        String bindVariable = "metricName";
        // The metric name is passed as a bound parameter, not concatenated into the query text.
        String recordCount = "select count(m.metricName) from Metrics m where m.metricName = :" + bindVariable; 
        Long count = (Long) callNativeQueryForSingleResult(recordCount, bindVariable, metricKey);
        return count;
    }

    /**
     * getInstances method to get instances of all metrics from DB.
     *
     * @return
     */
    
    public List<String> getInstances() {
        String sqlCategory = "select distinct(m.category) from Metrics m";
        List<Object> categoriesRaw = callNativeQueryForResultList(sqlCategory);
        // Null categories are dropped. An empty-string instance, stored when the host address
        // could not be read, is kept.
        List<String> instances = categoriesRaw.parallelStream()
                .filter(e -> e != null)
                .map(Object::toString)
                .collect(Collectors.toList());
        return instances;
    }

    /**
     * getInstances method to get instances based on particular uri name
     * from DB.
     *
     * @param metricKey
     * @return
     */
    
    public List<String> getInstances(String metricKey) {
        String bindVariable = "metricName";
        String sqlCategory = "select distinct(m.category) from Metrics m where m.metricName = :" + bindVariable;
        List<Object> categoriesRaw = callNativeQueryForResultList(sqlCategory, bindVariable, metricKey);
        List<String> instances = categoriesRaw.parallelStream()
                .filter(e -> e != null)
                .map(Object::toString)
                .collect(Collectors.toList());
        return instances;
    }

    /**
     * getMethods method to get methods of all metrics from DB.
     *
     * @return
     */
    
    public List<String> getMethods() {
        String sqlSubCategory = "select distinct(m.subCategory) from Metrics m";
        List<Object> subCategoriesRaw = callNativeQueryForResultList(sqlSubCategory);
        List<String> methods = subCategoriesRaw.stream()
                .filter(e -> e != null)
                .map(Object::toString)
                .collect(Collectors.toList());
        return methods;
    }

    /**
     * getMethods method to get methods of metrics based on particular uri name from
     * DB.
     *
     * @param metricKey
     * @return
     */
    
    public List<String> getMethods(String metricKey) {
        String bindVariable = "metricName";
        String sqlSubCategory = "select distinct(m.subCategory) from Metrics m where m.metricName = :" + bindVariable;
        List<Object> subCategoriesRaw = callNativeQueryForResultList(sqlSubCategory, bindVariable, metricKey);
        List<String> methods = subCategoriesRaw.parallelStream()
                .filter(e -> e != null)
                .map(Object::toString)
                .collect(Collectors.toList());
        return methods;
    }

    /**
     * getLatencies method to get responseTimes of all metrics from DB.
     *
     * @return
     */
    
    public List<Double> getLatencies() {
        String sqlValues = "select m.value from Metrics m where m.metricName like '%" + METRIC_TIME_SUFFIX + "'";
        List<Object> responseTimesRaw = callNativeQueryForResultList(sqlValues);
        // Values are stored as strings. A row whose value is not numeric makes parseDouble throw
        // NumberFormatException, and the whole summary fails.
        List<Double> latencies = responseTimesRaw.parallelStream().filter(e -> e != null).map(m -> {
            return Double.parseDouble((String) m);
        }).collect(Collectors.toList());

        return latencies;
    }

    /**
     * getLatencies method to get responseTimes of metrics based on particular uri
     * name from DB.
     *
     * @param metricKey
     * @return
     */
    
    public List<Double> getLatencies(String metricKey) {
        String bindVariable = "metricName";
        String sqlValues = "select m.value from Metrics m where m.metricName = :" + bindVariable;
        List<Object> responseTimesRaw = callNativeQueryForResultList(sqlValues, bindVariable, metricKey);
        List<Double> latencies = responseTimesRaw.parallelStream().filter(e -> e != null).map(m -> {
            return Double.parseDouble((String) m);
        }).collect(Collectors.toList());

        return latencies;
    }

    /**
     * getResponseStatusCodes method to get responseStatusCodes of all metrics from
     * DB.
     *
     * @return
     */
    
    public List<Double> getResponseStatusCodes() {
        String sqlStatus = "select m.value from Metrics m where m.metricName like '%" + METRIC_STATUS_CODE_SUFFIX + "'";
        List<Object> responseStatusRaw = callNativeQueryForResultList(sqlStatus);

        // Status codes are stored as strings, for example "200", and parsed back to doubles here.
        List<Double> statusCodes = responseStatusRaw.parallelStream().filter(e -> e != null).map(m -> {
            return Double.parseDouble((String) m);
        }).collect(Collectors.toList());

        return statusCodes;
    }

    /**
     * getResponseStatusCodes method to get responseStatusCodes of metrics based on
     * particular uri name from DB.
     *
     * @param metricKey
     * @return
     */
    
    public List<Double> getResponseStatusCodes(String metricKey) {
        String bindVariable = "metricName";
        String sqlStatus = "select m.value from Metrics m where m.metricName = :" + bindVariable;
        List<Object> responseStatusRaw = callNativeQueryForResultList(sqlStatus, bindVariable, metricKey);

        List<Double> statusCodes = responseStatusRaw.parallelStream().filter(e -> e != null).map(m -> {
            return Double.parseDouble((String) m);
        }).collect(Collectors.toList());

        return statusCodes;
    }

    /**
     * getInvokedUris method to get invokedUris of all metrics from DB.
     *
     * @return
     */
    
    public List<String> getInvokedUris() {
        String sqlProperties = "select distinct(m.properties) from Metrics m";
        List<Object> propertiesRaw = callNativeQueryForResultList(sqlProperties);
        List<String> uris = propertiesRaw.parallelStream()
                .filter(e -> e != null)
                .map(Object::toString)
                .collect(Collectors.toList());
        return uris;
    }

    /**
     * getInvokedUris method to get invokedUris of all metrics for particular uri
     * name from DB.
     *
     * @param metricKey
     * @return
     */
    
    public List<String> getInvokedUris(String metricKey) {
        String bindVariable = "metricName";
        String sqlProperties = "select distinct(m.properties) from Metrics m where m.metricName = :" + bindVariable;
        List<Object> propertiesRaw = callNativeQueryForResultList(sqlProperties, bindVariable, metricKey);
        List<String> uris = propertiesRaw.parallelStream()
                .filter(e -> e != null)
                .map(Object::toString)
                .collect(Collectors.toList());
        return uris;
    }
    
    /**
     * setStatusCodes method to set statusCodes like 1xx,2xx,...
     *
     * @param endpointAggregateMetrics
     *            which is EndpointAggregateMetrics object.
     * @param responseStatusCodes
     * @see EndpointAggregateMetrics
     */
    private void setStatusCodes(EndpointAggregateMetrics endpointAggregateMetrics, List<Double> responseStatusCodes) {
        // Counters are Double so trimTrailingZeros prints "3" rather than "3.0". Any code outside
        // 100–499, including below 100 or 600 and above, is counted as 5xx.
        Double response1xx = 0.0, response2xx = 0.0, response3xx = 0.0, response4xx = 0.0, response5xx = 0.0;

        for (Double responseCode : responseStatusCodes) {
            if (responseCode >= 100 && responseCode < 200) {
                response1xx++;
            } else if (responseCode >= 200 && responseCode < 300) {
                response2xx++;
            } else if (responseCode >= 300 && responseCode < 400) {
                response3xx++;
            } else if (responseCode >= 400 && responseCode < 500) {
                response4xx++;
            } else {
                response5xx++;
            }
        }
        endpointAggregateMetrics.setResponse1xx(trimTrailingZeros(response1xx));
        endpointAggregateMetrics.setResponse2xx(trimTrailingZeros(response2xx));
        endpointAggregateMetrics.setResponse3xx(trimTrailingZeros(response3xx));
        endpointAggregateMetrics.setResponse4xx(trimTrailingZeros(response4xx));
        endpointAggregateMetrics.setResponse5xx(trimTrailingZeros(response5xx));
    }

    private void setAggregates(EndpointAggregateMetrics endpointAggregateMetrics, List<Double> latencies,
            Long recordCount) {
        // Latencies are whole milliseconds, as cut by the filter. Example: 120, 80 and 400 ms with
        // a count of 3 give a sum of 600, an average of 200 ms and "0.200"; min is "0.080" and max
        // is "0.400".
        double sum = latencies.parallelStream().mapToDouble(Double::doubleValue).sum();
        OptionalDouble max = latencies.parallelStream().mapToDouble(Double::doubleValue).max();
        OptionalDouble min = latencies.parallelStream().mapToDouble(Double::doubleValue).min();
        // The divisor is recordCount rather than latencies.size(), so the average relies on there
        // being one time row per counted record.
        double avg = sum / recordCount;
        // convertion milliseconds -----> seconds
        endpointAggregateMetrics.setAverage(String.format("%.3f", avg / 1000) + "");
        endpointAggregateMetrics.setMin(String.format("%.3f", min.getAsDouble() / 1000) + "");
        endpointAggregateMetrics.setMax(String.format("%.3f", max.getAsDouble() / 1000) + "");
    }
    
    /**
     * writeEndpointMetricsToDB method to write metrics after computations of
     * responseTime and responseCode.
     *
     * @param httpRequestMetrics
     *            which is being passed.
     */
    public void writeEndpointMetricsToDB(final HttpRequestMetrics httpRequestMetrics) {
        String metricsKey =
                MonitoredUris.getMetricNameFromUri(httpRequestMetrics.getUri(), httpRequestMetrics.getMethod());
        IdGenerator idGenerator = new IdGenerator();
        // Every batch id comes from the sequence named "Metrics_Sequence". Both rows of one
        // request share that id.
        idGenerator.setFeatureName("Metrics_Sequence");
        Integer batchId;
        // The id save runs its own begin/commit on the shared EntityManager. A second begin while
        // a transaction is active throws IllegalStateException, so id generation is serialised
        // here. The inserts below run inside this lock too.
        synchronized (this) {
            batchId = getNextBatchIdSequence(idGenerator);
            // Time and code are written in separate transactions, time first. If the second insert
            // fails, a _TIME row stays without its _CODE partner.
            writeResponseTime(httpRequestMetrics, metricsKey, batchId);
            writeResponseCode(httpRequestMetrics, metricsKey, batchId);
        }
    }

    /**
     *
     * writeResponseTime method to write responseTime metric after computations.
     *
     * @param httpRequestMetrics
     *            which is being passed.
     * @param key
     * @param batchId
     */
    
    private void writeResponseTime(final HttpRequestMetrics httpRequestMetrics, String key, Integer batchId) {
        Metrics timeMetrics = initializeCommonProps(httpRequestMetrics, getMetricNameWithTimeSuffixed(key), batchId);
        // Latency is stored as text and read back with Double.parseDouble in getLatencies.
        timeMetrics.setValue(httpRequestMetrics.getLatency() + "");
        timeMetrics.setUnit("seconds");
        insert(timeMetrics);
    }

    /**
     *
     * writeResponseCode method to write responseCode metric after computations.
     * @param httpRequestMetrics
     *            which is being passed.
     * @param key
     * @param batchId
     */

    private void writeResponseCode(final HttpRequestMetrics httpRequestMetrics, String key, Integer batchId) {
        Metrics codeMetrics = initializeCommonProps(httpRequestMetrics, getMetricNameWithStatusSuffixed(key), batchId);
        // The HTTP status is stored as text and bucketed by setStatusCodes when read.
        codeMetrics.setValue(httpRequestMetrics.getStatus() + "");
        codeMetrics.setUnit("int");
        insert(codeMetrics);
    }
    
    /**
     *
     * initializeCommonProps method to initialize metrics with required data for
     * metric insertion and returns metric object.
     *
     * @param httpRequestMetrics
     *            which is being passed.
     * @param key
     * @param batchId
     * @return
     */
    private Metrics initializeCommonProps(final HttpRequestMetrics httpRequestMetrics, String key, Integer batchId) {
        Metrics metrics = new Metrics();
        metrics.setCreateDate(LocalDateTime.now());
        metrics.setBatchId(batchId);
        metrics.setMetricName(key);
        metrics.setCategory(httpRequestMetrics.getInstance());
        metrics.setSubCategory(httpRequestMetrics.getMethod());
        metrics.setProperties(httpRequestMetrics.getUri());
        return metrics;
    }

    private Object callNativeQueryForSingleResult(String sql) {
        return metricsRepository.runNativeQuery(sql);
    }

    private Object callNativeQueryForSingleResult(String sql, String bindVariable, String value) {
        return metricsRepository.runNativeQuery(sql, bindVariable, value);
    }

    private List<Object> callNativeQueryForResultList(String sql) {
        return metricsRepository.runNativeQueryList(sql);
    }

    private List<Object> callNativeQueryForResultList(String sql, String bindVariable, String value) {
        return metricsRepository.runNativeQueryList(sql, bindVariable, value);
    }
    
    /**
     * getNextBatchIdSequence method to get batchId sequence from IdGeneratorRepository.
     *
     * @param idGenerator
     *            Object of idGenerator is being passed.
     * @return batchId sequence.
     */
    private Integer getNextBatchIdSequence(IdGenerator idGenerator) {
        // The new IdGenerator row is committed before the sequence value is read, so the id exists
        // before any metric row uses it.
        beginTransaction();
        try {
            idGenerator = idGeneratorRepository.save(idGenerator);
            commitTransaction();
        } catch (RuntimeException e) {
            rollbackTransaction();
            throw e;
        }
        return idGenerator.getBatchIdSequence();
    }

    /**
     *
     * insert method to insert metrics into Metric table.
     *
     * @param metrics
     *            which is being passed and it is persisted to DB.
     */
    private void insert(Metrics metrics) {
        beginTransaction();
        try {
            metricsRepository.save(metrics);
            commitTransaction();
        } catch (RuntimeException e) {
            rollbackTransaction();
            throw e;
        }
    }

    private void beginTransaction() {
        entityManager.getTransaction().begin();
    }

    private void commitTransaction() {
        entityManager.getTransaction().commit();
    }

    private void rollbackTransaction() {
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
    }

    private String getMetricNameWithTimeSuffixed(String metricsKey) {
        return metricsKey + METRIC_TIME_SUFFIX;
    }

    private String getMetricNameWithStatusSuffixed(String metricsKey) {
        return metricsKey + METRIC_STATUS_CODE_SUFFIX;
    }
    
    @Override
    public void close() {
        // The isOpen check makes a second close() a no-op. clear() detaches managed entities
        // before the EntityManager closes.
        if(entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }
    }
}
