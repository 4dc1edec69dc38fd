/*
 * Starts, restarts, stops, pauses and resumes a data-comparison job that runs one
 * CompareDataThread per source/target table pair, and keeps the job's status in line with its
 * pairs. startCdlDataCompare checks each pair, creates a fresh execution record for it, builds its
 * runnable and thread, registers them all in a static map keyed by the job execution id, and only
 * then starts them. The stop, pause, resume and restart methods find the pairs through that map,
 * re-read each pair's stored record, and act on the runnable through flags, interrupt and status
 * writes. Status sync turns each thread's state and flags into a pair status, then folds the pair
 * statuses into one job status. When this process has no threads registered for an id, sync falls
 * back to the stored records.
 */
package com.huawei.cdc.datacomparison;

import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.datacomparison.util.JobCommonUtils;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataComparisonJob {
    final static Logger log = LoggerFactory.getLogger(DataComparisonJob.class);
    /**
     * Overwritten for each pair inside startCdlDataCompare, so after the loop this and
     * targetTableName hold the last pair's entities.
     */
    String sourceTableName;
    String targetTableName;
    /**
     * Set in lower case by startCdlDataCompare from the source and target "type" settings.
     */
    String sourceDbType;
    String targetDbType;
    String sourceTableSchema;
    String targetTableSchema;
    /**
     * The checkpoint handed to the next thread: from the pair's own earlier execution when there
     * is no correlated job, else null.
     */
    String lastProcessedIdentifier;
    /**
     * Read and cleared together with lastProcessedIdentifier, and passed with it to each new
     * CompareDataThread.
     */
    String lastProcessedTimestamp;
    /**
     * Replaced with new empty lists for every pair in startCdlDataCompare.
     */
    List<String> outOfSyncInserts;
    List<String> outOfSyncDeletes;
    List<String> outOfSyncUpdates;
    /**
     * Shared by all instances and keyed by job execution id. Each value maps a pair's
     * CompareDataThread runnable to the Thread that runs it. startCdlDataCompare fills an entry,
     * restart replaces it, and stop, pause, resume and sync look it up. Nothing shown here removes
     * an entry.
     */
    private static final Map<Integer, Map<Runnable, Thread>> JOB_EXEC_ID_AND_COMPARE_THREADS_MAP = new HashMap<>();

    /**
     * Fails fast with IllegalArgumentException on the first missing setting, checking the source
     * keys first, then the target keys, then the pair list. StringUtils.isBlank counts null, ""
     * and whitespace-only values as missing, so a port of "  " is rejected. comparePairs must be
     * non-null, because only its emptiness is tested. startCdlDataCompare does not call this
     * method itself.
     */
    public void checkMandatoryConfigProperties(Map<String, String> sourceConfig, Map<String, String> targetConfig,
            List<Map<String, String>> comparePairs) {

        String sourceHost = sourceConfig.get("db.hostname");
        if (StringUtils.isBlank(sourceHost)) {
            throw new IllegalArgumentException("Source DB host missing. \"db.hostname in source config\" is a " +
                    "mandatory parameter");
        }

        String sourcePort = sourceConfig.get("db.port");
        if (StringUtils.isBlank(sourcePort)) {
            throw new IllegalArgumentException("Source DB port missing. \"db.port in source config\" is a mandatory " +
                    "parameter");
        }

        String sourceDbName = sourceConfig.get("db.name");
        if (StringUtils.isBlank(sourceDbName)) {
            throw new IllegalArgumentException("Source DB name missing. \"db.name in source config\" is a mandatory " +
                    "parameter");
        }

        String sourceDbType = sourceConfig.get("type");
        if (StringUtils.isBlank(sourceDbType)) {
            throw new IllegalArgumentException("Source DB type name missing. \"type in source config\" is a mandatory " +
                    "parameter");
        }

        String sourceDbUser = sourceConfig.get("db.user");
        if (StringUtils.isBlank(sourceDbUser)) {
            throw new IllegalArgumentException("Source DB user missing. \"db.user in source config\" is a mandatory " +
                    "parameter");
        }

        String sourceDbPassword = sourceConfig.get("db.user.password");
        if (StringUtils.isBlank(sourceDbPassword)) {
            throw new IllegalArgumentException("Source DB password missing. \"db.user.password in source config\" is a" +
                    " mandatory parameter");
        }

        String targetHost = targetConfig.get("db.hostname");
        if (StringUtils.isBlank(targetHost)) {
            throw new IllegalArgumentException("Target DB host missing. \"db.hostname in target config\" is a " +
                    "mandatory parameter");
        }

        String targetDbType = targetConfig.get("type");
        if (StringUtils.isBlank(targetDbType)) {
            throw new IllegalArgumentException("target DB type name missing. \"type in target config\" is a " +
                    "mandatory parameter");
        }

        String targetPort = targetConfig.get("db.port");
        if (StringUtils.isBlank(targetPort)) {
            throw new IllegalArgumentException("Target DB port missing. \"db.port in target config\" is a mandatory " +
                    "parameter");
        }

        String targetDbName = targetConfig.get("db.name");
        if (StringUtils.isBlank(targetDbName)) {
            throw new IllegalArgumentException("Target DB name missing. \"db.name in target config\" is a mandatory " +
                    "parameter");
        }

        String targetDbUser = targetConfig.get("db.user");
        if (StringUtils.isBlank(targetDbUser)) {
            throw new IllegalArgumentException("Target DB user missing. \"db.user in target config\" is a mandatory " +
                    "parameter");
        }

        String targetDbPassword = targetConfig.get("db.user.password");
        if (StringUtils.isBlank(targetDbPassword)) {
            throw new IllegalArgumentException("Target DB password missing. \"db.user.password in target config\" is a " +
                    "mandatory parameter");
        }

        if (comparePairs.isEmpty()) {
            throw new IllegalArgumentException("Source and Target tables missing. \"compare.pair in config\" is a " +
                    "mandatory parameter");
        }
    }

    /**
     * A blank value (null, "" or whitespace) becomes "base_compare". Any other value is returned
     * unchanged, with no check against known types. For example, "  " gives "base_compare" and
     * "row_hash" gives "row_hash".
     */
    public String getCompareAlgorithmType(String algorithmType) {
        if (StringUtils.isBlank(algorithmType)) {
            log.info("Algorithm type is not specified using default row_hash algorithm");
            return "base_compare";
        }
        return algorithmType;
    }


    /**
     * update Job Compare Execution Details
     */
    private void updateJobCompareExecutionDetails(DcJobCompareExecution dcJobCompareExecution,
                                    DcJobCompareDefinition dcJobCompareDefinition, CdcJobExecution cdcJobExecution,
                                    Integer jobCorrelatedId) {

        // The name comes from the same JobCommonUtils helper used for lookups, so later reads by
        // name find this record. The job execution id is stored as a string. jobCorrelatedId is
        // stored as given, 0 included.
        dcJobCompareExecution.setName(JobCommonUtils.getCompareExecutionName(cdcJobExecution,
                dcJobCompareDefinition));
        dcJobCompareExecution.setDescription(dcJobCompareDefinition.getDescription());
        dcJobCompareExecution.setJobExecutionId(String.valueOf(cdcJobExecution.getId()));
        dcJobCompareExecution.setCreateUser(dcJobCompareDefinition.getCreateUser());
        dcJobCompareExecution.setUpdateUser(dcJobCompareDefinition.getUpdateUser());
        dcJobCompareExecution.setJobExecutionCorrelationId(jobCorrelatedId);
    }

    /**
     * Builds one thread per compare definition, registers all of them, starts them, and then marks
     * the job execution STARTED. Any definition with a blank source or target entity throws before
     * a single thread is started, because threads are only started after the loop. When
     * isIncrementalJob is set, each pair's checkpoint comes from its previous execution, or the
     * pair is linked to a correlated job's matching pair when jobCorrelatedId is nonzero.
     */
    public void startCdlDataCompare(Map<String, Map<String, String>> configMap,
                                    List<DcJobCompareDefinition> dcJobCompareDefinitions,
                                    CdcJobExecution cdcJobExecution, boolean isIncrementalJob, int jobCorrelatedId)
            throws SQLException, ClassNotFoundException {

        Map<String, String> envConfig = configMap.get("envConfig");
        Map<String, String> sourceConfig = configMap.get("sourceConfig");
        Map<String, String> targetConfig = configMap.get("targetConfig");

        // Only the construction is needed here; the reference is not kept. The size argument is
        // the number of compare definitions, which matches the number of pair threads created
        // below.
        new ConnectionPool(sourceConfig, targetConfig, dcJobCompareDefinitions.size(),
                envConfig);
        sourceTableSchema = sourceConfig.get("schema");
        targetTableSchema = targetConfig.get("schema");

        // "type" must be present in both configs, or toLowerCase throws NullPointerException.
        // checkMandatoryConfigProperties requires it.
        sourceDbType = sourceConfig.get("type").toLowerCase(Locale.ENGLISH);
        targetDbType = targetConfig.get("type").toLowerCase(Locale.ENGLISH);

        // Kept local until every definition has been checked, so a failing definition leaves the
        // static map untouched.
        Map<Runnable, Thread> compareThreadsMap = new HashMap<>();
        for (DcJobCompareDefinition dcJobCompareDefinition : dcJobCompareDefinitions) {
            DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
            // The latest stored record for this pair's name is read only for its checkpoint. Every
            // branch below replaces it with a new record, so each run writes a fresh execution.
            DcJobCompareExecution dcJobCompareExecution = dcJobCompareExecutionManagement.
                    getLatestDcCompareExecution(JobCommonUtils.getCompareExecutionName(cdcJobExecution,
                            dcJobCompareDefinition));
            DcJobCompareExecution correlatedDcJobCompareExecution = null;
            if (isIncrementalJob) {

                // With a correlated job, its compare definitions are scanned for a pair whose
                // target entity equals this pair's source entity, ignoring case. For example,
                // source "orders" matches target "ORDERS". If several match, the last one wins. If
                // none match, the correlated execution stays null.
                if (jobCorrelatedId != 0) {
                    JobExecutionManagement jobExecutionManagement = new JobExecutionManagement();
                    CdcJobExecution correlatedJobExec = jobExecutionManagement.getJobExecution(jobCorrelatedId);

                    DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement =
                                                            new DcJobCompareDefinitionManagement();
                    List<DcJobCompareDefinition> correlatedDcJobCompareDefinitions =
                            dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(
                                correlatedJobExec.getJobDefinitionId(), "", "");

                    for (DcJobCompareDefinition correlatedDcJobCompareDef : correlatedDcJobCompareDefinitions) {
                        if (dcJobCompareDefinition.getSourceEntity().equalsIgnoreCase(
                                correlatedDcJobCompareDef.getTargetEntity())) {
                            correlatedDcJobCompareExecution = dcJobCompareExecutionManagement
                                .getLatestDcCompareExecution(JobCommonUtils.getCompareExecutionName(
                                    correlatedJobExec, correlatedDcJobCompareDef));
                        }
                    }
                }
                // Only when there is no correlated job does the previous record's checkpoint seed
                // the fields passed to the thread.
                if (dcJobCompareExecution != null) {
                    if (jobCorrelatedId == 0) {
                        lastProcessedIdentifier = dcJobCompareExecution.getLastProcessedIdentifier();
                        lastProcessedTimestamp = dcJobCompareExecution.getLastProcessedTimestamp();
                    }
                    dcJobCompareExecution = new DcJobCompareExecution();
                    updateJobCompareExecutionDetails(dcJobCompareExecution, dcJobCompareDefinition,
                            cdcJobExecution, jobCorrelatedId);
                } else {
                    // With no earlier execution of this pair, the checkpoint is cleared and the
                    // thread gets null for both values.
                    lastProcessedIdentifier = null;
                    lastProcessedTimestamp = null;
                    dcJobCompareExecution = new DcJobCompareExecution();
                    updateJobCompareExecutionDetails(dcJobCompareExecution, dcJobCompareDefinition,
                            cdcJobExecution, jobCorrelatedId);
                }
            } else {
                // Non-incremental runs skip both the checkpoint lookup and the correlation lookup.
                dcJobCompareExecution = new DcJobCompareExecution();
                updateJobCompareExecutionDetails(dcJobCompareExecution, dcJobCompareDefinition,
                        cdcJobExecution, jobCorrelatedId);
            }

            outOfSyncInserts = new LinkedList<>();
            outOfSyncDeletes = new LinkedList<>();
            outOfSyncUpdates = new LinkedList<>();
            sourceTableName = dcJobCompareDefinition.getSourceEntity();
            String compareDefinitionProperties = dcJobCompareDefinition.getProperties();
            // The definition's properties string is turned into a key/value map that the thread
            // receives alongside the configs.
            Map<String, String> compareDefinitionPropertyMap =
                    LobUtils.convertStringToMapProperies(compareDefinitionProperties);
            // Both entities must be non-null and non-empty, or the whole start fails with
            // IllegalArgumentException.
            if (sourceTableName != null && !sourceTableName.isEmpty()) {
                targetTableName = dcJobCompareDefinition.getTargetEntity();
                if (targetTableName != null && !targetTableName.isEmpty()) {

                    // The runnable gets the configs, the definition, the new record and the
                    // checkpoint in its constructor. The correlation data and env config are set
                    // afterwards, but still before the thread exists.
                    Runnable compareDataThread =
                            new CompareDataThread<>(sourceConfig, targetConfig, dcJobCompareDefinition,
                            compareDefinitionPropertyMap, dcJobCompareExecution,
                            isIncrementalJob, lastProcessedIdentifier, lastProcessedTimestamp);
                    ((CompareDataThread) compareDataThread)
                        .initJobCorrelatedData(jobCorrelatedId, correlatedDcJobCompareExecution);
                    ((CompareDataThread) compareDataThread).setEnvConfig(envConfig);
                    Thread thread = new Thread(compareDataThread);
                    // Thread name is the execution name plus "_" plus the job execution id. A pair
                    // named "pairA" in execution 42 gives "pairA_42".
                    thread.setName(JobCommonUtils.getCompareExecutionName(cdcJobExecution, dcJobCompareDefinition)
                            + "_" + cdcJobExecution.getId());

                    compareThreadsMap.put(compareDataThread, thread);
                } else {
                    log.error("Error while staring Data Compare Job. \"target.entity in compare.pair\" is missing.");
                    throw new IllegalArgumentException("Target table value in compare.pair is missing. " +
                            "\"target.entity in compare.pair\" is a mandatory parameter");
                }
            } else {
                log.error("Error while staring Data Compare Job. \"source.entity in compare.pair\" is missing.");
                throw new IllegalArgumentException("Source table value in compare.pair is missing. " +
                        "\"source.entity in compare.pair\" is a mandatory parameter");
            }
        }

        // Registered before any thread starts, so stop, pause and sync can reach a pair as soon as
        // it runs. put replaces any earlier entry for the same id.
        JOB_EXEC_ID_AND_COMPARE_THREADS_MAP.put(cdcJobExecution.getId(), compareThreadsMap);

        // Start order follows HashMap iteration, not the order of the definitions.
        for (Map.Entry<Runnable, Thread> compareThread : compareThreadsMap.entrySet()) {
            compareThread.getValue().start();
        }

        // The job is marked STARTED with the current time and persisted only after every thread
        // has been started.
        JobExecutionManagement jobExecutionManagement = new JobExecutionManagement();
        cdcJobExecution.setStatus(ApplicationStatus.STARTED.getStatus());
        cdcJobExecution.setExecutionStartTime(LocalDateTime.now());
        jobExecutionManagement.updateJobExecution(cdcJobExecution);
    }

    /**
     * Requires that startCdlDataCompare already registered threads for this execution id in this
     * process, since the map lookup below is iterated without a null check.
     * dcJobCompareDefinitions only sizes the connection pool; the pairs come from the registered
     * runnables. The map entry is replaced by one holding a restarted thread for each failed pair
     * and the unchanged thread for every other pair.
     */
    public void restartCdlDataCompare(Map<String, Map<String, String>> configMap,
                                      List<DcJobCompareDefinition> dcJobCompareDefinitions,
                                      CdcJobExecution cdcJobExecution, boolean isIncrementalJob)
            throws SQLException, ClassNotFoundException {
        new ConnectionPool(configMap.get("sourceConfig"),
                configMap.get("targetConfig"), dcJobCompareDefinitions.size(), configMap.get("envConfig"));
        Map<Runnable, Thread> compareThreadsMap = JOB_EXEC_ID_AND_COMPARE_THREADS_MAP
                .get(cdcJobExecution.getId());
        Map<Runnable, Thread> restartCompareThreadsMap = new HashMap<>();

        for (Map.Entry<Runnable, Thread> compareThread : compareThreadsMap.entrySet()) {
            Runnable compareDataRunnable = compareThread.getKey();
            Thread compareDataThread = compareThread.getValue();

            DcJobCompareDefinition dcJobCompareDefinition =
                    ((CompareDataThread) compareDataRunnable).getCompareDefinition();

            // Adds exactly one entry to restartCompareThreadsMap for this pair, either a new
            // runnable and thread or the existing ones.
            restartCdlDataCompare(configMap, dcJobCompareDefinition, cdcJobExecution, isIncrementalJob,
                    restartCompareThreadsMap, compareDataRunnable, compareDataThread);
        }
        JOB_EXEC_ID_AND_COMPARE_THREADS_MAP.put(cdcJobExecution.getId(), restartCompareThreadsMap);
    }

    /**
     * Restarts a pair only when its latest stored record is FAILED. Unlike startCdlDataCompare, it
     * reuses that stored record instead of creating a new one, and takes the correlation id from
     * the record. The new runnable is seeded with the record's checkpoint and its out-of-sync
     * insert, delete and update counts, and it is flagged as a restart.
     */
    private void restartCdlDataCompare(Map<String, Map<String, String>> configMap,
                                       DcJobCompareDefinition dcJobCompareDefinition,
                                       CdcJobExecution cdcJobExecution, boolean isIncrementalJob,
                                       Map<Runnable, Thread> restartCompareThreadsMap, Runnable compareDataRunnable,
                                       Thread compareDataThread) {
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
        DcJobCompareExecution dcJobCompareExecution = dcJobCompareExecutionManagement.getLatestDcCompareExecution(
                JobCommonUtils.getCompareExecutionName(cdcJobExecution, dcJobCompareDefinition));

        if (dcJobCompareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.FAILED.getStatus())) {
            // The correlation id is read from the failed record, not passed in, so the restart
            // links to the same correlated job as the failed run.
            int jobCorrelatedId = dcJobCompareExecution.getJobExecutionCorrelationId();
            DcJobCompareExecution correlatedDcJobCompareExecution = null;
            if (isIncrementalJob) {

                if (jobCorrelatedId != 0) {
                    JobExecutionManagement jobExecutionManagement = new JobExecutionManagement();
                    CdcJobExecution correlatedJobExec = jobExecutionManagement.getJobExecution(jobCorrelatedId);

                    DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement =
                            new DcJobCompareDefinitionManagement();
                    List<DcJobCompareDefinition> correlatedDcJobCompareDefinitions =
                            dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(
                                    correlatedJobExec.getJobDefinitionId(), "", "");

                    for (DcJobCompareDefinition correlatedDcJobCompareDef : correlatedDcJobCompareDefinitions) {
                        if (dcJobCompareDefinition.getSourceEntity().equalsIgnoreCase(
                                correlatedDcJobCompareDef.getTargetEntity())) {
                            correlatedDcJobCompareExecution = dcJobCompareExecutionManagement
                                    .getLatestDcCompareExecution(JobCommonUtils.getCompareExecutionName(
                                            correlatedJobExec, correlatedDcJobCompareDef));
                        }
                    }
                }

                // As in startCdlDataCompare, the checkpoint fields are seeded from the record only
                // when there is no correlated job.
                if (jobCorrelatedId == 0) {
                    lastProcessedIdentifier = dcJobCompareExecution.getLastProcessedIdentifier();
                    lastProcessedTimestamp = dcJobCompareExecution.getLastProcessedTimestamp();
                }

            }

            String compareDefinitionProperties = dcJobCompareDefinition.getProperties();
            Map<String, String> compareDefinitionPropertyMap =
                    LobUtils.convertStringToMapProperies(compareDefinitionProperties);
            Runnable restartCompareDataRunnable =
                    new CompareDataThread<>(configMap.get("sourceConfig"), configMap.get("targetConfig"),
                        dcJobCompareDefinition,
                        compareDefinitionPropertyMap, dcJobCompareExecution,
                        isIncrementalJob, lastProcessedIdentifier, lastProcessedTimestamp);
            ((CompareDataThread) restartCompareDataRunnable)
                    .initJobCorrelatedData(jobCorrelatedId, correlatedDcJobCompareExecution);
            ((CompareDataThread) restartCompareDataRunnable).setRestartFlag(true);
            ((CompareDataThread) restartCompareDataRunnable)
                    .setLastProcessedIdentifierOnRestart(dcJobCompareExecution.getLastProcessedIdentifier());
            ((CompareDataThread) restartCompareDataRunnable)
                    .setLastProcessedTimestampOnRestart(dcJobCompareExecution.getLastProcessedTimestamp());
            ((CompareDataThread) restartCompareDataRunnable).setRestartFlag(true);
            ((CompareDataThread) restartCompareDataRunnable)
                    .setOutOfSyncInsertCount(dcJobCompareExecution.getOutOfSyncInsert());
            ((CompareDataThread) restartCompareDataRunnable)
                    .setOutOfSyncDeleteCount(dcJobCompareExecution.getOutOfSyncDelete());
            ((CompareDataThread) restartCompareDataRunnable)
                    .setOutOfSyncUpdateCount(dcJobCompareExecution.getOutOfSyncUpdate());
            ((CompareDataThread) restartCompareDataRunnable).setEnvConfig(configMap.get("envConfig"));

            Thread restartCompareDataThread = new Thread(restartCompareDataRunnable);
            // The thread is named after the stored record alone, without the "_" plus id suffix
            // that startCdlDataCompare adds.
            restartCompareDataThread.setName(dcJobCompareExecution.getName());
            log.info("restarting compare-execution: {} of job-name: {} and submission-id: {}",
                    restartCompareDataThread.getName(), cdcJobExecution.getName(), cdcJobExecution.getId());
            // Unlike a first start, this thread starts before it is added to the new map.
            restartCompareDataThread.start();
            restartCompareThreadsMap.put(restartCompareDataRunnable, restartCompareDataThread);
        } else {
            // Pairs that are not FAILED keep their existing runnable and thread, whatever state
            // they are in.
            restartCompareThreadsMap.put(compareDataRunnable, compareDataThread);
        }
    }

    /**
     * Stops every registered pair that is still active and then records STOPPED for each
     * registered pair. Threads stay in the static map, so a later sync can still read their state.
     */
    public void stopCdlDataCompare(CdcJobExecution cdcJobExecution) {
        Map<Runnable, Thread> compareThreadsMap = JOB_EXEC_ID_AND_COMPARE_THREADS_MAP
                .get(cdcJobExecution.getId());
        DcJobCompareExecution compareExecution;
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
        // No threads are registered for this execution id in this process, so the stored records
        // are marked STOPPED directly.
        if (compareThreadsMap == null) {
            for (DcJobCompareExecution storedExecution : dcJobCompareExecutionManagement
                    .getDcJobCompareExecutions(cdcJobExecution.getId(), "", "", "")) {
                storedExecution.setStatus(ApplicationStatus.STOPPED.getStatus());
                dcJobCompareExecutionManagement.updateDcJobCompareExecution(storedExecution);
            }
            return;
        }

        for (Map.Entry<Runnable, Thread> compareThread : compareThreadsMap.entrySet()) {
            Runnable compareDataRunnable = compareThread.getKey();
            Thread compareDataThread = compareThread.getValue();

            compareExecution = ((CompareDataThread)compareDataRunnable).getCompareExecution();
            // The decision uses the stored status, re-read by name and job execution id, not the
            // runnable's in-memory record.
            compareExecution =  dcJobCompareExecutionManagement.getDcExecutionWithComparePairName(
                    compareExecution.getName(), String.valueOf(cdcJobExecution.getId()));

            // Only STARTED, RUNNING or PAUSED pairs get the stop flag, the interrupt and
            // invalidate. COMPLETED, FAILED or STOPPED pairs are left alone.
            if (compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.RUNNING.getStatus())
                    || compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.PAUSED.getStatus())
                    || compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.STARTED.getStatus())) {

                ((CompareDataThread) compareDataRunnable).setStopFlag(true);
                // The interrupt wakes a thread that is sleeping or waiting, for example while
                // paused, so it can see the stop flag.
                compareDataThread.interrupt();
                ((CompareDataThread) compareDataRunnable).invalidate();
            }
            // Runs for every pair, including ones read as COMPLETED or FAILED, so all of them end
            // up STOPPED.
            updateCompareExecutionDetails(compareDataRunnable, ApplicationStatus.STOPPED.getStatus());
        }
    }

    /**
     * Pauses every pair whose stored status is RUNNING and records PAUSED through the runnable.
     * Pairs in any other status are skipped. Requires threads registered for this id, since there
     * is no null check on the lookup.
     */
    public void pauseCdlDataCompare(CdcJobExecution cdcJobExecution) {

        Map<Runnable, Thread> compareThreadsMap = JOB_EXEC_ID_AND_COMPARE_THREADS_MAP
                .get(cdcJobExecution.getId());
        DcJobCompareExecution compareExecution;
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();

        for (Map.Entry<Runnable, Thread> compareThread : compareThreadsMap.entrySet()) {
            Runnable compareDataRunnable = compareThread.getKey();


            compareExecution = ((CompareDataThread)compareDataRunnable).getCompareExecution();
            compareExecution =  dcJobCompareExecutionManagement.getDcExecutionWithComparePairName(
                    compareExecution.getName(), String.valueOf(cdcJobExecution.getId()));

            if (compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.RUNNING.getStatus())) {
                ((CompareDataThread) compareDataRunnable).pauseThread();
                updateCompareExecutionDetails(compareDataRunnable, ApplicationStatus.PAUSED.getStatus());
            }
        }
    }

    /**
     * Resumes every pair whose stored status is PAUSED and writes RUNNING straight to the re-read
     * record, not through the runnable. Requires threads registered for this id.
     */
    public void resumeCdlDataCompare(CdcJobExecution cdcJobExecution) {

        Map<Runnable, Thread> compareThreadsMap = JOB_EXEC_ID_AND_COMPARE_THREADS_MAP
                .get(cdcJobExecution.getId());
        DcJobCompareExecution compareExecution;
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();

        for (Map.Entry<Runnable, Thread> compareThread : compareThreadsMap.entrySet()) {
            Runnable compareDataRunnable = compareThread.getKey();

            compareExecution = ((CompareDataThread)compareDataRunnable).getCompareExecution();
            compareExecution =  dcJobCompareExecutionManagement.getDcExecutionWithComparePairName(
                    compareExecution.getName(), String.valueOf(cdcJobExecution.getId()));
            if (compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.PAUSED.getStatus())) {
                ((CompareDataThread) compareDataRunnable).resumeThread();
                compareExecution.setStatus(ApplicationStatus.RUNNING.getStatus());
                dcJobCompareExecutionManagement.updateDcJobCompareExecution(compareExecution);
            }
        }
        // Logged even when no pair was PAUSED.
        log.info("Compare data threads resumed");
    }

    /**
     * The SQLException is logged and swallowed, so one failed status write does not stop the loop
     * over the remaining pairs in stop or pause.
     */
    private void updateCompareExecutionDetails(Runnable compareDataRunnable, String compareExecutionStatus) {
        try {
            ((CompareDataThread) compareDataRunnable).updateCompareExecutionDetails(compareExecutionStatus);
        }catch (SQLException sqlException) {
            log.error("Error while updating compare execution details. {}", sqlException.getMessage());
        }
    }

    /**
     * A null required status means one sync pass per pair, with no polling.
     */
    public void syncJobExecutionAndComparePairStatus(CdcJobExecution cdcJobExecution,
                                                     JobExecutionManagement jobExecutionManagement) {
        syncJobExecutionAndComparePairStatus(cdcJobExecution, jobExecutionManagement, null);
    }
    
    /**
     * Re-reads each registered pair's record, derives its status from the thread, persists it,
     * then folds the synced pair statuses into the job status and always persists the job. When
     * requiredJobStatus is set, each pair is polled until it reaches that status or COMPLETED, for
     * up to about 15 seconds per pair.
     */
    public void syncJobExecutionAndComparePairStatus(CdcJobExecution cdcJobExecution,
                                                     JobExecutionManagement jobExecutionManagement,
                                                     String requiredJobStatus) {
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();

        Map<Runnable, Thread> compareThreadsMap = JOB_EXEC_ID_AND_COMPARE_THREADS_MAP
                .get(cdcJobExecution.getId());

        // Holds only the records actually synced. Pairs whose record is gone are left out, so they
        // do not count toward the job status.
        List<DcJobCompareExecution> syncedCompareExecutions = new ArrayList<>();
        if (compareThreadsMap == null) {
            syncJobExecutionAndComparePairStatusForUnavailbleThreads(cdcJobExecution,
                    jobExecutionManagement,
                    dcJobCompareExecutionManagement);
            return;
        }

        for (Map.Entry<Runnable, Thread> compareThread : compareThreadsMap.entrySet()) {
            Runnable compareDataRunnable = compareThread.getKey();
            Thread compareDataThread = compareThread.getValue();
            // Both flags are read once, before the lock, and every retry for this pair reuses
            // them; only the thread's state is re-read.
            boolean pauseFlag = ((CompareDataThread) compareDataRunnable).getPauseFlag();
            boolean runningFlag = ((CompareDataThread) compareDataRunnable).getRunningFlag();

            DcJobCompareExecution compareExecution = ((CompareDataThread) compareDataRunnable).getCompareExecution();
            // The pair's thread writes its record under the same lock, so this read and write
            // cannot put back a state read before the thread's last write.
            synchronized (compareDataRunnable) {
                compareExecution =  dcJobCompareExecutionManagement.getDcJobCompareExecutionWithJobExecutionId(
                        compareExecution.getName(), String.valueOf(cdcJobExecution.getId()));
                // a pair whose results were deleted has nothing left to sync
                if (compareExecution == null) {
                    continue;
                }

                // Runs while the lock is held, so with a required status the lock can stay taken
                // for up to three 5-second sleeps.
                retryAndSyncExecutionPairStatusWithThread(requiredJobStatus, compareExecution,
                        compareDataThread, cdcJobExecution, pauseFlag, runningFlag);

                // Written even after a retry timeout, with whatever status the last pass set.
                dcJobCompareExecutionManagement.updateDcJobCompareExecution(compareExecution);
            }
            syncedCompareExecutions.add(compareExecution);
        }
        syncJobExecutionStatus(syncedCompareExecutions, cdcJobExecution);
        jobExecutionManagement.updateJobExecution(cdcJobExecution);
    }

    /**
     * Used when no threads are registered for this id in this process. Stored RUNNING, PAUSED or
     * FAILED records become STOPPED, and the job becomes STOPPED if at least one changed. STARTED
     * and COMPLETED records stay as they are. For example, records RUNNING, COMPLETED and FAILED
     * give two STOPPED pairs and a STOPPED job. Records that are all COMPLETED change nothing, and
     * the job is not written.
     */
    private void syncJobExecutionAndComparePairStatusForUnavailbleThreads(CdcJobExecution cdcJobExecution,
        JobExecutionManagement jobExecutionManagement,
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement) {
        int stoppedComparePairCount = 0;
        String jobStatusBefore = cdcJobExecution.getStatus();
        List<DcJobCompareExecution> dcJobCompareExecutions =
            dcJobCompareExecutionManagement.getDcJobCompareExecutions(cdcJobExecution.getId(), "", "", "");

        for (DcJobCompareExecution dcJobCompareExecution : dcJobCompareExecutions) {
            if (dcJobCompareExecution.getStatus().equals(ApplicationStatus.RUNNING.getStatus())
                    || dcJobCompareExecution.getStatus().equals(ApplicationStatus.PAUSED.getStatus())
                    || dcJobCompareExecution.getStatus().equals(ApplicationStatus.FAILED.getStatus())) {
                stoppedComparePairCount++;
                dcJobCompareExecution.setStatus(ApplicationStatus.STOPPED.getStatus());
                dcJobCompareExecutionManagement.updateDcJobCompareExecution(dcJobCompareExecution);
            }
        }

        if (stoppedComparePairCount > 0) {
            cdcJobExecution.setStatus(ApplicationStatus.STOPPED.getStatus());
        }
        // The job is persisted only when its status actually changed.
        if (!cdcJobExecution.getStatus().equals(jobStatusBefore)) {
            jobExecutionManagement.updateJobExecution(cdcJobExecution);
        }
    }

    /**
     * Syncs once when no status is required. Otherwise it repeats the sync until the pair is at
     * the required status or COMPLETED. Trace: a check fails, retryCounter goes to 1 and the
     * method sleeps; the same happens at 2 and 3; the fourth failed check makes it 4, which
     * exceeds MAX_RETRIES, so it returns. That is four checks and three 5-second sleeps at most.
     */
    private void retryAndSyncExecutionPairStatusWithThread(String requiredJobStatus,
            DcJobCompareExecution compareExecution,
            Thread compareDataThread, CdcJobExecution cdcJobExecution,
            boolean pauseFlag, boolean runningFlag) {

        if (requiredJobStatus != null) {
            final int MAX_RETRIES = 3;
            int retryCounter = 0;
            // Poll until the pair reaches the required status or completes, giving up after the retry limit
            do {
                syncExecutionPairStatusWithThread(compareExecution, compareDataThread,
                        pauseFlag, runningFlag);
                if (!(compareExecution.getStatus().equalsIgnoreCase(
                        requiredJobStatus)
                        || compareExecution.getStatus().equalsIgnoreCase(
                                ApplicationStatus.COMPLETED.getStatus()))) {
                    retryCounter++;
                    if (retryCounter > MAX_RETRIES) {
                        log.info("Timeout occurred while syncing job execution status.");
                        return;
                    }
                    try {
                        // An interrupt only ends the current wait early. It is logged and the loop
                        // goes on counting retries.
                        Thread.sleep(5000);
                    } catch (InterruptedException exception) {
                        log.warn("Interrupt occurred while status retrieval for "
                            + "compare-execution: {} of job-name: {} and submission-id: {}. {} ",
                            compareDataThread.getName(), cdcJobExecution.getName(), cdcJobExecution.getId(),
                                exception.getMessage());
                    }
                } else {
                    break;
                }
            } while (true);
        } else {
            syncExecutionPairStatusWithThread(compareExecution, compareDataThread, pauseFlag, runningFlag);
        }
    }

    /**
     * Counts pair statuses by exact, case-sensitive string. A status outside these six, such as
     * PARTIAL, is counted nowhere but still adds to the list size.
     */
    private void syncJobExecutionStatus(List<DcJobCompareExecution> syncedCompareExecutions,
            CdcJobExecution cdcJobExecution) {

        int startedComparePairCount = 0;
        int runningComparePairCount = 0;
        int pausedComparePairCount = 0;
        int completedComparePairCount = 0;
        int failedComparePairCount = 0;
        int stoppedComparePairCount = 0;

        for (DcJobCompareExecution compareExecution : syncedCompareExecutions) {
            switch (compareExecution.getStatus()) {
                case "STARTED":
                    startedComparePairCount++;
                    break;
                case "RUNNING":
                    runningComparePairCount++;
                    break;
                case "PAUSED":
                    pausedComparePairCount++;
                    break;
                case "COMPLETED":
                    completedComparePairCount++;
                    break;
                case "FAILED":
                    failedComparePairCount++;
                    break;
                case "STOPPED":
                    stoppedComparePairCount++;
                    break;
                default:
                    break;
            }
        }

        syncJobExecutionStatus(cdcJobExecution, syncedCompareExecutions, startedComparePairCount,
                runningComparePairCount, pausedComparePairCount, completedComparePairCount,
                failedComparePairCount,
                stoppedComparePairCount);
    }

    /**
     * If every synced pair shares one status, the job takes it, tested in the order STARTED,
     * RUNNING, PAUSED, COMPLETED, FAILED. Otherwise any started, running, paused or failed pair
     * makes the job PARTIAL, and any stopped pair makes it STOPPED. For example, RUNNING plus
     * COMPLETED gives PARTIAL, and COMPLETED plus STOPPED gives STOPPED. An empty list matches the
     * first test (size 0 equals a started count of 0), so the job becomes STARTED. A mix of only
     * COMPLETED and uncounted statuses leaves the job status unchanged.
     */
    private void syncJobExecutionStatus(CdcJobExecution cdcJobExecution,
                                        List<DcJobCompareExecution> syncedCompareExecutions,
                                        int startedComparePairCount, int runningComparePairCount,
                                        int pausedComparePairCount, int completedComparePairCount,
                                        int failedComparePairCount, int stoppedComparePairCount) {
        if (syncedCompareExecutions.size() == startedComparePairCount) {
            cdcJobExecution.setStatus(ApplicationStatus.STARTED.getStatus());
        } else if (syncedCompareExecutions.size() == runningComparePairCount) {
            cdcJobExecution.setStatus(ApplicationStatus.RUNNING.getStatus());
        } else if (syncedCompareExecutions.size() == pausedComparePairCount) {
            cdcJobExecution.setStatus(ApplicationStatus.PAUSED.getStatus());
        } else if (syncedCompareExecutions.size() == completedComparePairCount) {
            cdcJobExecution.setStatus(ApplicationStatus.COMPLETED.getStatus());
        } else if (syncedCompareExecutions.size() == failedComparePairCount) {
            cdcJobExecution.setStatus(ApplicationStatus.FAILED.getStatus());
        } else if (startedComparePairCount > 0 || (runningComparePairCount > 0) || (pausedComparePairCount > 0)
                || (failedComparePairCount > 0)) {
            cdcJobExecution.setStatus(ApplicationStatus.PARTIAL.getStatus());
        } else if (stoppedComparePairCount > 0) {
            cdcJobExecution.setStatus(ApplicationStatus.STOPPED.getStatus());
        }
    }

    /**
     * Derives a pair's status from its thread's state plus the flags read from its runnable. A
     * stored COMPLETED status is kept. When the thread has terminated, a stored STOPPED status is
     * kept and any other stored status becomes FAILED.
     */
    private void syncExecutionPairStatusWithThread(DcJobCompareExecution compareExecution,
                                                   Thread compareDataThread, boolean pauseFlag, boolean runningFlag) {

        // a completed pair stays completed, also while its thread is still finishing
        if (compareExecution == null
                || compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
            return;
        }
        String threadStatus;

        // First turns the thread's state into a candidate status. A waiting thread only becomes
        // PAUSED if the runnable's pause flag agrees, and a terminated thread is STOPPED or FAILED
        // depending on the stored status.
        switch (compareDataThread.getState()) {
            case NEW:
                threadStatus = ApplicationStatus.STARTED.getStatus();
                break;
            case RUNNABLE:
            case BLOCKED:
                threadStatus = ApplicationStatus.RUNNING.getStatus();
                break;
            case WAITING:
            case TIMED_WAITING:
                threadStatus = ApplicationStatus.PAUSED.getStatus();
                break;

            case TERMINATED:
                threadStatus = ApplicationStatus.STOPPED.getStatus();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + compareDataThread.getState());
        }

        if (threadStatus.equalsIgnoreCase(ApplicationStatus.STARTED.getStatus())) {
            compareExecution.setStatus(ApplicationStatus.STARTED.getStatus());
        } else if (threadStatus.equalsIgnoreCase(ApplicationStatus.RUNNING.getStatus())) {
            // A running thread whose runnable has not set its running flag is reported as STARTED,
            // not RUNNING.
            syncExecutionPairStatusWhenThreadRunning(compareExecution, runningFlag);
        } else if (threadStatus.equalsIgnoreCase(ApplicationStatus.PAUSED.getStatus())) {
            // Waiting or sleeping alone does not mean paused. Without the pause flag, the pair is
            // reported by its running flag instead.
            syncExecutionPairStatusWhenThreadPaused(compareExecution, pauseFlag, runningFlag);
        } else if (threadStatus.equalsIgnoreCase(ApplicationStatus.STOPPED.getStatus())
                && compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.STOPPED.getStatus())) {
            compareExecution.setStatus(ApplicationStatus.STOPPED.getStatus());
        } else if (threadStatus.equalsIgnoreCase(ApplicationStatus.STOPPED.getStatus())
                && compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
            compareExecution.setStatus(ApplicationStatus.COMPLETED.getStatus());
        } else if (threadStatus.equalsIgnoreCase(ApplicationStatus.STOPPED.getStatus())
                && !compareExecution.getStatus().equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
            // Any stored status other than STOPPED on a terminated thread, such as RUNNING or
            // PAUSED, is recorded as FAILED.
            compareExecution.setStatus(ApplicationStatus.FAILED.getStatus());
        }
    }

    private void syncExecutionPairStatusWhenThreadRunning(DcJobCompareExecution compareExecution,
                                                          boolean runningFlag) {
        if (runningFlag) {
            compareExecution.setStatus(ApplicationStatus.RUNNING.getStatus());
        } else {
            compareExecution.setStatus(ApplicationStatus.STARTED.getStatus());
        }
    }

    private void syncExecutionPairStatusWhenThreadPaused(DcJobCompareExecution compareExecution, boolean pauseFlag,
                                                         boolean runningFlag) {
        // The pause flag takes precedence. A thread with both flags set is reported as PAUSED.
        if (pauseFlag) {
            compareExecution.setStatus(ApplicationStatus.PAUSED.getStatus());
        } else if (runningFlag) {
            compareExecution.setStatus(ApplicationStatus.RUNNING.getStatus());
        } else {
            compareExecution.setStatus(ApplicationStatus.STARTED.getStatus());
        }
    }
}
