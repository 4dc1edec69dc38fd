/*
 * Reads and writes restart-task records through a single EntityManager that each instance obtains
 * in its constructor and releases in close, so the DAO suits try-with-resources. insert and update
 * each wrap one repository call in a transaction. It commits on success; if a RuntimeException
 * escapes, the transaction is rolled back when still active and the exception is rethrown. The two
 * lookups build Criteria queries on connectorName, and optionally taskId, and return a matching
 * record or null without opening a transaction.
 */
package com.huawei.cdc.metadata.task;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcRestartTaskEntity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class CDCRestartTaskDAO implements AutoCloseable {

    public static final Logger log = LoggerFactory.getLogger(CDCRestartTaskDAO.class);

    private final JPARepository<CdcRestartTaskEntity, Integer> cdcTaskRepository;
    private final EntityManager entityManager;

    /**
     * Each DAO builds its own JPAEntityManager, so instances do not share a persistence context.
     * The repository is bound to the same EntityManager, so its calls run inside the transactions
     * begun here.
     */
    public CDCRestartTaskDAO() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        entityManager = dbEntityManager.getEntityManager();
        cdcTaskRepository = new JPARepository<>(CdcRestartTaskEntity.class, entityManager);
    }

    @Override
    public void close() {
        // The isOpen guard makes a repeated close a no-op; clear detaches all managed entities
        // before the manager is closed.
        if (entityManager.isOpen()) {
            entityManager.clear();
            entityManager.close();
        }
    }

    private void beginTransaction() {
        entityManager.getTransaction().begin();
    }

    private void commitTransaction() {
        entityManager.getTransaction().commit();
    }

    /**
     * Rollback is attempted only on an active transaction, because rolling back an inactive one
     * throws IllegalStateException, which would replace the exception being rethrown.
     */
    private void rollbackIfActive() {
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
    }

    public CdcRestartTaskEntity update(CdcRestartTaskEntity restartTaskEntity) {
        beginTransaction();
        try {
            CdcRestartTaskEntity cdcRestartTaskEntity = cdcTaskRepository.update(restartTaskEntity);
            commitTransaction();
            return cdcRestartTaskEntity;
        } catch (RuntimeException e) {
            rollbackIfActive();
            throw e;
        }
    }

    public CdcRestartTaskEntity insert(CdcRestartTaskEntity restartTaskEntity) {
        beginTransaction();
        // Both timestamps are overwritten here, so any values the caller set are discarded.
        // updateDate is what getLastPreviousEntry sorts on.
        restartTaskEntity.setCreateDate(LocalDateTime.now());
        restartTaskEntity.setUpdateDate(LocalDateTime.now());
        try {
            CdcRestartTaskEntity cdcRestartTaskEntity = cdcTaskRepository.save(restartTaskEntity);
            commitTransaction();
            return cdcRestartTaskEntity;
        } catch (RuntimeException e) {
            rollbackIfActive();
            throw e;
        }
    }

    public CdcRestartTaskEntity getPreviousEntry(String connectorName, String taskId) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcRestartTaskEntity> criteriaQuery = criteriaBuilder.createQuery(CdcRestartTaskEntity.class);
        Root<CdcRestartTaskEntity> from = criteriaQuery.from(CdcRestartTaskEntity.class);
        CriteriaQuery<CdcRestartTaskEntity> selectQuery = criteriaQuery.select(from);
        // Both arguments are trimmed, so a null argument throws NullPointerException before any
        // query runs. An empty Optional from getSingleResult becomes null for the caller.
        selectQuery.where(criteriaBuilder.equal(from.get("taskId"), taskId.trim()),
                criteriaBuilder.equal(from.get("connectorName"), connectorName.trim()));
        Optional<CdcRestartTaskEntity> result = cdcTaskRepository.getSingleResult(selectQuery);
        return result.orElse(null);
    }

    public CdcRestartTaskEntity getLastPreviousEntry(String connectorName) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcRestartTaskEntity> criteriaQuery = criteriaBuilder.createQuery(CdcRestartTaskEntity.class);
        Root<CdcRestartTaskEntity> from = criteriaQuery.from(CdcRestartTaskEntity.class);
        CriteriaQuery<CdcRestartTaskEntity> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("connectorName"), connectorName.trim()));
        // Sorting by newest updateDate first makes list.get(0) the most recently written record
        // for this connector; rows with equal updateDate have no defined order among themselves.
        selectQuery = selectQuery.orderBy(criteriaBuilder.desc(from.get("updateDate")));
        Optional<List<CdcRestartTaskEntity>> result = cdcTaskRepository.getResultList(selectQuery);
        // A missing result is replaced by an empty list, and CollectionUtils.isEmpty also treats a
        // null list as empty, so no match returns null.
        List<CdcRestartTaskEntity> list = result.orElse(new ArrayList<>());
        if (!CollectionUtils.isEmpty(list)) {
            return list.get(0);
        }
        return null;
    }
}
