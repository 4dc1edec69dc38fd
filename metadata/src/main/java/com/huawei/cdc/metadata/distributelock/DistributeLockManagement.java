package com.huawei.cdc.metadata.distributelock;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcDistributeLockEntity;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps its own EntityManager for the lock table and must be closed to release it. Request
 * threads and the scheduler share one instance, so its methods use the EntityManager one thread at
 * a time.
 */
public class DistributeLockManagement implements AutoCloseable {
    private final JPARepository<CdcDistributeLockEntity, Integer> distributeLockRepository;

    private final EntityManager entityManager;

    public DistributeLockManagement() {
        JPAEntityManager jpaEntityManager = new JPAEntityManager();
        entityManager = jpaEntityManager.getEntityManager();
        distributeLockRepository = new JPARepository<>(CdcDistributeLockEntity.class, entityManager);
    }

    /**
     * Add CDC distribute lock entity
     *
     * @param entity entity
     * @return CdcDistributeLockEntity
     */
    public synchronized CdcDistributeLockEntity save(CdcDistributeLockEntity entity) {
        // If a transaction is already active, it is joined rather than begun again.
        beginTransaction();
        try {
            entity.setCreateDate(LocalDateTime.now());
            entity.setUpdateDate(LocalDateTime.now());
            entity = distributeLockRepository.save(entity);
            commitTransaction();
        } catch (RuntimeException e) {
            rollbackTransaction();
            throw e;
        }
        return entity;
    }

    /**
     * Update CDC distribute lock entity
     *
     * @param entity entity
     * @return CdcDistributeLockEntity
     */
    public synchronized CdcDistributeLockEntity update(CdcDistributeLockEntity entity) {
        beginTransaction();
        try {
            entity.setUpdateDate(LocalDateTime.now());
            entity = distributeLockRepository.update(entity);
            commitTransaction();
        } catch (RuntimeException e) {
            rollbackTransaction();
            throw e;
        }
        return entity;
    }

    /**
     * delete CDC distribute lock entity by id
     *
     * @param id id
     */
    public synchronized void deleteById(int id) {
        beginTransaction();
        try {
            distributeLockRepository.delete(id);
            commitTransaction();
        } catch (RuntimeException e) {
            rollbackTransaction();
            throw e;
        }

    }

    /**
     * get CDC DistributeLock entity list
     *
     * @param resource resource
     * @return CdcDistributeLockEntity list
     */
    public synchronized List<CdcDistributeLockEntity> queryAll(String resource) {
        // Clearing first makes sure lock rows changed by other processes are read fresh from the
        // database, not from the cache.
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcDistributeLockEntity> criteriaQuery =
                criteriaBuilder.createQuery(CdcDistributeLockEntity.class);
        Root<CdcDistributeLockEntity> from = criteriaQuery.from(CdcDistributeLockEntity.class);

        if (!StringUtils.isEmpty(resource)) {
            // This is a substring match, and % or _ inside resource act as wildcards. A null or
            // empty resource returns every lock.
            criteriaQuery.where(criteriaBuilder.like(from.get("resource"), "%" + resource + "%"));
        }
        criteriaQuery = criteriaQuery.select(from);
        TypedQuery<CdcDistributeLockEntity> query = entityManager.createQuery(criteriaQuery);
        return query.getResultList();
    }

    /**
     * get CdcDistributeLockEntity by resource
     *
     * @param resource resource
     * @return CdcDistributeLockEntity
     */
    public synchronized CdcDistributeLockEntity getByResource(String resource) {
        // Clearing makes sure the lock's current updateDate is read from the database.
        entityManager.clear();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcDistributeLockEntity> criteriaQuery =
                criteriaBuilder.createQuery(CdcDistributeLockEntity.class);
        Root<CdcDistributeLockEntity> from = criteriaQuery.from(CdcDistributeLockEntity.class);
        criteriaQuery.where(criteriaBuilder.equal(from.get("resource"), resource));
        criteriaQuery = criteriaQuery.select(from);
        return distributeLockRepository.getSingleResult(criteriaQuery).orElse(null);
    }

    /**
     * Get CdcDistributeLockEntity according to id
     *
     * @param id id
     * @return CdcDistributeLockEntity
     */
    public synchronized CdcDistributeLockEntity getById(int id) {
        entityManager.clear();
        return distributeLockRepository.findById(id);
    }

    /**
     * delete CdcDistributeLockEntity according to resource
     *
     * @param resource resource
     */
    public synchronized void deleteDistributeLockByResource(String resource) {
        // Clearing first means no managed copy of a deleted lock remains after the bulk delete.
        entityManager.clear();
        beginTransaction();
        CriteriaDelete<CdcDistributeLockEntity> deleteCriteria =
                entityManager.getCriteriaBuilder().createCriteriaDelete(CdcDistributeLockEntity.class);
        Root<CdcDistributeLockEntity> rootObject = deleteCriteria.from(CdcDistributeLockEntity.class);

        deleteCriteria.where(generateAndPredicate(resource, rootObject));
        try {
            entityManager.createQuery(deleteCriteria).executeUpdate();
            commitTransaction();
        } catch (RuntimeException e) {
            rollbackTransaction();
            throw e;
        }
    }

    // create new distribute lock
    public synchronized CdcDistributeLockEntity createDistributeLock(String resource, String username) {
        // check is existing distribute lock entity
        CdcDistributeLockEntity oldDistributeLockEntity = getByResource(resource);
        // The existing lock was last updated more than 5 minutes ago
        if (oldDistributeLockEntity != null && oldDistributeLockEntity.getUpdateDate() != null) {
            LocalDateTime currentTime = LocalDateTime.now();
            // Math.abs makes the result independent of argument order. toMinutes truncates, so a
            // lock updated 5 min 59 s ago counts as 5 and is not reused.
            if (Math.abs(Duration.between(currentTime, oldDistributeLockEntity.getUpdateDate()).toMinutes()) > 5) {
                // The reused row is given username as its createUser, and updateDate is refreshed.
                oldDistributeLockEntity.setCreateUser(username);
                CdcDistributeLockEntity updatedDistributeLockEntity = update(oldDistributeLockEntity);
                return updatedDistributeLockEntity;
            }
        }

        // create a new distribute lock
        CdcDistributeLockEntity distributeLockEntity = new CdcDistributeLockEntity();
        // This path is also reached when a lock for the resource exists but was updated within the
        // last 5 whole minutes.
        distributeLockEntity.setResource(resource);
        distributeLockEntity.setCreateUser(username);
        return save(distributeLockEntity);
    }

    private Predicate generateAndPredicate(String resource, Root<CdcDistributeLockEntity> rootObject) {
        // predicate matching the given resource
        Predicate name = entityManager.getCriteriaBuilder().equal(rootObject.get("resource"), resource);
        return name;
    }

    /**
     * Commit the transaction
     */
    private void commitTransaction() {
        entityManager.getTransaction().commit();
    }

    /**
     * Roll back the transaction if it is still active
     */
    private void rollbackTransaction() {
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
    }

    /**
     * Begin transaction
     */
    private void beginTransaction() {
        // A caller's active transaction is joined, and commitTransaction then commits that
        // caller's transaction too.
        if (!entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().begin();
        }
    }

    @Override
    public void close() throws Exception {
        // Calling close a second time does nothing because the isOpen check skips it.
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }
    }
}
