/*
 * Stores per-task heartbeat records that hold commit times and lags between a source, Kafka and a
 * target, and archives a replaced heartbeat as a history row. Both repositories share one entity
 * manager, so insert can delete the previous heartbeat and save its history in the same
 * transaction as the new row. update finds a stored row by its lazyUid, keeps that row's identity
 * and source-side fields, adds target-side lag figures and writes it back. Reads clear the
 * persistence context first, and insert and update synchronize on the instance because all methods
 * share one entity manager and its transaction.
 */
package com.huawei.cdc.metadata.heartbeat;

import com.huawei.cdc.metadata.heartbeat.model.FetchHeartbeatHistory;
import com.huawei.cdc.metadata.heartbeat.model.Heartbeat;
import com.huawei.cdc.metadata.heartbeat.model.HeartbeatHistory;
import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.metadata.jpa.JPARepository;
import com.huawei.cdc.metadata.util.DateTimeUtil;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatDBUtil implements AutoCloseable {
    public static final Logger log = LoggerFactory.getLogger(HeartbeatDBUtil.class);

    private final JPARepository<Heartbeat, Integer> heartbeatRepository;
    private final JPARepository<HeartbeatHistory, Integer> heartbeatHistoryRepository;
    
    /**
     * getTransaction returns the same transaction to every method, which is why beginTransaction
     * waits while it is active.
     */
    private final EntityManager entityManager;

    public HeartbeatDBUtil() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        this.entityManager = dbEntityManager.getEntityManager();
        this.heartbeatRepository = new JPARepository<>(Heartbeat.class, this.entityManager);
        this.heartbeatHistoryRepository = new JPARepository<>(HeartbeatHistory.class, this.entityManager);
    }
    
    /**
     * True for null, "" or a string whose every character passes Character.isWhitespace, such as "
     * \t"; false at the first non-whitespace character.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void close() {
        if (this.entityManager.isOpen()) {
            this.entityManager.clear();
            this.entityManager.close();
        }
    }
    
    public List<Heartbeat> getAllHeartbeats() {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<Heartbeat> criteriaQuery = criteriaBuilder.createQuery(Heartbeat.class);
        Root<Heartbeat> from = criteriaQuery.from(Heartbeat.class);
        CriteriaQuery<Heartbeat> selectQuery = criteriaQuery.select(from);
        Optional<List<Heartbeat>> result = this.heartbeatRepository.getResultList(selectQuery);
        // An empty list is returned rather than null when the repository yields no list.
        return result.orElse(new ArrayList<>());
    }
    
    public Heartbeat getHeartbeat(String jobName, int submissionId) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<Heartbeat> criteriaQuery = criteriaBuilder.createQuery(Heartbeat.class);
        Root<Heartbeat> from = criteriaQuery.from(Heartbeat.class);
        List<Predicate> ps = new ArrayList<>();
        ps.add(criteriaBuilder.equal(from.get("submissionId"),submissionId));
        // The task id must start with jobName, so job "orders" matches task ids "orders-0" and
        // "orders-1", while submissionId must match exactly.
        ps.add(criteriaBuilder.like(from.get("sourceTaskId"), jobName + "%"));
        criteriaQuery.where(ps.toArray(new Predicate[0]));
        criteriaQuery.orderBy(criteriaBuilder.desc(from.get("sourceCommitTime")));
        CriteriaQuery<Heartbeat> selectQuery = criteriaQuery.select(from);
        // Each source task has its own heartbeat, so the newest one of the job is taken.
        List<Heartbeat> result = this.entityManager.createQuery(selectQuery).setMaxResults(1).getResultList();
        // When nothing matches, an empty Heartbeat is returned instead of null, so callers cannot
        // test for null to detect a miss.
        return result.isEmpty() ? new Heartbeat() : result.get(0);
    }
    
    public Heartbeat getHeartbeat(int id) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<Heartbeat> criteriaQuery = criteriaBuilder.createQuery(Heartbeat.class);
        Root<Heartbeat> from = criteriaQuery.from(Heartbeat.class);
        CriteriaQuery<Heartbeat> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("id"), id));
        Optional<Heartbeat> result = this.heartbeatRepository.getSingleResult(selectQuery);
        // A missing id likewise yields an empty Heartbeat, not null.
        return result.orElse(new Heartbeat());
    }
    
    public Heartbeat insert(Heartbeat heartbeat) {
        synchronized (this) {
            // Runs before the transaction begins; the previous heartbeat stored under the same
            // source task id, if there is one, becomes the history record to archive.
            final HeartbeatHistory history = HeartbeatHistory.getHeartbeatHistory(getOldHeartbeat(heartbeat.getSourceTaskId()));
            beginTransaction();
            try {
            if (history != null) {
                // Locks and deletes the heartbeat row whose id the history record carries, then
                // saves the history under that id, all in one transaction so both changes commit
                // or roll back together.
                this.entityManager.find(Heartbeat.class, history.getId(), LockModeType.PESSIMISTIC_READ);
                this.heartbeatRepository.delete(history.getId());
                this.entityManager.find(HeartbeatHistory.class, history.getId(), LockModeType.PESSIMISTIC_WRITE);
                this.heartbeatHistoryRepository.save(history);
            }
            if (heartbeat.getSourceCommitTime() != null && heartbeat.getKafkaCommitTime() != null) {
                // Milliseconds from source commit to Kafka commit, so 10:00:00.000 to 10:00:01.250
                // gives 1250; the long count is narrowed with intValue, and a Kafka time earlier
                // than the source time gives a negative lag.
                heartbeat.setSrcKafkaLag(Long.valueOf(ChronoUnit.MILLIS.between(heartbeat.getSourceCommitTime(), heartbeat.getKafkaCommitTime())).intValue());
            }
            heartbeat.setCreateDate(LocalDateTime.now());
            heartbeat.setUpdateDate(LocalDateTime.now());
            heartbeat.setSourceConnectionId(heartbeat.getSourceConnectionId());
            // The saved entity replaces the argument and becomes the method's result.
            heartbeat = this.heartbeatRepository.save(heartbeat);
            commitTransaction();
            } finally {
                // A no-op after commit; if anything above threw, the transaction begun in this
                // call is rolled back.
                rollbackIfActive();
            }
        }

        return heartbeat;
    }
    
    /**
     * Returns null when no heartbeat has this source task id.
     */
    private Heartbeat getOldHeartbeat(String sourceTaskId) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<Heartbeat> criteriaQuery = criteriaBuilder.createQuery(Heartbeat.class);
        Root<Heartbeat> from = criteriaQuery.from(Heartbeat.class);
        CriteriaQuery<Heartbeat> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("sourceTaskId"), sourceTaskId));
        Optional<Heartbeat> result = this.heartbeatRepository.getSingleResult(selectQuery);
        return result.orElse(null);
    }
    
    /**
     * Looks rows up by lazyUid rather than source task id; update relies on it to locate the
     * stored row it rewrites.
     */
    public Heartbeat getOldHeartbeatForUpdate(String heartbeatIdentifier) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<Heartbeat> criteriaQuery = criteriaBuilder.createQuery(Heartbeat.class);
        Root<Heartbeat> from = criteriaQuery.from(Heartbeat.class);
        CriteriaQuery<Heartbeat> selectQuery = criteriaQuery.select(from);
        selectQuery.where(criteriaBuilder.equal(from.get("lazyUid"), heartbeatIdentifier));
        Optional<Heartbeat> result = this.heartbeatRepository.getSingleResult(selectQuery);
        return result.orElse(null);
    }
    
    public Heartbeat update(Heartbeat heartbeat) {
        synchronized (this) {
            if (heartbeat == null) {
                return null;
            }
            int tries = 0;
            Heartbeat oldHeartbeat = null;
            // Up to five lookups with a one-second sleep before each retry, so a row not yet
            // stored gets about four seconds to appear; an interrupted sleep is only logged and
            // the loop carries on.
            do {
                if (tries != 0 ) {
                    try {
                        TimeUnit.SECONDS.sleep(1L);
                    } catch (InterruptedException e) {
                        log.debug(e.getLocalizedMessage());
                    }
                }
                oldHeartbeat = getOldHeartbeatForUpdate(heartbeat.getLazyUid());
            } while (++tries < 5 && oldHeartbeat == null);
            if (oldHeartbeat == null) {
                log.info("Old heartbeat not found");
                return null;
            }
            heartbeat.setSourceCommitTime(oldHeartbeat.getSourceCommitTime());
            heartbeat.setKafkaCommitTime(oldHeartbeat.getKafkaCommitTime());
            // A target task id and commit time already stored on the old row take precedence; only
            // when the old row's target task id is blank are the argument's target values kept.
            if (StringUtils.isNotBlank(oldHeartbeat.getTargetTaskId())) {
                heartbeat.setTargetTaskId(oldHeartbeat.getTargetTaskId());
                heartbeat.setTargetCommitTime(oldHeartbeat.getTargetCommitTime());
            }
            // Kafka-to-target lag, so a Kafka commit at 10:00:01.250 and a target commit at
            // 10:00:03.000 give 1750 ms.
            if (heartbeat.getKafkaCommitTime() != null && heartbeat.getTargetCommitTime() != null) {
                heartbeat.setKafkaTargetLag(Long.valueOf(ChronoUnit.MILLIS.between(heartbeat.getKafkaCommitTime(), 
                        heartbeat.getTargetCommitTime())).intValue());
            }
            // Source-to-target lag, so 10:00:00.000 to 10:00:03.000 gives 3000 ms; each lag is
            // computed only when both of its times are set.
            if (heartbeat.getSourceCommitTime() != null && heartbeat.getTargetCommitTime() != null) {
                heartbeat.setTotalLag(Long.valueOf(ChronoUnit.MILLIS.between(heartbeat.getSourceCommitTime(),
                        heartbeat.getTargetCommitTime())).intValue());
            }
            // A heartbeat passed without an updated user gets the target task id as its updater.
            if (isBlank(heartbeat.getUpdatedUser())) {
                heartbeat.setUpdatedUser(heartbeat.getTargetTaskId());
            }
            // Id, source-side fields, creation data and submission id always come from the stored
            // row, so values the caller passes for them are ignored.
            heartbeat.setId(oldHeartbeat.getId());
            heartbeat.setSourceDatastore(oldHeartbeat.getSourceDatastore());
            heartbeat.setSourceSchema(oldHeartbeat.getSourceSchema());
            heartbeat.setSourceEntity(oldHeartbeat.getSourceEntity());
            heartbeat.setSourceTaskId(oldHeartbeat.getSourceTaskId());
            heartbeat.setSourceCommitTime(oldHeartbeat.getSourceCommitTime());
            heartbeat.setSrcKafkaLag(oldHeartbeat.getSrcKafkaLag());
            heartbeat.setCreateDate(oldHeartbeat.getCreateDate());
            heartbeat.setCreatedUser(oldHeartbeat.getCreatedUser());
            heartbeat.setKafkaCommitTime(oldHeartbeat.getKafkaCommitTime());
            heartbeat.setUpdateDate(LocalDateTime.now());
            heartbeat.setSourceConnectionId(oldHeartbeat.getSourceConnectionId());
            heartbeat.setSubmissionId(oldHeartbeat.getSubmissionId());
            beginTransaction();
            try {
            // Takes a read lock on the stored row before merging the changes into it.
            this.entityManager.find(Heartbeat.class, heartbeat.getId(), LockModeType.PESSIMISTIC_READ);
            heartbeat = this.heartbeatRepository.update(heartbeat);
            commitTransaction();
            } finally {
                rollbackIfActive();
            }
        }

        return heartbeat;
    }
    
    // Waits up to five attempts for a running transaction to finish before beginning a new one
    private void beginTransaction() {
        // Checks isActive up to five times with a one-second pause between checks, then calls
        // begin regardless; in JPA, begin throws IllegalStateException if a transaction is still
        // active at that point.
        int tries = 0;
        do {
            if (tries != 0) {
                try {
                    TimeUnit.SECONDS.sleep(1L);
                } catch (InterruptedException e) {
                    log.debug(e.getLocalizedMessage());
                }
            }
        } while (++tries < 5 && this.entityManager.getTransaction().isActive());
        this.entityManager.getTransaction().begin();
    }
    
    private void commitTransaction() {
        this.entityManager.getTransaction().commit();
    }
    
    private void rollbackIfActive() {
        if (this.entityManager.getTransaction().isActive()) {
            this.entityManager.getTransaction().rollback();
        }
    }
    
    public List<HeartbeatHistory> getAllHeartbeatHistory(FetchHeartbeatHistory fetchHeartbeatHistory) {
        this.entityManager.clear();
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<HeartbeatHistory> criteriaQuery = criteriaBuilder.createQuery(HeartbeatHistory.class);
        
        Root<HeartbeatHistory> from = criteriaQuery.from(HeartbeatHistory.class);
        CriteriaQuery<HeartbeatHistory> selectQuery = criteriaQuery.select(from);
        // All conditions are joined with AND: the six connection, schema and entity fields must
        // match exactly, both task ids must start with the given connector names, and updateDate
        // must lie between the converted start and end times, bounds included.
        selectQuery.where(criteriaBuilder.equal(from.get("sourceConnectionId"), fetchHeartbeatHistory.getSourceConnectionId()),
                criteriaBuilder.equal(from.get("targetConnectionId"), fetchHeartbeatHistory.getTargetConnectionId()),
                criteriaBuilder.equal(from.get("sourceSchema"),fetchHeartbeatHistory.getSourceSchema()),
                criteriaBuilder.equal(from.get("targetSchema"),fetchHeartbeatHistory.getTargetSchema()),
                criteriaBuilder.equal(from.get("sourceEntity"),fetchHeartbeatHistory.getSourceEntity()),
                criteriaBuilder.equal(from.get("targetEntity"),fetchHeartbeatHistory.getTargetEntity()),
                criteriaBuilder.like(from.get("targetTaskId"), criteriaBuilder.parameter(String.class,"targetconnectorcondition")), 
                criteriaBuilder.like(from.get("sourceTaskId"), criteriaBuilder.parameter(String.class,"sourceconnectorcondition")), 
                criteriaBuilder.between(from.get("updateDate"), DateTimeUtil.converttoDatetime(fetchHeartbeatHistory.getStartime()), DateTimeUtil.converttoDatetime(fetchHeartbeatHistory.getEndtime())));
        
        TypedQuery<HeartbeatHistory> tq = this.entityManager.createQuery(selectQuery);
        // Each connector name becomes a prefix pattern; a null name turns into the literal pattern
        // "null%" through string concatenation.
        tq.setParameter("targetconnectorcondition", fetchHeartbeatHistory.getTargetConnecotorname()+"%");
        tq.setParameter("sourceconnectorcondition", fetchHeartbeatHistory.getSourceConnectorname()+"%");
        List<HeartbeatHistory> histories = tq.getResultList();
        return histories;
    }

}
