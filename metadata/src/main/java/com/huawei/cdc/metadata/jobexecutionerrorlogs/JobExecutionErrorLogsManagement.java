/*
 * Reads job executions and reads and writes their log rows through JPA. The constructor opens one
 * entity manager and hands it to both repositories. As a result, the Criteria queries built here,
 * the repository calls and the transaction in saveLog all share one persistence context. Only
 * saveLog writes, and it wraps its persist in its own begin and commit, or rollback on failure.
 * Call close when done: it closes the shared manager, and neither repository can be used after
 * that.
 */
package com.huawei.cdc.metadata.jobexecutionerrorlogs;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.CdcJobExecutionLog;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutionErrorLogsManagement implements AutoCloseable {
    public static final Logger log = LoggerFactory.getLogger(JobExecutionErrorLogsManagement.class);
    private final EntityManager entityManager;
    private final JPARepository<CdcJobExecutionLog, Integer> cdcJobExecutionLogRepository;
    private final JPARepository<CdcJobExecution, Integer> cdcJobExecutionRepository;

    /**
     * Each instance builds a new factory through JPAEntityManager and takes one manager from it;
     * the factory object itself is not kept.
     */
    public JobExecutionErrorLogsManagement() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        entityManager = dbEntityManager.getEntityManager();
        this.cdcJobExecutionLogRepository = new JPARepository<>(CdcJobExecutionLog.class, entityManager);
        this.cdcJobExecutionRepository = new JPARepository<>(CdcJobExecution.class, entityManager);
    }

    @Override
    public void close() {
        // The isOpen check lets close run more than once, since closing an already closed manager
        // throws IllegalStateException.
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }
    }

    /**
     * Returns null when no execution has this id.
     */
    public CdcJobExecution getExecution(int submissionId) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecution> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecution.class);
        Root<CdcJobExecution> from = criteriaQuery.from(CdcJobExecution.class);
        CriteriaQuery<CdcJobExecution> selectQuery = criteriaQuery.select(from);
        // Matches on the entity attribute named id; if more than one row matches, getSingleResult
        // throws rather than returning null.
        selectQuery.where(criteriaBuilder.equal(from.get("id"), submissionId));
        return cdcJobExecutionRepository.getSingleResult(selectQuery).orElse(null);
    }

    public CdcJobExecutionLog saveLog(CdcJobExecutionLog log) {
        log.setCreateDate(LocalDateTime.now());
        log.setUpdateDate(LocalDateTime.now());
        beginTransaction();
        // Commit is inside the try, so a commit failure also reaches the rollback branch. The
        // isActive check skips the rollback when the transaction has already ended, and the
        // exception is rethrown unchanged.
        try {
            // save persists and returns its argument, so the caller's object and the returned one
            // are the same managed instance.
            log = cdcJobExecutionLogRepository.save(log);
            commitTransaction();
        } catch (RuntimeException e) {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            throw e;
        }
        return log;
    }

    public CdcJobExecutionLog getLog(String jobLogId) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecutionLog> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecutionLog.class);
        Root<CdcJobExecutionLog> from = criteriaQuery.from(CdcJobExecutionLog.class);
        CriteriaQuery<CdcJobExecutionLog> selectQuery = criteriaQuery.select(from);
        // trim strips surrounding spaces before matching, so " abc " finds abc; a null id throws
        // NullPointerException here.
        selectQuery.where(criteriaBuilder.equal(from.get("jobLogId"), jobLogId.trim()));
        return cdcJobExecutionLogRepository.getSingleResult(selectQuery).orElse(null);
    }

    public List<CdcJobExecutionLog> getExecutionLogs(int submissionId, String pageNoString, String pageSizeString) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcJobExecutionLog> criteriaQuery = criteriaBuilder.createQuery(CdcJobExecutionLog.class);
        Root<CdcJobExecutionLog> from = criteriaQuery.from(CdcJobExecutionLog.class);
        CriteriaQuery<CdcJobExecutionLog> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("executionId"), submissionId));
        Query query = entityManager.createQuery(selectQuery);
        // Paging applies only when both strings are non-blank; otherwise every log of the
        // execution is returned. Pages are zero-based: page "2" with size "10" skips 20 rows and
        // returns up to 10. Non-numeric text throws NumberFormatException.
        if (StringUtils.isNotBlank(pageNoString) && StringUtils.isNotBlank(pageSizeString)) {
            query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
            query.setMaxResults(Integer.parseInt(pageSizeString));
        }
        return query.getResultList();
    }

    private void commitTransaction() {
        entityManager.getTransaction().commit();
    }

    private void beginTransaction() {
        entityManager.getTransaction().begin();
    }

}
