/*
 * Records and queries runs of data comparison jobs (DcJobCompareExecution) and reads connection
 * records (CdcConnection), using two repositories that share one EntityManager. Each instance
 * opens that EntityManager itself and releases it in close. Saves and updates stamp timestamps and
 * run inside a transaction that a finally block rolls back if it is still active. Lookups find
 * executions by name, by name and job execution id, or by job id and type with paging, and count
 * executions created in a time range. The latest execution of a compare pair is found in two
 * steps: the numerically highest job execution id for the name, then the row with that name and
 * id.
 */
package com.huawei.cdc.metadata.datacomparison;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;
import com.huawei.cdc.metadata.util.DateTimeUtil;

import java.time.LocalDateTime;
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

public class DcJobCompareExecutionManagement implements AutoCloseable {
  public static final Logger log = LoggerFactory.getLogger(DcJobCompareExecutionManagement.class);

  private final JPARepository<DcJobCompareExecution, Integer> compareExecutionRepository;
  /**
   * Shares entityManager with compareExecutionRepository, so both work in one persistence context.
   */
  private final JPARepository<CdcConnection, Integer> cdcLinkRepository;
  private final EntityManager entityManager;

  public DcJobCompareExecutionManagement() {
    JPAEntityManager dbEntityManager = new JPAEntityManager();
    this.entityManager = dbEntityManager.getEntityManager();
    this.compareExecutionRepository = new JPARepository<>(DcJobCompareExecution.class,
        entityManager);
    this.cdcLinkRepository = new JPARepository<>(CdcConnection.class, entityManager);
  }

  @Override
  public void close() {
    // The isOpen check lets close run more than once.
    if (entityManager.isOpen()) {
      entityManager.clear();
      entityManager.close();
    }
  }

  private void commitTransaction() {
    entityManager.getTransaction().commit();
  }

  private void beginTransaction() {
    entityManager.getTransaction().begin();
  }

  /**
   * Called from finally blocks: after a successful commit the transaction is no longer active and
   * nothing happens, so a rollback occurs only when save, update or commit threw, and that
   * exception still propagates.
   */
  private void rollbackIfActive() {
    if (entityManager.getTransaction().isActive()) {
      entityManager.getTransaction().rollback();
    }
  }

  public DcJobCompareExecution saveDcJobCompareExecution(DcJobCompareExecution compareExecution) {
    compareExecution.setCreateDate(LocalDateTime.now());
    compareExecution.setUpdateDate(LocalDateTime.now());
    beginTransaction();
    try {
      compareExecution = compareExecutionRepository.save(compareExecution);
      commitTransaction();
    } finally {
      rollbackIfActive();
    }
    return compareExecution;
  }

  /**
   * The name is trimmed before matching; returns null when no connection has it.
   */
  public CdcConnection getLink(String linkName) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder
        .createQuery(CdcConnection.class);
    Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
    CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);
    selectQuery.where(criteriaBuilder.equal(from.get("name"), linkName.trim()));
    return cdcLinkRepository.getSingleResult(selectQuery).orElse(null);
  }

  /**
   * Looks a connection up by primary key id, returning null when none exists.
   */
  public CdcConnection getLink(int linkId) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder
        .createQuery(CdcConnection.class);
    Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
    CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);
    selectQuery.where(criteriaBuilder.equal(from.get("id"), linkId));
    return cdcLinkRepository.getSingleResult(selectQuery).orElse(null);
  }

  public DcJobCompareExecution getDcJobCompareExecution(String jobName) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareExecution> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareExecution.class);
    Root<DcJobCompareExecution> from = criteriaQuery.from(DcJobCompareExecution.class);
    CriteriaQuery<DcJobCompareExecution> selectQuery = criteriaQuery.select(from);
    selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()));
    return compareExecutionRepository.getSingleResult(selectQuery).orElse(null);
  }

  public DcJobCompareExecution updateDcJobCompareExecution(DcJobCompareExecution compareExecution) {
    // An execution with no id has not been stored yet, so it also gets a creation date when it is
    // written through update rather than save.
    if (compareExecution.getId() == null) {
      compareExecution.setCreateDate(LocalDateTime.now());
    }

    compareExecution.setUpdateDate(LocalDateTime.now());
    beginTransaction();
    try {
      compareExecution = compareExecutionRepository.update(compareExecution);
      commitTransaction();
    } finally {
      rollbackIfActive();
    }
    return compareExecution;
  }

  public void deleteDcJobCompareExecutions(DcJobCompareExecution compareExecution) {
    beginTransaction();
    compareExecutionRepository.delete(compareExecution.getId());
    commitTransaction();
  }

  /**
   * jobId is matched against the jobExecutionId attribute. With a null jobId and a blank jobType
   * every execution is returned. Paging uses a zero-based page index: page "3" with size "5" skips
   * 15 rows and returns at most 5. It applies only when both strings are non-blank.
   */
  public List<DcJobCompareExecution> getDcJobCompareExecutions(Integer jobId,
      String jobType, String pageNoString, String pageSizeString) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareExecution> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareExecution.class);
    Root<DcJobCompareExecution> from = criteriaQuery.from(DcJobCompareExecution.class);
    CriteriaQuery<DcJobCompareExecution> selectQuery = criteriaQuery.select(from);

    if (jobId != null) {
      selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"), jobId));
    }

    if (!StringUtils.isBlank(jobType)) {
      Predicate jobTypeFilter = criteriaBuilder.equal(from.get("jobType"), jobType);
      // Keep the job id filter when both filters are given
      selectQuery.where(selectQuery.getRestriction() == null ? jobTypeFilter
          : criteriaBuilder.and(selectQuery.getRestriction(), jobTypeFilter));
    }

    Query query = entityManager.createQuery(selectQuery);
    if (!StringUtils.isBlank(pageNoString) && !StringUtils.isBlank(pageSizeString)) {
      query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
      query.setMaxResults(Integer.parseInt(pageSizeString));
    }

    return query.getResultList();
  }

  /**
   * Both strings must be non-null; if either is empty the count covers all executions. Otherwise
   * both are converted with DateTimeUtil.converttoDatetime and compared with BETWEEN, which
   * includes both ends.
   */
  public long getJobCount(String startTime, String endTime) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareExecution> criteriaQuery = criteriaBuilder.createQuery(
            DcJobCompareExecution.class);
    Root<DcJobCompareExecution> from = criteriaQuery.from(DcJobCompareExecution.class);
    if (!startTime.isEmpty() && !endTime.isEmpty()) {
        criteriaQuery.where(criteriaBuilder.between(from.get("createDate"),
        DateTimeUtil.converttoDatetime(startTime), DateTimeUtil.converttoDatetime(endTime)));
    }
    // Only ids are selected, and the count is the size of the loaded list, so every matching id is
    // read into memory.
    criteriaQuery.select(from.get("id"));
    Query query = entityManager.createQuery(criteriaQuery);
    return query.getResultList().size();
  }

  public DcJobCompareExecution getDcJobCompareExecutionWithJobExecutionId(String name,
      String jobExecutionId) {
    // Clearing first makes the lookup return a freshly loaded row, not an instance cached from
    // earlier calls on this manager.
    entityManager.clear();
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareExecution> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareExecution.class);
    Root<DcJobCompareExecution> from = criteriaQuery.from(DcJobCompareExecution.class);
    CriteriaQuery<DcJobCompareExecution> selectQuery = criteriaQuery.select(from);
    // Both conditions must hold; jobExecutionId is compared as a string.
    selectQuery.where(criteriaBuilder.equal(from.get("name"), name), criteriaBuilder
        .equal(from.get("jobExecutionId"), jobExecutionId));
    return compareExecutionRepository.getSingleResult(selectQuery).orElse(null);
  }

  /**
   * Gets the latest execution of a compare pair, or null if it has none.
   */
  public DcJobCompareExecution getLatestDcCompareExecution(String name) {
    // Example: stored ids "9" and "10" for the pair give a maximum of 10, which String.valueOf
    // turns back into "10" for the exact lookup. A null maximum, meaning the name has no rows,
    // short-circuits to null.
    Object submissionId = getLatestDcJobExecutionId(name.trim());
    return submissionId != null
        ? getDcJobCompareExecutionWithJobExecutionId(name, String.valueOf(submissionId))
        :  null;
  }

  /**
   * Gets the highest job execution id of a compare pair.
   */
  private Object getLatestDcJobExecutionId(String name) {
    String bindVariable = "comparePairName";
    // Casting to BIGINT makes the maximum numeric; compared as text, "9" would beat "10". The name
    // goes in as a bind parameter rather than being concatenated into the query.
    String sql = "select max(cast(e.jobExecutionId as BIGINT)) from DcJobCompareExecution e "
        + "where e.name = :" + bindVariable;
    return compareExecutionRepository.runNativeQuery(sql, bindVariable, name.trim());
  }

  public List<DcJobCompareExecution> getAllDcJobCompareExecutions(String comparePairName) {
    // Clearing the persistence context first makes the returned list hold freshly loaded rows.
    entityManager.clear();

    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareExecution> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareExecution.class);
    Root<DcJobCompareExecution> from = criteriaQuery.from(DcJobCompareExecution.class);
    CriteriaQuery<DcJobCompareExecution> selectQuery = criteriaQuery.select(from);
    // A null comparePairName lists every execution.
    if (comparePairName != null) {
      selectQuery.where(criteriaBuilder.equal(from.get("name"), comparePairName));
    }
    return entityManager.createQuery(selectQuery).getResultList();
  }

  public DcJobCompareExecution getDcExecutionWithComparePairName(String comparePairName,
      String submissionId) {
    entityManager.clear();
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareExecution> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareExecution.class);
    Root<DcJobCompareExecution> from = criteriaQuery.from(DcJobCompareExecution.class);
    CriteriaQuery<DcJobCompareExecution> selectQuery = criteriaQuery.select(from);
    // Both the job execution id and the pair name must match; String.valueOf turns a null
    // submissionId into the text "null", which then only matches a row holding that literal value.
    selectQuery.where(criteriaBuilder.equal(from.get("jobExecutionId"),
        String.valueOf(submissionId)),
        criteriaBuilder.equal(from.get("name"), comparePairName));
    return compareExecutionRepository.getSingleResult(selectQuery).orElse(null);
  }
}
