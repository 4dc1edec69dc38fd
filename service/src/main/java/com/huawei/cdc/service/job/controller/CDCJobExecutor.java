/*
 * Handles the REST work for deleting data compare job executions and for building detailed reports
 * on their compare pairs. Deletion checks the inputs and the caller's EXECUTE permission, loads
 * the submission, rejects anything that is not a data compare job or is still running, partial or
 * paused, then removes compare execution rows before their compare execution records. Both read
 * paths match each compare execution to its compare definition by the computed execution name, and
 * read the definition's JSON properties to set the consistency and checksum flags. They then
 * gather per-run rows, plus cumulative rows and summed row counts for incremental jobs, and attach
 * a correlated submission's matching pair when a correlation id is set. Management objects are
 * created per call; the only shared state is the two injected services used for the permission
 * check.
 */
package com.huawei.cdc.service.job.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.datacomparison.util.JobCommonUtils;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionRowManagement;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;
import com.huawei.cdc.metadata.models.DcJobCompareExecutionRow;
import com.huawei.cdc.service.audit.CDCAuditLogger;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.model.DataCompareExecutionDetailsResponse;
import com.huawei.cdc.service.job.model.DataCompareExecutionResponse;
import com.huawei.cdc.service.job.model.DataCompareExecutionRowDetailsResponse;
import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.models.Operation;
import com.huawei.cdc.service.models.ResourceType;
import com.huawei.cdc.service.security.IAuthorizer;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Handles deletion and retrieval of data compare job executions.
 */
@RestController
public class CDCJobExecutor {

    /**
     * Logger field.
     */
    public static final Logger log = LoggerFactory.getLogger(CDCJobExecutor.class);

    /**
     * Key under which the job name is placed in the map passed to the special-character validator.
     */
    private static final String JOB_NAME = "jobName";
    /**
     * Query parameter whose presence switches deletion from all pairs of a submission to one named
     * pair.
     */
    private static final String COMPARE_PAIR_NAME = "comparePairName";
    /**
     * Parameter label passed to the numeric validator for the submission id.
     */
    private static final String SUBMISSION_ID = "submission_id";

    /**
     * Compared case-insensitively with the execution's job type, so "data_compare_job" also
     * passes.
     */
    private static final String DATA_COMPARE_JOB = "DATA_COMPARE_JOB";
    /**
     * Target name written to the audit log when a permission check fails with an operation string.
     */
    private static final String TARGET = "CDCJobExecutionResource";

    /**
     * Service to retrieve job definitions.
     */
    @Autowired
    JobDefinitionManagement jobDefinitionManagement;

    /**
     * Authorize service interface.
     */
    @Autowired
    IAuthorizer authorizeService;


    /**
     * Deletes the compare executions of a data compare job submission.
     *
     * @param jobName      job name
     * @param submissionId submission id
     * @param deleteQuery  optional query holding the compare pair name
     * @return response containing the deletion result.
     */
    public ResponseEntity<Object> deleteDcJobExecutionPairs(final String jobName, final String submissionId,
                                                          final Map<String, String> deleteQuery) {
        // Validation runs before any lookup, so a bad job name or a non-numeric submission id
        // fails before the database is touched. The numeric check is what lets the later
        // Integer.parseInt run on the submission id.
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put(JOB_NAME, jobName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);
        // The servlet request comes from Spring's thread-bound request attributes, so this method
        // must run on a thread that is serving an HTTP request; otherwise currentRequestAttributes
        // throws IllegalStateException.
        HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // A null operation string means a denial here returns 403 without writing an audit failure
        // record.
        ResponseEntity<Object> errorResponse =
                checkPermissionAndReturnError(jobName, System.currentTimeMillis(), request, null);
        if (errorResponse != null) {
            return errorResponse;
        }
        // Try-with-resources closes the JobExecutionManagement on every path, including the early
        // BadRequestException throws inside the block.
        try (JobExecutionManagement  jobExecutionManagement = new JobExecutionManagement()) {
            CdcJobExecution cdcJobExecution = jobExecutionManagement.getJobExecution(Integer.parseInt(submissionId));
            // The definition is not null-checked here; both delete helpers do that and throw
            // ParameterException 103, which reaches the RestException handler as a 400.
            CdcJobDefinition cdcJobDefinition = jobExecutionManagement.getDefinition(jobName);
            // The execution must exist and carry this job's name, so a valid submission id that
            // belongs to another job is rejected rather than deleted.
            if (cdcJobExecution == null || !cdcJobExecution.getName().equals(jobName)) {
                throw new BadRequestException(jobName + " with submission id " + submissionId + " does not exist.");
            }
            // Type and status checks come before any delete call, so a running, partial or paused
            // submission is left untouched.
            validateBeforeDeletingDataCompareJob(cdcJobExecution, jobName);
            // If compare pair name is specified only particular execution will be deleted
            // Other wise all execution compare details of particular submission
            // will be deleted.
            String msg;
            // Any non-empty query selects single-pair mode. For example, {comparePairName=orders}
            // deletes only that pair, {other=x} is rejected with 400, and a null or empty map
            // deletes every pair and then the submission itself.
            if (deleteQuery != null && deleteQuery.size() > 0) {
                String comparePairName = deleteQuery.get(COMPARE_PAIR_NAME);
                if (comparePairName == null) {
                    throw new BadRequestException("Value supplied in request param is wrong.");
                }
                deleteSpecificDCJobExecutionPair(cdcJobDefinition, cdcJobExecution, submissionId, comparePairName);
                msg = "data compare pair '" + comparePairName + "' of " + jobName + " is " + "deleted successfully! ";
            } else {
                deleteDCJobExecutionPairs(cdcJobDefinition, cdcJobExecution, submissionId);
                // The job execution record is removed only in full mode and only after its compare
                // records are gone; single-pair deletion keeps the submission.
                jobExecutionManagement.deleteJobExecution(cdcJobExecution);
                msg = "data compare job execution of " + jobName + " is deleted successfully! ";
            }
            return new ResponseEntity<>(msg, HttpStatus.OK);
        }  catch (RestException e) {
            log.error("Error while deletion of data compare job execution. {}", e.toString());
            return new ResponseEntity<>(
                    new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
        } catch (BadRequestException e) {
            log.error("Error while deletion of data compare job execution. {}", e.toString());
            Map<String, String> responseMap = new HashMap<>();
            responseMap.put("cdl.error.message", e.getMessage());
            return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            log.error("Error while deletion of data compare job execution.", e);
            return new ResponseEntity<Object>(new ErrorResponse(e), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Validate before delete dataCompare job.
     * @param cdcJobExecution job execution to check
     * @param jobName job name
     */
    private void validateBeforeDeletingDataCompareJob(CdcJobExecution cdcJobExecution, String jobName) {
        String jobExecutionStatus = cdcJobExecution.getStatus();
        // A submission passes only if its job type matches DATA_COMPARE_JOB and its status is none
        // of RUNNING, PARTIAL or PAUSED; every other status, such as a finished or failed one, is
        // allowed.
        if (!DATA_COMPARE_JOB.equalsIgnoreCase(cdcJobExecution.getJobType())) {
            throw new BadRequestException(jobName + " with submission id "
                    + cdcJobExecution.getId() + " is not a data compare job.");
        }
        if (ApplicationStatus.RUNNING.getStatus().equals(jobExecutionStatus)) {
            throw new BadRequestException(jobName
                    + " cannot be deleted as the job is running with submission id "
                    + cdcJobExecution.getId() + ".");
        }
        if (ApplicationStatus.PARTIAL.getStatus().equals(cdcJobExecution.getStatus())) {
            throw new BadRequestException(jobName
                    + " cannot be deleted as the job is partially running with submission id "
                    + cdcJobExecution.getId() + ".");
        }
        if (ApplicationStatus.PAUSED.getStatus().equals(cdcJobExecution.getStatus())) {
            throw new BadRequestException(jobName
                    + " cannot be deleted as the job is paused with submission id "
                    + cdcJobExecution.getId() + ".");
        }
    }

    /**
     * Deletes all compare executions and their rows of a job execution.
     *
     * @param cdcJobDefinition job definition
     * @param cdcJobExecution  job execution
     * @param submissionId     submission id
     */
    private void deleteDCJobExecutionPairs(CdcJobDefinition cdcJobDefinition, CdcJobExecution cdcJobExecution,
                                           String submissionId) {
        // A missing job definition ends the delete with ParameterException code 103 that carries
        // the submission id.
        if (cdcJobDefinition == null) {
            log.error("Data compare definition does not exist for id {}", submissionId);
            throw new ParameterException(103, submissionId);
        }
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
        // All compare executions of this submission are fetched by its id, with the remaining
        // three filters left empty. An empty list makes the loop below delete nothing.
        List<DcJobCompareExecution> dcJobCompareExecutions =
                dcJobCompareExecutionManagement.getDcJobCompareExecutions(cdcJobExecution.getId(), "", "", "");
        DcJobCompareExecutionRowManagement dcJobCompareExecutionRowManagement = new DcJobCompareExecutionRowManagement();
        // For each compare execution its rows are deleted first and then the execution itself, so
        // rows never remain for a parent that was already removed within this loop.
        for (DcJobCompareExecution dcJobCompareExecution : dcJobCompareExecutions) {
            dcJobCompareExecutionRowManagement.deleteDcJobCompareExecutionRows(dcJobCompareExecution.getId());
            dcJobCompareExecutionManagement.deleteDcJobCompareExecutions(dcJobCompareExecution);
        }
    }

    /**
     * Deletes a single compare pair execution and its rows.
     * @param cdcJobDefinition job definition
     * @param cdcJobExecution job execution
     * @param submissionId submission id
     * @param comparePairName compare pair name
     */
    private void deleteSpecificDCJobExecutionPair(CdcJobDefinition cdcJobDefinition, CdcJobExecution cdcJobExecution,
                                           String submissionId, String comparePairName) {
        // Same guard as the all-pairs delete: no job definition gives code 103 with the submission
        // id.
        if (cdcJobDefinition == null) {
            log.error("Data compare definition does not exist for id {}", submissionId);
            throw new ParameterException(103, submissionId);
        }
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
        // The compare execution name is the pair name, an underscore and the job definition id.
        // For example, pair "orders" with definition id 7 gives "orders_7", which is looked up
        // together with the submission id as a string.
        DcJobCompareExecution dcJobCompareExecution = dcJobCompareExecutionManagement
                .getDcJobCompareExecutionWithJobExecutionId(comparePairName + "_" + cdcJobExecution.getJobDefinitionId(),
                        String.valueOf(cdcJobExecution.getId()));
        // An unknown pair name for this submission gives code 103 that carries the pair name, and
        // nothing is deleted.
        if (dcJobCompareExecution == null) {
            log.error("Data compare execution does not exist for data compare pair {}", comparePairName);
            throw new ParameterException(103, comparePairName);
        }
        DcJobCompareExecutionRowManagement dcJobCompareExecutionRowManagement = new DcJobCompareExecutionRowManagement();
        dcJobCompareExecutionRowManagement.deleteDcJobCompareExecutionRows(dcJobCompareExecution.getId());
        dcJobCompareExecutionManagement.deleteDcJobCompareExecutions(dcJobCompareExecution);
    }

    /**
     * Checks permission for the current request.
     *
     * @param jobName      job name
     * @param startTime    start time
     * @param request      request obj
     * @param operationStr operation string
     * @return error response if permission denied
     */
    public ResponseEntity<Object> checkPermissionAndReturnError(final String jobName, final long startTime,
                                                                final HttpServletRequest request,
                                                                final String operationStr) {
        // Looks the definition up by job name. When no definition exists, no authorization is
        // attempted and null is returned, so the caller continues and fails later on its own
        // lookups.
        CdcJobDefinition jobDefinition = jobDefinitionManagement.getDefinition(jobName);
        // Asks the authorizer for EXECUTE on a JOB resource identified by the job name and owned
        // by the definition's creating user.
        if (null != jobDefinition && !authorizeService.authorize(request,
                new CDLResource(ResourceType.JOB, jobName, jobDefinition.getCreateUser()), Operation.EXECUTE)) {
            // The exception code is the HTTP 403 value, and the same code is copied into the
            // ErrorResponse body.
            RestException exception = new ParameterException(HttpStatus.FORBIDDEN.value(), String.valueOf(jobName));
            // Only callers that pass an operation string get an audit failure entry. It records
            // the start time, end time, client IP, user, instance IP and the exception message.
            if (null != operationStr) {
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
                        operationStr, TARGET, exception.getMessage());
            }
            return new ResponseEntity<>(
                    new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                    HttpStatus.FORBIDDEN);
        }
        // Null signals "permitted"; callers must check for a non-null response and return it.
        return null;
    }

    /**
     * @param cdcJobDefinition job definition
     * @param cdcJobExecution  job execution
     * @param submissionId     submission id
     * @return Datacompare job execution.
     */
    public ResponseEntity<Object> getDataCompareJobExecutionDetails(CdcJobDefinition cdcJobDefinition, CdcJobExecution
            cdcJobExecution , String submissionId) {
        // Nothing here is caught, so this ParameterException and the RuntimeExceptions below
        // propagate to the caller.
        if (cdcJobDefinition == null) {
            log.info("Definition does not exist for id {}", submissionId);
            throw new ParameterException(103, submissionId);
        }
        DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement = new DcJobCompareDefinitionManagement();
        // All compare definitions of the job definition are loaded once and searched for every
        // compare execution in the loop.
        List<DcJobCompareDefinition> dcJobCompareDefinitionsList =
                dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(cdcJobDefinition.getId(), "",
                        "");
        DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
        List<DcJobCompareExecution> dcJobCompareExecutions = dcJobCompareExecutionManagement
                .getDcJobCompareExecutions(cdcJobExecution.getId(), "", "", "");
        DcJobCompareExecutionRowManagement dcJobCompareExecutionRowManagement =
                new DcJobCompareExecutionRowManagement();
        List<DataCompareExecutionDetailsResponse> dataCompareExecutionDetailsResponses = new ArrayList<>();
        // Ends up holding the correlation id of the last compare execution with a non-zero
        // correlation id, and stays null if none has one; it is passed into the top-level
        // response.
        Integer jobCorrelatedExecutionId = null;
        for (DcJobCompareExecution dcJobCompareExecution : dcJobCompareExecutions) {
            // The job execution id is kept as a string and parsed to int for the cumulative
            // comparisons below.
            String jobExecutionId = dcJobCompareExecution.getJobExecutionId();

            String sourceEntity = null;
            String targetEntity = null;
            DcJobCompareDefinition dcJobCompareDefinition = null;
            boolean consistentResult = false;
            boolean isChecksum = false;
            // The definition whose computed execution name equals this execution's name, ignoring
            // case, is chosen; break keeps the first match.
            for (DcJobCompareDefinition compareDefinition : dcJobCompareDefinitionsList) {
                if (JobCommonUtils.getCompareExecutionName(cdcJobExecution, compareDefinition)
                        .equalsIgnoreCase(dcJobCompareExecution.getName())) {
                    sourceEntity = compareDefinition.getSourceEntity();
                    targetEntity = compareDefinition.getTargetEntity();
                    // False is passed as the default, so the flag becomes the execution's
                    // consistency only when the definition declares a compare algorithm.
                    consistentResult = getConsistentResult(compareDefinition, dcJobCompareExecution, consistentResult);
                    isChecksum = isChecksum(compareDefinition);
                    dcJobCompareDefinition = compareDefinition;
                    break;
                }
            }
            // One compare execution without a matching definition aborts the whole response rather
            // than skipping that pair.
            if (dcJobCompareDefinition == null) {
                log.error("compare pair definition not found for job submission id: {}", cdcJobExecution.getId());
                throw new RuntimeException("compare pair definition not found.");
            }
            List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowDetailsResponseList = null;
            // For incremental jobs, rows of every run of this compare definition up to and
            // including the current one are gathered. For example, rows from runs 10, 12 and 15
            // with current run 12 keep those of 10 and 12. For non-incremental jobs the list stays
            // null.
            if (cdcJobDefinition.isIncremental()) {
                List<DcJobCompareExecutionRow> dcJobCompareTotalExecutionRows =
                        dcJobCompareExecutionRowManagement
                                .getDcJobCompareExecutionRows(dcJobCompareDefinition.getId(), "",
                                        "", "");
                dataCompareExecutionRowDetailsResponseList = new ArrayList<>();
                for (DcJobCompareExecutionRow dcJobCompareExecutionRow : dcJobCompareTotalExecutionRows) {
                    if (Integer.parseInt(dcJobCompareExecutionRow.getJobExecutionId()) <= Integer
                            .parseInt(jobExecutionId)) {
                        dataCompareExecutionRowDetailsResponseList.add(
                                DataCompareExecutionRowDetailsResponse
                                        .getDataCompareJobExecutionRowDetailsInstance(dcJobCompareExecutionRow));
                    }
                }
            }
            List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowIncrementalDetailsResponseList
                    = new ArrayList<>();
            // Rows of only the current job execution are always collected, whether the job is
            // incremental or not.
            List<DcJobCompareExecutionRow> dcJobCompareExecutionIncrementalRows =
                    dcJobCompareExecutionRowManagement
                            .getDcJobCompareExecutionRowsWithJobExecutionId(dcJobCompareDefinition
                                    .getId(), jobExecutionId, "", "", "");
            for (DcJobCompareExecutionRow dcJobCompareExecutionRow : dcJobCompareExecutionIncrementalRows) {
                dataCompareExecutionRowIncrementalDetailsResponseList.add(DataCompareExecutionRowDetailsResponse
                        .getDataCompareJobExecutionRowDetailsInstance(dcJobCompareExecutionRow));
            }
            // Key is the source count and value is the target count; they overwrite whatever
            // counts the factory call put into the response.
            Pair<Integer, Integer> totalRowsProcessedPair = getEvaluatedTotalRowsProcessed(cdcJobDefinition,
                    dcJobCompareExecutionManagement, dcJobCompareExecution, jobExecutionId);
            int totalSourceRowsProcessed = totalRowsProcessedPair.getKey();
            int totalTargetRowsProcessed = totalRowsProcessedPair.getValue();
            Pair<String, String> sourceTargetEntityPair = new Pair<>(sourceEntity, targetEntity);
            DataCompareExecutionDetailsResponse dataCompareJobExecutionInstance = DataCompareExecutionDetailsResponse
                    .getDataCompareJobExecutionInstance(dcJobCompareExecution, sourceTargetEntityPair,
                            dataCompareExecutionRowDetailsResponseList,
                            dataCompareExecutionRowIncrementalDetailsResponseList, cdcJobDefinition
                                    .isIncremental(), consistentResult, isChecksum,
                            dcJobCompareDefinition);
            dataCompareJobExecutionInstance.setNoOfTargetRowsProcessed(totalTargetRowsProcessed);
            dataCompareJobExecutionInstance.setNoOfSourceRowsProcessed(totalSourceRowsProcessed);
            // A non-zero correlation id means another submission was compared against this one,
            // and its matching pair data is attached to this pair's response.
            if (dcJobCompareExecution.getJobExecutionCorrelationId() != 0) {
                jobCorrelatedExecutionId = dcJobCompareExecution.getJobExecutionCorrelationId();
                processCorrelatedComparePairData(dataCompareJobExecutionInstance, jobCorrelatedExecutionId,
                        sourceEntity, dcJobCompareDefinitionManagement, dcJobCompareExecutionManagement,
                        dcJobCompareExecutionRowManagement, cdcJobDefinition.isIncremental());
            }
            dataCompareExecutionDetailsResponses.add(dataCompareJobExecutionInstance);
        }
        // Wraps the per-pair responses with the submission and the last seen correlation id into a
        // 200 response.
        return new ResponseEntity<>(DataCompareExecutionResponse.getDataCompareJobExecutionInstance(cdcJobExecution,
                jobCorrelatedExecutionId, dataCompareExecutionDetailsResponses), HttpStatus.OK);

    }

    /**
     * True only when the properties JSON has "entity.compare.algorithm" equal to "checksum"
     * ignoring case. Blank properties give an empty map and therefore false.
     */
    private boolean isChecksum(DcJobCompareDefinition compareDefinition) {
        String props = compareDefinition.getProperties();
        Map<String, String> propMap = null;
        propMap = getMapOfProps(props);
        return propMap.containsKey("entity.compare.algorithm")
                && propMap.get("entity.compare.algorithm").equalsIgnoreCase("checksum");
    }

    /**
     * Returns the execution's entity consistency only when the properties contain the algorithm
     * key, whatever its value; otherwise the passed-in value is returned, which is false at both
     * call sites.
     */
    private boolean getConsistentResult(DcJobCompareDefinition compareDefinition,
                                        DcJobCompareExecution dcJobCompareExecution, boolean consistentResult) {
        String props = compareDefinition.getProperties();
        Map<String, String> propMap = null;
        propMap = getMapOfProps(props);
        if (propMap.containsKey("entity.compare.algorithm")) {
            consistentResult = dcJobCompareExecution.isEntityConsistent();
        }
        return consistentResult;
    }

    /**
     * Blank or null text gives an empty mutable map, so callers can call containsKey without a
     * null check.
     */
    private Map<String, String> getMapOfProps(String props) {
        if (StringUtils.isBlank(props)) {
            return new HashMap<>();
        }
        // JsonSanitizer turns JSON-like input into well-formed JSON before Jackson parses it as a
        // String-to-String map.
        String sanitizedJsonString = JsonSanitizer.sanitize(props);
        try {
            Map<String, String> linkConfigs = CommonConstants.JSON_MAPPER.readValue(sanitizedJsonString,
                    new TypeReference<Map<String, String>>() {
                    });
            return linkConfigs;
        } catch (IOException e) {
            // A parse failure becomes ParameterException code 101 carrying the IOException's stack
            // trace, which the public callers map to a 400.
            ParameterException exception = new ParameterException(101);
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

    /**
     * For incremental jobs the counts are summed over every compare execution with the same name
     * whose job execution id is at or below the current one. For example, runs 10 (100 source, 98
     * target), 12 (50, 50) and 15 (20, 20) with current run 12 give (150, 148). For other jobs
     * this execution's own counts are returned. The key is source and the value is target.
     */
    private Pair<Integer, Integer> getEvaluatedTotalRowsProcessed(CdcJobDefinition cdcJobDefinition,
                                                                     DcJobCompareExecutionManagement
                                                                         dcJobCompareExecutionManagement,
                                                                     DcJobCompareExecution dcJobCompareExecution,
                                                                     String jobExecutionId) {
        int totalSourceRowsProcessed = 0;
        int totalTargetRowsProcessed = 0;
        if (cdcJobDefinition.isIncremental()) {
            List<DcJobCompareExecution> dcJobCompareExecutionsRows = dcJobCompareExecutionManagement
                    .getAllDcJobCompareExecutions(dcJobCompareExecution.getName());
            for (DcJobCompareExecution dcJobCompareExecutionRows:dcJobCompareExecutionsRows){
                if (Integer.parseInt(dcJobCompareExecutionRows.getJobExecutionId())
                        <= Integer.parseInt(jobExecutionId)) {
                    totalSourceRowsProcessed = totalSourceRowsProcessed + dcJobCompareExecutionRows
                            .getNoOfSourceRowsProcessed();
                    totalTargetRowsProcessed = totalTargetRowsProcessed + dcJobCompareExecutionRows
                            .getNoOfTargetRowsProcessed();
                }
            }
        } else {
            totalSourceRowsProcessed = dcJobCompareExecution.getNoOfSourceRowsProcessed();
            totalTargetRowsProcessed = dcJobCompareExecution.getNoOfTargetRowsProcessed();
        }
        return new Pair<>(totalSourceRowsProcessed, totalTargetRowsProcessed);
    }

    /**
     * Loads the correlated submission, finds the compare definition whose target entity equals
     * this pair's source entity, and attaches that pair's execution and rows to the given
     * response. The rows use the same cumulative and per-run rules as the caller, with the
     * correlation id as the cutoff.
     */
    private void processCorrelatedComparePairData
            (DataCompareExecutionDetailsResponse dataCompareJobExecutionInstance, Integer
                    jobExecutionCorrelationId, String sourceEntity, DcJobCompareDefinitionManagement
                     dcJobCompareDefinitionManagement, DcJobCompareExecutionManagement
                     dcJobCompareExecutionManagement, DcJobCompareExecutionRowManagement
                     dcJobCompareExecutionRowManagement, boolean incremental) {
        CdcJobExecution correlatedJobExecution;
        // Runtime exceptions pass through unchanged, while checked exceptions (for example from
        // close) are wrapped in IllegalStateException, so the method declares no checked
        // exceptions.
        try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
            correlatedJobExecution =  jobExecutionManagement
                    .getJobExecution(jobExecutionCorrelationId);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // An unknown correlation id gives code 103 that carries that id.
        if (correlatedJobExecution == null) {
            log.error("Correlated submission does not exist for id {}", jobExecutionCorrelationId);
            throw new ParameterException(103, String.valueOf(jobExecutionCorrelationId));
        }
        int correlatedJobDefinitionId = correlatedJobExecution.getJobDefinitionId();
        List<DcJobCompareDefinition> correlatedCompareDefinitionsList =
                dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(correlatedJobDefinitionId, "",
                        "");
        String correlatedComparePairName = null;
        DcJobCompareDefinition correlatedDcJobCompareDefinition = null;
        if (correlatedCompareDefinitionsList != null) {
            // Matching compares the correlated target entity with this source entity, ignoring
            // case. There is no break, so the last matching definition wins. A null list or a null
            // source entity leaves no match.
            for (DcJobCompareDefinition correlatedCompareDefinition : correlatedCompareDefinitionsList) {
                if (correlatedCompareDefinition.getTargetEntity().equalsIgnoreCase(sourceEntity)) {
                    correlatedComparePairName =
                            JobCommonUtils.getCompareExecutionName(correlatedJobExecution,
                                    correlatedCompareDefinition);
                    correlatedDcJobCompareDefinition = correlatedCompareDefinition;
                }
            }
        }
        // No matching correlated definition aborts the whole response, just as an unmatched pair
        // does in the callers.
        if (correlatedDcJobCompareDefinition == null) {
            log.error("compare pair definition not found for correlated job submission id: {}",
                    jobExecutionCorrelationId);
            throw new RuntimeException("compare pair definition not found.");
        }

        // The correlated compare execution is found by the computed pair name and the correlation
        // id as a string, and is passed on as returned.
        DcJobCompareExecution correlatedDcJobCompareExecution =
                dcJobCompareExecutionManagement
                        .getDcJobCompareExecutionWithJobExecutionId(correlatedComparePairName,
                                String.valueOf(jobExecutionCorrelationId));
        List<DataCompareExecutionRowDetailsResponse> dcRowDetailsResponseList = null;
        // Incremental cumulative rows use the correlation id as the cutoff. For example,
        // correlation id 8 keeps rows from runs 3, 5 and 8 but not 9.
        if (incremental) {
            List<DcJobCompareExecutionRow> dcJobCompareTotalExecutionRows =
                    dcJobCompareExecutionRowManagement
                            .getDcJobCompareExecutionRows(correlatedDcJobCompareDefinition.getId(), "",
                                    "", "");
            dcRowDetailsResponseList = new ArrayList<>();
            for (DcJobCompareExecutionRow dcJobCompareExecutionRow : dcJobCompareTotalExecutionRows) {
                if (Integer.parseInt(dcJobCompareExecutionRow.getJobExecutionId()) <= jobExecutionCorrelationId) {
                    dcRowDetailsResponseList.add(DataCompareExecutionRowDetailsResponse
                            .getDataCompareJobExecutionRowDetailsInstance(dcJobCompareExecutionRow));
                }
            }
        }
        // Rows of only the correlated run are collected, whatever the incremental flag.
        List<DataCompareExecutionRowDetailsResponse> dcIncrementalRowDetailsResponseList = new ArrayList<>();
        List<DcJobCompareExecutionRow> dcJobCompareExecutionIncrementalRows =
                dcJobCompareExecutionRowManagement
                        .getDcJobCompareExecutionRowsWithJobExecutionId(correlatedDcJobCompareDefinition
                                        .getId(), String.valueOf(jobExecutionCorrelationId), "", "",
                                "");
        for (DcJobCompareExecutionRow dcJobCompareExecutionRow : dcJobCompareExecutionIncrementalRows) {
            dcIncrementalRowDetailsResponseList.add(DataCompareExecutionRowDetailsResponse
                    .getDataCompareJobExecutionRowDetailsInstance(dcJobCompareExecutionRow));
        }
        // The correlated execution, per-run rows and cumulative rows (null when not incremental)
        // are stored on the response object passed in.
        dataCompareJobExecutionInstance.setCorrelatedComparePairData(correlatedDcJobCompareExecution,
                dcIncrementalRowDetailsResponseList, dcRowDetailsResponseList, incremental);
    }

    /**
     * @param jobName         job name
     * @param comparePairName compare pair name
     * @param submissionId    submission id
     * @return Data Compare Job Compare Pair Details.
     */
    public ResponseEntity<Object> getDataCompareJobComparePairDetails(String jobName, String comparePairName,
                                                                      String submissionId) {
        // Try-with-resources closes the JobExecutionManagement on every path. Both handlers below
        // turn failures into error responses instead of throwing.
        try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
            CdcJobDefinition cdcJobDefinition = jobExecutionManagement.getDefinition(jobName);
            // Unlike the delete path, the definition is checked first, so an unknown job name
            // gives code 103 before the submission is read.
            if (cdcJobDefinition == null) {
                log.info("Definition does not exist for id {}", submissionId);
                throw new ParameterException(103, submissionId);
            }
            // The submission id is not validated here, so non-numeric text causes a
            // NumberFormatException that the generic handler turns into a 500.
            CdcJobExecution cdcJobExecution = jobExecutionManagement
                    .getJobExecution(Integer.parseInt(submissionId));
            // The submission must exist and belong to the named job; otherwise code 103 is
            // returned as a 400.
            if (cdcJobExecution == null || !cdcJobExecution.getName().equals(jobName)) {
                log.info("Submission does not exist for id {}", submissionId);
                throw new ParameterException(103, submissionId);
            }
            DcJobCompareExecutionRowManagement dcJobCompareExecutionRowManagement =
                    new DcJobCompareExecutionRowManagement();
            DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement = new DcJobCompareDefinitionManagement();
            List<DcJobCompareDefinition> dcJobCompareDefinitionsList =
                    dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(cdcJobDefinition.getId(), "",
                            "");
            DcJobCompareExecutionManagement dcJobCompareExecutionManagement = new DcJobCompareExecutionManagement();
            List<DataCompareExecutionDetailsResponse> dataCompareExecutionDetailsResponses = new ArrayList<>();
            // Builds the same name form as the single-pair delete. For example, pair "orders" with
            // definition id 7 gives "orders_7".
            String compareExecutionName = comparePairName + "_" + cdcJobExecution.getJobDefinitionId();
            DcJobCompareExecution dcJobCompareExecution = dcJobCompareExecutionManagement
                    .getDcExecutionWithComparePairName(compareExecutionName, submissionId);
            String jobExecutionId = dcJobCompareExecution.getJobExecutionId();

            String sourceEntity = null;
            String targetEntity = null;
            DcJobCompareDefinition dcJobCompareDefinition = null;
            boolean consistentResult = false;
            boolean isChecksum = false;
            // Same first-match lookup as in the all-pairs details method: the definition's
            // computed execution name must equal this execution's name, ignoring case.
            for (DcJobCompareDefinition compareDefinition : dcJobCompareDefinitionsList) {
                if (JobCommonUtils.getCompareExecutionName(cdcJobExecution, compareDefinition)
                        .equalsIgnoreCase(dcJobCompareExecution.getName())) {
                    sourceEntity = compareDefinition.getSourceEntity();
                    targetEntity = compareDefinition.getTargetEntity();
                    consistentResult = getConsistentResult(compareDefinition, dcJobCompareExecution, consistentResult);
                    isChecksum = isChecksum(compareDefinition);
                    dcJobCompareDefinition = compareDefinition;
                    break;
                }
            }
            if (dcJobCompareDefinition == null) {
                log.error("compare pair definition not found for compare pair name: {} and job submission id: {}",
                        comparePairName, jobExecutionId);
                throw new RuntimeException("compare pair definition not found.");
            }
            // For an incremental job this is the cumulative row list up to the current run;
            // otherwise it is null, which is the same result the all-pairs details method builds
            // inline.
            List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowTotalDetailsResponseList =
                    getTotalRowDetails(cdcJobDefinition, dcJobCompareExecutionRowManagement,
                            dcJobCompareDefinition.getId(), jobExecutionId);
            List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowIncrementalDetailsResponseList
                    = new ArrayList<>();
            List<DcJobCompareExecutionRow> dcJobCompareExecutionIncrementalRows =
                    dcJobCompareExecutionRowManagement
                            .getDcJobCompareExecutionRowsWithJobExecutionId(dcJobCompareDefinition
                                    .getId(), jobExecutionId, "", "", "");
            for (DcJobCompareExecutionRow dcJobCompareExecutionRow : dcJobCompareExecutionIncrementalRows) {
                dataCompareExecutionRowIncrementalDetailsResponseList.add(DataCompareExecutionRowDetailsResponse
                        .getDataCompareJobExecutionRowDetailsInstance(dcJobCompareExecutionRow));
            }
            Pair<Integer, Integer> totalRowsProcessedPair = getEvaluatedTotalRowsProcessed(cdcJobDefinition,
                    dcJobCompareExecutionManagement, dcJobCompareExecution, jobExecutionId);
            int totalSourceRowsProcessed = totalRowsProcessedPair.getKey();
            int totalTargetRowsProcessed = totalRowsProcessedPair.getValue();
            Pair<String, String> sourceTargetEntityPair = new Pair<>(sourceEntity, targetEntity);
            DataCompareExecutionDetailsResponse dataCompareExecutionDetailsResponse = DataCompareExecutionDetailsResponse
                    .getDataCompareJobExecutionInstance(dcJobCompareExecution, sourceTargetEntityPair,
                            dataCompareExecutionRowTotalDetailsResponseList,
                            dataCompareExecutionRowIncrementalDetailsResponseList, cdcJobDefinition
                                    .isIncremental(), consistentResult, isChecksum, dcJobCompareDefinition);
            dataCompareExecutionDetailsResponse.setNoOfTargetRowsProcessed(totalTargetRowsProcessed);
            dataCompareExecutionDetailsResponse.setNoOfSourceRowsProcessed(totalSourceRowsProcessed);
            dataCompareExecutionDetailsResponses.add(dataCompareExecutionDetailsResponse);
            // The correlation id is taken as is, so a zero value is still passed to the top-level
            // response, while only a non-null, non-zero id triggers the correlated lookup.
            Integer jobCorrelatedExecutionId = dcJobCompareExecution.getJobExecutionCorrelationId();
            if (jobCorrelatedExecutionId != null && jobCorrelatedExecutionId != 0) {
                processCorrelatedComparePairData(dataCompareExecutionDetailsResponse, jobCorrelatedExecutionId,
                        sourceEntity, dcJobCompareDefinitionManagement, dcJobCompareExecutionManagement,
                        dcJobCompareExecutionRowManagement, cdcJobDefinition.isIncremental());
            }
            return new ResponseEntity<>(DataCompareExecutionResponse.getDataCompareJobExecutionInstance(cdcJobExecution,
                    jobCorrelatedExecutionId, dataCompareExecutionDetailsResponses), HttpStatus.OK);
        } catch (RestException e) {
            log.error("Error during getting compare pair details retrieval {}", e.toString());
            return new ResponseEntity<>(
                    new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            log.error("Unexpected error during getting compare pair details", e);
            return new ResponseEntity<Object>(new ErrorResponse(e), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * For an incremental job, returns rows of the given compare definition whose job execution id
     * is at or below the current one, so runs 10, 12 and 15 with current 12 keep 10 and 12. For
     * any other job it returns null, which the response factory receives unchanged.
     */
    private List<DataCompareExecutionRowDetailsResponse> getTotalRowDetails(CdcJobDefinition cdcJobDefinition,
                                                                            DcJobCompareExecutionRowManagement
                                                                        dcJobCompareExecutionRowManagement,
                                                                            int comparePairId,
                                                                            String jobExecutionId) {
        if (cdcJobDefinition.isIncremental()) {
            List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowTotalDetailsResponseList =
                    new ArrayList<>();
            List<DcJobCompareExecutionRow> dcJobCompareExecutionTotalRows = dcJobCompareExecutionRowManagement
                    .getDcJobCompareExecutionRows(comparePairId, "", "", "");
            for (DcJobCompareExecutionRow dcJobCompareExecutionRow : dcJobCompareExecutionTotalRows) {
                if (Integer.parseInt(dcJobCompareExecutionRow.getJobExecutionId()) <= Integer
                        .parseInt(jobExecutionId)) {
                    dataCompareExecutionRowTotalDetailsResponseList.add(DataCompareExecutionRowDetailsResponse
                            .getDataCompareJobExecutionRowDetailsInstance(dcJobCompareExecutionRow));
                }
            }
            return dataCompareExecutionRowTotalDetailsResponseList;
        }
        return null;
    }
}
