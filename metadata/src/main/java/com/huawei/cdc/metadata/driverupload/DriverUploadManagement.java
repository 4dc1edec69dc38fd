/*
 * Keeps connection-driver records in the database through one entity manager that each instance
 * opens in its constructor and releases in close. Each of save, update and deleteById runs in its
 * own transaction, and a rollback in finally acts only when commit was not reached. Reads clear
 * the persistence context first, so they return entities loaded from current rows rather than
 * instances cached by earlier calls on the same instance.
 */
package com.huawei.cdc.metadata.driverupload;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcDriverEntity;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;

public class DriverUploadManagement implements AutoCloseable {

    /**
     * Bound to the same entity manager as the field below, so its writes join the transactions
     * begun in this class.
     */
    private final JPARepository<CdcDriverEntity, Integer> driverUploadRepo;

    private final EntityManager entityManager;

    /**
     * Every instance opens its own entity manager, so callers should close it when done, for
     * example with try-with-resources.
     */
    public DriverUploadManagement() {
        JPAEntityManager jpaEntityManager = new JPAEntityManager();
        this.entityManager = jpaEntityManager.getEntityManager();
        this.driverUploadRepo = new JPARepository<>(CdcDriverEntity.class, this.entityManager);
    }

    /**
     * Save a driver entity
     * @param entity
     * @return
     */
    public CdcDriverEntity save(CdcDriverEntity entity) {
        beginTransaction();
        try {
            // A new record gets both dates here; update later refreshes only the update date.
            entity.setCreateDate(LocalDateTime.now());
            entity.setUpdateDate(LocalDateTime.now());
            // The repository's return value replaces the argument, so callers should use the
            // returned entity.
            entity = this.driverUploadRepo.save(entity);
            commitTransaction();
        } finally {
            // After a successful commit the transaction is inactive and this does nothing; if save
            // or commit threw, the open transaction is rolled back and the exception still
            // propagates.
            rollbackIfActive();
        }
        return entity;
    }

    /**
     * Update a driver entity
     * @param entity
     * @return
     */
    public CdcDriverEntity update(CdcDriverEntity entity) {
        beginTransaction();
        try {
            entity.setUpdateDate(LocalDateTime.now());
            entity = this.driverUploadRepo.update(entity);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
        return entity;
    }

    /**
     * Delete a driver entity by identifier
     * @param id
     */
    public void deleteById(int id) {
        beginTransaction();
        try {
            this.driverUploadRepo.delete(id);
            commitTransaction();
        } finally {
            rollbackIfActive();
        }
    }

    /**
     * Get a list of all connection drivers
     * @param name
     * @return
     */
    public List<CdcDriverEntity> queryAll(String name) {
        this.entityManager.clear();

        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcDriverEntity> criteriaQuery = criteriaBuilder.createQuery(CdcDriverEntity.class);
        Root<CdcDriverEntity> from = criteriaQuery.from(CdcDriverEntity.class);
        // Check for filter and apply
        if (!StringUtils.isEmpty(name)) {
            criteriaQuery.where(criteriaBuilder.like(from.get("name"), "%" + name + "%"));
        }

        criteriaQuery = criteriaQuery.select(from);

        Query query = this.entityManager.createQuery(criteriaQuery);

        return query.getResultList();
    }

    /**
     * Get a driver by name
     * @param name
     * @return
     */
    public CdcDriverEntity getByName(String name) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcDriverEntity> criteriaQuery = criteriaBuilder.createQuery(CdcDriverEntity.class);
        Root<CdcDriverEntity> from = criteriaQuery.from(CdcDriverEntity.class);
        criteriaQuery.where(criteriaBuilder.equal(from.get("name"), name));
        criteriaQuery =  criteriaQuery.select(from);
        // Returns null when no driver has exactly this name.
        return this.driverUploadRepo.getSingleResult(criteriaQuery).orElse(null);
    }

    /**
     * Get a driver by identifier
     * @param id
     * @return
     */
    public CdcDriverEntity getById(int id) {
        this.entityManager.clear();
        return this.driverUploadRepo.findById(id);
    }

    /**
     * Commit a transaction
     */
    private void commitTransaction() {
        this.entityManager.getTransaction().commit();
    }

    /**
     * Begin a transaction
     */
    private void beginTransaction() {
        this.entityManager.getTransaction().begin();
    }

    /**
     * Roll back the transaction if it is still active
     */
    private void rollbackIfActive() {
        // In JPA, rolling back an inactive transaction throws IllegalStateException, so the check
        // comes first.
        if (this.entityManager.getTransaction().isActive()) {
            this.entityManager.getTransaction().rollback();
        }
    }

    /**
     * Close the entity manager if it is still open
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
        // The isOpen check lets close be called more than once without error.
        if(this.entityManager.isOpen())
        {
            this.entityManager.clear();
            this.entityManager.close();
        }
    }
}
