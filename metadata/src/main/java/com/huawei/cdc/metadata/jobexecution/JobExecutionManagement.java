package com.huawei.cdc.metadata.jobexecution;

import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Job Execution Management class for CRUD operations on job execution(s)
 *
 *
 */
public class JobExecutionManagement implements AutoCloseable {

    /**
     * Logger
     */
    public static final Logger log = LoggerFactory.getLogger(JobDefinitionManagement.class);

    /**
     * Entity manager
     */
    private final EntityManager entityManager;

    /**
     * Cdc job execution repository
     */
    private final JPARepository<CdcJobExecution, Integer> cdcJobExecutionRepository;

    /**
     * Cdc job definition repository
     */
    private final JPARepository<CdcJobDefinition, Integer> cdcJobDefinitionRepository;

    /**
     * Cdc Connection repository
     */
    private final JPARepository<CdcConnection, Integer> cdcConnectionRepository;

    /**
     * Cdc Execution environment repository
     */
    private final JPARepository<CdcExecutionEnv, Integer> cdcExecutionEnvRepository;

    /**
     * Constructor
     */
    public JobExecutionManagement() {

        // This entity manager is separate from any held by JobDefinitionManagement. Call close()
        // when done, ideally through try-with-resources.
        var dbEntityManager = new JPAEntityManager();
        entityManager = dbEntityManager.getEntityManager();

        // All four repositories share one entity manager, so clear() and transactions here apply
        // to all of them.
        cdcJobExecutionRepository = new JPARepository<>(CdcJobExecution.class, entityManager);
        cdcJobDefinitionRepository = new JPARepository<>(CdcJobDefinition.class, entityManager);
        cdcConnectionRepository = new JPARepository<>(CdcConnection.class, entityManager);
        cdcExecutionEnvRepository = new JPARepository<>(CdcExecutionEnv.class, entityManager);

    }

    /**
     * Close the connection to metadata database
     */
    @Override
    public void close() {

        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }

    }

    /**
     * Get Connector Name for given job name and submission id
     *
     * @param jobName      Job definition name
     * @param submissionId Submission id
     * @param isSource     is source connector
     * @return connector name, or null if no job definition has the given name
     */
    public String getConnectorName(String jobName, String submissionId, boolean isSource) {

        String connectorName;

        // The lookup clears the entity manager, which detaches entities loaded earlier.
        CdcJobDefinition cdcJobDefinition = getDefinition(jobName);

        if (cdcJobDefinition == null) {
            return null;
        }

        Integer connectorId;

        if (isSource) {
            connectorId = cdcJobDefinition.getSourceConnectorId();
        } else {
            connectorId = cdcJobDefinition.getTargetConnectorId();
        }

        // Example: job "orders", connector 7, submission "42" gives "orders---7---42". A null
        // connector id appears as "null". The job name is used untrimmed here, although the lookup
        // trimmed it.
        connectorName = jobName + "---" + connectorId + "---" + submissionId;

        return connectorName;
    }

    /**
     * Get job definition for given name
     *
     * @param jobName Job definition name
     * @return {@link CdcJobDefinition} job definition with given name
     */
    public CdcJobDefinition getDefinition(String jobName) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);
        CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);

        // Surrounding spaces in the name are ignored, but a null name throws NullPointerException.
        selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()));
        return cdcJobDefinitionRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Get Connection for given connection id
     *
     * @param connectionId Connection id
     * @return {@link CdcConnection} Connection with given id
     */
    public CdcConnection getConnection(int connectionId) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);

        selectQuery.where(criteriaBuilder.equal(from.get("id"), connectionId));
        return cdcConnectionRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Get Execution Environment for given environment id
     *
     * @param executionEnvId Execution environment id
     * @return {@link CdcExecutionEnv} Execution Environment with given id
     */
    public CdcExecutionEnv getExecutionEnvironment(int executionEnvId) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcExecutionEnv> criteriaQuery = criteriaBuilder.createQuery(CdcExecutionEnv.class);
        Root<CdcExecutionEnv> from = criteriaQuery.from(CdcExecutionEnv.class);
        CriteriaQuery<CdcExecutionEnv> selectQuery = criteriaQuery.select(from);

        selectQuery.where(criteriaBuilder.equal(from.get("id"), executionEnvId));
        return cdcExecutionEnvRepository.getSingleResult(selectQuery).orElse(null);
    }

    /**
     * Get job execution for the given id
     *
     * @param submissionId Job submission id
     * @return {@link CdcJobExecution} Job execution instance
     */
    public CdcJobExecution getJobExecution(int submissionId) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);

        selectQuery.where(criteriaBuilder.equal(from.get("id"), submissionId));
        return cdcJobExecutionRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Get latest job execution Id for the given job name
     *
     * @param jobName Job definition name
     * @return Id of the latest job execution for the given name
     */
    private Integer getLatestJobExecutionId(String jobName) {

        final String bindVariable = "jobName";
        // max(id) is null when no execution has this name; getLatestJobExecution depends on that
        // null.
        var sql = "select max(e.id) from CdcJobExecution e where e.name = :" + bindVariable;
        return (Integer) cdcJobExecutionRepository.runNativeQuery(sql, bindVariable, jobName.trim());
    }

    /**
     * Get latest job execution status for all jobs which submission id are the lastSubmissionIds
     *
     * @param lastSubmissionIds Comma separated job execution ids
     * @return Id and status of the latest job execution for all jobs which submission id are the lastSubmissionIds
     */
    public List<Map<String, Object>> getLatestJobExecutionStatus(String lastSubmissionIds) {
        // Parse the ids so they can be bound as a parameter
        final List<Integer> ids = new ArrayList<>();
        // Blank entries are skipped, so "3,,5, " yields ids 3 and 5. A non-numeric entry throws
        // NumberFormatException, and a null argument throws NullPointerException.
        for (String id : lastSubmissionIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        // Ids are bound as a list parameter, never pasted into the query text.
        final String sql = "select x.jobDefinitionId, x.status from CdcJobExecution x where x.id in :ids";
        Query query = entityManager.createQuery(sql);
        query.setParameter("ids", ids);
        // With this EclipseLink hint, each row is returned as a Map instead of an Object array.
        query.setHint("eclipselink.result-type", "Map");
        return query.getResultList();
    }

    /**
     * Get the latest started, running, partial, paused or failed job execution for the given job name
     *
     * @param jobName Job definition name
     * @return Latest job execution instance
     */
    public CdcJobExecution getLatestRunningJobExecution(String jobName) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);

        // Only executions in one of these five states are considered; a finished execution never
        // matches.
        selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()),
                criteriaBuilder.or(criteriaBuilder.equal(from.get("status"), ApplicationStatus.STARTED.getStatus()),
                        criteriaBuilder.equal(from.get("status"), ApplicationStatus.RUNNING.getStatus()),
                        criteriaBuilder.equal(from.get("status"), ApplicationStatus.PARTIAL.getStatus()),
                        criteriaBuilder.equal(from.get("status"), ApplicationStatus.PAUSED.getStatus()),
                        criteriaBuilder.equal(from.get("status"), ApplicationStatus.FAILED.getStatus())));
        // Ordering by id descending puts the newest matching execution first.
        selectQuery.orderBy(criteriaBuilder.desc(from.get("id")));

        List<CdcJobExecution> result = entityManager.createQuery(selectQuery).setMaxResults(1).getResultList();
        return result.isEmpty() ? null : result.get(0);

    }

    /**
     * Get all job executions for the given job name
     *
     * @param jobName Job definition name
     * @return List of all job executions for given job name
     */
    public List<CdcJobExecution> getAllExecutions(String jobName) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()));
        selectQuery.orderBy(criteriaBuilder.desc(from.get("id")));
        // When the repository finds nothing it may return null, not an empty list, so callers must
        // check.
        return cdcJobExecutionRepository.getResultList(selectQuery).orElse(null);

    }

    /**
     * Get all job executions for the given job name and job ID
     *
     * @param jobName Job definition name
     * @param jobDefID Job ID
     * @return List of all job executions for given job name and job ID
     */
    public List<CdcJobExecution> getAllExecutionsByJobDefID(String jobName, Integer jobDefID) {

        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()),
                criteriaBuilder.equal(from.get("jobDefinitionId"), jobDefID));
        selectQuery.orderBy(criteriaBuilder.desc(from.get("id")));
        // Both the name and the definition id must match, so an execution of a same-named
        // definition under another id is excluded.
        return cdcJobExecutionRepository.getResultList(selectQuery).orElse(null);

    }

    /**
     * Get id and name of all running job executions, optionally limited to the given create time range
     *
     */
    @SuppressWarnings("unchecked")
    public List<Pair<Integer, String>> getAllRunningJobNameAndSubmissionIds(String startTime, String endTime) {

        entityManager.clear();
        final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        // With multiselect, each row is built as a Pair from the selected id and name, in that
        // order.
        final CriteriaQuery<Pair> criteriaQuery = criteriaBuilder.createQuery(Pair.class);
        final Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);

        // Both bounds must be non-empty for the time filter to apply; otherwise every running
        // execution is returned. BETWEEN includes both ends, and a null bound throws
        // NullPointerException.
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            criteriaQuery
                    .where(criteriaBuilder.between(from.get("createDate"), DateTimeUtil.converttoDatetime(startTime),
                                    DateTimeUtil.converttoDatetime(endTime)),
                            criteriaBuilder.equal(from.get("status"),
                                    "RUNNING"));
        } else {
            criteriaQuery.where(criteriaBuilder.equal(from.get("status"), "RUNNING"));
        }
        criteriaQuery.multiselect(from.get("id"), from.get("name"));

        Query query = entityManager.createQuery(criteriaQuery);
        return query.getResultList();

    }

    /**
     * Get count of failed job executions, optionally limited to the given create time range
     *
     */
    public long getAllFailedJobExecutionsCount(String startTime, String endTime) {

        entityManager.clear();
        final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<Long> criteriaQuery = criteriaBuilder.createQuery(Long.class);
        final Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);

        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            criteriaQuery
                    .where(criteriaBuilder.between(from.get("createDate"), DateTimeUtil.converttoDatetime(startTime),
                                    DateTimeUtil.converttoDatetime(endTime)),
                            criteriaBuilder.equal(from.get("status"),
                                    "FAILED"));
        } else {
            criteriaQuery.where(criteriaBuilder.equal(from.get("status"), "FAILED"));
        }
        // Only the status column is fetched. The count is the size of that list, widened to long.
        criteriaQuery.select(from.get("status"));

        Query query = entityManager.createQuery(criteriaQuery);
        return query.getResultList().size();

    }

    /**
     * Get the latest job execution for the given job name
     *
     * @param jobName Job definition name
     * @return Latest job execution instance
     */
    public CdcJobExecution getLatestJobExecution(String jobName) {

        // A null id means no execution exists for the name, and null is returned without a second
        // query.
        final Integer submissionId = getLatestJobExecutionId(jobName.trim());
        return submissionId != null ? getJobExecution(submissionId) : null;

    }

    /**
     * Create a job execution instance
     *
     * @param cdcJobExecution {@link CdcJobExecution} object
     * @return Persisted job execution instance
     */
    public CdcJobExecution createJobExecution(CdcJobExecution cdcJobExecution) {

        // Here the timestamps are set inside the transaction, just before the save.
        beginTransaction();
        try {
            cdcJobExecution.setCreateDate(LocalDateTime.now());
            cdcJobExecution.setUpdateDate(LocalDateTime.now());

            cdcJobExecution = cdcJobExecutionRepository.save(cdcJobExecution);

            commitTransaction();
        } finally {
            rollbackIfActive();
        }

        return cdcJobExecution;
    }

    /**
     * Update the job execution instance
     *
     * @param cdcJobExecution {@link CdcJobExecution} object
     * @return Updated job execution instance
     */
    public CdcJobExecution updateJobExecution(CdcJobExecution cdcJobExecution) {

        beginTransaction();

        try {
            cdcJobExecution.setUpdateDate(LocalDateTime.now());
            cdcJobExecution = cdcJobExecutionRepository.update(cdcJobExecution);

            commitTransaction();
        } finally {
            rollbackIfActive();
        }

        return cdcJobExecution;
    }

    /**
     * Delete the job execution instance
     *
     * @param cdcJobExecution {@link CdcJobExecution} object
     */
    public void deleteJobExecution(CdcJobExecution cdcJobExecution) {

        beginTransaction();

        try {
            // Only the id of the argument is used to find the row to delete.
            cdcJobExecutionRepository.delete(cdcJobExecution.getId());

            commitTransaction();
        } finally {
            rollbackIfActive();
        }

    }

    /**
     * Commit transaction
     */
    private void commitTransaction() {
        this.entityManager.getTransaction().commit();
    }

    /**
     * Roll back the transaction if it is still active
     */
    private void rollbackIfActive() {
        if (this.entityManager.getTransaction().isActive()) {
            this.entityManager.getTransaction().rollback();
        }
    }

    /**
     * Begin transaction
     */
    private void beginTransaction() {
        this.entityManager.getTransaction().begin();
    }

}
