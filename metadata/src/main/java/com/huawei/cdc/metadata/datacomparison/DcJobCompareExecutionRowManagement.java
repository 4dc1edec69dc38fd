/*
 * Stores and reads comparison-execution rows, and looks up connection records by name or id,
 * through one EntityManager that the constructor opens and both repositories share. Each write
 * (save, update, native bulk delete) begins a transaction, commits, and then in a finally block
 * rolls back if the transaction is still active, so a failed write never leaves a transaction
 * open. Reads build Criteria queries. The two list reads take optional page number and size
 * strings. Callers must close the instance to release the EntityManager.
 */
package com.huawei.cdc.metadata.datacomparison;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.DcJobCompareExecutionRow;
import com.huawei.cdc.metadata.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcJobCompareExecutionRowManagement implements AutoCloseable {
    public static final Logger log = LoggerFactory.getLogger(DcJobCompareExecutionRowManagement.class);

    private final JPARepository<DcJobCompareExecutionRow, Integer> compareExecutionRowRepository;

    private final JPARepository<CdcConnection, Integer> cdcLinkRepository;

    /**
     * Every query and both repositories use this one EntityManager, so they share one persistence
     * context, and a write through either repository joins the same transaction.
     */
    private final EntityManager entityManager;

    public DcJobCompareExecutionRowManagement() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        entityManager = dbEntityManager.getEntityManager();
        compareExecutionRowRepository = new JPARepository<>(DcJobCompareExecutionRow.class, entityManager);
        cdcLinkRepository = new JPARepository<>(CdcConnection.class, entityManager);
    }

    @Override
    public void close() {
        // The isOpen check makes a second close call do nothing instead of closing the
        // EntityManager again.
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }
    }

    /**
     * Commit transaction
     */
    private void commitTransaction() {
        // Commit is not guarded here. If it throws, the caller's finally block sees the
        // transaction still active and rolls it back.
        entityManager.getTransaction().commit();

    }

    /**
     * Begin transaction
     */
    private void beginTransaction() {
        // JPA's begin throws IllegalStateException if a transaction is already active, so each
        // write method must leave none open when it returns. The finally rollback ensures this.
        entityManager.getTransaction().begin();
    }

    /**
     * Roll back transaction if it is still active
     */
    private void rollbackIfActive() {
        // This runs from finally blocks. After a successful commit the transaction is no longer
        // active and nothing happens. It rolls back only when save, update, executeUpdate or
        // commit threw.
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
    }

    /**
     * Add DC Job compare execution row
     *
     * @param compareExecutionRow compare execution row object
     * @return DcJobCompareExecutionRow
     */
    public DcJobCompareExecutionRow saveDcJobCompareExecutionRow(DcJobCompareExecutionRow compareExecutionRow) {
        // The create and update dates come from two separate now() calls, so they can differ by a
        // tiny amount.
        compareExecutionRow.setCreateDate(LocalDateTime.now());
        compareExecutionRow.setUpdateDate(LocalDateTime.now());
        beginTransaction();
        try {
            // The entity returned by the repository replaces the argument, and that is what the
            // caller receives.
            compareExecutionRow = compareExecutionRowRepository.save(compareExecutionRow);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
        return compareExecutionRow;
    }

    public CdcConnection getLink(String linkName) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);

        // The name is trimmed before matching, so " abc " finds "abc". A null linkName throws
        // NullPointerException from trim before any query runs.
        selectQuery.where(criteriaBuilder.equal(from.get("name"), linkName.trim()));

        // The repository returns an Optional. An empty result becomes null, so callers must check
        // for null.
        return cdcLinkRepository.getSingleResult(selectQuery).orElse(null);
    }

    public CdcConnection getLink(int linkId) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
        Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
        CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);

        // This matches the id column directly. When no connection has that id, the method returns
        // null.
        selectQuery.where(criteriaBuilder.equal(from.get("id"), linkId));

        return cdcLinkRepository.getSingleResult(selectQuery).orElse(null);
    }

    /**
     * get DcJobCompareExecutionRow
     *
     * @param jobName jobName
     * @return DcJobCompareExecutionRow
     */
    public DcJobCompareExecutionRow getDcJobCompareExecutionRow(String jobName) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<DcJobCompareExecutionRow> criteriaQuery = criteriaBuilder.createQuery(DcJobCompareExecutionRow.class);
        Root<DcJobCompareExecutionRow> from = criteriaQuery.from(DcJobCompareExecutionRow.class);
        CriteriaQuery<DcJobCompareExecutionRow> selectQuery = criteriaQuery.select(from);

        // The job name is trimmed like the link name, and a null name fails the same way. When no
        // row matches, the method returns null.
        selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()));

        return compareExecutionRowRepository.getSingleResult(selectQuery).orElse(null);

    }

    /**
     * Update DcJobCompareExecutionRow
     *
     * @param compareExecutionRow DcJobCompareExecutionRow object
     * @return DcJobCompareExecutionRow
     */
    public DcJobCompareExecutionRow updateDcJobCompareExecutionRow(DcJobCompareExecutionRow compareExecutionRow) {
        // Only updateDate is refreshed. The createDate already on the object is written back
        // unchanged.
        compareExecutionRow.setUpdateDate(LocalDateTime.now());
        beginTransaction();
        try {
            // The result of update replaces the argument, so the caller gets the instance the
            // repository returns.
            compareExecutionRow = compareExecutionRowRepository.update(compareExecutionRow);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
        return compareExecutionRow;
    }

    /**
     * delete DcJobCompareExecutionRows
     *
     * @param comparePairId comparePairId
     */
    public void deleteDcJobCompareExecutionRows(Integer comparePairId) {
        beginTransaction();
        // This is a native bulk delete, so it bypasses the persistence context and any already
        // loaded rows stay managed. COMPARE_PAIR_ID holds text, so the id is compared as text; a
        // null comparePairId renders as 'null', which matches no row.
        try {
            Query query = entityManager.createNativeQuery(
                    "DELETE FROM COMPARE_EXECUTION_ROW_DETAILS where COMPARE_PAIR_ID=?");
            query.setParameter(1, String.valueOf(comparePairId));
            query.executeUpdate();
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
    }

    /**
     * Get DC compare execution row details
     *
     * @param comparePairId comparePairId
     * @return list of DcJobCompareExecutionRow
     */
    public List<DcJobCompareExecutionRow> getDcJobCompareExecutionRows(Integer comparePairId, String jobType,
            String pageNoString, String pageSizeString) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<DcJobCompareExecutionRow> criteriaQuery =
                criteriaBuilder.createQuery(DcJobCompareExecutionRow.class);
        Root<DcJobCompareExecutionRow> from = criteriaQuery.from(DcJobCompareExecutionRow.class);
        CriteriaQuery<DcJobCompareExecutionRow> selectQuery = criteriaQuery.select(from);

        List<Predicate> predicates = new ArrayList<>();
        // A null comparePairId drops this filter. With no predicates at all, where receives an
        // empty array and every row is returned.
        if (comparePairId != null) {
            predicates.add(criteriaBuilder.equal(from.get("comparePairId"), comparePairId));
        }

        // Blank or whitespace-only job types are ignored rather than matched literally.
        if (!StringUtils.isBlank(jobType)) {
            predicates.add(criteriaBuilder.equal(from.get("jobType"), jobType));
        }
        selectQuery.where(predicates.toArray(new Predicate[0]));

        Query query = entityManager.createQuery(selectQuery);
        if (!StringUtils.isBlank(pageNoString) && !StringUtils.isBlank(pageSizeString)) {
            // Page numbers are zero-based. With page "2" and size "20", the first result is 40 and
            // up to 20 rows come back (rows 41 to 60). Non-numeric strings throw
            // NumberFormatException. If either string is blank, no paging is applied and all
            // matching rows are returned.
            query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
            query.setMaxResults(Integer.parseInt(pageSizeString));
        }

        return query.getResultList();

    }

    /**
     * Get DC compare execution row details based on comparePairId and jobExecutionId
     *
     * @param comparePairId comparePairId
     * @param jobExecutionId jobExecutionId
     * @param jobType jobType
     * @param pageNoString pageNoString
     * @param pageSizeString pageSizeString
     * @return list of DcJobCompareExecutionRow
     */
    public List<DcJobCompareExecutionRow> getDcJobCompareExecutionRowsWithJobExecutionId(Integer comparePairId,
            String jobExecutionId, String jobType, String pageNoString, String pageSizeString) {

        // Clearing detaches every managed entity, so the rows returned are read fresh from the
        // database and not from instances cached by earlier calls. Entities the caller already
        // holds become detached.
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<DcJobCompareExecutionRow> criteriaQuery =
                criteriaBuilder.createQuery(DcJobCompareExecutionRow.class);
        Root<DcJobCompareExecutionRow> from = criteriaQuery.from(DcJobCompareExecutionRow.class);
        CriteriaQuery<DcJobCompareExecutionRow> selectQuery = criteriaQuery.select(from);
        // The two filters are applied only together. If comparePairId is null or jobExecutionId is
        // blank, the query has no where clause and returns every row.
        if (comparePairId != null && !StringUtils.isBlank(jobExecutionId)) {
            selectQuery.where(criteriaBuilder.equal(from.get("comparePairId"), comparePairId),
                    criteriaBuilder.equal(from.get("jobExecutionId"), jobExecutionId));
        }
        Query query = entityManager.createQuery(selectQuery);
        if (!StringUtils.isBlank(pageNoString) && !StringUtils.isBlank(pageSizeString)) {
            // This uses the same zero-based paging as the other list method. For example, page "0"
            // and size "50" return the first 50 rows.
            query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
            query.setMaxResults(Integer.parseInt(pageSizeString));
        }
        return query.getResultList();

    }

    /**
     * Get number of compare execution rows created in a given period
     *
     * @param startTime start time
     * @param endTime end time
     * @return long value
     */
    public long getJobCount(String startTime, String endTime) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<DcJobCompareExecutionRow> criteriaQuery =
                criteriaBuilder.createQuery(DcJobCompareExecutionRow.class);
        Root<DcJobCompareExecutionRow> from = criteriaQuery.from(DcJobCompareExecutionRow.class);
        // Both bounds must be non-empty for the date filter to apply; otherwise every row is
        // counted. A null startTime or endTime throws NullPointerException here. BETWEEN includes
        // both bounds.
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            criteriaQuery.where(criteriaBuilder.between(from.get("createDate"),
                    DateTimeUtil.converttoDatetime(startTime), DateTimeUtil.converttoDatetime(endTime)));
        }
        // Only the id column is selected, which keeps the loaded result small because rows are
        // counted in memory.
        criteriaQuery.select(from.get("id"));
        Query query = entityManager.createQuery(criteriaQuery);

        // All matching ids are fetched and the list size is widened to long. No COUNT query is
        // used, so the work grows with the number of matches.
        return query.getResultList().size();
    }
}
