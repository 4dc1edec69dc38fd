package com.huawei.cdc.metadata.execution.env;

import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

/**
 * CRUD operation on Execution Environment
 *
 */
public class CdcExecutionEnvManagement implements AutoCloseable {
    public static final Logger log = LoggerFactory.getLogger(CdcExecutionEnvManagement.class);

    private static final String NAME = "name";
    private static final String ENV_TYPE = "type";

    private final JPARepository<CdcExecutionEnv, Integer> executionEnvRepository;

    /**
     * One entity manager per instance is shared by all calls; close the instance to release it.
     */
    private final EntityManager entityManager;

    /**
     * Initialize the repository
     */
    public CdcExecutionEnvManagement() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        this.entityManager = dbEntityManager.getEntityManager();
        this.executionEnvRepository = new JPARepository<>(CdcExecutionEnv.class, this.entityManager);
    }

    @Override
    public void close() {
        // An already closed manager is skipped, so calling close twice is harmless.
        if (this.entityManager.isOpen()) {
            this.entityManager.clear();
            this.entityManager.close();
        }
    }

    //Action => Get
    //should get single record with the given name
    public CdcExecutionEnv getExecutionEnv(String executionEnvName) {
         // Clearing detaches cached entities so the lookup reads the current row. Null is returned
         // when no environment has exactly this name.
         this.entityManager.clear();
         CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
         CriteriaQuery<CdcExecutionEnv> criteriaQuery = criteriaBuilder.createQuery(CdcExecutionEnv.class);
         Root<CdcExecutionEnv> from = criteriaQuery.from(CdcExecutionEnv.class);
         CriteriaQuery<CdcExecutionEnv> selectQuery = criteriaQuery.select(from);
         selectQuery.where(criteriaBuilder.equal(from.get(NAME), executionEnvName));
         Optional<CdcExecutionEnv> result = this.executionEnvRepository.getSingleResult(selectQuery);
         return result.orElse(null);
     }

    //Action => Insert
    //should insert object to the DB
    public CdcExecutionEnv insert(CdcExecutionEnv executionEnv) {
        beginTransaction();
        try {
        executionEnv.setCreateDate(LocalDateTime.now());
	    executionEnv.setUpdateDate(LocalDateTime.now());
        // The argument itself is returned and the value from save is not used, whereas update
        // returns the repository's result.
        this.executionEnvRepository.save(executionEnv);
        commitTransaction();
        } finally {
            rollbackTransactionIfActive();
        }
        return executionEnv;
    }

    //Action => Update
    //should update the record in the db
    public CdcExecutionEnv update(CdcExecutionEnv executionEnv) {
        beginTransaction();
        try {
            executionEnv.setUpdateDate(LocalDateTime.now());
            executionEnv = this.executionEnvRepository.update(executionEnv);
            commitTransaction();
        } finally {
            rollbackTransactionIfActive();
        }
        return executionEnv;
    }

    //Action => Delete
    //should delete the record from the db
    public void delete(CdcExecutionEnv executionEnv) {
        beginTransaction();
        try {
            // Only the identifier of the argument is passed to the repository.
            this.executionEnvRepository.delete(executionEnv.getId());
            commitTransaction();
        } finally {
            rollbackTransactionIfActive();
        }
    }

  /**
     * Lists execution environments, newest update first, optionally filtered and paged.
     *
     * @param envName
     *            -- part of the environment name to match, ignored when blank
     * @param envType
     *            -- the environment type to match, ignored when blank
     * @param pageNoString
     *            -- the preferred page number to get
     * @param pageSizeString
     *            -- the preferred page size to get
     * @return list of CdcExecutionEnv
     */
    public List<CdcExecutionEnv> getAllEnvs(String envName, String envType, String pageNoString, String pageSizeString) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<CdcExecutionEnv> criteriaQuery = criteriaBuilder.createQuery(CdcExecutionEnv.class);
        Root<CdcExecutionEnv> from = criteriaQuery.from(CdcExecutionEnv.class);
        CriteriaQuery<CdcExecutionEnv> selectQuery = criteriaQuery.select(from);
        List<Predicate> ps = new ArrayList<>();
        // Blank filters are dropped. The name matches as a substring and the type exactly, and
        // when both are given a row must satisfy both.
        if(!StringUtils.isBlank(envName)) {
            ps.add(criteriaBuilder.like(from.get(NAME), "%" + envName + "%"));
        }
        if(!StringUtils.isBlank(envType)) {
            ps.add(criteriaBuilder.equal(from.get(ENV_TYPE), envType));
        }
        if(!CollectionUtils.isEmpty(ps)) {
            selectQuery.where(ps.toArray(new Predicate[0]));
        }
        // @formatter:off
        // All lists are sorted based on the update date to help the UI to show the most recent on top
        selectQuery.orderBy(criteriaBuilder.desc(from.get("updateDate")));
        // @formatter:on
        Query query = this.entityManager.createQuery(selectQuery);
        // Paging applies only when both strings are non-blank. Page numbers start at zero, so page
        // 2 with size 20 skips 40 rows and returns at most 20. Non-numeric text makes parseInt
        // throw NumberFormatException.
        if (!StringUtils.isBlank(pageNoString) && !StringUtils.isBlank(pageSizeString)) {
            query.setFirstResult(Integer.parseInt(pageNoString) * Integer.parseInt(pageSizeString));
            query.setMaxResults(Integer.parseInt(pageSizeString));
        }
        return query.getResultList();
    }

    //Action => Begin Transaction
    //should begin a transaction
    private void beginTransaction() {
        this.entityManager.getTransaction().begin();
    }

    //Action => Commit Transaction
    //should commit the transaction
    private void commitTransaction() {
        this.entityManager.getTransaction().commit();
    }

    private void rollbackTransactionIfActive() {
        if (this.entityManager.getTransaction().isActive()) {
            this.entityManager.getTransaction().rollback();
        }
    }
}
