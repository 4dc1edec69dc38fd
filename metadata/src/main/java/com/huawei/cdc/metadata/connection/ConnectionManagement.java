/*
 * Stores and looks up connection records (CdcConnection) through a JPA EntityManager that each
 * instance opens for itself and releases in close, so an instance fits try-with-resources. Lookups
 * build criteria queries by exact name, by a set of ids, or by optional type and name filters with
 * paging. They hand those queries to a JPARepository bound to the same EntityManager. Inserts and
 * updates stamp timestamps and run inside a transaction on that EntityManager.
 */
package com.huawei.cdc.metadata.connection;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcConnection;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ConnectionManagement implements AutoCloseable {
  public static final Logger log = LoggerFactory.getLogger(ConnectionManagement.class);
  /**
   * Built on the entityManager field, so its saves, updates and deletes join the transactions
   * begun by the helpers below.
   */
  private final JPARepository<CdcConnection, Integer> connectionRepository;
  private final EntityManager entityManager;
  /**
   * Entity attribute names passed to from.get in the criteria queries; they must match the
   * CdcConnection field names, not column names.
   */
  private static final String NAME = "name";
  private static final String LINK_TYPE = "type";
  private static final String UPDATE_TIME = "updateDate";

  public ConnectionManagement() {
    JPAEntityManager dbEntityManager = new JPAEntityManager();

    this.entityManager = dbEntityManager.getEntityManager();
    this.connectionRepository = new JPARepository<>(CdcConnection.class, entityManager);
  }

  @Override
  public void close() {
    // The isOpen check lets close be called more than once without error.
    if (entityManager.isOpen()) {
      entityManager.clear();
      entityManager.close();
    }
  }

  /**
   * Returns the connection with exactly this name, or null when none matches.
   */
  public CdcConnection getConnection(String linkName) {
    // Clearing the persistence context first makes the query return entities freshly loaded from
    // the database, not instances this manager already holds from earlier calls.
    entityManager.clear();

    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
    Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
    CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);
    selectQuery.where(criteriaBuilder.equal(from.get(NAME), linkName));

    Optional<CdcConnection> result = connectionRepository.getSingleResult(selectQuery);
    return result.orElse(null);
  }

  public List<CdcConnection> getConnection(Set<Integer> ids) {
    // A null or empty set returns an empty list without touching the database, which also avoids
    // building an IN clause with no values.
    if (CollectionUtils.isEmpty(ids)) {
      return Collections.emptyList();
    }

    entityManager.clear();

    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder.createQuery(CdcConnection.class);
    Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);
    criteriaQuery = criteriaQuery.select(from);

    criteriaQuery.where(from.get("id").in(ids));
    return connectionRepository.getResultList(criteriaQuery).orElse(Collections.emptyList());
  }

  public CdcConnection insert(CdcConnection cdcConnection) {
    beginTransaction();
    try {
      cdcConnection.setCreateDate(LocalDateTime.now());
      cdcConnection.setUpdateDate(LocalDateTime.now());

      connectionRepository.save(cdcConnection);
      commitTransaction();
    } catch (RuntimeException e) {
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      throw e;
    }

    return cdcConnection;
  }

  public CdcConnection update(CdcConnection cdcConnection) {
    beginTransaction();
    try {
      cdcConnection.setUpdateDate(LocalDateTime.now());

      // The instance returned by the repository replaces the argument, and that is the one the
      // caller receives.
      cdcConnection = connectionRepository.update(cdcConnection);
      commitTransaction();
    } catch (RuntimeException e) {
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      throw e;
    }

    return cdcConnection;
  }

  public void delete(CdcConnection cdcConnection) {
    beginTransaction();

    connectionRepository.delete(cdcConnection.getId());
    commitTransaction();
  }

  /**
   * A blank type or name adds no predicate, so with neither given every connection is returned,
   * newest update first. pageNoString is a zero-based page index: "2" with size "10" skips 20 rows
   * and returns at most 10. Paging applies only when both strings are non-blank, and text that is
   * not an integer makes Integer.parseInt throw NumberFormatException.
   */
  public List<CdcConnection> getAllLinks(String linkName, String linkType,
      String pageNoString, String pageSizeString, boolean nameFuzzyQuery) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();

    CriteriaQuery<CdcConnection> criteriaQuery = criteriaBuilder
        .createQuery(CdcConnection.class);

    Root<CdcConnection> from = criteriaQuery.from(CdcConnection.class);

    List<Predicate> ps = new ArrayList<>();

    if (!StringUtils.isBlank(linkType)) {
      ps.add(criteriaBuilder.equal(from.get(LINK_TYPE), linkType));
    }
    if (!StringUtils.isBlank(linkName)) {
      if (nameFuzzyQuery) {
        // Fuzzy mode matches the name anywhere in the stored value, so "mysql" finds
        // "prod_mysql_1".
        ps.add(criteriaBuilder.like(from.get(NAME), "%" + linkName + "%"));
      } else {
        ps.add(criteriaBuilder.equal(from.get(NAME), linkName));
      }
    }
    if (!CollectionUtils.isEmpty(ps)) {
      // Passing all predicates to where at once combines them with AND.
      criteriaQuery = criteriaQuery.where(ps.toArray(new Predicate[0]));
    }

    criteriaQuery = criteriaQuery.orderBy(criteriaBuilder.desc(from.get(UPDATE_TIME)));
    CriteriaQuery<CdcConnection> selectQuery = criteriaQuery.select(from);

    Query query = entityManager.createQuery(selectQuery);
    if (!StringUtils.isBlank(pageNoString) && !StringUtils.isBlank(pageSizeString)) {
      query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
      query.setMaxResults(Integer.parseInt(pageSizeString));
    }

    return query.getResultList();
  }

  private void beginTransaction() {
    entityManager.getTransaction().begin();
  }

  private void commitTransaction() {
    entityManager.getTransaction().commit();
  }
}
