/*
 * Wraps a JPA entity manager with typed save, update, delete and lookup helpers for one entity
 * class. The manager comes from the caller or, when none is given, from a new JPAEntityManager
 * factory, and every helper works on that one manager. save, update and delete do not begin or
 * commit a transaction, so callers bracket them with begin and commit. The lookup helpers turn
 * missing rows into null or an empty Optional.
 */
package com.huawei.cdc.metadata.jpa;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JPARepository<T, I> implements AutoCloseable {
    public static final Logger log = LoggerFactory.getLogger(JPARepository.class);

    /**
     * Class passed to find, so primary-key lookups return this entity type.
     */
    private final Class<T> typeParameterClass;
    private final EntityManager entityManager;

    public JPARepository(Class<T> typeParameterClass) {
        this(typeParameterClass, null);
    }

    public JPARepository(Class<T> typeParameterClass, EntityManager entityManager) {

        this.typeParameterClass = typeParameterClass;
        // A passed-in manager stays shared with its owner, so close here closes it for that owner
        // too.
        if (entityManager != null) {
            this.entityManager = entityManager;
        } else {
            JPAEntityManager dbEntityManager = new JPAEntityManager();
            this.entityManager = dbEntityManager.getEntityManager();
        }
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void begin() {
        entityManager.getTransaction().begin();
    }

    public void commit() {
        entityManager.getTransaction().commit();
    }

    public <S extends T> S save(S entity) {
        entityManager.persist(entity);
        return entity;
    }

    /**
     * merge returns a managed copy, but this method returns the argument instead, so later changes
     * to the returned object are not tracked by the manager.
     */
    public <S extends T> S update(S entity) {
        entityManager.merge(entity);
        return entity;
    }

    /**
     * Any runtime exception from the lookup or the removal is logged at debug and not rethrown, so
     * the caller cannot tell whether a row was removed.
     */
    public void delete(I id) {
        try {
            entityManager.remove(findById(id));
        } catch (RuntimeException r) {
            log.debug("No row found during delete of ID {}", id);
        }
    }

    public void deletebyComparePairId(I id) {
        try {
            entityManager.remove(findByComparePairId(id));
        } catch (RuntimeException r) {
            log.debug("No row found during delete of ID {}", id);
        }
    }

    public T findById(I id) {
        T t = entityManager.find(typeParameterClass, id);
        return t;
    }

    /**
     * Looks up by primary key exactly as findById does, using the repository's key type I.
     */
    public T findByComparePairId(I comparePairId) {
        T t = entityManager.find(typeParameterClass, comparePairId);
        return t;
    }

    public Object runNativeQuery(String sql, String bindVariable, Object value) {
        // The sql string goes to createQuery with one named parameter bound; getSingleResult
        // throws when no row, or more than one row, comes back.
        return entityManager.createQuery(sql).setParameter(bindVariable, value).getSingleResult();
    }

    public Object runNativeQuery(String sql) {
        return entityManager.createQuery(sql).getSingleResult();
    }

    public List runNativeQueryList(String sql) {
        return entityManager.createQuery(sql).getResultList();
    }

    public List runNativeQueryList(String sql, String bindVariable, String value) {
        return entityManager.createQuery(sql).setParameter(bindVariable, value).getResultList();
    }

    /**
     * Empty means no row, which is logged at debug only. More than one row or any other runtime
     * failure is thrown to the caller.
     */
    public Optional<T> getSingleResult(CriteriaQuery<T> q) {
        try {
            return Optional.ofNullable(entityManager.createQuery(q).getSingleResult());
        } catch (NoResultException r) {
            log.debug("No row found during fetch of {}", q.toString());
            return Optional.empty();
        }

    }

    /**
     * Any runtime failure is logged as if no row was found and returns empty; a query that matches
     * nothing gives an Optional holding an empty list.
     */
    public Optional<List<T>> getResultList(CriteriaQuery<T> q) {

        try {
            return Optional.ofNullable(entityManager.createQuery(q).getResultList());

        } catch (RuntimeException r) {
            log.debug("No row found during fetch of {}", q.toString());
            return Optional.empty();
        }
    }

    public Optional<List<T>> getMaxResultList(CriteriaQuery<T> q, int noOfRecords) {
        try {
            return Optional.ofNullable(entityManager.createQuery(q).setMaxResults(noOfRecords).getResultList());
        } catch (RuntimeException r) {
            log.debug("No row found during fetch of {}", q.toString());
            return Optional.empty();
        }
    }

    @Override
    public void close() {
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }
    }

}
