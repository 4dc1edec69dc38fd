/*
 * Persists and queries compare definitions (DcJobCompareDefinition) through a JPA EntityManager
 * that each instance opens itself and releases in close. Saves and updates stamp timestamps, then
 * run the repository call inside a transaction. A runtime exception rolls that transaction back
 * and is rethrown. Reads find one definition by trimmed name, or list definitions, optionally
 * filtered by jobDefinitionId, with zero-based paging.
 */
package com.huawei.cdc.metadata.datacomparison;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;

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

public class DcJobCompareDefinitionManagement implements AutoCloseable {
  public static final Logger log = LoggerFactory.getLogger(DcJobCompareDefinitionManagement.class);

  private final JPARepository<DcJobCompareDefinition, Integer> compareDefinitionRepository;
  private final EntityManager entityManager;

  public DcJobCompareDefinitionManagement() {
    JPAEntityManager dbEntityManager = new JPAEntityManager();
    this.entityManager = dbEntityManager.getEntityManager();
    // The repository uses this instance's entityManager, so its writes join the transactions begun
    // by the helpers below.
    this.compareDefinitionRepository = new JPARepository<>(DcJobCompareDefinition.class,
        entityManager);
  }

  @Override
  public void close() {
    // Checking isOpen makes repeated close calls harmless.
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

  private void rollbackTransaction() {
    // Only an active transaction is rolled back; if the failure left none active this does
    // nothing, and the caller still rethrows the original exception.
    if (entityManager.getTransaction().isActive()) {
      entityManager.getTransaction().rollback();
    }
  }


  public DcJobCompareDefinition saveJobDefinition(DcJobCompareDefinition compareDefinition) {
    // Timestamps are set before the transaction begins, so they stay on the object even if the
    // save fails.
    compareDefinition.setCreateDate(LocalDateTime.now());
    compareDefinition.setUpdateDate(LocalDateTime.now());
    beginTransaction();
    try {
      // The instance returned by the repository replaces the argument and is what the caller gets
      // back.
      compareDefinition = compareDefinitionRepository.save(compareDefinition);
      commitTransaction();
    } catch (RuntimeException e) {
      rollbackTransaction();
      throw e;
    }
    return compareDefinition;
  }

  public DcJobCompareDefinition getDcJobCompareDefinition(String jobName) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareDefinition> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareDefinition.class);
    Root<DcJobCompareDefinition> from = criteriaQuery.from(DcJobCompareDefinition.class);
    CriteriaQuery<DcJobCompareDefinition> selectQuery = criteriaQuery.select(from);
    // The name is trimmed before matching, so " job1 " finds "job1"; a null jobName throws
    // NullPointerException here, and no match gives null.
    selectQuery.where(criteriaBuilder.equal(from.get("name"), jobName.trim()));
    return compareDefinitionRepository.getSingleResult(selectQuery).orElse(null);
  }

  public DcJobCompareDefinition updateJobDefinition(DcJobCompareDefinition compareDefinition) {
    compareDefinition.setUpdateDate(LocalDateTime.now());
    beginTransaction();
    try {
      compareDefinition = compareDefinitionRepository.update(compareDefinition);
      commitTransaction();
    } catch (RuntimeException e) {
      rollbackTransaction();
      throw e;
    }
    return compareDefinition;
  }

  public void deleteJobDefinition(DcJobCompareDefinition compareDefinition) {
    beginTransaction();
    compareDefinitionRepository.delete(compareDefinition.getId());
    commitTransaction();
  }

  /**
   * A null jobDefinitionId lists every definition. Paging uses a zero-based page index: page "1"
   * with size "20" starts at row 20 and returns up to 20 rows. It applies only when both strings
   * are non-blank, and non-numeric text makes parseInt throw. No ordering is set, so which rows
   * fall on a page depends on the database's order.
   */
  public List<DcJobCompareDefinition> getDcJobCompareDefinitions(Integer jobDefinitionId,
                                                                 String pageNoString, String pageSizeString) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<DcJobCompareDefinition> criteriaQuery = criteriaBuilder
        .createQuery(DcJobCompareDefinition.class);
    Root<DcJobCompareDefinition> from = criteriaQuery.from(DcJobCompareDefinition.class);
    CriteriaQuery<DcJobCompareDefinition> selectQuery = criteriaQuery.select(from);

    if (jobDefinitionId != null) {
      selectQuery
          .where(criteriaBuilder.equal(from.get("jobDefinitionId"), jobDefinitionId));
    }

    Query query = entityManager.createQuery(selectQuery);
    if (!StringUtils.isBlank(pageNoString) && !StringUtils.isBlank(pageSizeString)) {
      query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
      query.setMaxResults(Integer.parseInt(pageSizeString));
    }

    return query.getResultList();
  }
}
