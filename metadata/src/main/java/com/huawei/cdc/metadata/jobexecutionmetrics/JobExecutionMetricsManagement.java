/*
 * Reads and writes job execution metrics and looks up connections, job definitions and job
 * executions, all through one shared JPA EntityManager and four repositories built on it. Most
 * read methods first clear the persistence context and then run a Criteria query, so each call
 * sees current database rows and any entity returned by an earlier call becomes detached. Write
 * methods wrap their work in a begin/commit pair and roll back in a finally block if the
 * transaction is still active. Metric rows are keyed by execution id plus metric name, and updates
 * take a pessimistic write lock on that key before changing the row.
 */
package com.huawei.cdc.metadata.jobexecutionmetrics;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobDetailMetric;
import com.huawei.cdc.metadata.models.CdcJobDetailMetricIds;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.CdcJobExecutionLog;
import com.huawei.cdc.metadata.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutionMetricsManagement implements AutoCloseable {

    public static final Logger log = LoggerFactory.getLogger(JobExecutionMetricsManagement.class);
    /**
     * All four repositories wrap the same entityManager, so a clear, transaction or close on it
     * affects every repository at once.
     */
    private final JPARepository<CdcJobDetailMetric, Integer> jobExecutionMetricRepository;
    private final JPARepository<CdcJobExecution, Integer> cdcJobExecutionRepository;
    private final JPARepository<CdcJobDefinition, Integer> cdcJobDefinitionRepository;
    private final JPARepository<CdcConnection, Integer> cdcConnectionRepository;
    private final EntityManager entityManager;
    /**
     * Entity attribute holding the metric or job definition name, used in several filters and in
     * the ordering of metric lists.
     */
    private static final String NAME = "name";

    public JobExecutionMetricsManagement() {
        // The instance owns this EntityManager until close() is called; it is not thread-confined,
        // and only persistMetrics synchronizes.
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        this.entityManager = dbEntityManager.getEntityManager();
        this.jobExecutionMetricRepository = new JPARepository<>(CdcJobDetailMetric.class, entityManager);
        this.cdcJobExecutionRepository = new JPARepository<>(CdcJobExecution.class, entityManager);
        this.cdcJobDefinitionRepository = new JPARepository<>(CdcJobDefinition.class, entityManager);
        this.cdcConnectionRepository = new JPARepository<>(CdcConnection.class, entityManager);
    }

    private void commitTransaction() {
        this.entityManager.getTransaction().commit();
    }

    private void beginTransaction() {
        this.entityManager.getTransaction().begin();
    }

    /**
     * After a successful commit the transaction is no longer active, so in the finally blocks this
     * only acts when an exception left the transaction open.
     */
    private void rollbackIfActive() {
        if (this.entityManager.getTransaction().isActive()) {
            this.entityManager.getTransaction().rollback();
        }
    }

    /**
     * Counts CdcJobExecutionLog rows whose executionId equals submissionId; the count is 0, never
     * null, when no rows match.
     */
    public Long getLogCount(int submissionId) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteriaQuery = criteriaBuilder.createQuery(Long.class);
        Root<CdcJobExecutionLog> from = criteriaQuery.from(CdcJobExecutionLog.class);
        criteriaQuery.select(criteriaBuilder.count(from));
        criteriaQuery.where(criteriaBuilder.equal(from.get("executionId"), submissionId));
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * AVG over no matching Heartbeat rows yields null, which is reported as "0"; otherwise the
     * database's average is returned in its own string form.
     */
    public String getAverageInstSourceToSinkLag(int submissionId) {
        String bindVariable = "submissionId";
        String sql = "select AVG(e.totalLag) from Heartbeat e where e.submissionId = :" + bindVariable;
        Object lag = cdcJobExecutionRepository.runNativeQuery(sql, bindVariable, submissionId);
        if (lag == null) {
            return "0";
        }
        return lag.toString();
    }

    /**
     * Builds "job---connectorId---submissionId", for example ("orders", "42", true) with source
     * connector 7 gives "orders---7---42"; a false flag takes the target connector instead, and an
     * unknown job name gives null.
     */
    public String getSourceConnectorName(String jobName, String submissionId, boolean isSource) {
        CdcJobDefinition cdcJobDefinition = getJobDefinition(jobName);
        if (cdcJobDefinition == null) {
            return null;
        }
        Integer connectorId;
        if (isSource) {
            connectorId = cdcJobDefinition.getSourceConnectorId();
        } else {
            connectorId = cdcJobDefinition.getTargetConnectorId();
        }
        return jobName + "---" + connectorId + "---" + submissionId;
    }

    public String getSourceConnectorName(String jobName, String submissionId) {
        return getSourceConnectorName(jobName, submissionId, true);
    }

    public List<CdcConnection> getAllConnections() {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);

        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);
        return cdcConnectionRepository.getResultList(selectQuery).orElse(null);
    }

    /**
     * Upserts every entry of metricsMap as a metric row of the submission. The special
     * "createDate" entry is not stored as a metric; it is used as the create date of newly
     * inserted rows. For example, with {a=1, b=2, createDate=t} and only row a stored, a is
     * updated to "1" and b is inserted with create date t.
     */
    public void persistMetrics(Map<String, Object> metricsMap, Integer submissionId) {
        // The TreeMap gives ascending key order, and the existing rows come back sorted by name,
        // so both loops take row locks in ascending name order.
        TreeMap<String, Object> sortedMetricsMap = new TreeMap<>();
        sortedMetricsMap.putAll(metricsMap);
        entityManager.clear();
        // Locks on this instance, so two threads sharing the object do not interleave the read,
        // update and insert steps on the shared EntityManager.
        synchronized (this) {
            List<CdcJobDetailMetric> metrics = this.getJobExecutionMetrics(submissionId);
            // A missing createDate gives null here; a value that is not a LocalDateTime throws
            // ClassCastException before any transaction starts.
            LocalDateTime createDate = (LocalDateTime)sortedMetricsMap.get("createDate");
            sortedMetricsMap.remove("createDate");
            beginTransaction();
            try {
            // update the metrics that already exist
            for (CdcJobDetailMetric metric : metrics) {
                // Only names present in the incoming map are touched; stored metrics absent from
                // the map keep their old value.
                if (sortedMetricsMap.containsKey(metric.getNAME())) {
                    CdcJobDetailMetricIds jobDetailMetricIds = new CdcJobDetailMetricIds(submissionId, metric.getNAME());
                    // The returned entity is not used; the call only acquires a write lock on the
                    // row with this key until commit.
                    entityManager.find(CdcJobDetailMetric.class, jobDetailMetricIds, LockModeType.PESSIMISTIC_WRITE);
                    // String.valueOf stores a null map value as the text "null".
                    metric.setValue(String.valueOf(sortedMetricsMap.get(metric.getNAME())));
                    metric.setUpdateDate(LocalDateTime.now());
                    jobExecutionMetricRepository.update(metric);
                    // Removing the name leaves only unseen names in the map, which the insert loop
                    // below turns into new rows.
                    sortedMetricsMap.remove(metric.getNAME());
                }
            }
            // Updates are committed before inserts begin, so a failure during the inserts rolls
            // back only the inserts and the updates stay saved.
            commitTransaction();
            beginTransaction();
            // insert the remaining ones as new metrics
            for (Map.Entry<String, Object> metric : sortedMetricsMap.entrySet()) {
                CdcJobDetailMetric newMetric = new CdcJobDetailMetric();
                CdcJobDetailMetricIds jobDetailMetricIds = new CdcJobDetailMetricIds(submissionId, metric.getKey());
                entityManager.find(CdcJobDetailMetric.class, jobDetailMetricIds, LockModeType.PESSIMISTIC_WRITE);
                newMetric.setJobExecutionId(submissionId);
                newMetric.setNAME(metric.getKey());
                newMetric.setValue(String.valueOf(metric.getValue()));
                newMetric.setCreateDate(createDate);
                newMetric.setUpdateDate(LocalDateTime.now());
                jobExecutionMetricRepository.save(newMetric);
            }
            commitTransaction();
            } finally {
                rollbackIfActive();
            }
        }
    }

    /**
     * Returns the connection whose id matches, or null when none matches.
     */
    public CdcConnection getConnectionDetails(Integer sourceConnectionId) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("id"), sourceConnectionId));
        Optional<CdcConnection> result = cdcConnectionRepository.getSingleResult(selectQuery);
        return result.orElse(null);

    }

    public CdcJobDefinition getJobDefinition(String jobName) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);
        CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);
        // jobName is trimmed before matching, so it must not be null; surrounding spaces in the
        // argument do not prevent a match.
        selectQuery.where(criteriaBuilder.equal(from.get(NAME), jobName.trim()));
        return cdcJobDefinitionRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Same as the instant lag average but over HeartbeatHistory rows; no rows gives "0".
     */
    public String getAverageHistSourceToSinkLag(int submissionId) {
        String bindVariable = "submissionId";
        String sql = "select AVG(e.totalLag) from HeartbeatHistory e where e.submissionId = :" + bindVariable;
        Object lag = cdcJobExecutionRepository.runNativeQuery(sql, bindVariable, submissionId);
        if (lag == null) {
            return "0";
        }
        return lag.toString();
    }

    public CdcJobExecution getCdcJobExecution(int submissionId) {
       entityManager.clear();
       CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
       CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
       Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);

       CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
       selectQuery.where(criteriaBuilder.equal(from.get("id"), submissionId));

       // Null when no execution has this id.
       return cdcJobExecutionRepository.getSingleResult(selectQuery).orElse(null);
    }

    public List<CdcJobExecution> getCdcJobExecutions() {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
        return cdcJobExecutionRepository.getResultList(selectQuery).orElse(null);
     }

    /**
     * Requires that the execution with the metric's jobExecutionId exists; otherwise execution is
     * null and reading its create date throws NullPointerException before anything is saved.
     */
    public CdcJobDetailMetric saveJobExecutionMetrics(CdcJobDetailMetric cdcJobDetailMetric) {
        CdcJobExecution execution = getCdcJobExecution(cdcJobDetailMetric.getJobExecutionId());
        // The metric's create date is taken from its execution, not from the current time, while
        // update and insert times are set to now.
        cdcJobDetailMetric.setCreateDate(execution.getCreateDate());
        cdcJobDetailMetric.setUpdateDate(LocalDateTime.now());
        cdcJobDetailMetric.setInsertTime(LocalDateTime.now());
        beginTransaction();
        try {
            cdcJobDetailMetric = jobExecutionMetricRepository.save(cdcJobDetailMetric);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
        return cdcJobDetailMetric;
    }

    /**
     * Returns all metrics of one execution sorted by name, and an empty list rather than null when
     * the repository yields nothing.
     */
    public List<CdcJobDetailMetric> getJobExecutionMetrics(int submissionId) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        criteriaQuery.orderBy(criteriaBuilder.asc(from.get(NAME)));
        CriteriaQuery<CdcJobDetailMetric> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"), submissionId));
        Optional<List<CdcJobDetailMetric>> result = jobExecutionMetricRepository.getResultList(selectQuery);
        return result.orElse(new ArrayList<>());
    }

    /**
     * Builds up to three top entries for each of three metrics (duration, historical lag, data
     * processed), filtered by createDate between startTime and endTime only when both strings are
     * non-empty. Both strings must be non-null, since isEmpty is called on them.
     */
    public Map<String, Object> getTopJobsMetrics(String startTime, String endTime) {
        entityManager.clear();
        Map<String, Object> jobMonitorMetricMap = new HashMap<>();

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        // select, lagSelectQuery and dataSelectQuery are all the same CriteriaQuery object,
        // because select returns the query it is called on; each later where call replaces the
        // previous filter, so each query must run before the next filter is set.
        CriteriaQuery<CdcJobDetailMetric> select = criteriaQuery.select(from);
        CriteriaQuery<CdcJobDetailMetric> lagSelectQuery = criteriaQuery.select(from);
        CriteriaQuery<CdcJobDetailMetric> dataSelectQuery = criteriaQuery.select(from);

        // for longest running job
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            select.where(criteriaBuilder.between(from.get("createDate"), DateTimeUtil.converttoDatetime(startTime), DateTimeUtil.converttoDatetime(endTime)), criteriaBuilder.equal(from.get("name"), "Job Execution Duration"));
        } else {
            select.where(criteriaBuilder.equal(from.get("name"), "Job Execution Duration"));
        }

        // Metric values are strings, so they are left-padded with zeros to 30 characters to make
        // text order match number order for non-negative whole numbers: "900" and "1200" become
        // "0…0900" and "0…1200", so 1200 sorts above 900 in descending order.
        Expression<String> orderByValue = criteriaBuilder.function("lpad", String.class,
                from.get("value"), criteriaBuilder.literal(30), criteriaBuilder.literal("0"));
        Order order = criteriaBuilder.desc(orderByValue);
        select.orderBy(order);

        // getMaxResultList limits the result to the first 3 rows of the ordered query.
        List<CdcJobDetailMetric> result = jobExecutionMetricRepository.getMaxResultList(select, 3).orElse(null);
        // The three processData calls each add one key to the same map, and the last assignment
        // holds all three.
        jobMonitorMetricMap = processData(result, "top-jobs-execution-duration", "Job Execution Duration", jobMonitorMetricMap, "milliseconds");

        // for lagging job
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            lagSelectQuery.where(criteriaBuilder.between(from.get("createDate"),
                    DateTimeUtil.converttoDatetime(startTime),
                    DateTimeUtil.converttoDatetime(endTime)),
                    criteriaBuilder.equal(from.get("name"),
                    "Average source to target heartbeat lag (historical)"));
        } else {
            lagSelectQuery.where(criteriaBuilder.equal(from.get("name"),
                    "Average source to target heartbeat lag (historical)"));
        }

        lagSelectQuery.orderBy(order);

        result = jobExecutionMetricRepository.getMaxResultList(lagSelectQuery, 3).orElse(null);

        // Rows are selected by the "(historical)" metric name but reported under the shorter label
        // passed here.
        jobMonitorMetricMap = processData(result, "top-jobs-execution-lag", "Average source to target heartbeat lag", jobMonitorMetricMap, "milliseconds");

        // for data processed
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            dataSelectQuery.where(criteriaBuilder.between(from.get("createDate"),
                    DateTimeUtil.converttoDatetime(startTime),
                    DateTimeUtil.converttoDatetime(endTime)),
                    criteriaBuilder.equal(from.get("name"),
                            "Data processed"));
        } else {
            dataSelectQuery.where(criteriaBuilder.equal(from.get("name"),
                    "Data processed"));
        }

        dataSelectQuery.orderBy(order);

        result = jobExecutionMetricRepository.getMaxResultList(dataSelectQuery, 3).orElse(null);

        jobMonitorMetricMap = processData(result, "top-jobs-data-processed", "Data processed", jobMonitorMetricMap, "bytes");

        return jobMonitorMetricMap;
    }

    /**
     * Looks up the single metric row by its two key parts, execution id and name; null when no row
     * matches.
     */
    public CdcJobDetailMetric getJobExecutionMetrics(int submissionId, String name) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        CriteriaQuery<CdcJobDetailMetric> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"), submissionId),
                criteriaBuilder.equal(from.get(NAME), name));
        return jobExecutionMetricRepository.getSingleResult(selectQuery).orElse(null);
    }

    /**
     * Updates the stored metric with the same execution id and name, or saves it as a new row when
     * none exists, in which case the save path's precondition on the execution applies.
     */
    public CdcJobDetailMetric updateJobExecutionDetailMetric(CdcJobDetailMetric cdcJobDetailMetric) {
        entityManager.clear();
        CdcJobDetailMetric oldJobDetailMetric = getJobExecutionMetrics(cdcJobDetailMetric.getJobExecutionId(),
                                                                            cdcJobDetailMetric.getNAME());
        if (oldJobDetailMetric == null) {
            return saveJobExecutionMetrics(cdcJobDetailMetric);
        }
        beginTransaction();
        try {
            CdcJobDetailMetricIds jobDetailMetricIds = new CdcJobDetailMetricIds(cdcJobDetailMetric.getJobExecutionId(),
                                                                                    cdcJobDetailMetric.getNAME());
            // Only locks the row; the entity to change is the one read above.
            entityManager.find(CdcJobDetailMetric.class, jobDetailMetricIds, LockModeType.PESSIMISTIC_WRITE);
            updateOldJobExecutionDetailMetric(oldJobDetailMetric, cdcJobDetailMetric);
            // merge reattaches the copy read before the lock; its changes are written by the
            // commit.
            oldJobDetailMetric = entityManager.merge(oldJobDetailMetric);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
        // The caller's object gets the stored timestamps copied back, but the method returns the
        // merged entity, not the argument.
        cdcJobDetailMetric.setCreateDate(oldJobDetailMetric.getCreateDate());
        cdcJobDetailMetric.setInsertTime(oldJobDetailMetric.getInsertTime());
        cdcJobDetailMetric.setUpdateDate(oldJobDetailMetric.getUpdateDate());
        return oldJobDetailMetric;
    }

    /**
     * The value is always overwritten, even with null, while category, sub category, unit and
     * description change only when the new metric supplies them.
     */
    private void updateOldJobExecutionDetailMetric(CdcJobDetailMetric oldJobDetailMetric, CdcJobDetailMetric cdcJobDetailMetric) {
        oldJobDetailMetric.setValue(cdcJobDetailMetric.getValue());
        oldJobDetailMetric.setUpdateDate(LocalDateTime.now());
        if (cdcJobDetailMetric.getCATEGORY() != null) {
            oldJobDetailMetric.setCATEGORY(cdcJobDetailMetric.getCATEGORY());
        }
        if (cdcJobDetailMetric.getSubCategory() != null) {
            oldJobDetailMetric.setSubCategory(cdcJobDetailMetric.getSubCategory());
        }
        if (cdcJobDetailMetric.getUNIT() != null) {
            oldJobDetailMetric.setUNIT(cdcJobDetailMetric.getUNIT());
        }
        if (cdcJobDetailMetric.getDescription() != null) {
            oldJobDetailMetric.setDescription(cdcJobDetailMetric.getDescription());
        }
    }

    /**
     * Matches on execution id together with metricId rather than on name; null when nothing
     * matches.
     */
    public CdcJobDetailMetric getJobExecutionMetricsSingle(int submissionId, int metricId) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        CriteriaQuery<CdcJobDetailMetric> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"), submissionId),
                criteriaBuilder.equal(from.get("metricId"), metricId));
        return jobExecutionMetricRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Filters on execution id alone, so it is meant for an execution with one metric row; the
     * repository's getSingleResult decides what happens when there are several.
     */
    public CdcJobDetailMetric getJobExecutionMetricsSubId(int submissionId) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        CriteriaQuery<CdcJobDetailMetric> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"), submissionId));
        return jobExecutionMetricRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Sets the update time to now and hands the whole entity to the repository's update inside its
     * own transaction; no lock is taken and no existing row is read first.
     */
    public CdcJobDetailMetric updateJobExecutionMetric(CdcJobDetailMetric cdcJobDetailMetric) {
        cdcJobDetailMetric.setUpdateDate(LocalDateTime.now());
        beginTransaction();
        try {
            cdcJobDetailMetric = jobExecutionMetricRepository.update(cdcJobDetailMetric);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
        return cdcJobDetailMetric;
    }

    /**
     * Builds the condition name = object name AND jobExecutionId = object execution id, which
     * picks out at most the one row with that key.
     */
    private Predicate generateAndPredicate(CdcJobDetailMetric object, Root<CdcJobDetailMetric> rootObject) {

        Predicate name = entityManager.getCriteriaBuilder().equal(rootObject.get(NAME), object.getNAME());
        Predicate jobExecutionId = entityManager.getCriteriaBuilder().equal(rootObject.get("jobExecutionId"), object.getJobExecutionId());
        return entityManager.getCriteriaBuilder().and(name, jobExecutionId);

    }

    /**
     * A bulk Criteria delete goes straight to the database and skips the persistence context,
     * which is cleared first so no managed copy of the deleted row remains.
     */
    public void deleteJobExecutionMetric(CdcJobDetailMetric cdcJobDetailMetric) {
        entityManager.clear();
        beginTransaction();
        try {
            CriteriaDelete<CdcJobDetailMetric> deleteCriteria = entityManager.getCriteriaBuilder().createCriteriaDelete(CdcJobDetailMetric.class);
            Root<CdcJobDetailMetric> rootObject = deleteCriteria.from(CdcJobDetailMetric.class);
            deleteCriteria.where(generateAndPredicate(cdcJobDetailMetric, rootObject));
            entityManager.createQuery(deleteCriteria).executeUpdate();
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
    }

    /**
     * Closing is skipped if the manager is already closed; after it closes, every other method of
     * this instance fails because they all use the same manager.
     */
    @Override
    public void close() throws Exception {
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }

    }

    /**
     * Puts an empty string under metricKey when there are no rows, otherwise a list with one map
     * per row holding the execution id, the value under metricName, and the unit. It changes
     * resultMap in place and returns that same map.
     */
    private Map<String, Object> processData
            (List<CdcJobDetailMetric> jobMetrics,
             String metricKey,
             String metricName,
             Map<String, Object> resultMap, String unit) {
        if (null == jobMetrics || jobMetrics.isEmpty()) {
            resultMap.put(metricKey, "");
        } else {
            List<Map<String, Object>> topJobsMetrics = new ArrayList<>();
            for (CdcJobDetailMetric metrics : jobMetrics) {
                Map<String, Object> values = new HashMap<>();
                values.put("submission-id", metrics.getJobExecutionId());
                values.put(metricName, metrics.getValue());
                values.put("unit", unit);
                topJobsMetrics.add(values);
            }
            resultMap.put(metricKey, topJobsMetrics);
        }
        return resultMap;
    }

    /**
     * Same filter as the metric list by execution id, but the id arrives as a String, no ordering
     * is applied, and the result may be null instead of empty.
     */
    public List<CdcJobDetailMetric> getJobPauseAttributeDetailById(String submissionId) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        CriteriaQuery<CdcJobDetailMetric> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"), submissionId));
        return jobExecutionMetricRepository.getResultList(selectQuery).orElse(null);
    }

    public List<CdcJobDetailMetric> getAllJobDetailMetrics() {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDetailMetric> criteriaQuery = criteriaBuilder.createQuery(CdcJobDetailMetric.class);
        Root<CdcJobDetailMetric> from = criteriaQuery.from(CdcJobDetailMetric.class);
        CriteriaQuery<CdcJobDetailMetric> selectQuery = criteriaQuery.select(from);
        return jobExecutionMetricRepository.getResultList(selectQuery).orElse(null);
    }

    /**
     * Returns every execution that uses the given connection as its source or its target
     * connector.
     */
    public List<CdcJobExecution> getAllLinkedJobExecutions(CdcConnection oldCdcConnection) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
        Predicate targetConnectorIdPredicate = entityManager.getCriteriaBuilder().equal(from.get("targetConnectorId"), oldCdcConnection.getId());
        Predicate sourceConnectorIdPredicate = entityManager.getCriteriaBuilder().equal(from.get("sourceConnectorId"), oldCdcConnection.getId());
        Predicate connectorIdPredicate = entityManager.getCriteriaBuilder().or(targetConnectorIdPredicate, sourceConnectorIdPredicate);

        selectQuery.where(connectorIdPredicate);
        return cdcJobExecutionRepository.getResultList(selectQuery).orElse(null);

    }

    /**
     * Native SQL variant: lists executions that use the connection as source or target, but only
     * those whose name matches a job definition name through the inner join. The explicit column
     * list is what lets the rows map onto CdcJobExecution.
     */
    public List<CdcJobExecution> getAllLinkedJobDefinition(CdcConnection oldCdcConnection) {
        entityManager.clear();
        String jobExecutionTable = "c.ID, c.NAME, c.JOB_DEFINITION_ID, c.CREATE_DATE, c.CREATE_USER " +
                ", c.UPDATE_DATE, c.UPDATE_USER, c.JOB_TYPE, c.STATUS, c.ERROR_CODE, c.ERROR_MESSAGE" +
                ", c.PROPERTIES, c.SOURCE_CONNECTOR_ID, c.TARGET_CONNECTOR_ID, c.APP_ID" +
                ", c.EXECUTION_ENVIRONMENT_ID, c.EXECUTION_START_TIME, c.EXECUTION_END_TIME";
        String whereCondition = "where c.TARGET_CONNECTOR_ID =" + oldCdcConnection.getId() +
                " or c.SOURCE_CONNECTOR_ID = " + oldCdcConnection.getId();
        String preSql = "SELECT " + jobExecutionTable +
                " FROM CDC_JOB_EXECUTION c " +
                "JOIN CDC_JOB_DEFINITION pd ON c.NAME = pd.NAME " +
                whereCondition;

        // The query bypasses the repository, so its result is a plain list and may be empty, never
        // wrapped in Optional.
        Query query = entityManager.createNativeQuery(preSql, CdcJobExecution.class);
        return query.getResultList();
    }

    /**
     * Returns every execution that runs in the given execution environment, matched by its id.
     */
    public List<CdcJobExecution> getAllJobExecutionsForExecutionEnvironment(CdcExecutionEnv oldExecutionEnv) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
        Predicate executionEnvironmentIdPredicate = entityManager.getCriteriaBuilder().equal(from.get("executionEnvironmentId"), oldExecutionEnv.getId());

        selectQuery.where(executionEnvironmentIdPredicate);
        return cdcJobExecutionRepository.getResultList(selectQuery).orElse(null);

    }

    /**
     * Returns every job definition that uses the given connection as its source or its target
     * connector.
     */
    public List<CdcJobDefinition> getAllLinkedDefinitions(CdcConnection oldCdcConnection) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);
        CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);
        Predicate targetConnectorIdPredicate = entityManager.getCriteriaBuilder().equal(from.get("targetConnectorId"), oldCdcConnection.getId());
        Predicate sourceConnectorIdPredicate = entityManager.getCriteriaBuilder().equal(from.get("sourceConnectorId"), oldCdcConnection.getId());
        Predicate connectorIdPredicate = entityManager.getCriteriaBuilder().or(targetConnectorIdPredicate, sourceConnectorIdPredicate);

        selectQuery.where(connectorIdPredicate);
        return cdcJobDefinitionRepository.getResultList(selectQuery).orElse(null);
    }

    /**
     * Overload taking an execution environment: returns the job definitions that refer to it by
     * id.
     */
    public List<CdcJobDefinition> getAllLinkedDefinitions(CdcExecutionEnv oldExecutionEnv) {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);
        CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);
        Predicate executionEnvironmentIdPredicate = entityManager.getCriteriaBuilder().equal(from.get("executionEnvironmentId"), oldExecutionEnv.getId());

        selectQuery.where(executionEnvironmentIdPredicate);
        return cdcJobDefinitionRepository.getResultList(selectQuery).orElse(null);
    }

    /**
     * Returns every job definition with no filter or ordering; like the other list methods it
     * yields null rather than an empty list when the repository returns nothing.
     */
    public List<CdcJobDefinition> getAllJobDefinitions() {
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        Root from = criteriaQuery.from(CdcJobDefinition.class);
        CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);
        return cdcJobDefinitionRepository.getResultList(selectQuery).orElse(null);
    }
}
