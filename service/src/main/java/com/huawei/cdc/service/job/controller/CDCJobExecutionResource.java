/*
 * Exposes the REST endpoints that start, stop, restart, pause, resume, list and inspect job
 * submissions, and that repair data-compare jobs. Most mutating handlers follow one path: validate
 * the path input, ask CDCJobExecutor for a permission error, load the execution, re-sync its
 * stored status against the live connectors or YARN application, reject illegal transitions, act
 * on the connectors over REST or on the Spark application, derive a new status, persist it and
 * write an audit entry. Data-compare jobs branch early to DataComparisonJob instead of touching
 * connectors. Failures map to HTTP codes in one pattern: RestException gives 400 with a code and
 * marks the execution FAILED, BadRequestException gives 400 with only a message, and anything else
 * gives 500. The injected JobExecutionManagement is shared by the helpers, while several handlers
 * also open a short-lived instance of their own.
 */
package com.huawei.cdc.service.job.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.datacomparison.DataComparisonJob;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.distributelock.DistributeLockManagement;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcDistributeLockEntity;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobDetailMetric;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.service.audit.CDCAuditLogger;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.model.DataCompareExecutionResponse;
import com.huawei.cdc.service.job.model.ExecutionResponse;
import com.huawei.cdc.service.job.model.RepairExecutionResponse;
import com.huawei.cdc.service.job.model.ViewJobExecutionsResponse;
import com.huawei.cdc.service.job.service.JobExecutionService;
import com.huawei.cdc.service.job.service.JobMetricService;
import com.huawei.cdc.service.job.view.JobStatusView;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.rest.RestClient;
import com.huawei.cdc.service.rest.RestServer;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.util.JobControllerUtils;
import com.huawei.cdc.service.util.JobExecutionUtils;
import com.huawei.cdc.service.util.RequestUtil;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdc.service.validation.ExecutionEnvValidator;
import com.huawei.cdl.app.launcher.ApplicationHandler;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.RollbackException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.launcher.SparkAppHandle;
import org.eclipse.persistence.exceptions.EclipseLinkException;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Every mapping below sits under /api/v1/cdl, so the stop endpoint, for example, answers PUT
 * /api/v1/cdl/job/{jobName}/submissions/{submission_id}/stop. The only fields are injected beans
 * and constants, so request state travels through locals and the entities loaded for each call.
 */
@RestController
@RequestMapping("/api/v1/cdl")
public class CDCJobExecutionResource {
  /**
   * Shared by every handler and helper in the class, including the failure branches that log
   * before they build an error response.
   */
  public static final Logger log = LoggerFactory.getLogger(
      CDCJobExecutionResource.class);
  private static final String JOB_PATH = "job";
  private static final String LAST_SUBMISSION_ID = "lastSubmissionIds";
  private static final String JOB_NAME = "jobName";
  private static final String COMPARE_PAIR_NAME = "comparePairName";
  private static final String SUBMISSION_ID = "submission_id";
  private static final String START = "start";
  private static final String STOP = "stop";
  private static final String RESTART = "restart";
  private static final String PAUSE = "pause";
  private static final String RESUME = "resume";
  private static final String REPAIR = "repair";
  private static final String DATA_COMPARE_JOB = "DATA_COMPARE_JOB";
  private static final String JOB_PATH_APPENDER = "/" + JOB_PATH + "/{"
      + JOB_NAME + "}/";
  private static final String JOB_START_PATH = "/" + JOB_PATH + "/{"
      + JOB_NAME + "}/" + START;
  /**
   * Resolves to "/job/submissions"; the listing endpoint takes the job name from the query string
   * rather than from the path.
   */
  private static final String JOB_SUBMISSIONS_PATH = "/" + JOB_PATH
      + "/submissions";
  private static final String JOB_SUBMISSION_PATH = "/" + JOB_PATH + "/{"
      + JOB_NAME + "}/submissions/{" + SUBMISSION_ID + "}";
  /**
   * Appends a third variable segment, for example /job/orders/submissions/42/pairA. It is
   * registered only for GET, so it does not clash with the PUT-only repair path of the same shape
   * below.
   */
  private static final String DC_COMPARE_PAIR_DETAILS_PATH = JOB_SUBMISSION_PATH
      + "/{" + COMPARE_PAIR_NAME + "}";
  private static final String DC_REPAIR_PATH = JOB_SUBMISSION_PATH + "/"
      + REPAIR;
  /**
   * Job-level repair path without a submission id; its handler walks every submission of the job
   * definition.
   */
  private static final String DC_REPAIR_JOB_PATH = "/" + JOB_PATH + "/{"
      + JOB_NAME + "}/" + REPAIR;
  /**
   * The stop, restart, pause and resume paths all append an action segment to the
   * single-submission path, e.g. /job/orders/submissions/42/stop.
   */
  private static final String JOB_SUBMISSIONS_STOP_PATH = JOB_SUBMISSION_PATH + "/"
      + STOP;
  private static final String JOB_SUBMISSION_RESTART_PATH = JOB_SUBMISSION_PATH + "/"
      + RESTART;
  private static final String JOB_SUBMISSIONS_PAUSE_PATH = JOB_SUBMISSION_PATH + "/"
          + PAUSE;
  private static final String JOB_SUBMISSIONS_RESUME_PATH = JOB_SUBMISSION_PATH + "/"
      + RESUME;
  /**
   * Target label passed to CDCAuditLogger by these handlers; the repair validation branches report
   * "CdcExecutionEnvResource" instead.
   */
  private static final String TARGET = "CDCJobExecutionResource";

  /**
   * Used on resume to read and rewrite the pause-time metrics, and on listing to resolve source
   * connector names for Hudi-backed jobs.
   */
  @Autowired
  private JobExecutionMetricsManagement jobExecutionMetricsManagement;

  /**
   * Refreshes job metrics before a stop or a listing, persists metrics for non-Kafka sources on
   * stop, and resolves the source connection and connector name in the stop flow.
   */
  @Autowired
  private JobMetricService jobMetricService;

  /**
   * Supplies the per-execution status map used by the non-Hudi listing and the batch status lookup
   * by submission ids.
   */
  @Autowired
  private JobExecutionService jobExecutionService;

  /**
   * Central permission check for the endpoints; also serves the data-compare detail, compare-pair
   * and deletion endpoints this controller forwards to it.
   */
  @Autowired
  private CDCJobExecutor cdcJobExecutor;
  
  /**
   * Shared manager used by the helpers such as syncJobStatus and updateJobExecution. Restart,
   * listing, start and the failure recorders also open their own JobExecutionManagement in
   * try-with-resources, so one request can read through one instance and write through another.
   */
  @Autowired
  private JobExecutionManagement jobExecutionManagement;
  
  /**
   * Gives pause, resume and both repair endpoints the job definition, and gives repair the HDFS
   * link that acts as its source connection.
   */
  @Autowired
  private JobDefinitionManagement jobDefinitionManagement;
  
  /**
   * Holds one lock row per job name while a start is in progress; created before the start work
   * and removed in its finally block.
   */
  @Autowired
  private DistributeLockManagement distributeLockManagement;

  /**
   * Restarts a failed or partially running submission. The optional body selects tasks per
   * connector, e.g. {"source-connector":[{"task-id":0}],"sink-connector":[{"task-id":1}]}; when it
   * is absent or has no entry for a connector, the whole connector is restarted. Answers 201 with
   * the connector statuses.
   */
  @ResponseBody
  @PutMapping(value = JOB_SUBMISSION_RESTART_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> restartSubmissionExecution(
      @PathVariable(JOB_NAME) String jobName,
      @PathVariable(SUBMISSION_ID) String submissionId,
      @RequestBody(required = false) Map<String, Object> restartParameters) {
    // Runs outside the try below, so a failure here leaves the method directly rather than through
    // this method's audit and error-mapping branches.
    EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);
    long startTime = System.currentTimeMillis();
    // The servlet request comes from Spring's thread-bound context and feeds the client IP, user
    // name and instance IP written to every audit record.
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getRequest();
    // Declared outside the try so the catch blocks can mark it FAILED; it stays null when the
    // failure happens before the lookup, and doJobExecutionManagement then changes nothing.
    CdcJobExecution cdcJobExecution = null;
    // A non-null result is a complete denial response built by CDCJobExecutor, returned unchanged
    // without running any restart work.
    ResponseEntity<Object> errorResponse = cdcJobExecutor
        .checkPermissionAndReturnError(jobName, startTime, request,
            "Restart CDL Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    try {
      // Only the shape is checked here; task ids and record identifiers are checked later, per
      // task, while the restarts are issued.
      if (!CollectionUtils.isEmpty(restartParameters)) {
        validateRestartParameters(restartParameters);
      }
      // This local manager shadows the injected field inside the block, so the lookups below use
      // it while updateJobStatusAfterRestart writes through the field.
      try (JobExecutionManagement jobExecutionManagement =
              new JobExecutionManagement()) {
        cdcJobExecution = getJobExecution(
            jobName, submissionId, jobExecutionManagement,
            startTime, request, "Restart CDL Job");
        CdcJobDefinition cdcJobDefinition = jobExecutionManagement.getDefinition(jobName);
        // logAndReturnResponse always throws, so a missing definition ends the request through the
        // RestException branch below.
        if (Objects.isNull(cdcJobDefinition)) {
          logAndReturnResponse("Job definition is not present for {}",
              jobName, 104, "Start CDL Job", startTime, request);
        }

        CdcConnection sourceConnection = jobExecutionManagement.getConnection(
            cdcJobExecution.getSourceConnectorId());
        CdcConnection targetConnection = jobExecutionManagement.getConnection(
            cdcJobExecution.getTargetConnectorId());

        // The boolean picks the connector side: true for the source connector name, false for the
        // sink.
        String sourceConnectorName =
            jobExecutionManagement.getConnectorName(jobName,
                submissionId, true);
        String targetConnectorName =
            jobExecutionManagement.getConnectorName(jobName,
                submissionId, false);

        // Kafka-type links have no connector to manage; they are skipped when restarting and
        // counted as RUNNING when the status is derived.
        boolean isKafkaTypeSource = JobControllerUtils.isKafkaTypeLink(
            sourceConnection
        );
        boolean isKafkaTypeTarget = JobControllerUtils.isKafkaTypeLink(
            targetConnection
        );

        // Syncing before validation makes the decision on live state: a row stored as RUNNING
        // whose connectors are both gone is rewritten as STOPPED here, and the restart is then
        // refused as stopped.
        syncJobExecutionStatus(cdcJobExecution, isKafkaTypeSource,
            isKafkaTypeTarget,
            sourceConnectorName, targetConnectorName, jobExecutionManagement
        );

        // Restart is allowed only from statuses not listed in the validator, such as FAILED or
        // PARTIAL.
        validateJobStatusBeforeRestart(cdcJobExecution, jobName, submissionId);

        // Data-compare submissions are restarted by JobExecutionUtils and then re-synced with
        // their compare pairs; no connector is restarted on this branch.
        if (cdcJobExecution.getJobType().equals(DATA_COMPARE_JOB)) {
          DataComparisonJob dataComparisonJob = new DataComparisonJob();
          JobExecutionUtils.processRestartDataCompareJob(cdcJobDefinition,
              cdcJobExecution, sourceConnection,
              targetConnection);
          dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution,jobExecutionManagement);
          return new ResponseEntity<>(
              ExecutionResponse.getDataCompareJobExecutionInstance(cdcJobExecution),
              HttpStatus.CREATED);
        }
        // The source connector is restarted before the sink, and each side is skipped when its
        // link is Kafka-type.
        if (!isKafkaTypeSource) {
          restartConnector(sourceConnectorName, "source-connector", restartParameters, sourceConnection);
        }
        if (!isKafkaTypeTarget) {
          restartConnector(targetConnectorName, "sink-connector",
              restartParameters, targetConnection);
        }

        // The helper persists STARTED, polls both connectors, derives the final status and hands
        // back the refreshed entity together with the two raw statuses.
        Map<String,Object> restartStatusMap =
            updateJobStatusAfterRestart(cdcJobExecution, sourceConnection,
            sourceConnectorName, isKafkaTypeSource, targetConnection,
            targetConnectorName, isKafkaTypeTarget);
        // The raw statuses are returned to the client as they were read, next to the derived job
        // status.
        Object sourStatus = restartStatusMap.get("sourStatus"),sinkStatus =
            restartStatusMap.get("sinkStatus");
        cdcJobExecution=(CdcJobExecution) restartStatusMap.get("cdcJobExecution");
        CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request), "Restart CDL Job " + jobName,
            TARGET);
        return new ResponseEntity<>(
            ExecutionResponse.getInstance(cdcJobExecution, sourStatus,
                sinkStatus, null),
            HttpStatus.CREATED);
      }
    } catch (RestException e) {
      // Only the RestException and generic branches record the failure on the execution; the
      // BadRequestException branch below leaves the stored status as the sync left it.
      doJobExecutionManagement(cdcJobExecution, e);
      log.error("Failed to restart job. {}", e.toString());
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Restart CDL Job", TARGET, e.getMessage()
      );
      // prepareResponse adds a hint to check again later when the connector status could not be
      // read in time.
      return new ResponseEntity<>(prepareResponse(e), HttpStatus.BAD_REQUEST);
    } catch (BadRequestException e) {
      log.error("Failed to restart job. {}", e.toString());
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Restart CDL Job", TARGET, e.getMessage()
      );
      // Validation rejections answer with only the message under "cdl.error.message", with no
      // error code.
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      // Unexpected failures also mark the execution FAILED and answer 500 with the exception
      // wrapped in ErrorResponse.
      doJobExecutionManagement(cdcJobExecution, exception);
      log.error("Failed to restart job. ", exception);
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Restart CDL Job", TARGET, exception.getMessage()
      );
      return new ResponseEntity<>(new ErrorResponse(exception),
          HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Moves a restarted submission to STARTED, reads each connector's status once, lets
   * updateJobStatus derive the real status, and persists twice: once before polling and once
   * after. The three values are bundled in a map under "sourStatus", "sinkStatus" and
   * "cdcJobExecution" for the caller.
   */
  private Map<String,Object> updateJobStatusAfterRestart(
          CdcJobExecution cdcJobExecution, CdcConnection sourceConnection,
          String sourceConnectorName, boolean isKafkaTypeSource,
          CdcConnection targetConnection, String targetConnectorName,
          boolean isKafkaTypeTarget){
    // STARTED is persisted before polling, so the stored row shows the restart even if a status
    // read below throws.
    cdcJobExecution.setStatus(ApplicationStatus.STARTED.getStatus());
    cdcJobExecution = this.jobExecutionManagement.updateJobExecution(cdcJobExecution);

    // Single reads with no retries; a connector that is not answering yet yields an "is starting."
    // text instead of a status map.
    Object sourStatus = getConnectorStatusesAfterStart(sourceConnection, sourceConnectorName);
    Object sinkStatus = getConnectorStatusesAfterStart(targetConnection, targetConnectorName);

    updateJobStatus(cdcJobExecution, sourStatus, sinkStatus,
        isKafkaTypeSource, isKafkaTypeTarget,
        sourceConnectorName,
        targetConnectorName
    );
    // The previous error code and message are cleared only when the derived status is still
    // STARTED; any other outcome keeps them on the row.
    if (ApplicationStatus.STARTED.getStatus().equals(cdcJobExecution.getStatus())) {
      cdcJobExecution.setErrorMessage(null);
      cdcJobExecution.setErrorCode(null);
    }
    cdcJobExecution = this.jobExecutionManagement.updateJobExecution(cdcJobExecution);
    Map<String,Object> restartStatusMap=new HashMap<>();
    restartStatusMap.put("sourStatus",sourStatus);
    restartStatusMap.put("sinkStatus",sinkStatus);
    restartStatusMap.put("cdcJobExecution",cdcJobExecution);
    return restartStatusMap;
  }

  /**
   * Builds the 400 body from the exception's code and message. When the message contains "No
   * status found" or "Request timed out", it adds "cdl.status.message" telling the caller to check
   * the job status later.
   */
  private Map<String, Object> prepareResponse(RestException e) {
    Map<String, Object> responseMap = new HashMap<>();
    ErrorResponse errorResponse = new ErrorResponse(e);
    responseMap.put("cdl.error.code", errorResponse.getErrorCode());
    responseMap.put("cdl.error.message", errorResponse.getErrorMessage());
    if (errorResponse.getErrorMessage()
                     .contains("No status found")
        || errorResponse.getErrorMessage()
                        .contains("Request timed out")) {
      responseMap.put("cdl.status.message",
          "Failed to get job status. Please check job status after sometime.");
    }
    return responseMap;
  }

  /**
   * Throws BadRequestException for STARTED, COMPLETED, STOPPED, PAUSED and RUNNING and returns for
   * any other status. STARTED and COMPLETED are compared ignoring case, the remaining three
   * exactly.
   */
  private void validateJobStatusBeforeRestart(CdcJobExecution cdcJobExecution,
      String jobName, String submissionId) {
    if (cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.STARTED.getStatus())) {
      throw new BadRequestException(
          jobName + " with submission id " + submissionId
              + " cannot be restarted as the job is started.");
    } else if (cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
      throw new BadRequestException(
          jobName + " with submission id " + submissionId
              + " cannot be restarted as the job is completed successfully. Please start it first.");
    } else if (ApplicationStatus.STOPPED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
          jobName + " with submission id " + submissionId
              + " cannot be restarted as the job is stopped. Please start it first.");
    } else if (ApplicationStatus.PAUSED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be restarted as the job is paused. Please resume it first.");
    } else if (ApplicationStatus.RUNNING.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be restarted as the job is running.");
    }
  }

  /**
   * Only the "source-connector" and "sink-connector" keys are checked; any other key in the body
   * passes through untouched.
   */
  private void validateRestartParameters(Map<String, Object> restartParameters) {
    if (restartParameters.containsKey("source-connector")) {
      validate(restartParameters, "source-connector");
    }
    if (restartParameters.containsKey("sink-connector")) {
      validate(restartParameters, "sink-connector");
    }
  }

  /**
   * The value must be a List whose every element is a Map, e.g. [{"task-id":0}]. Otherwise a
   * ParameterException with code 103 names the offending key. An empty list passes and later means
   * a whole-connector restart.
   */
  private void validate(Map<String, Object> restartParameters,
      String connectorType) {
    Object taskList = restartParameters.get(connectorType);

    if (!(taskList instanceof List)) {
      throw new ParameterException(103,
          connectorType);
    }

    for (Object task : (List) taskList) {
      if (!(task instanceof Map)) {
        throw new ParameterException(103,
            connectorType);
      }
    }
  }

  /**
   * Reads the live task status first, so that task-level restarts can be sent to the worker that
   * owns each task.
   */
  private void restartConnector(String connectorName, String type, Map<String, Object> restartParameters,
      CdcConnection connection) {
    Map<String, Object> linkTaskStatus = JobControllerUtils.getConnectorStatus(connectorName, false);
    Map<String, RestServer> linkTaskWorkerMapping = getWorkerMapping(linkTaskStatus);
    restart(connection, connectorName, restartParameters, linkTaskWorkerMapping, type);
  }

  /**
   * Converts every execution of the given definition into an ExecutionResponse. A null list is
   * raised as an Exception, which the catch below wraps once more. RestException is rethrown
   * unchanged so that its code reaches the caller.
   */
  private List<ExecutionResponse> getJobExecutionsByDefID(String jobName, Integer jobDefID) throws Exception {

    try {
      List<CdcJobExecution> executions = this.jobExecutionManagement.getAllExecutionsByJobDefID(jobName, jobDefID);

      if (executions == null) {
        throw new Exception("Job execution is null.");
      }
      
      return executions.stream().map(ExecutionResponse::getInstance).collect(
          Collectors.toList());
    } catch (RestException restException) {
      log.error("Error during retrieval of job submissions for jobName {}", jobName);
      throw restException;
    } catch (Exception exception) {
      log.error("Unexpected error during retrieval of job submissions for jobName {}", jobName);
      throw new Exception(exception);
    }

  }

  /**
   * Resolves a submission and checks it belongs to the job: the definition must exist (otherwise
   * ParameterException 104), the execution must exist with the same name, and its definition id
   * must equal the current definition's id. For example, an old submission whose definition id is
   * 5 is rejected after the job was redefined with id 7.
   */
  private CdcJobExecution getJobExecution(
      String jobName, String submissionId,
      JobExecutionManagement jobExecutionManagement, long startTime,
      HttpServletRequest request, String auditOperation) {
    CdcJobDefinition cdcJobDefinition = jobExecutionManagement.getDefinition(jobName);
    if (Objects.isNull(cdcJobDefinition)) {
      logAndReturnResponse("Job definition is not present for {}",
          jobName, 104, auditOperation, startTime, request);
    }
    CdcJobExecution cdcJobExecution =
        jobExecutionManagement.getJobExecution(Integer.parseInt(submissionId));
    // The name check stops a submission id that belongs to another job from being handled under
    // this job's path.
    if (Objects.isNull(cdcJobExecution) || !cdcJobExecution.getName().equals(jobName)) {
      throw new BadRequestException(
          jobName + " with submission id " + submissionId + " does not exist.");
    }

    if (!Objects.isNull(cdcJobDefinition.getId()) && !Objects.isNull(cdcJobExecution.getJobDefinitionId())
        && cdcJobDefinition.getId().equals(cdcJobExecution.getJobDefinitionId())) {
      
      return cdcJobExecution;
    } else {
      throw new BadRequestException(
          "Job definition id for given " 
              + jobName + " with submission id " 
              + submissionId + " does not match.");
    }

    
  }

  /**
   * Only RUNNING or PARTIAL submissions can be paused, and the in-memory status becomes PAUSED;
   * the five named statuses raise BadRequestException.
   */
  private void validateJobExecutionBeforePause(String jobName, String submissionId, CdcJobExecution cdcJobExecution, long startTime, HttpServletRequest request) {
    if (cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.STARTED.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be paused as the job is started. It can be paused only when running or partially running.");
    } else if (cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be paused as the job is completed successfully. Please start it first.");
    } else if (ApplicationStatus.PAUSED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " is already paused.");
    } else if (ApplicationStatus.FAILED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be paused as the job is failed. Please start or restart it first.");
    } else if (ApplicationStatus.STOPPED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be paused as the job is stopped. Please start it first.");
    } else if (!ApplicationStatus.RUNNING.getStatus().equals(cdcJobExecution.getStatus())
        && !ApplicationStatus.PARTIAL.getStatus().equals(cdcJobExecution.getStatus())) {
      // Any other status, such as BOOTING, throws ParameterException 112, which the pause
      // handler's RestException branch records as a FAILED execution.
      logAndReturnResponse(
          jobName + " with submission id {} is not Running", submissionId,
          112,
          "Pause CDL Job", startTime, request
      );
    }
    else {
      // Set only in memory; after the connectors are paused, the status derived from their live
      // state overwrites it before the row is saved.
      cdcJobExecution.setStatus(ApplicationStatus.PAUSED.getStatus());
    }
  }

  /**
   * For non-Kafka sources, stores the current epoch milliseconds as "Job Execution Pause Start
   * Time" for the submission; the resume path reads it back to add up the total pause time.
   */
  private void updatePauseMetricsValueForPause(boolean isSourceKafkaType, String jobName, String submissionId) throws Exception {
    if(!isSourceKafkaType){
      try(JobExecutionMetricsManagement jobExecutionMetricsManagement= new JobExecutionMetricsManagement()) {
        Map<String,Object> connectorMetrics =new HashMap<>();
        connectorMetrics.put("Job Execution Pause Start Time", System.currentTimeMillis());
        jobExecutionMetricsManagement.persistMetrics(connectorMetrics,Integer.parseInt(submissionId));
      }
    }
  }

  /**
   * Pauses a running submission. Hudi-backed jobs pause only the source connector because their
   * target is a YARN application; other jobs pause both connectors. Answers 200 with the
   * execution.
   */
  @ResponseBody
  @PutMapping(value = JOB_SUBMISSIONS_PAUSE_PATH, produces =
      MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> pauseSubmissionExecution(
          @PathVariable(JOB_NAME) String jobName,
          @PathVariable(SUBMISSION_ID) String submissionId)
  {
    Map <String,String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(JOB_NAME,jobName);
    // Runs outside the try, so a rejected job name or submission id leaves the method before the
    // audit and error-mapping branches.
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
    EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);

    long startTime = System.currentTimeMillis();
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
            .currentRequestAttributes()).getRequest();
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, startTime, request,"Pause CDL Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    CdcJobExecution cdcJobExecution = null;
    CdcJobDefinition cdcJobDefinition = null;
    try {
      // Uses the injected manager, unlike restart, so the lookups, the sync and the final update
      // all go through one instance.
      cdcJobExecution = getJobExecution(jobName,submissionId,jobExecutionManagement,startTime,request,"Pause CDL Job");
      cdcJobDefinition = jobDefinitionManagement.getDefinition(jobName);

      String sourceConnectorName= jobExecutionManagement.
          getConnectorName(jobName,submissionId,true);
      CdcConnection sourceConnection = jobExecutionManagement.getConnection(cdcJobExecution.
          getSourceConnectorId());
      boolean isKafkaTypeSource=JobControllerUtils.isKafkaTypeLink(
          sourceConnection
      );

      // Re-syncs the stored status from the live connectors or the application before the pause
      // check, so the check sees current state.
      syncJobExecutionStatus(jobName, cdcJobExecution, jobExecutionManagement);
      validateJobExecutionBeforePause(
          jobName, submissionId, cdcJobExecution,
          startTime, request
      );
      // Data-compare submissions are paused by DataComparisonJob, and their compare pairs are
      // synced with PAUSED as the status.
      if (cdcJobExecution.getJobType().equals(DATA_COMPARE_JOB)) {
        DataComparisonJob dataComparisonJob = new DataComparisonJob();
        dataComparisonJob.pauseCdlDataCompare(cdcJobExecution);
        dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution,jobExecutionManagement,
            ApplicationStatus.PAUSED.getStatus());
        return new ResponseEntity<>(
            ExecutionResponse.getDataCompareJobExecutionInstance(cdcJobExecution),
            HttpStatus.OK);
      }
      // These stay null or false on the Hudi branch, where no sink connector exists, and are
      // filled only on the connector-to-connector branch.
      String targetConnectorName = null;
      boolean isSinkKafkaType = false;
      CdcConnection sinkConnection=null;
      if (JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        pauseConnector(sourceConnection, sourceConnectorName);
      } else {
        targetConnectorName = jobExecutionManagement
            .getConnectorName(jobName, submissionId, false);
        sinkConnection = jobExecutionManagement.getConnection(cdcJobExecution.getTargetConnectorId());
        isSinkKafkaType = JobControllerUtils.isKafkaTypeLink(sinkConnection);
        pauseConnectors(sourceConnection, sinkConnection, sourceConnectorName, targetConnectorName);
      }
      // Recorded after the pause requests succeed, so a failed pause leaves no pause start time
      // behind.
      updatePauseMetricsValueForPause(isKafkaTypeSource,jobName,submissionId);
      // Polls until the connector reports PAUSED, or returns a text status when the connector
      // cannot be read.
      Object sourceStatusPause = getConnectorStatusesAfterPause(sourceConnection, sourceConnectorName);
      if (JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        updateJobStatusWithAppAsTarget(cdcJobExecution,
            sourceStatusPause, isKafkaTypeSource, sourceConnectorName);
      } else {
        Object targetStatusPause = getConnectorStatusesAfterPause(sinkConnection, targetConnectorName);
        updateJobStatus(cdcJobExecution, sourceStatusPause, targetStatusPause,
            isKafkaTypeSource, isSinkKafkaType,
            sourceConnectorName,
            targetConnectorName
        );
      }
      // Persists whatever status the derivation produced, which can be other than PAUSED if a
      // connector reported a failed task.
      jobExecutionManagement.updateJobExecution(cdcJobExecution);
      CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Pause CDL Job " + jobName,
              TARGET);
      return new ResponseEntity<>(ExecutionResponse.getInstance(cdcJobExecution), HttpStatus.OK);
    } catch (RestException e) {
      log.error("Failed to pause job. {}", e.toString());
      doJobExecutionManagement(cdcJobExecution, e);
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Pause CDL Job",
              TARGET, e.getMessage());
      return new ResponseEntity<>(prepareResponse(e), HttpStatus.BAD_REQUEST);
    }
    catch (BadRequestException e) {
      log.error("Failed to pause job. {}", e.toString());
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Pause CDL Job",
              TARGET, e.getMessage());
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      log.error("Failed to pause job. ", exception);
      doJobExecutionManagement(cdcJobExecution, exception);
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Pause CDL Job",
              TARGET, exception.getMessage());
      return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Only PAUSED submissions can be resumed, and the in-memory status becomes RUNNING. The six
   * named statuses raise BadRequestException; any other one throws ParameterException 112 through
   * logAndReturnResponse.
   */
  private void validateJobExecutionBeforeResume(String jobName, String submissionId, CdcJobExecution cdcJobExecution, long startTime, HttpServletRequest request) {
    if (cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.STARTED.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be resumed as the job is started. Please pause it first.");
    } else if (cdcJobExecution.getStatus().equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be resumed as the job is completed successfully. Please start it first.");
    } else if (ApplicationStatus.RUNNING.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be resumed as the job is running.");
    } else if (ApplicationStatus.PARTIAL.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be resumed as the job is partially running.");
    } else if (ApplicationStatus.FAILED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be resumed as the job is failed. Please restart it first.");
    } else if (ApplicationStatus.STOPPED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
              jobName + " with submission id " + submissionId
                      + " cannot be resumed as the job is stopped. Please start it first.");
    } else if (!ApplicationStatus.PAUSED.getStatus().equals(cdcJobExecution.getStatus())) {
      logAndReturnResponse(
              jobName + " with submission id {} is not paused", submissionId,
          112,
              "Resume CDL Job", startTime, request
      );
    }
    else {
      cdcJobExecution.setStatus(ApplicationStatus.RUNNING.getStatus());
    }
  }

  /**
   * For non-Kafka sources, adds the pause that is ending to the running total. With a pause start
   * time of 1000 and a current time of 4000, the 3000 ms pause is stored as the total when none
   * exists yet, or added to an existing total of 2000 to give 5000. The start-time metric is then
   * deleted and "Job Execution Status" is written as RUNNING.
   */
  private void updatePauseMetricsValueForResume(boolean isKafkaTypeSource,
                                                String connectorName, String submissionId) throws Exception {
    if(!isKafkaTypeSource){
      Map<String,Object> connectorMetrics =new HashMap<>();
      List<CdcJobDetailMetric> cdcJobDetailMetricList=jobExecutionMetricsManagement.getJobPauseAttributeDetailById(
              submissionId
      );
      // Throws NoSuchElementException when the list is null or has no start-time entry, which ends
      // the resume in the handler's generic 500 branch.
      CdcJobDetailMetric pauseStartTime = Optional.ofNullable(cdcJobDetailMetricList)
              .get()
              .stream()
              .filter(j -> "Job Execution Pause Start Time".equals(j.getNAME()))
              .findFirst()
              .get();
      Optional<CdcJobDetailMetric> pauseTotalTime =  Optional.ofNullable(cdcJobDetailMetricList)
              .get()
              .stream()
              .filter(j -> "Job Execution Total Pause Time".equals(j.getNAME()))
              .findFirst();
      long pauseTime=Long.parseLong(pauseStartTime.getValue());
      long totalPauseTime=System.currentTimeMillis()-pauseTime;
      if(pauseTotalTime.isPresent()){
        connectorMetrics.put("Job Execution Total Pause Time",
                Duration.ofMillis(Long.parseLong(pauseTotalTime.get().getValue())).
                plus(Duration.ofMillis(totalPauseTime))
                .toMillis()
        );
      }else{
        connectorMetrics.put("Job Execution Total Pause Time",
                String.valueOf(totalPauseTime)
        );
      }
      connectorMetrics.put("Job Execution Status", ApplicationStatus.RUNNING.getStatus());
      // Deleting the start-time entry means the next pause must write a new one before another
      // resume can work out a duration.
      jobExecutionMetricsManagement.deleteJobExecutionMetric(pauseStartTime);
      jobExecutionMetricsManagement.persistMetrics(connectorMetrics,Integer.parseInt(submissionId));
    }
  }

  /**
   * Resumes a paused submission. Hudi-backed jobs resume only the source connector, others both
   * connectors. The pause metrics are updated before the connector status is polled.
   */
  @ResponseBody
  @PutMapping(value = JOB_SUBMISSIONS_RESUME_PATH, produces =
      MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> resumeSubmissionExecution(
          @PathVariable(JOB_NAME) String jobName,
          @PathVariable(SUBMISSION_ID) String submissionId)
  {
    Map <String,String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(JOB_NAME,jobName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
    EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);

    long startTime = System.currentTimeMillis();
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
            .currentRequestAttributes()).getRequest();
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, startTime, request, "Resume CDL Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    CdcJobExecution cdcJobExecution = null;
    CdcJobDefinition cdcJobDefinition = null;
    try {
      cdcJobExecution = getJobExecution(jobName, submissionId, jobExecutionManagement, startTime, request, "Resume CDL Job");
      cdcJobDefinition = jobDefinitionManagement.getDefinition(jobName);
      String sourceConnectorName= jobExecutionManagement.
          getConnectorName(jobName,submissionId,true);
      CdcConnection sourceConnection = jobExecutionManagement.getConnection(
          cdcJobExecution.getSourceConnectorId());
      boolean isKafkaTypeSource=JobControllerUtils.isKafkaTypeLink(
          sourceConnection
      );
      // Same sync-then-validate order as pause, so a paused row whose connectors have vanished is
      // synced to STOPPED and refused.
      syncJobExecutionStatus(jobName, cdcJobExecution, jobExecutionManagement);
      validateJobExecutionBeforeResume(
          jobName, submissionId, cdcJobExecution,
          startTime, request
      );
      if (cdcJobExecution.getJobType().equals(DATA_COMPARE_JOB)) {
        DataComparisonJob dataComparisonJob = new DataComparisonJob();
        dataComparisonJob.resumeCdlDataCompare(cdcJobExecution);
        dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution,jobExecutionManagement);
        return new ResponseEntity<>(
            ExecutionResponse.getDataCompareJobExecutionInstance(cdcJobExecution),
            HttpStatus.OK);
      }
      String targetConnectorName = null;
      CdcConnection sinkConnection=null;
      boolean isSinkKafkaType = false;

      if (JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        resumeConnector(sourceConnection, sourceConnectorName);
      }
      else {
        targetConnectorName = jobExecutionManagement.getConnectorName(jobName, submissionId, false);
        sinkConnection = jobExecutionManagement.getConnection(cdcJobExecution.getTargetConnectorId());
        isSinkKafkaType = JobControllerUtils.isKafkaTypeLink(sinkConnection);
        resumeConnectors(sourceConnection, sinkConnection, sourceConnectorName, targetConnectorName);
      }
      // connectorName is passed but not read by the helper; only the Kafka flag and the submission
      // id affect the metric update.
      updatePauseMetricsValueForResume(isKafkaTypeSource, sourceConnectorName, submissionId);

      // Polls while the connector still reports PAUSED, returning the first other state or an "is
      // starting." text.
      Object sourceStatusResume = getConnectorStatusesAfterResume(sourceConnection, sourceConnectorName);
      if (JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        updateJobStatusWithAppAsTarget(cdcJobExecution,
            sourceStatusResume, isKafkaTypeSource, sourceConnectorName);
      } else {
        Object targetStatusResume = getConnectorStatusesAfterResume(sinkConnection, targetConnectorName);
        updateJobStatus(cdcJobExecution, sourceStatusResume, targetStatusResume,
            isKafkaTypeSource, isSinkKafkaType,
            sourceConnectorName, targetConnectorName
        );
      }

      jobExecutionManagement.updateJobExecution(cdcJobExecution);

      CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Resume CDL Job " + jobName,
              TARGET);
      return new ResponseEntity<>(ExecutionResponse.getInstance(cdcJobExecution), HttpStatus.OK);
    } catch (RestException e) {
      log.error("Failed to resume job. {}", e.toString());
      doJobExecutionManagement(cdcJobExecution, e);
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Resume CDL Job",
              TARGET, e.getMessage());
      return new ResponseEntity<>(prepareResponse(e), HttpStatus.BAD_REQUEST);
    }
    catch (BadRequestException e) {
      log.error("Failed to resume job. {}", e.toString());
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Resume CDL Job",
              TARGET, e.getMessage());
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      log.error("Failed to resume job. ", exception);
      doJobExecutionManagement(cdcJobExecution, exception);
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
              RequestUtil.getClientIp(request), RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Resume CDL Job",
              TARGET, exception.getMessage());
      return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Sync used when only the job name is at hand: data-compare submissions are synced together with
   * their compare pairs, and other submissions are re-read from their connectors or their
   * application.
   */
  private void syncJobExecutionStatus(String jobName,
      CdcJobExecution cdcJobExecution, JobExecutionManagement jobExecutionManagement)
      throws Exception {
    if (cdcJobExecution.getJobType().equalsIgnoreCase(DATA_COMPARE_JOB)) {
      DataComparisonJob dataComparisonJob = new DataComparisonJob();
      dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution, jobExecutionManagement);
    } else {
      syncJobStatus(jobName, cdcJobExecution);
    }
  }

  /**
   * Variant for callers that have already resolved the Kafka flags and connector names, such as
   * restart, which then avoids looking them up again.
   */
  private void syncJobExecutionStatus(CdcJobExecution cdcJobExecution, boolean isKafkaTypeSource,
      boolean isKafkaTypeTarget, String sourceConnectorName, String targetConnectorName,
      JobExecutionManagement jobExecutionManagement)
      throws Exception {
    if (cdcJobExecution.getJobType().equalsIgnoreCase(DATA_COMPARE_JOB)) {
      DataComparisonJob dataComparisonJob = new DataComparisonJob();
      dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution, jobExecutionManagement);
    } else {
      syncJobStatus(cdcJobExecution, isKafkaTypeSource,
          isKafkaTypeTarget, sourceConnectorName, targetConnectorName
      );
    }
  }

  /**
   * Resumes the source first and then the target. Any failure is wrapped in a plain Exception, so
   * even a RestException from the REST call reaches the caller's generic 500 branch instead of its
   * 400 branch.
   */
  private void resumeConnectors(CdcConnection sourceConnection, CdcConnection targetConnection,
                               String sourceConnectionName,
                               String targetConnectionName) throws Exception{
    try {
      resumeConnector(sourceConnection, sourceConnectionName);
      resumeConnector(targetConnection, targetConnectionName);
      log.info("Resuming Connectors Success");
    } catch (Exception exception) {
      log.error("Exception in resuming connectors{}", exception.getMessage());
      throw new Exception(exception);
    }
  }

  /**
   * Sends PUT /connectors/{name}/resume. Kafka-type links are skipped, and the response is not
   * inspected here; whether the resume worked shows up only in the status poll that follows.
   */
  private void resumeConnector(CdcConnection connection, String connectorName) {
    if (JobControllerUtils.isKafkaTypeLink(connection)) {
      return;
    }
    String resumeConnectorPath = "/connectors/$CONNECTOR/resume".replace("$CONNECTOR", connectorName);
    Entity<?> empty = Entity.text("");
    RestClient.doRequest(resumeConnectorPath, empty.toString(),
            "PUT");
  }

  /**
   * Pauses the source first and then the target, with the same wrapping as resumeConnectors, so
   * failures surface as 500 rather than as a coded 400.
   */
  private void pauseConnectors(CdcConnection sourceConnection, CdcConnection targetConnection,
                                String sourceConnectionName,
                                String targetConnectionName) throws Exception{
    try {
      pauseConnector(sourceConnection, sourceConnectionName);
      pauseConnector(targetConnection, targetConnectionName);
      log.info("Pausing Connectors Success");
    } catch (Exception exception) {
      log.error("Exception in pausing connectors {}", exception.getMessage());
      throw new Exception(exception);
    }
  }

  /**
   * Sends PUT /connectors/{name}/pause and ignores the response; Kafka-type links return at once
   * because they have no connector.
   */
  private void pauseConnector(CdcConnection connection, String connectorName) {
    if (JobControllerUtils.isKafkaTypeLink(connection)) {
      return;
    }
    String pauseConnectorPath = "/connectors/$CONNECTOR/pause".replace("$CONNECTOR", connectorName);
    Entity<?> empty = Entity.text("");
    RestClient.doRequest(pauseConnectorPath, empty.toString(),
            "PUT");
  }

  /**
   * Records a failure on the submission through a new manager instance. The error code is set only
   * for a RestException, while the message and FAILED status are always written. Does nothing when
   * the submission was never loaded.
   */
  private void doJobExecutionManagement(CdcJobExecution cdcJobExecution,
      Exception e) {
    if (cdcJobExecution != null) {
      try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
        if (e instanceof RestException) {
          cdcJobExecution.setErrorCode(String.valueOf(((RestException) e).getCode()));
        }
        cdcJobExecution.setErrorMessage(e.getMessage());
        cdcJobExecution.setStatus(ApplicationStatus.FAILED.getStatus());
        jobExecutionManagement.updateJobExecution(cdcJobExecution);
      }
    }
  }

  /**
   * Picks the restart granularity. No body means the whole connector is restarted; an empty or
   * null list for this connector type also means a whole restart; a non-empty list restarts only
   * the listed tasks. A body without a key for this type restarts nothing on this connector.
   */
  private void restart(CdcConnection cdcConnection, String connectionName, Map<String, Object> restartParameters,
      Map<String, RestServer> workerMapping, String connectorType) {
    if (restartParameters == null || restartParameters.isEmpty()) {
      restartConnector(connectionName);
    } else {
      if (restartParameters.containsKey(connectorType)) {
        List<Object> taskList = (List<Object>) restartParameters.get(
            connectorType);
        if (taskList == null || taskList.size() == 0) {
          restartConnector(connectionName);
        } else {
          restartTasksInTaskList(taskList, connectionName, cdcConnection,
              workerMapping
          );
        }
      }
    }
  }

  /**
   * Restarts each listed task in order and stops at the first failure, so tasks before it have
   * already been restarted. The task id must be numeric, and "start-record-identifier" is honoured
   * only on oracle connections, where it must also be numeric.
   */
  private void restartTasksInTaskList(List<Object> taskList, String connectionName,
      CdcConnection cdcConnection, Map<String, RestServer> workerMapping) {
    for (Object task : taskList) {
      Map<String, Object> taskMap = (Map<String, Object>) task;
      // String.valueOf turns a missing key into "null", which fails the numeric check and raises
      // ParameterException 103 for "task-id".
      String taskId = String.valueOf(taskMap.get("task-id"));

      if (!StringUtils.isNumeric(taskId)) {
        throw new ParameterException(
            103, "task-id"
        );
      }

      Response response;
      String restartTaskPath;
      // Example: {"task-id":0,"start-record-identifier":12345} on an oracle source posts to
      // /connectors/{name}/tasks/0/restart_task with a body built from 12345, addressed to the
      // worker that owns task "0". On other connection types the identifier is ignored and a plain
      // task restart is posted.
      if (taskMap.containsKey("start-record-identifier")
          && "oracle".equalsIgnoreCase(cdcConnection.getType())) {
        String startScn = String.valueOf(taskMap.get("start-record-identifier"));
        if (!StringUtils.isNumeric(startScn)) {
          throw new ParameterException(
              103,
              "start-record-identifier"
          );
        }
        String restartTaskBody = EntityConvertor.prepareRequestBodyForRestartTask(startScn);
        restartTaskPath = "/connectors/$CONNECTOR/tasks/$TASK/restart_task".replace(
            "$CONNECTOR",
            connectionName
        ).replace("$TASK", taskId);
        response = RestClient.doRequest(restartTaskPath, restartTaskBody, "POST",
                workerMapping.get(taskId)
        );
      } else {
        restartTaskPath = "/connectors/$CONNECTOR/tasks/$TASK/restart".replace(
            "$CONNECTOR",
            connectionName
        ).replace("$TASK", taskId);
        response = RestClient.doRequest(restartTaskPath, "POST");
      }

      // A null response means no answer came back, reported as EntityException 304.
      if (response == null) {
        log.error("Failed to get Response from {}", restartTaskPath);
        throw new EntityException(304, "getting status for  " + restartTaskPath);
      }

      String responseBody = response.readEntity(String.class);
      String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);

      // 200 and 204 both count as success. Any other status is parsed as a JSON error and raised
      // as EntityException 303 carrying its error_code and message, or as 304 if the body is not
      // valid JSON.
      if (response.getStatus() != HttpStatus.OK.value() &&
          response.getStatus() != HttpStatus.NO_CONTENT.value()) {
        Map<String, Object> responseMap;
        try {
          responseMap = CommonConstants.JSON_MAPPER.readValue(
              sanitizedResponseBody,
              new TypeReference<Map<String, Object>>() {
              }
          );
        } catch (IOException ioException) {
          log.error("Could not read JSON response {}", sanitizedResponseBody, ioException);
          throw new EntityException(304, "getting status of connector " + connectionName);
        }

        throw new EntityException(
            303, String.valueOf(responseMap.get("error_code")),
            String.valueOf(responseMap.get("message"))
        );
      }
    }
  }


  /**
   * Maps each task id to a RestServer built from its worker_id. For a status of
   * {"tasks":[{"id":0,"worker_id":"w1"}]} the result is {"0": RestServer("w1")}. A null or empty
   * status gives an empty map.
   */
  private Map<String, RestServer> getWorkerMapping(Map<String, Object> taskMap) {
    Map<String, RestServer> taskWorkerMap = new HashMap<>();

    if (taskMap != null && taskMap.size() > 0) {
      List<Map<String, Object>> taskList = (List<Map<String, Object>>) taskMap.get("tasks");
      for (Map<String, Object> task : taskList) {
        taskWorkerMap.put(
            String.valueOf(task.get("id")),
            new RestServer(String.valueOf(task.get("worker_id")))
        );
      }
    }
    return taskWorkerMap;
  }

  /**
   * Data-compare submissions that have COMPLETED, and submissions already STOPPED, cannot be
   * stopped. Every other status is accepted, and the in-memory status becomes STOPPED.
   */
  private void validateJobExecutionBeforeStop(String jobName, String submissionId, CdcJobExecution cdcJobExecution) {
    if (cdcJobExecution.getJobType().equalsIgnoreCase(DATA_COMPARE_JOB) && cdcJobExecution.getStatus().
        equalsIgnoreCase(ApplicationStatus.COMPLETED.getStatus())) {
      throw new BadRequestException(
          jobName + " with submission id " + submissionId
              + " cannot be stopped as the job is completed successfully. Please start it first.");
    } else if (ApplicationStatus.STOPPED.getStatus().equals(cdcJobExecution.getStatus())) {
      throw new BadRequestException(
          jobName + " with submission id " + submissionId
              + " is already stopped.");
    }
    cdcJobExecution.setStatus(ApplicationStatus.STOPPED.getStatus());

  }

  /**
   * Stops a submission. Data-compare jobs are stopped through DataComparisonJob. Other jobs
   * persist metrics, delete the source connector, clear the source's submission cache and then
   * stop the target connector or the Spark application.
   */
  @ResponseBody
  @PutMapping(value = JOB_SUBMISSIONS_STOP_PATH)
  public ResponseEntity<Object> stopSubmissionExecution(
      @PathVariable(JOB_NAME) String jobName,
      @PathVariable(SUBMISSION_ID) String submissionId) {
    Map <String,String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(JOB_NAME,jobName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
    EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);
    long startTime = System.currentTimeMillis();
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getRequest();
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, startTime, request, "Stop CDL Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    CdcJobExecution cdcJobExecution = null;
    try  {
      cdcJobExecution = getJobExecution(jobName, submissionId, jobExecutionManagement, startTime, request, "Stop CDL Job");
      // Syncing first means a submission whose connectors are already gone is stored as STOPPED
      // and then refused as already stopped.
      syncJobExecutionStatus(jobName, cdcJobExecution, jobExecutionManagement);
      validateJobExecutionBeforeStop(jobName,submissionId,cdcJobExecution);
      this.jobMetricService.refreshJob();

      // This branch records the end time and returns without the connector work below.
      if (cdcJobExecution.getJobType().equals(DATA_COMPARE_JOB)) {
        DataComparisonJob dataComparisonJob = new DataComparisonJob();
        dataComparisonJob.stopCdlDataCompare(cdcJobExecution);
        dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution,jobExecutionManagement,
            ApplicationStatus.STOPPED.getStatus());
        cdcJobExecution.setExecutionEndTime(LocalDateTime.now());
        cdcJobExecution = this.jobExecutionManagement.updateJobExecution(cdcJobExecution);
        return new ResponseEntity<>(ExecutionResponse.getInstance(cdcJobExecution), HttpStatus.OK);
     }
      CdcConnection sourceConnection = jobMetricService.getConnectionByID(cdcJobExecution.getSourceConnectorId());
      String sourceConnectionName = jobMetricService.getConnectorName(jobName, Integer.parseInt(submissionId), true);

      // Metrics are persisted while the source connector still exists, before it is deleted below;
      // Kafka-type sources are skipped.
      if (!JobControllerUtils.isKafkaTypeLink(sourceConnection)) {
        this.jobMetricService.persistJobMetrics(cdcJobExecution);
      }

      stopConnector(sourceConnection, sourceConnectionName, "source");

      // The cache is cleared after the source connector is removed and before the target is
      // stopped; the response of that call is not checked.
      clearCache(sourceConnectionName, submissionId);

      stopTargetConnector(jobName, cdcJobExecution, submissionId);

      // The end time is set only after both sides are stopped, so a failure on either side leaves
      // no end time and goes to the failure branches.
      cdcJobExecution.setStatus(ApplicationStatus.STOPPED.getStatus());
      cdcJobExecution.setExecutionEndTime(LocalDateTime.now());
      this.jobExecutionManagement.updateJobExecution(cdcJobExecution);
      CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
          RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
          RequestUtil.getInstanceIp(request), "Stop CDL Job " + jobName,
          TARGET);
      return new ResponseEntity<>(ExecutionResponse.getInstance(cdcJobExecution), HttpStatus.OK);
    } catch (RestException e) {
      log.error("Failed to stop job. {}", e.getMessage());
      doJobExecutionManagement(cdcJobExecution, e);
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
          RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
          RequestUtil.getInstanceIp(request), "Stop CDL Job",
          TARGET, e.getMessage());
      // Unlike restart, pause and resume, this 400 body is a plain ErrorResponse without the
      // status hint added by prepareResponse.
      return new ResponseEntity<>(new ErrorResponse(e), HttpStatus.BAD_REQUEST);
    }
    catch (BadRequestException e) {
      log.error("Failed to stop job. {}", e.getMessage());
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
          RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
          RequestUtil.getInstanceIp(request), "Stop CDL Job",
          TARGET, e.getMessage());
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      log.error("Failed to stop job. ", exception);
      doJobExecutionManagement(cdcJobExecution, exception);
      CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
          RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
          RequestUtil.getInstanceIp(request), "Stop CDL Job",
          TARGET, exception.getMessage());
      return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * For Hudi-backed jobs, kills the YARN application unless it is already KILLED, FINISHED or
   * FAILED, waits for KILLED and reports a failed stop if the state never arrives. Other jobs
   * delete the target connector.
   */
  private void stopTargetConnector(String jobName,
      CdcJobExecution cdcJobExecution, String submissionId) {
    if (JobControllerUtils.isHudiEnabled(this.jobExecutionManagement.getDefinition(jobName))) {
      String appId = cdcJobExecution.getAppId();
      String status = YarnClientUtil.getStatus(appId).name();
      if (!ApplicationHandler.State.KILLED.name().equals(status) 
          && !ApplicationHandler.State.FINISHED.name().equals(status) 
          && !ApplicationHandler.State.FAILED.name().equals(status)) {
        YarnClientUtil.stopJob(appId);
        // Blocks the request thread for up to the configured retry count, with two seconds between
        // polls.
        waitForAppStatus(appId, SparkAppHandle.State.KILLED.name(), "stop");
        status = YarnClientUtil.getStatus(appId).name();
        if (!SparkAppHandle.State.KILLED.name().equals(status)) {
          JobExecutionUtils.handleAppStartStopFailure(appId, "stop");
        }
      }
    } else {
      CdcConnection targetConnection = this.jobExecutionManagement.getConnection(
          cdcJobExecution.getTargetConnectorId());
      String targetConnectionName = this.jobExecutionManagement.getConnectorName(jobName,
          submissionId, false
      );
      stopConnector(targetConnection, targetConnectionName, "target");
    }
  }

  /**
   * Sends DELETE /connectors/{source}/submissions/{id}/delete_cache, e.g.
   * /connectors/orders---3---42/submissions/42/delete_cache.
   */
  private void clearCache(String sourceConnectorName, String submissionId) {
    String path = "/connectors/$CONNECTOR/submissions/$SUB/delete_cache".replace("$CONNECTOR", sourceConnectorName).replace("$SUB", submissionId);
    RestClient.doRequest(path, "DELETE");
  }

  /**
   * Returns one submission with live statuses. STOPPED submissions report "NA" without contacting
   * any connector, data-compare submissions are served by CDCJobExecutor, and other submissions
   * are re-synced and their connectors or application queried.
   */
  @ResponseBody
  @GetMapping(value = JOB_SUBMISSION_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> getJobExecution(
      @PathVariable(JOB_NAME) String jobName,
      @PathVariable(SUBMISSION_ID) String submissionId) {
    Map <String,String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(JOB_NAME,jobName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
    EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
            .currentRequestAttributes()).getRequest();
    // The null operation name is passed because this read-only endpoint writes no audit record of
    // its own.
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, System.currentTimeMillis(), request, null);
    if (errorResponse != null) {
      return errorResponse;
    }
    try {
      CdcJobExecution cdcJobExecution = this.jobExecutionManagement.getJobExecution(
          Integer.parseInt(submissionId));
      CdcJobDefinition cdcJobDefinition = this.jobExecutionManagement.getDefinition(jobName);
      
      if (Objects.isNull(cdcJobExecution) || !cdcJobExecution.getName().equals(jobName)) {
        throw new BadRequestException(
            jobName + " with submission id " + submissionId + " does not exist.");
      }
      
      // The job type is taken from the definition here, not from the execution as the other
      // handlers do.
      if (DATA_COMPARE_JOB.equalsIgnoreCase(cdcJobDefinition.getJobType())) {
        return getDataCompareJobExecutionDetails(cdcJobDefinition, cdcJobExecution, submissionId);
      }
      
      Object sourceStatus, targetStatus = null;
      String appStatus = null;
      if (!ApplicationStatus.STOPPED.getStatus().equals(cdcJobExecution.getStatus())) {
        syncJobStatus(jobName, cdcJobExecution);
        String sourceConnectorName = this.jobExecutionManagement.getConnectorName(jobName, submissionId, true);
        // A connector that cannot be read does not fail the request: its status becomes a "not
        // running" text in the response.
        try {
          sourceStatus = JobControllerUtils.getConnectorStatus(sourceConnectorName, true);
        } catch (EntityException e) {
          log.error("source connector: " + sourceConnectorName + " not running");
          sourceStatus = "source connector: " + sourceConnectorName + " not running";
        }
        // For Hudi-backed jobs the target is the YARN application, so its state is reported as
        // appStatus and targetStatus stays null; an empty app id is only logged, leaving appStatus
        // null.
        if (JobControllerUtils.isHudiEnabled(
            this.jobExecutionManagement.getDefinition(jobName))) {
          String appId = cdcJobExecution.getAppId();
          if (StringUtils.isEmpty(appId)) {
            log.error("The application corresponding to job {} does not exist.", jobName);
          } else {
            appStatus = YarnClientUtil.getStatus(appId).name();
          }
        } else {
          String targetConnectorName = this.jobExecutionManagement.getConnectorName(jobName, submissionId, false);
          try {
            targetStatus = JobControllerUtils.getConnectorStatus(targetConnectorName, true);
          } catch (EntityException e) {
            log.error("sink connector: " + targetConnectorName + " not running");
            targetStatus = "sink connector: " + targetConnectorName + " not running";
          }
        }
      } else {
        sourceStatus = "NA";
        targetStatus = "NA";
        appStatus = "NA";
      }
      
      return new ResponseEntity<>(
          ExecutionResponse.getInstance(
              cdcJobExecution, sourceStatus, targetStatus, appStatus
          ), HttpStatus.OK
      );
    } catch (RestException e) {
      log.error("Error during status retrieval. {}", e.toString());
      return new ResponseEntity<>(
          new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
          HttpStatus.BAD_REQUEST
      );
    } catch (BadRequestException e) {
      log.error("Error during status retrieval. {}", e.toString());
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      log.error("Error during status retrieval.", exception);
      return new ResponseEntity<>(new ErrorResponse(exception),
          HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Deletes compare pairs of a data-compare submission; the query parameters and all checks are
   * handled by CDCJobExecutor.
   */
  @ResponseBody
  @DeleteMapping(value = JOB_SUBMISSION_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> deleteDcJobExecutionPairs(
      @PathVariable(JOB_NAME) String jobName,
      @PathVariable(SUBMISSION_ID) String submissionId,
      @RequestParam Map<String, String> deleteQuery) {
    return cdcJobExecutor.deleteDcJobExecutionPairs(jobName, submissionId, deleteQuery);
  }
  
  /**
   * Forwards to CDCJobExecutor; repair casts the body it returns to DataCompareExecutionResponse.
   */
  private ResponseEntity<Object> getDataCompareJobExecutionDetails(CdcJobDefinition cdcJobDefinition,
      CdcJobExecution cdcJobExecution, String submissionId) {
    return cdcJobExecutor.getDataCompareJobExecutionDetails(cdcJobDefinition, cdcJobExecution, submissionId);
  }

  @ResponseBody
  @GetMapping(value = DC_COMPARE_PAIR_DETAILS_PATH)
  public ResponseEntity<Object> getDataCompareJobComparePairDetails(
      @PathVariable(JOB_NAME) String jobName,
      @PathVariable(COMPARE_PAIR_NAME)  String comparePairName,
      @PathVariable(SUBMISSION_ID) String submissionId) {
    return cdcJobExecutor.getDataCompareJobComparePairDetails(jobName, comparePairName, submissionId);
  }

  /**
   * Repairs a data-compare job across all its submissions: the out-of-sync records of every
   * submission are gathered into one array and handed to JobExecutionUtils.handleDataRepair once.
   * Answers 200 with status STARTED.
   */
  @ResponseBody
  @PutMapping(value = DC_REPAIR_JOB_PATH)
  public ResponseEntity<Object> repairDataCompareJob(
      @PathVariable(JOB_NAME) String jobName,
      @RequestBody Map<String, Object> cdcJobParameters) {
    // Adds the path's job name to the body so the repair validator and handleDataRepair see it
    // alongside the other parameters.
    cdcJobParameters.put(JOB_NAME, jobName);
    long startTime = System.currentTimeMillis();
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getRequest();
    try {
      ExecutionEnvValidator.validateRepairConfigValues(cdcJobParameters);
    } catch (RestException exception) {
      log.error("Validation failed {}", exception.toString());
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", "CdcExecutionEnvResource", exception.getMessage()
      );
      return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                                  HttpStatus.BAD_REQUEST
      );
    }
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, startTime, request, "Repair Data Compare Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    CdcJobExecution cdcJobExecution = null;
    CdcJobDefinition cdcJobDefinition = null;
    String submissionId = null;
    JSONArray compareResult = new JSONArray();
    try {
      // The HDFS link named in the body becomes the source connection for the repair, while the
      // target is taken from the job definition.
      String hdfsLink = (String) cdcJobParameters.get("hdfs.link");
      CdcConnection sourceConnection = jobDefinitionManagement.getLink(hdfsLink);
      if (sourceConnection == null) {
        logAndReturnResponse("Invalid HDFS link = {}",
                hdfsLink, "", 201,
                "Repair Data Compare Job", startTime, request
        );
        throw new RuntimeException("Invalid HDFS link = " + hdfsLink);
      }
      cdcJobDefinition = jobDefinitionManagement.getDefinition(jobName);
      CdcConnection targetConnection = this.getConnection(
          cdcJobDefinition.getTargetConnectorId(),
          this.jobExecutionManagement, cdcJobDefinition.getName(),
          "TARGET"
      );
      // The enable flag is stored as text, so only the exact string "true" counts as enabled.
      if (targetConnection == null || !"true".equals(
          targetConnection.getEnable())) {
        logAndReturnResponse("Valid target connection not present for job {}",
            jobName, "", 202,
            "Repair Data Compare Job", startTime, request
        );
      }
      // submissionId and cdcJobExecution keep the values of the last iteration, and that
      // submission is what handleDataRepair receives. With no submissions both stay null, and
      // compareResult stays empty.
      List<ExecutionResponse> executionResponses = getJobExecutionsByDefID(
              jobName, cdcJobDefinition.getId());
      for (ExecutionResponse executionResponse : executionResponses) {
        submissionId = executionResponse.getSubmissionId().toString();
        cdcJobExecution = getJobExecution(
                jobName, submissionId, this.jobExecutionManagement, startTime,
                request, "Repair Data Compare Job"
        );
        ResponseEntity<Object> dcJobExecutionDetails =
            getDataCompareJobExecutionDetails(cdcJobDefinition,
            cdcJobExecution, submissionId
        );
        DataCompareExecutionResponse lDataCompareExecutionResponse =
                (DataCompareExecutionResponse) dcJobExecutionDetails.getBody();
        // Appends the out-of-sync records of this submission to compareResult rather than
        // replacing them.
        JobExecutionUtils.getOutOfSyncRecords(
                lDataCompareExecutionResponse.getCompareResult(), compareResult);
      }
      JobExecutionUtils.handleDataRepair(
              jobName, submissionId, cdcJobParameters,
              compareResult, cdcJobDefinition, cdcJobExecution, sourceConnection,
              targetConnection
      );
    } catch (RestException e) {
      log.error("Failed to repair job. {}", e.toString());
      doJobExecutionManagement(cdcJobExecution, e);
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", TARGET, e.getMessage()
      );
      return new ResponseEntity<>(prepareResponse(e), HttpStatus.BAD_REQUEST);
    } catch (BadRequestException e) {
      log.error("Failed to repair job. {}", e.toString());
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", TARGET, e.getMessage()
      );
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      log.error("Failed to repair job. ", exception);
      doJobExecutionManagement(cdcJobExecution, exception);
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", TARGET, exception.getMessage()
      );
      return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
    }
    // Reached only when no exception occurred; the response always reports STARTED, and
    // handleDataRepair reports problems only by throwing.
    RepairExecutionResponse repairExecutionResponse =
            RepairExecutionResponse.getInstance(cdcJobExecution);
    repairExecutionResponse.setStatus(ApplicationStatus.STARTED.getStatus());
    return new ResponseEntity<>(repairExecutionResponse, HttpStatus.OK);
  }

  /**
   * Same repair as the job-level endpoint but limited to one submission, whose id is checked as
   * numeric inside the validation try.
   */
  @ResponseBody
  @PutMapping(value = DC_REPAIR_PATH)
  public ResponseEntity<Object> repairDataCompareJobBySubmission(
      @PathVariable(JOB_NAME) String jobName,
      @PathVariable(SUBMISSION_ID) String submissionId,
      @RequestBody Map<String, Object> cdcJobParameters) {
    cdcJobParameters.put(JOB_NAME, jobName);
    long startTime = System.currentTimeMillis();
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getRequest();
    try {
      ExecutionEnvValidator.validateRepairConfigValues(cdcJobParameters);
      EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);
    } catch (RestException exception) {
      log.error("Validation failed {}", exception.toString());
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", "CdcExecutionEnvResource", exception.getMessage()
      );
      return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                                  HttpStatus.BAD_REQUEST
      );
    }
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, startTime, request, "Repair Data Compare Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    CdcJobExecution cdcJobExecution = null;
    CdcJobDefinition cdcJobDefinition = null;
    try {
      String hdfsLink = (String) cdcJobParameters.get("hdfs.link");
      CdcConnection sourceConnection = jobDefinitionManagement.getLink(hdfsLink);
      if (sourceConnection == null) {
        logAndReturnResponse("Invalid HDFS link = {}",
            hdfsLink, "", 201,
            "Repair Data Compare Job", startTime, request
        );
        throw new RuntimeException("Invalid HDFS link = " + hdfsLink);
      }
      cdcJobDefinition = jobDefinitionManagement.getDefinition(jobName);
      CdcConnection targetConnection = this.getConnection(
          cdcJobDefinition.getTargetConnectorId(),
          this.jobExecutionManagement, cdcJobDefinition.getName(),
          "TARGET"
      );
      if (targetConnection == null || !"true".equals(
          targetConnection.getEnable())) {
        logAndReturnResponse("Valid target connection not present for job {}",
            jobName, "", 202,
            "Repair Data Compare Job", startTime, request
        );
      }
      cdcJobExecution = getJobExecution(
          jobName, submissionId, this.jobExecutionManagement, startTime,
          request, "Repair Data Compare Job"
      );
      ResponseEntity<Object> dcJobExecutionDetails =
          getDataCompareJobExecutionDetails(cdcJobDefinition,
          cdcJobExecution, submissionId
      );
      DataCompareExecutionResponse lDataCompareExecutionResponse =
              (DataCompareExecutionResponse) dcJobExecutionDetails.getBody();
      // A fresh array per request, filled from this submission's compare result only.
      JSONArray compareResult = new JSONArray();
      JobExecutionUtils.getOutOfSyncRecords(
              lDataCompareExecutionResponse.getCompareResult(), compareResult);
      JobExecutionUtils.handleDataRepair(
              jobName, submissionId, cdcJobParameters,
              compareResult, cdcJobDefinition, cdcJobExecution, sourceConnection,
              targetConnection
      );
    } catch (RestException e) {
      log.error("Failed to repair job. {}", e.toString());
      doJobExecutionManagement(cdcJobExecution, e);
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", TARGET, e.getMessage()
      );
      return new ResponseEntity<>(prepareResponse(e), HttpStatus.BAD_REQUEST);
    }
    catch (BadRequestException e) {
      log.error("Failed to repair job. {}", e.toString());
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", TARGET, e.getMessage()
      );
      Map<String, String> responseMap = new HashMap<>();
      responseMap.put("cdl.error.message", e.getMessage());
      return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
    } catch (Exception exception) {
      log.error("Failed to repair job. ", exception);
      doJobExecutionManagement(cdcJobExecution, exception);
      CDCAuditLogger.logFailure(
          startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
          RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
          "Repair Data Compare Job", TARGET, exception.getMessage()
      );
      return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
    }
    RepairExecutionResponse repairExecutionResponse =
            RepairExecutionResponse.getInstance(cdcJobExecution);
    repairExecutionResponse.setStatus(ApplicationStatus.STARTED.getStatus());
    return new ResponseEntity<>(repairExecutionResponse, HttpStatus.OK);
  }

  /**
   * Lists every submission of the job given by the jobName query parameter. Each one is re-synced,
   * overlaid with live statuses unless it is STOPPED, and filled with its connector or application
   * names, then returned with a count.
   */
  @ResponseBody
  @GetMapping(value = JOB_SUBMISSIONS_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> getJobExecutions(@RequestParam Map<String, String> customQuery) {
    String jobName = customQuery.get(JOB_NAME);
    Map <String,String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(JOB_NAME,jobName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
            .currentRequestAttributes()).getRequest();
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, System.currentTimeMillis(), request, null);
    if (errorResponse != null) {
      return errorResponse;
    }
    try {
      try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
        List<CdcJobExecution> executions = jobExecutionManagement.getAllExecutions(jobName);
        List<ExecutionResponse> executionResponses = new ArrayList<>();
        for (CdcJobExecution execution : CommonUtil.safe(executions)) {
          // The sync can persist a changed status for each submission, so a listing can also
          // update stored rows.
          syncJobStatus(jobName, execution);

          ExecutionResponse executionResponse = ExecutionResponse.getInstance(execution);
          Map<String, Object> executionStatus = new HashMap<>();
          boolean isHudiEnabled=JobControllerUtils.isHudiEnabled(
              jobExecutionManagement.getDefinition(jobName)
          );

          // The overlay helpers below overwrite the response status only when the gathered names
          // and statuses are not "NA".
          if (!executionResponse.getStatus().equalsIgnoreCase(
              ApplicationStatus.STOPPED.getStatus())) {
            if (isHudiEnabled) {
              updateJobExecutionStatusWithAppAsTarget(executionStatus,
                  this.jobExecutionMetricsManagement, jobName, execution.getId()
              );
              updateConnectorAndAppStatus(executionStatus, executionResponse);
            } else {
              // Runs once per listed submission, before that submission's status map is read.
              this.jobMetricService.refreshJob();
              executionStatus.putAll(jobExecutionService.getJobExecutionStatus(execution));
              updateConnectorStatus(executionStatus, executionResponse);
            }
          }
          if (isHudiEnabled) {
            updateConnectorAndAppNames(jobExecutionManagement, executionResponse,
                jobName, execution.getId()
            );
          } else {
            updateConnectorNames(jobExecutionManagement, executionResponse, jobName);
          }

          executionResponses.add(executionResponse);
        }
        ViewJobExecutionsResponse submissions = new ViewJobExecutionsResponse(
            executionResponses.size(),
            executionResponses
        );
        return new ResponseEntity<>(submissions, HttpStatus.OK);
      }
    } catch (RestException e) {
      log.error("Error during status retrieval. {}", e.toString());
      return new ResponseEntity<>(
          new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
          HttpStatus.BAD_REQUEST);
    } catch (BadRequestException e) {
      log.error("Error during job status retrieval. {}", e.getMessage());
      return new ResponseEntity<>(
          new ErrorResponse(e),
          HttpStatus.BAD_REQUEST);
    } catch (Exception e) {
      log.error("Error during job status retrieval. ", e);
      return new ResponseEntity<>(
          new ErrorResponse(e),
          HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Returns a JobStatusView list for the ids under "lastSubmissionIds", e.g.
   * {"lastSubmissionIds":[42,43]}; a body without that key hands null to the service. Any failure
   * answers 500.
   */
  @ResponseBody
  @PostMapping(value = "/job/status")
  public ResponseEntity<Object> getJobStatusById(@RequestBody Map<String, List<Integer>> param) {
    try {
      List<Integer> lastSubmissionIds = param.get(LAST_SUBMISSION_ID);
      List<JobStatusView> rs = this.jobExecutionService.getJobStatus(lastSubmissionIds);
      return new ResponseEntity<>(rs, HttpStatus.OK);
    } catch (Exception e) {
      log.error("Error during get job status by jobIds. ", e);
      return new ResponseEntity<>(
          new ErrorResponse(e),
          HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Builds the status map for a Hudi-backed submission. If neither a source connector name nor an
   * app id exists, the map holds only "NA" values; otherwise it holds the source task status, the
   * YARN state and a job status that is RUNNING only when both are RUNNING, ignoring case, and
   * FAILED in every other case.
   */
  private void updateJobExecutionStatusWithAppAsTarget(Map<String, Object> executionStatus,
      JobExecutionMetricsManagement jobExecutionMetricsManagement, String jobName,
      Integer jobSubmissionID) {
    String sourceConnectorName=jobExecutionMetricsManagement.getSourceConnectorName(
        jobName,
        String.valueOf(jobSubmissionID)
    );
    String appId = this.jobExecutionManagement.getJobExecution(jobSubmissionID).getAppId();
    if(sourceConnectorName==null && appId==null){
      executionStatus.put("source-connector-name", "NA");
      executionStatus.put("app-id", "NA");
      return;
    }

    CdcJobExecution cdcJobExecution = this.jobExecutionManagement.getJobExecution(jobSubmissionID);
    CdcConnection sourceConnectionLink=this.jobExecutionManagement.
        getConnection(cdcJobExecution.getSourceConnectorId());
    boolean isKafkaTypeSource=JobControllerUtils.isKafkaTypeLink(
        sourceConnectionLink
    );

    // A Kafka source counts as RUNNING, a missing connector name gives "NA", and otherwise the
    // live task status is read.
    String sourceTaskStatus=isKafkaTypeSource ? ApplicationStatus.RUNNING.getStatus() : (sourceConnectorName!=null ?
            JobControllerUtils.getConnectorTaskStatus(sourceConnectorName,true):"NA");

    String appStatus=YarnClientUtil.getStatus(appId).name();

    executionStatus.put("source-connector-status", sourceTaskStatus);
    executionStatus.put("app-status", appStatus);

    if (ApplicationStatus.RUNNING.getStatus().equalsIgnoreCase(sourceTaskStatus) &&
        ApplicationStatus.RUNNING.getStatus().equalsIgnoreCase(appStatus)) {
      executionStatus.put("Job Execution Status", ApplicationStatus.RUNNING.getStatus());
    } else {
      executionStatus.put("Job Execution Status", ApplicationStatus.FAILED.getStatus());
    }
  }

  /**
   * Stopped submissions show "NA" names. Others get the source connector name and the app id
   * stored on the execution, reloaded here by id.
   */
  private void updateConnectorAndAppNames(
      JobExecutionManagement jobExecutionManagement,
      ExecutionResponse executionResponse,
      String jobName, Integer id) {
    if (!ApplicationStatus.STOPPED.getStatus().equals(executionResponse.getStatus())) {
      executionResponse.setSourceConnectorName(
          jobExecutionManagement.getConnectorName(jobName,
              String.valueOf(executionResponse.getSubmissionId()), true
          )
      );
      String appId = jobExecutionManagement.getJobExecution(id).getAppId();
      executionResponse.setAppId(appId);
    } else {
      executionResponse.setSourceConnectorName("NA");
      executionResponse.setAppId("NA");
    }
  }

  /**
   * In the normal case the map has no "source-connector-name" key, so String.valueOf yields
   * "null", which is not "NA", and the three values are copied onto the response. Only the early
   * "NA" path from the status builder blocks the copy.
   */
  private void updateConnectorAndAppStatus(Map<String, Object> executionStatus,
      ExecutionResponse executionResponse) {
    if (!String.valueOf(executionStatus.get("source-connector-name")).equalsIgnoreCase("NA")
        && !String.valueOf(executionStatus.get("app-status")).equalsIgnoreCase("NA")) {
      executionResponse.setStatus(String.valueOf(executionStatus.get("Job Execution Status")));
      executionResponse.setSourceStatus(String.valueOf(executionStatus.get("source-connector-status")));
      executionResponse.setAppStatus(String.valueOf(executionStatus.get("app-status")));
    }
  }

  /**
   * Same rule for connector-to-connector jobs: the service's status map overrides the response
   * unless it marks either connector name as "NA".
   */
  private void updateConnectorStatus(Map<String, Object> executionStatus,
      ExecutionResponse executionResponse) {
    if (!String.valueOf(executionStatus.get("source-connector-name")).equalsIgnoreCase("NA")
        && !String.valueOf(executionStatus.get("sink-connector-name")).equalsIgnoreCase("NA")) {
      executionResponse.setStatus(String.valueOf(executionStatus.get("Job Execution Status")));
      executionResponse.setSourceStatus(String.valueOf(executionStatus.get("source-connector-status")));
      executionResponse.setSinkStatus(String.valueOf(executionStatus.get("sink-connector-status")));
    }
  }

  /**
   * Stopped submissions get "NA" for both names; others get the source and sink connector names
   * looked up for their submission id.
   */
  private void updateConnectorNames(
      JobExecutionManagement jobExecutionManagement,
      ExecutionResponse executionResponse,
      String jobName) {
    if (!ApplicationStatus.STOPPED.getStatus().equals(executionResponse.getStatus())) {
      executionResponse.setSourceConnectorName(
          jobExecutionManagement.getConnectorName(jobName, String.valueOf(
              executionResponse.getSubmissionId()), true
          )
      );
      executionResponse.setSinkConnectorName(
          jobExecutionManagement.getConnectorName(jobName, String.valueOf(
              executionResponse.getSubmissionId()), false
          )
      );
    } else {
      executionResponse.setSourceConnectorName("NA");
      executionResponse.setSinkConnectorName("NA");
    }
  }

  /**
   * Launches the comparison through DataComparisonJob using the env, source and target config
   * maps. jobCorrelatedId is passed through untouched, 0 when the caller gave none.
   */
  public void startDataComparisonJob(Map<String, Map<String, String>> configMap,
      List<DcJobCompareDefinition> dcJobCompareDefinitions, CdcJobExecution cdcJobExecution,
      boolean isIncrementalJob,  int jobCorrelatedId)
                                     throws SQLException, ClassNotFoundException {
    DataComparisonJob dataComparisonJob = new DataComparisonJob();
    dataComparisonJob.startCdlDataCompare(
            configMap, dcJobCompareDefinitions, cdcJobExecution,
            isIncrementalJob, jobCorrelatedId
    );
  }

  /**
   * Starts a new submission of a job. It takes a per-job distributed lock, refuses while an
   * earlier submission is live, creates the execution, starts the source connector and then either
   * the target connector or the Spark application, derives the status and answers 201. The lock is
   * released however the start ends.
   */
  @ResponseBody
  @PutMapping(value = JOB_START_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Object> startJobExecution(@PathVariable(JOB_NAME) String jobName,
                                                  @RequestParam Map<String, String>
                                                      customQuery) {
    Map <String,String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(JOB_NAME,jobName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
    long startTime = System.currentTimeMillis();
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
            .currentRequestAttributes()).getRequest();
    ResponseEntity<Object> errorResponse = cdcJobExecutor.checkPermissionAndReturnError(
        jobName, System.currentTimeMillis(), request, "Start CDL Job");
    if (errorResponse != null) {
      return errorResponse;
    }
    CdcJobExecution cdcJobExecution = null;
    ApplicationHandler handler = null;
    CdcDistributeLockEntity cdcDistributeLockEntity = null;
    // A RollbackException when creating the lock means another lock row for the job already
    // exists, so the start answers 400 and suggests a concurrent start.
    try {
      cdcDistributeLockEntity = this.distributeLockManagement.createDistributeLock(jobName,
          RequestUtil.getUserName(request));
    } catch (RollbackException e) {
      log.error("Failed to create distribute lock when start job {}, {}", jobName, e.toString());
      return handleBadRequestException(
          new BadRequestException("Failed to start. please check whether the job is started in the concurrent scenario."), startTime,
          request);
    }
    try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
      CdcJobDefinition cdcJobDefinition = jobExecutionManagement.getDefinition(jobName);
      if (Objects.isNull(cdcJobDefinition)) {
        logAndReturnResponse("Job definition is not present for {}",
            jobName, 104, "Start CDL Job", startTime, request);
      }

      // Syncs and checks the latest live submission before any new row is created, so a rejected
      // start leaves no execution behind.
      validateJobExecutionBeforeStart(jobExecutionManagement, jobName);

      CdcConnection sourceConnection = this.getConnection(cdcJobDefinition.getSourceConnectorId(),
          jobExecutionManagement, cdcJobDefinition.getName(),
          "SOURCE"
      );
      CdcConnection targetConnection = this.getConnection(cdcJobDefinition.getTargetConnectorId(),
          jobExecutionManagement, cdcJobDefinition.getName(),
          "TARGET"
      );
      // Each check throws through logAndReturnResponse, giving EntityException 201 for the source
      // and 202 for the target.
      validateSourceAndTargetConnection(sourceConnection,
          targetConnection, jobName, startTime, request);
      // The helper copies name, description, type and definition id with status NEW; the persisted
      // entity returned carries the id used in connector names.
      cdcJobExecution = jobExecutionManagement.createJobExecution(
             createJobExecution(new CdcJobExecution(), cdcJobDefinition));
      cdcJobExecution.setSourceConnectorId(sourceConnection.getId());
      // BOOTING must be stored before startConnector runs, because a 201 from the connector
      // service promotes only a BOOTING execution to STARTED.
      cdcJobExecution.setStatus(ApplicationStatus.BOOTING.getStatus());
      cdcJobExecution = jobExecutionManagement.updateJobExecution(cdcJobExecution);

      // Data-compare jobs record both connection ids, run the comparison and return here without
      // creating any connector.
      if (cdcJobDefinition.getJobType().equals(DATA_COMPARE_JOB)) {
        cdcJobExecution.setTargetConnectorId(targetConnection.getId());
        processStartDataCompareJob(cdcJobDefinition, cdcJobExecution, customQuery,
            sourceConnection, targetConnection
        );
        DataComparisonJob dataComparisonJob = new DataComparisonJob();
        dataComparisonJob.syncJobExecutionAndComparePairStatus(cdcJobExecution,jobExecutionManagement);
        return new ResponseEntity<>(
            ExecutionResponse.getDataCompareJobExecutionInstance(cdcJobExecution),
            HttpStatus.CREATED);
      }
      // Hudi-backed jobs write to a Spark application, so they record no target connector id.
      if (!JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        cdcJobExecution.setTargetConnectorId(targetConnection.getId());
      }
      startConnector(sourceConnection, cdcJobDefinition, cdcJobExecution, "SOURCE");
      if (JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        handler = JobExecutionUtils.launchApp(targetConnection, cdcJobDefinition,
            cdcJobExecution, null);
      } else {
        startConnector(targetConnection, cdcJobDefinition, cdcJobExecution, "TARGET");
      }
      // Saves the connector config that startConnector wrote into the execution's properties,
      // together with the promoted status.
      cdcJobExecution = jobExecutionManagement.updateJobExecution(cdcJobExecution);

      // STARTED turns into RUNNING with a start time. When both links are Kafka-type no connector
      // was posted, so the status stays BOOTING until updateJobStatus derives it from the two
      // RUNNING link states.
      if (ApplicationStatus.STARTED.getStatus().equals(cdcJobExecution.getStatus())) {
        cdcJobExecution.setStatus(ApplicationStatus.RUNNING.getStatus());
        cdcJobExecution.setExecutionStartTime(LocalDateTime.now());
      }

      cdcJobExecution = jobExecutionManagement.updateJobExecution(cdcJobExecution);
      String submissionId = String.valueOf(cdcJobExecution.getId());

      String sourceConnectorName = jobExecutionManagement.getConnectorName(jobName,
          submissionId, true);
      Object sourceStatus = getConnectorStatusesAfterStart(sourceConnection, sourceConnectorName);
      Object sinkStatus = null;

      String appStatus = null;
      if (!JobControllerUtils.isHudiEnabled(cdcJobDefinition)) {
        String targetName = jobExecutionManagement
            .getConnectorName(jobName, submissionId, false);
        sinkStatus = getConnectorStatusesAfterStart(targetConnection, targetName);

        updateJobStatus(cdcJobExecution, sourceStatus, sinkStatus,
            JobControllerUtils.isKafkaTypeLink(sourceConnection),
            JobControllerUtils.isKafkaTypeLink(targetConnection),
            sourceConnectorName,
            targetName
        );
      } else {
        // A null handler means launchApp produced nothing, which is treated as a failed start and
        // handled in the generic branch.
        if (handler == null) {
          String errMsg = "App Handler is null, job name is " + jobName;
          log.error(errMsg);
          throw new RuntimeException(errMsg);
        }
        appStatus = handler.getStatus().name();
        updateJobStatusWithAppAsTarget(cdcJobExecution,
            sourceStatus, JobControllerUtils.isKafkaTypeLink(sourceConnection),
            sourceConnectorName
        );
      }

      cdcJobExecution = jobExecutionManagement.updateJobExecution(cdcJobExecution);

      CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
          RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
          RequestUtil.getInstanceIp(request), "Start CDL Job " + jobName,
          TARGET);
      return new ResponseEntity<>(
          ExecutionResponse.getInstance(
              cdcJobExecution, sourceStatus, sinkStatus, appStatus
          ), HttpStatus.CREATED
      );
    } catch (RestException e) {
      return handleRestException(e, cdcJobExecution, startTime, request);
    } catch (BadRequestException e) {
      return handleBadRequestException(e, startTime, request);
    } catch (Exception e) {
      return handleException(e, cdcJobExecution, startTime, request);
    } finally {
      // The lock is removed only when this request created it, so the next start of the job can
      // proceed after success or failure.
      if (cdcDistributeLockEntity != null) {
        this.distributeLockManagement.deleteDistributeLockByResource(jobName);
      }
    }
  }

  /**
   * Both connections must exist and have enable equal to the string "true"; the source is checked
   * first, so a request with both invalid reports only code 201.
   */
  private void validateSourceAndTargetConnection(
      CdcConnection sourceConnection, CdcConnection targetConnection,
      String jobName, long startTime, HttpServletRequest request) {
    if (sourceConnection == null || !"true".equals(
        sourceConnection.getEnable())) {
      logAndReturnResponse("Valid source connection not present for job {}",
          jobName, "", 201,
          "Start CDL Job", startTime, request
      );
    }
    if (targetConnection == null || !"true".equals(
        targetConnection.getEnable())) {
      logAndReturnResponse("Valid target connection not present for job {}",
          jobName, "", 202,
          "Start CDL Job", startTime, request
      );
    }
  }

  /**
   * Gathers the config for a data-compare start: Hive environment properties for kafka, hdfs and
   * hudi targets, or null otherwise; every compare definition of the job; and source and target
   * connection properties extended with the schema from the decrypted job properties and the
   * connection type. It then sets the start time, launches the comparison and persists the
   * execution.
   */
  private void processStartDataCompareJob(CdcJobDefinition cdcJobDefinition,
      CdcJobExecution cdcJobExecution, Map<String, String> customQuery, CdcConnection sourceConnection,
      CdcConnection targetConnection) throws SQLException, ClassNotFoundException {
    Map<String, String> envProperties = null;
    String targetType = targetConnection.getType();
    // hdfs targets are read through Hive as well
    if (targetType.equals("kafka") || targetType.equals("hdfs") ||
        targetType.equals("hudi")) {
      CdcExecutionEnv executionEnv =
          JobExecutionUtils.getHiveExecEnv(cdcJobDefinition);
      envProperties = EntityConvertor.getPropertiesFromJSON(executionEnv.getProperties());
    }
    DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement =
        new DcJobCompareDefinitionManagement();
    List<DcJobCompareDefinition> dcJobCompareDefinitions =
        dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(
            cdcJobDefinition.getId(), "", "");
    Map<String, String> sourceConnectionProperties = EntityConvertor.getPropertiesFromJSON(
        sourceConnection.getProperties(), false
    );
    Map<String, String> sourceDbProperties = EntityConvertor.getPropertiesFromJSON(
        cdcJobDefinition.getDecryptedSourceProperties(), true
    );
    Map<String, String> targetDbProperties = EntityConvertor.getPropertiesFromJSON(
        cdcJobDefinition.getDecryptedTargetProperties(), true
    );
    sourceConnectionProperties.put("schema", sourceDbProperties.get("schema"));
    sourceConnectionProperties.put("type", sourceConnection.getType());
    Map<String, String> targetConnectionProperties = EntityConvertor.getPropertiesFromJSON(
        targetConnection.getProperties(), false
    );
    targetConnectionProperties.put("schema", targetDbProperties.get("schema"));
    targetConnectionProperties.put("type", targetConnection.getType());
    int jobCorrelatedID = 0;
    // The optional query parameter jobCorrelatedID defaults to 0; ?jobCorrelatedID=17 gives 17,
    // and a non-numeric value throws NumberFormatException, which ends the start in the generic
    // 500 branch.
    if (customQuery.containsKey("jobCorrelatedID")) {
      jobCorrelatedID = Integer.parseInt(customQuery.get("jobCorrelatedID"));
    }
    cdcJobExecution.setExecutionStartTime(LocalDateTime.now());
    Map<String, Map<String, String>> configMap = new HashMap<>();
    configMap.put("envConfig", envProperties);
    configMap.put("sourceConfig", sourceConnectionProperties);
    configMap.put("targetConfig", targetConnectionProperties);
    startDataComparisonJob(configMap, dcJobCompareDefinitions, cdcJobExecution, cdcJobDefinition.isIncremental(), jobCorrelatedID);
    // Written through the injected manager, while startJobExecution goes on with its own local
    // instance.
    this.jobExecutionManagement.updateJobExecution(cdcJobExecution);
  }

  /**
   * Generic start failure: marks the execution FAILED twice, the second time setting error code
   * 304 for exceptions that carry no code, then audits and answers 500.
   */
  private ResponseEntity<Object> handleException(Exception e,
      CdcJobExecution cdcJobExecution, long startTime, HttpServletRequest request) {
    log.error("Failed to start job. ", e);
    doJobExecutionManagement(cdcJobExecution, e);
    recordExecutionError(cdcJobExecution, e);
    CDCAuditLogger.logFailure(
        startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
        "Start CDL Job", TARGET, e.getMessage()
    );
    return new ResponseEntity<>(new ErrorResponse(e), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Also used when the lock cannot be taken; no execution exists at that point, so only the log,
   * the audit entry and a 400 message are produced.
   */
  private ResponseEntity<Object> handleBadRequestException(
      BadRequestException e, long startTime, HttpServletRequest request) {
    log.error("Failed to start job. {}, ", e.toString());
    Map<String, String> responseMap = new HashMap<>();
    responseMap.put("cdl.error.message", e.getMessage());
    CDCAuditLogger.logFailure(
        startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
        "Start CDL Job", TARGET, e.getMessage()
    );
    return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
  }

  /**
   * Coded start failure: marks the execution FAILED with the exception's code, audits, and answers
   * 400 with the hint from prepareResponse.
   */
  private ResponseEntity<Object> handleRestException(RestException e,
      CdcJobExecution cdcJobExecution, long startTime, HttpServletRequest request) {
    log.error("Failed to start job. {}", e.toString());
    doJobExecutionManagement(cdcJobExecution, e);
    recordExecutionError(cdcJobExecution, e);
    CDCAuditLogger.logFailure(
        startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
        "Start CDL Job", TARGET, e.getMessage()
    );
    return new ResponseEntity<>(prepareResponse(e), HttpStatus.BAD_REQUEST);
  }
  
  /**
   * Only the latest submission returned by getLatestRunningJobExecution matters. Its status is
   * re-synced and saved if it changed, and the start is refused while that submission is STARTED,
   * RUNNING, PARTIAL, PAUSED or FAILED; other statuses, such as STOPPED or COMPLETED, allow the
   * start.
   */
  private void validateJobExecutionBeforeStart(
        JobExecutionManagement jobExecutionManagement, String jobName)
      throws Exception {
    CdcJobExecution oldJobExecution = jobExecutionManagement.getLatestRunningJobExecution(jobName);
    if (oldJobExecution != null) {
      String jobStatusBeforeSync = oldJobExecution.getStatus();
      if (oldJobExecution.getJobType().equalsIgnoreCase(DATA_COMPARE_JOB)) {
        DataComparisonJob dataComparisonJob = new DataComparisonJob();
        dataComparisonJob.syncJobExecutionAndComparePairStatus(oldJobExecution, jobExecutionManagement);
      } else {
        syncJobStatus(jobName, oldJobExecution);
      }
      // Saves through this method's manager when the sync changed the status, e.g. RUNNING
      // rewritten as STOPPED after both connectors vanished.
      if (!jobStatusBeforeSync.equals(oldJobExecution.getStatus())) {
        jobExecutionManagement.updateJobExecution(oldJobExecution);
      }
      if (ApplicationStatus.STARTED.getStatus().equals(oldJobExecution.getStatus())) {
        throw new BadRequestException(
                jobName + " cannot be started as the job is already started with submission id "
                        + oldJobExecution.getId() + ".");
      } else if (ApplicationStatus.RUNNING.getStatus().equals(oldJobExecution.getStatus())) {
        throw new BadRequestException(
                jobName + " cannot be started as the job is running with submission id "
                        + oldJobExecution.getId() + ".");
      } else if (ApplicationStatus.PARTIAL.getStatus().equals(oldJobExecution.getStatus())) {
        throw new BadRequestException(
                jobName + " cannot be started as the job is partially running with submission id "
                        + oldJobExecution.getId() + ".");
      } else if (ApplicationStatus.PAUSED.getStatus().equals(oldJobExecution.getStatus())) {
        throw new BadRequestException(
                jobName + " cannot be started as the job is paused with submission id "
                        + oldJobExecution.getId() + ". Please stop it first.");
      } else if (ApplicationStatus.FAILED.getStatus().equals(oldJobExecution.getStatus())) {
        throw new BadRequestException(
            jobName + " cannot be started as the job is failed with submission id "
                + oldJobExecution.getId() + ". Please stop it first.");
      }
    }
  }

  /**
   * Like doJobExecutionManagement but always sets an error code, using 304 when the exception is
   * not a RestException.
   */
  private void recordExecutionError(CdcJobExecution cdcJobExecution,
      Exception exception) {
    if(cdcJobExecution!=null){
      try (JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
        cdcJobExecution.setErrorCode(exception instanceof RestException
            ? String.valueOf(((RestException) exception).getCode()) : String.valueOf(304));
        cdcJobExecution.setErrorMessage(exception.getMessage());
        cdcJobExecution.setStatus(ApplicationStatus.FAILED.getStatus());
        jobExecutionManagement.updateJobExecution(cdcJobExecution);
      }
    }

  }

  /**
   * Polls the connector until it reports PAUSED. The loop ends only on a return or a thrown
   * exception; the retry limit of 5 is handed to incrementRetryCounterAndWait together with the
   * status map. A connector that cannot be read gives an "is pausing." text, and Kafka links give
   * a fixed text.
   */
  private Object getConnectorStatusesAfterPause(CdcConnection cdcConnection, String connectorName) {
    Object status;
    int maxRetries = 5;
    int retryCounter = 0;
    if (!JobControllerUtils.isKafkaTypeLink(cdcConnection)) {
      while (true) {
        try {
          status = JobControllerUtils.getConnectorStatus(connectorName, true);
          if (!ApplicationStatus.PAUSED.getStatus().equals(JobControllerUtils.getState(status))) {
            Map<String, Object> responseMap = (Map<String, Object>) status;
            retryCounter = JobControllerUtils.incrementRetryCounterAndWait(retryCounter, maxRetries, responseMap);
          } else {
            return status;
          }
        } catch (EntityException e) {
              log.error("Connector {} not yet paused", connectorName);
              status = "Connector " + connectorName + " is pausing.";
              return status;
        }
      }
    } else {
      status = "Link " + cdcConnection.getName() + " is already paused.";
    }
    return status;
  }

  /**
   * Mirror of the pause poll: waits while the connector still reports PAUSED and returns the first
   * other state, or an "is starting." text when the connector cannot be read.
   */
  private Object getConnectorStatusesAfterResume(CdcConnection cdcConnection, String connectorName) {
    Object status;
    int maxRetries = 5;
    int retryCounter = 0;
    if (!JobControllerUtils.isKafkaTypeLink(cdcConnection)) {
      while (true) {
        try {
          status = JobControllerUtils.getConnectorStatus(connectorName, true);
          if (ApplicationStatus.PAUSED.getStatus().equals(JobControllerUtils.getState(status))) {
            Map<String, Object> responseMap = (Map<String, Object>) status;
            retryCounter = JobControllerUtils.incrementRetryCounterAndWait(retryCounter, maxRetries, responseMap);
          } else {
            return status;
          }
        } catch (EntityException e) {
          log.error("Connector {} not yet ready ", connectorName);
          status = "Connector " + connectorName + " is starting.";
          return status;
        }
      }
    } else {
      status = "Link " + cdcConnection.getName() + " is already running.";
    }
    return status;
  }

  /**
   * One status read with no retries; an EntityException becomes "Connector {name} is starting."
   * rather than an error.
   */
  private Object getConnectorStatusesAfterStart(CdcConnection cdcConnection,
      String connectorName) {
    Object status;
    if (!JobControllerUtils.isKafkaTypeLink(cdcConnection)) {
      try {
        status = JobControllerUtils.getConnectorStatus(connectorName, false);
      } catch (EntityException e) {
        log.error("Connector {} not ready yet", connectorName);
        status = "Connector " + connectorName + " is starting.";
      }
    } else {
      status = "Link " + cdcConnection.getName() + " is already running.";
    }
    return status;
  }

  /**
   * Logs, audits and always throws ParameterException with the given code and parameter, so
   * callers can treat a call as the end of their path.
   */
  private void logAndReturnResponse(String formattedMsg,
      String param, int errorCode, String operation,
      long startTime, HttpServletRequest request)
      throws ParameterException {
    log.error(formattedMsg, param);
    RestException exception = new ParameterException(errorCode, param);
    CDCAuditLogger.logFailure(
        startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
        operation, TARGET, exception.getMessage()
    );
    throw exception;
  }

  /**
   * Same as the overload above but throws EntityException built from param2, while param goes only
   * to the log line; callers pass "" as param2.
   */
  private void logAndReturnResponse(String formattedMsg,
                                    String param, String param2, int errorCode, String operation,
                                    long startTime, HttpServletRequest request)
          throws ParameterException {
    log.error(formattedMsg, param);
    RestException exception = new EntityException(errorCode, param2);
    CDCAuditLogger.logFailure(
            startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
            operation, TARGET, exception.getMessage()
    );
    throw exception;
  }

  /**
   * Restarts a whole connector with POST /connectors/{name}/restart. A null response raises
   * EntityException 304, and statuses other than 200 or 204 go to handleError.
   */
  private void restartConnector(String connectorName) {
    String connectorRestartPath = "/connectors/$CONNECTOR/restart".replace(
        "$CONNECTOR", connectorName);
    Response response = RestClient.doRequest(connectorRestartPath, "POST");
    if (response == null) {
      log.error("Failed to get Response from {}", connectorRestartPath);
      throw new EntityException(304, "getting status for  " + connectorRestartPath);
    }
    String responseBody = response.readEntity(String.class);
    if (response.getStatus() != HttpStatus.OK.value()
        && response.getStatus() != HttpStatus.NO_CONTENT.value()) {
      handleError(responseBody, connectorName);
    }
  }

  /**
   * Always throws. A body that parses as JSON gives EntityException 303 with its "error_code" and
   * "message" values; a body that does not parse gives 304 naming the connector.
   */
  private void handleError(String responseBody, String connectorName) {
    String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
    Map<String, Object> responseMap;
    try {
      responseMap = CommonConstants.JSON_MAPPER.readValue(sanitizedResponseBody,
                                                          new TypeReference<Map<String, Object>>() {
                                                          }
      );
    } catch (IOException ioException) {
      log.error("Could not read JSON response {}", sanitizedResponseBody, ioException);
      throw new EntityException(304, "getting status of connector " + connectorName
      );
    }

    throw new EntityException(
        303,
        String.valueOf(responseMap.get("error_code")),
        String.valueOf(responseMap.get("message"))
    );
  }

  /**
   * Deletes a connector with DELETE /connectors/{name}. 204 is success, 404 is only logged as a
   * warning so a connector that is already gone does not fail the stop, and any other status goes
   * to handleError. Kafka-type links return at once.
   */
  public void stopConnector(CdcConnection connection, String connectorName,
      String connectorType) {
    if (JobControllerUtils.isKafkaTypeLink(connection)) {
      return;
    }
    String stopConnectorPath = "/connectors/$CONNECTOR".replace(
        "$CONNECTOR", connectorName);
    Response response = RestClient.doRequest(stopConnectorPath, "DELETE");
    String responseBody = response.readEntity(String.class);
    if (response.getStatus() != HttpStatus.NO_CONTENT.value()) {
      if (response.getStatus() == HttpStatus.NOT_FOUND.value()) {
        log.warn("Exception closing " + connectorType + " connector {}",
            connectorName + " not found."
        );
      } else {
        log.error("Exception closing " + connectorType + " connector {}", connectorName);
        handleError(responseBody, connectorName);
      }
    }
  }
  
  /**
   * Re-reads a submission's live state and stores any change. A missing source connection leaves
   * the source name null and the Kafka flag false. Hudi-backed jobs sync against the YARN
   * application; other jobs sync only when both connections resolve and otherwise return without
   * changes.
   */
  protected void syncJobStatus(String jobName, CdcJobExecution jobExecution) throws Exception {
    String submissionId = String.valueOf(jobExecution.getId());
    CdcConnection sourceConnection = this.jobExecutionManagement.getConnection(jobExecution.getSourceConnectorId());
    String sourceConnectorName = null;
    boolean isKafkaTypeSource = false;
    if (sourceConnection != null) {
      sourceConnectorName = this.jobExecutionManagement.getConnectorName(jobName, submissionId, true);
      isKafkaTypeSource=JobControllerUtils.isKafkaTypeLink(sourceConnection);
    }
    if (JobControllerUtils.isHudiEnabled(this.jobExecutionManagement.getDefinition(jobName))) {
      syncAppJobStatus(jobName, jobExecution, isKafkaTypeSource, sourceConnectorName);
    } else {
      Integer targetConnectorId = jobExecution.getTargetConnectorId();
      CdcConnection targetConnection = targetConnectorId != null ? this.jobExecutionManagement
          .getConnection(targetConnectorId) : null;
      if (sourceConnection != null && targetConnection != null) {
        String targetConnectorName = this.jobExecutionManagement.getConnectorName(jobName, submissionId, false);
        boolean isKafkaTypeTarget=JobControllerUtils.isKafkaTypeLink(targetConnection);

        syncJobStatus(jobExecution,isKafkaTypeSource,isKafkaTypeTarget,sourceConnectorName,targetConnectorName);
      }
    }
  }

  /**
   * Combines the source link status with the YARN state name through
   * JobControllerUtils.getJobStatus, clears the error fields in memory and persists only when the
   * status changes.
   */
  private void syncAppJobStatus(String jobName, CdcJobExecution jobExecution,
      boolean isKafkaTypeSource,
      String sourceConnectorName) throws Exception {
    String currentSourceStatus = this.getLinkStatus(isKafkaTypeSource, sourceConnectorName);
    String executionStatus = null;
    String appId = jobExecution.getAppId();
    ApplicationHandler.State state = YarnClientUtil.getStatus(appId);
    String appStatus = state.name();
    executionStatus= JobControllerUtils.getJobStatus(currentSourceStatus, appStatus);
    jobExecution.setErrorCode("");
    jobExecution.setErrorMessage("");
    updateJobExecution(executionStatus, jobExecution, this.jobExecutionManagement);
  }

  /**
   * Derives the status from both links. When either connector is not running, the one still
   * running is deleted and the submission becomes STOPPED; for example, with the source running
   * and the sink gone, the source is stopped and the status becomes STOPPED.
   */
  protected void syncJobStatus(CdcJobExecution jobExecution, boolean isKafkaTypeSource,
      boolean isKafkaTypeTarget, String sourceConnectorName,
      String targetConnectorName) throws Exception {
    String currentSourceStatus = this.getLinkStatus(isKafkaTypeSource, sourceConnectorName);
    String currentTargetStatus = this.getLinkStatus(isKafkaTypeTarget, targetConnectorName);

    String executionStatus = null;
    if (currentSourceStatus != null && currentTargetStatus != null) {
      executionStatus = JobControllerUtils.getJobStatus(currentSourceStatus, currentTargetStatus);
    } else {
      try {
        log.warn("currentSourceStatus is {}, currentTargetStatus is "
                     + "{}. Try to stop SourceConnector {} and SinkConnector {}", currentSourceStatus, currentTargetStatus,
            sourceConnectorName, targetConnectorName
        );

        // stopConnectorIfPresent only logs its own failures, so the catch here handles failures
        // from the connection lookup rather than from the delete.
        stopConnectorIfPresent(jobExecution, currentSourceStatus,
            sourceConnectorName,
            this.jobExecutionManagement, "source"
        );
        stopConnectorIfPresent(jobExecution, currentTargetStatus,
            targetConnectorName,
            this.jobExecutionManagement, "target"
        );
        executionStatus = ApplicationStatus.STOPPED.getStatus();
      } catch (Exception e) {
        log.error("Exception closing connectors while syncing job status.");
        throw e;
      }
    }
    // The error fields are cleared in memory on every sync but written only if the status also
    // changed, because updateJobExecution skips unchanged statuses.
    jobExecution.setErrorCode("");
    jobExecution.setErrorMessage("");
    updateJobExecution(executionStatus, jobExecution, this.jobExecutionManagement);

  }

  /**
   * Persists only when the new status is non-null and differs from the current one, so re-syncing
   * a stable submission costs no write.
   */
  private void updateJobExecution(String executionStatus,
                                  CdcJobExecution jobExecution,
                                  JobExecutionManagement jobExecutionManagement) {
    if (executionStatus != null && !executionStatus.equals(jobExecution.getStatus())) {
      jobExecution.setStatus(executionStatus);
      jobExecutionManagement.updateJobExecution(jobExecution);
    }
  }

  /**
   * A non-null status means the connector is still running, and only then is it deleted. The
   * connection id is chosen by the type text: "source" takes the source id, anything else the
   * target id.
   */
  private void stopConnectorIfPresent(CdcJobExecution jobExecution,
      String status, String connectorName, JobExecutionManagement jobExecutionManagement,
      String connectorType) throws Exception {
    if (status != null) {
      int connectorId = connectorType.equals("source") ? jobExecution.getSourceConnectorId()
          : jobExecution.getTargetConnectorId();
      CdcConnection connection = jobExecutionManagement.getConnection(connectorId);
      try {
        stopConnector(connection, connectorName, connectorType);
      } catch (Exception exception) {
        log.error("Stop connector {} failed", connectorName, exception);
      }
    }
  }

  /**
   * Kafka links report RUNNING unconditionally. A connector that is not running gives null, which
   * the callers read as a sign to stop the other side.
   */
  private String getLinkStatus(boolean kafkaType, String connectorName) {
    if (!kafkaType) {
      if (!JobControllerUtils.isConnectorRunning(connectorName)) {
        return null;
      } else {
        return JobControllerUtils.getConnectorTaskStatus(connectorName, true);
      }
    } else {
      return ApplicationStatus.RUNNING.getStatus();
    }
  }

  /**
   * Turns raw connector statuses into the job status. Kafka sides count as RUNNING. Nothing
   * changes unless both states are non-blank; a failed source task wins over a failed target task,
   * and either marks the job FAILED with that side's error text. Otherwise both task statuses are
   * combined by getJobStatus.
   */
  void updateJobStatus(
      CdcJobExecution jobExecution, Object sourceStatus,
      Object sinkStatus, boolean isKafkaTypeSource,
      boolean isKafkaTypeTarget, String sourceConnectionName,
      String targetConnectionName) {

    String sourceState = isKafkaTypeSource ? ApplicationStatus.RUNNING.getStatus()
        : JobControllerUtils.getState(sourceStatus);
    String sinkState = isKafkaTypeTarget ? ApplicationStatus.RUNNING.getStatus()
        : JobControllerUtils.getState(sinkStatus);

    String sourceTaskStatus = isKafkaTypeSource ? ApplicationStatus.RUNNING.getStatus()
                       : JobControllerUtils.connectorTaskStatus(sourceState, sourceConnectionName, false);

    String targetTaskStatus = isKafkaTypeTarget ? ApplicationStatus.RUNNING.getStatus()
                       : JobControllerUtils.connectorTaskStatus(sinkState, targetConnectionName, false);

    // A blank state, such as from an "is starting." text status, leaves the previous status in
    // place.
    if (StringUtils.isNotBlank(sourceState) && StringUtils.isNotBlank(sinkState)) {
      if (ApplicationStatus.FAILED.getStatus().equals(sourceTaskStatus)) {
        updateStatus(jobExecution, sourceConnectionName, getErrorInfo(sourceStatus));
      } else if (ApplicationStatus.FAILED.getStatus().equals(targetTaskStatus)) {
        updateStatus(jobExecution, targetConnectionName, getErrorInfo(sinkStatus));
      } else {
        jobExecution.setStatus(JobControllerUtils.getJobStatus(sourceTaskStatus, targetTaskStatus));
      }
    }
  }

  /**
   * Hudi variant of updateJobStatus: the sink state is the YARN application's state name, a failed
   * source task is checked before a failed application, and otherwise the source task status and
   * the application state are combined.
   */
  private void updateJobStatusWithAppAsTarget(CdcJobExecution jobExecution, Object sourceStatus,
      boolean isKafkaTypeSource, String sourceConnectionName) {
    String sourceState = isKafkaTypeSource? ApplicationStatus.RUNNING.getStatus()
            : JobControllerUtils.getState(sourceStatus);
    String sinkState = YarnClientUtil.getStatus(jobExecution.getAppId()).name();
    String sourceTaskStatus = isKafkaTypeSource? ApplicationStatus.RUNNING.getStatus()
            : JobControllerUtils.connectorTaskStatus(sourceState,sourceConnectionName,false);

    if (StringUtils.isNotBlank(sourceState) && StringUtils.isNotBlank(sinkState)) {
      if (ApplicationStatus.FAILED.getStatus().equals(sourceTaskStatus)) {
        updateStatus(jobExecution, sourceConnectionName, getErrorInfo(sourceStatus));
      } else if (ApplicationStatus.FAILED.getStatus().equals(sinkState)) {
        updateStatus(jobExecution, jobExecution.getAppId(), getErrorInfo(sinkState));
      } else {
        jobExecution.setStatus(JobControllerUtils.getJobStatus(sourceTaskStatus, sinkState));
      }
    }
  }

  /**
   * A text status is used as the error text itself, a status map is reduced through
   * JobControllerUtils.getInfo, and a null result gives "" so that no error message is written.
   */
  String getErrorInfo(Object status) {
    if (status instanceof String) {
      return (String) status;
    }
    Map<String, String> connectorStatus = JobControllerUtils.getInfo(status);
    if (connectorStatus == null) {
      return "";
    } else {
      return String.valueOf(connectorStatus);
    }
  }

  /**
   * Always sets FAILED. With a non-empty error text, the message becomes the name, " :", a
   * newline, the text and a final newline; with "" any earlier message is left in place.
   */
  void updateStatus(CdcJobExecution jobExecution, String targetName,
      String errorInfo) {
    jobExecution.setStatus(ApplicationStatus.FAILED.getStatus());
    if ("".equals(errorInfo)) {
      return;
    }
    jobExecution.setErrorMessage(
        targetName + " " + ":" + CommonConstants.NEWLINE + errorInfo
            + CommonConstants.NEWLINE
    );
  }

  /**
   * Builds the connector name from definition name, connection id and submission id, e.g. job
   * "orders", source connection 3 and submission 42 give "orders---3---42". Any type other than
   * "SOURCE" uses the target connection id.
   */
  private String getConnectorName(
      CdcJobDefinition jobDefinition, CdcJobExecution jobExecution, String type) {
    if ("SOURCE".equals(type)) {
      return jobDefinition.getName() + "---" + jobExecution.getSourceConnectorId()
          + "---" + jobExecution.getId();
    }
    return jobDefinition.getName() + "---" + jobExecution.getTargetConnectorId()
        + "---" + jobExecution.getId();
  }

  /**
   * Creates a connector for one side of a submission by posting its encrypted config to
   * /connectors. The config merges the connection properties, the decrypted source or target job
   * properties, the job properties and the identifiers below. Kafka-type links are skipped.
   */
  void startConnector(CdcConnection connection, CdcJobDefinition jobDefinition,
      CdcJobExecution jobExecution, String type) {
    if (JobControllerUtils.isKafkaTypeLink(connection)) {
      return;
    }
    String connectorName = this.getConnectorName(jobDefinition, jobExecution, type);
    Map<String, String> jobIdentifiersMap = new HashMap<>();
    jobIdentifiersMap.put("connection.id", String.valueOf(
        connection.getId()));
    jobIdentifiersMap.put("job.definition.id", String.valueOf(
        jobDefinition.getId()));
    jobIdentifiersMap.put("job.submission.id", String.valueOf(
        jobExecution.getId()));
    // The name sent in the config matches the one built by getConnectorName, which the later
    // status, pause and stop calls look up by.
    jobIdentifiersMap.put("name", connectorName);
    String requestBody;
    if ("SOURCE".equals(type)) {
      requestBody = EntityConvertor.prepareRequestBodyForStart(
          connection.getProperties(), jobDefinition.getDecryptedSourceProperties(),
          jobDefinition.getProperties(), jobIdentifiersMap
      );
    } else {
      requestBody = EntityConvertor.prepareRequestBodyForStart(
          connection.getProperties(), jobDefinition.getDecryptedTargetProperties(),
          jobDefinition.getProperties(), jobIdentifiersMap
      );
    }
    CrypterUtils crypterUtils = new CrypterUtils();
    String encryptedRequestBody = crypterUtils.encryptData(requestBody);
    encryptedRequestBody =
        JobExecutionUtils.addEncryptSensitiveDataEnableProperty(encryptedRequestBody);
    // The encrypted config is stored on the execution before the POST, so it is present in memory
    // even if the connector creation then fails.
    JobExecutionUtils.updateExecutionProperties(
        jobExecution, connectorName, encryptedRequestBody);
    Response response = RestClient.doRequest("/connectors",
        encryptedRequestBody,
                                             "POST"
    );
    String responseBody = response.readEntity(String.class);
    String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
    // A 201 promotes BOOTING to STARTED; when the target connector is created after the source,
    // the status is already STARTED and stays so.
    if (response.getStatus() == HttpStatus.CREATED.value()) {
      if (ApplicationStatus.BOOTING.getStatus().equals(jobExecution.getStatus())) {
        jobExecution.setStatus(ApplicationStatus.STARTED.getStatus());
      }
    }
    else {
      Map<String, Object> responseMap;
      try {
        responseMap = CommonConstants.JSON_MAPPER.readValue(
            sanitizedResponseBody,
            new TypeReference<Map<String, Object>>() {
            }
        );
      } catch (IOException ioException) {
        log.error("Could not read JSON response {}", sanitizedResponseBody, ioException);
        throw new EntityException(304, "starting " + connectorName);
      }

      throw new EntityException(
          303, String.valueOf(responseMap.get("error_code")),
          String.valueOf(responseMap.get("message"))
      );
    }
  }

  private void waitForAppStatus(String appId, String status, String action) {
    // The retry count comes from CommonConfiguration as text; with a value of 5 the loop sleeps at
    // most five times, about ten seconds in all.
    int maxRetry = Integer.parseInt(CommonConfiguration.SPARK_START_OR_STOP_MAX_RETRY);
    String state = YarnClientUtil.getStatus(appId).name();
    // Poll the application state until it matches or the retries run out
    while (maxRetry-- > 0 && !state.equals(status)) {
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        // An interrupted sleep reports a failed start or stop for the application, and the loop
        // then goes on polling.
        JobExecutionUtils.handleAppStartStopFailure(appId, action);
      }
      state = YarnClientUtil.getStatus(appId).name();
    }
  }

  /**
   * Fills the given entity from the definition and sets status NEW; the id comes only once the
   * caller persists it.
   */
  private CdcJobExecution createJobExecution(
      CdcJobExecution cdcJobExecution, CdcJobDefinition cdcJobDefinition) {
    String executionName = cdcJobDefinition.getName();
    String executionDescription = cdcJobDefinition.getDescription();
    String jobType = cdcJobDefinition.getJobType();
    int jobDefinitionId = cdcJobDefinition.getId();
    cdcJobExecution.setName(executionName);
    cdcJobExecution.setDescription(executionDescription);
    cdcJobExecution.setJobType(jobType);
    cdcJobExecution.setJobDefinitionId(jobDefinitionId);
    cdcJobExecution.setStatus(ApplicationStatus.NEW.getStatus());
    return cdcJobExecution;
  }

  /**
   * Loads a connection by id. A missing row raises ParameterException 108 for type "SOURCE" and
   * 109 for any other type, and a persistence-layer EclipseLinkException becomes EntityException
   * 201 naming the job.
   */
  private
      CdcConnection getConnection(
          int connectionId,
          JobExecutionManagement jobExecutionManagement, String jobName, String type) {
    try {
      CdcConnection cdcConnection = jobExecutionManagement.getConnection(connectionId);
      if (Objects.isNull(cdcConnection)) {
        if ("SOURCE".equals(type)) {
          throw new ParameterException(
              108, jobName);
        } else {
          throw new ParameterException(
              109, jobName);
        }
      }
      return cdcConnection;
    } catch (EclipseLinkException e) {
      throw new EntityException(201, jobName);
    }
  }
}
