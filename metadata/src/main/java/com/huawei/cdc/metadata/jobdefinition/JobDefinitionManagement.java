package com.huawei.cdc.metadata.jobdefinition;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Job Definition Management class for CRUD operations on job definition(s)
 *
 *
 */
public class JobDefinitionManagement implements AutoCloseable {

    /**
     * Logger
     */
    public static final Logger log = LoggerFactory.getLogger(JobDefinitionManagement.class);

    /**
     * Job definition repository
     */
    private final JPARepository<CdcJobDefinition, Integer> jobDefinitionRepository;

    /**
     * Link repository
     */
    private final JPARepository<CdcConnection, Integer> cdcLinkRepository;

    /**
     * Entity manager
     */
    private final EntityManager entityManager;

    /**
     * Constructor
     */
    public JobDefinitionManagement() {

        // Each instance opens its own entity manager, which stays open until close() is called, so
        // use this class in try-with-resources.
        var dbEntityManager = new JPAEntityManager();
        entityManager = dbEntityManager.getEntityManager();

        // Both repositories share this one entity manager, so a transaction begun or a clear()
        // done here affects both.
        jobDefinitionRepository = new JPARepository<>(CdcJobDefinition.class, entityManager);
        cdcLinkRepository = new JPARepository<>(CdcConnection.class, entityManager);

    }

    /**
     * Close the connection to metadata database
     */
    @Override
    public void close() {

        // A second close() does nothing, because the entity manager already reports itself closed.
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }

    }

    /**
     * Commit transaction
     */
    private void commitTransaction() {
        this.entityManager.getTransaction().commit();
    }

    /**
     * Begin transaction
     */
    private void beginTransaction() {
        this.entityManager.getTransaction().begin();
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
     * Create a new job definition
     *
     * @Param CdcJobDefinition CdcJobDefinition to be persisted in metadata
     * store
     * @return Persisted CdcJobDefinition object
     */
    public CdcJobDefinition saveJobDefinition(CdcJobDefinition cdcJobDefinition) {

        // Set create date and update date
        cdcJobDefinition.setCreateDate(LocalDateTime.now());
        // Both timestamps are set before the transaction starts and are written by the save inside
        // it.
        cdcJobDefinition.setUpdateDate(LocalDateTime.now());
        beginTransaction();

        try {
            // Callers get back the object the repository returns, not necessarily the argument.
            cdcJobDefinition = jobDefinitionRepository.save(cdcJobDefinition);

            commitTransaction();
        } finally {
            rollbackIfActive();
        }

        return cdcJobDefinition;
    }

    /**
     * Get link for given name
     *
     * @param linkName Connection name
     * @return {@link CdcConnection} link with given name
     */
    public CdcConnection getLink(String linkName) {

        // Clearing detaches every cached entity, so the query reads current rows. Entities handed
        // out by earlier calls become detached.
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);

        // Surrounding spaces in the name are ignored, but a null name throws NullPointerException.
        // Returns null when no connection has that name.
        selectQuery.where(criteriaBuilder.equal(from.get("name"), linkName.trim()));
        return cdcLinkRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Get CdcConnection for given id
     *
     * @param connectorId connector id
     * @return {@link CdcConnection} link with given connector id
     */
    public CdcConnection getLink(int connectorId) {

        // Clearing first ensures the lookup by id is not answered from the cache.
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);

        selectQuery.where(criteriaBuilder.equal(from.get("id"), connectorId));
        return cdcLinkRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Get job definition for given name
     *
     * @param jobName Job definition name
     * @return {@link CdcJobDefinition} job definition with given name
     */
    public CdcJobDefinition getDefinition(String jobName) {

        // The lookup trims the name and returns null when nothing matches. A null name throws
        // NullPointerException.
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);
        CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);

        selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()));
        return jobDefinitionRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Update the given job definition
     *
     * @param cdcJobDefinition job definition to be updated
     * @return updated job definition
     */
    public CdcJobDefinition updateJobDefinition(CdcJobDefinition cdcJobDefinition) {

        // Update the update date
        cdcJobDefinition.setUpdateDate(LocalDateTime.now());

        beginTransaction();

        try {
            // The returned object, not the argument, carries the merged state.
            cdcJobDefinition = jobDefinitionRepository.update(cdcJobDefinition);

            commitTransaction();
        } finally {
            rollbackIfActive();
        }

        return cdcJobDefinition;
    }

    /**
     * Delete the given job definition
     *
     * @param jobDefinition job definition to be deleted
     */
    public void deleteJobDefinition(CdcJobDefinition jobDefinition) {

        // Only the id of the argument is used to find the row to delete.
        beginTransaction();

        try {
            // Delete the job definition instance
            jobDefinitionRepository.delete(jobDefinition.getId());

            commitTransaction();
        } finally {
            rollbackIfActive();
        }

    }

    /**
     * Get job definitions that matches the given name and job type
     *
     * @param jobName job name
     * @param jobType job type
     * @param pageNum Page number to be retrieved
     * @param size    Page size
     * @param isFuzzyName match the name as a substring instead of exactly
     * @return job definitions that matches the given name and type
     */
    public List<CdcJobDefinition> getJobDefinitions(String jobName, String jobType, String pageNum, String size,
                                                    boolean isFuzzyName) {

        entityManager.clear();
        final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        final Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);
        // Newest updates come first, so the paging below walks from the most recently changed
        // definitions.
        criteriaQuery.orderBy(criteriaBuilder.desc(from.get("updateDate")));
        final CriteriaQuery<CdcJobDefinition> selectQuery = criteriaQuery.select(from);

        // Collect filters so that name and type conditions are combined
        final List<Predicate> predicates = new ArrayList<>();

        // A null, empty or whitespace-only name applies no name filter. Unlike getDefinition, the
        // name is not trimmed here.
        if (!StringUtils.isBlank(jobName)) {
            if (isFuzzyName) {
                // The name is wrapped in %, so any % or _ it contains also acts as a wildcard.
                predicates.add(criteriaBuilder.like(from.get("name"), "%" + jobName + "%"));
            } else {
                predicates.add(criteriaBuilder.equal(from.get("name"), jobName));
            }
        }

        if (!StringUtils.isBlank(jobType)) {
            predicates.add(criteriaBuilder.equal(from.get("jobType"), jobType));
        }

        // Several predicates passed to where are joined with AND. With none, every definition is
        // returned.
        if (!predicates.isEmpty()) {
            selectQuery.where(predicates.toArray(new Predicate[0]));
        }

        Query query = entityManager.createQuery(selectQuery);
        // Paging applies only when both values are present. pageNum is zero-based: pageNum "2",
        // size "10" gives first result 20 and rows 21 to 30. Non-numeric text throws
        // NumberFormatException.
        if (!StringUtils.isBlank(pageNum) && !StringUtils.isBlank(size)) {
            query.setFirstResult(Integer.parseInt(pageNum) * Integer.parseInt(size));
            query.setMaxResults(Integer.parseInt(size));
        }
        return query.getResultList();

    }

    /**
     * Get job definitions list
     *
     * @param jobName job name
     * @param jobType job type
     * @param pageNum Page number to be retrieved
     * @param size    Page size
     * @return job definitions that matches the given name and type
     */
    public List<Map<String, Object>> getJobLists(String jobName, String jobType, String pageNum, String size, String status, String idStr) {
        // The derived table b holds, for each definition, only its execution with the highest id.
        // Definitions without executions still appear, with null eid and status. "where 1 = 1"
        // lets every filter below start with " and".
        entityManager.clear();
        String preSql = "select a.name, a.id, a.target_connector_id, a.source_connector_id, a.source_properties, "
                + "a.target_properties, a.properties, a.job_type, a.description, a.create_date, a.create_user, a.update_date, a.update_user, "
                + "b.id as eid, b.status, b.job_definition_id from cdc_job_definition a left join "
                + "(select * from cdc_job_execution c where c.id in (select id from (select job_definition_id, max(id) "
                + "as id from cdc_job_execution group by job_definition_id) as m)) as b on a.id = b.job_definition_id where 1 = 1";
        // These checks use isEmpty, not isBlank, so a whitespace-only value still adds its filter.
        if (!StringUtils.isEmpty(idStr)) {
            preSql += " and a.id = ?idStr";
        }

        if (!StringUtils.isEmpty(jobName)) {
            preSql += " and a.name like ?jobName";
        }

        if (!StringUtils.isEmpty(jobType)) {
            preSql += " and a.job_type = ?jobType";
        }

        if (!StringUtils.isEmpty(status)) {
            // A NEW job has no execution row yet, so it is matched by a null status instead of a
            // bound value.
            if (ApplicationStatus.NEW.getStatus().equals(status)) {
                preSql += " and b.status isnull";
            } else {
                preSql += " and b.status = ?status";
            }

        }

        // Newest updates come first, so the offset below counts from the most recently changed
        // definitions.
        preSql += " order by a.update_date desc";

        if (!(StringUtils.isEmpty(pageNum)
            || StringUtils.isEmpty(size))) {
            // The offset is pageNum itself, not pageNum times size: pageNum "20", size "10" skips
            // 20 rows and returns up to 10.
            preSql += " offset ?pageNum limit ?pageSize ";
        }

        Query query = entityManager.createNativeQuery(preSql);

        // Each binding below must follow exactly the same condition that appended its placeholder
        // above. A placeholder left unbound, or a binding without a placeholder, makes the query
        // fail.
        if (!StringUtils.isEmpty(idStr)) {
            query.setParameter("idStr", Integer.parseInt(idStr.trim()));
        }

        if (!StringUtils.isEmpty(jobName)) {
            // The name is matched as a substring. Any % or _ in it also acts as a wildcard.
            query.setParameter("jobName", "%" + jobName + "%");
        }

        if (!StringUtils.isEmpty(jobType)) {
            query.setParameter("jobType", jobType);
        }

        if (!StringUtils.isEmpty(status)) {
            // NEW added no ?status placeholder, so nothing is bound for it.
            if (!ApplicationStatus.NEW.getStatus().equals(status)) {
                query.setParameter("status", status);
            }

        }

        if (!(StringUtils.isEmpty(pageNum)
            || StringUtils.isEmpty(size))) {
            query.setParameter("pageNum", Integer.parseInt(pageNum));
            query.setParameter("pageSize", Integer.parseInt(size));
        }

        // With this EclipseLink hint, each row comes back as a Map keyed by column, instead of an
        // Object array.
        query.setHint("eclipselink.result-type", "Map");

        return query.getResultList();

    }

    /**
     * Get job definitions count that matches the given time range
     *
     * @param startTime Filter results with create date greater than this time
     * @param endTime   Filter results with create date less than this time
     * @return job definitions that matches the given time range
     */
    public long getJobCount(String startTime, String endTime) {

        entityManager.clear();
        final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<CdcJobDefinition> criteriaQuery = criteriaBuilder.createQuery(CdcJobDefinition.class);
        final Root<CdcJobDefinition> from = criteriaQuery.from(CdcJobDefinition.class);

        // Both bounds must be non-empty for the filter to apply; otherwise every definition is
        // counted. BETWEEN includes both ends. A null bound throws NullPointerException.
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            criteriaQuery
                    .where(criteriaBuilder.between(from.get("createDate"), DateTimeUtil.converttoDatetime(startTime),
                            DateTimeUtil.converttoDatetime(endTime)));
        }

        // Only ids are fetched. The count is the size of that list, widened to long.
        criteriaQuery.select(from.get("id"));

        Query query = entityManager.createQuery(criteriaQuery);
        return query.getResultList().size();
    }
}
