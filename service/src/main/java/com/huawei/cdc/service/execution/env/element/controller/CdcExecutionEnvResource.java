/*
 * Exposes REST endpoints under /api/v1/cdl to create, update, delete, list and view execution
 * environments. Each handler opens its own CdcExecutionEnvManagement in try-with-resources, checks
 * the injected IAuthorizer against a CDLResource, and turns outcomes into ResponseEntity bodies.
 * Create, update and delete also write audit records through CDCAuditLogger on their handled
 * paths. Deletion runs through two helpers in order: validateExecutionEnvUseBeforeDelete sorts the
 * linked jobs and rejects active ones, then getExecutionEnvironmentResponseMessage either deletes
 * directly or needs a forceDelete query flag. RestException is mapped to 400 by
 * logRestErrorAndRespond and other exceptions to 500 by logErrorAndRespond.
 */
package com.huawei.cdc.service.execution.env.element.controller;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.service.audit.CDCAuditLogger;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.execution.env.element.models.ExecutionEnvResponse;
import com.huawei.cdc.service.execution.env.element.models.ExecutionEnvResponseView;
import com.huawei.cdc.service.execution.env.element.models.PagedExecutionEnvResponseView;
import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.models.Operation;
import com.huawei.cdc.service.models.ResourceType;
import com.huawei.cdc.service.security.IAuthorizer;
import com.huawei.cdc.service.util.JobControllerUtils;
import com.huawei.cdc.service.util.RequestUtil;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdc.service.validation.ExecutionEnvValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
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
 * Spring REST controller whose mappings are relative to /api/v1/cdl. The injected authorizer is
 * its only instance state, so handlers share nothing per request and each opens and closes its own
 * management objects.
 */
@Validated
@RestController
@RequestMapping("/api/v1/cdl")
public class CdcExecutionEnvResource {
  public static final Logger log = LoggerFactory.getLogger(CdcExecutionEnvResource.class);
  public static final String EXECUTION_ENV = "executionenv";
  public static final String CREATE_PATH = "/executionenv";

  /**
   * Used both as the path variable name and as the body and query key, which is what lets update
   * compare the URL name with the body name.
   */
  public static final String ENV_NAME = "name";

  /**
   * Update, delete and single view share this template and are told apart only by HTTP method
   * (PUT, DELETE, GET).
   */
  public static final String UPDATE_PATH = "/executionenv/{name}";
  public static final String DELETE_PATH = "/executionenv/{name}";

  public static final String VIEW_EXECUTION_ENV_PATH = "/executionenv/{name}";

  /**
   * Same string as CREATE_PATH; GET here lists environments while POST on it creates one.
   */
  public static final String GET_PATH = "/executionenv";

  /**
   * Field-injected authorizer; every decision takes the current request, a CDLResource of type ENV
   * with name and owner, and an Operation.
   */
  @Autowired IAuthorizer authorizeService;

  /**
   * Creates a new Execution Environment
   *
   * @param envParameters parameters for the new Execution Environment
   * @return A response with either success or failure
   */
  @ResponseBody
  @PostMapping(value = CREATE_PATH, produces = "application/json")
  public ResponseEntity<Object> createExecutionEnv(
      @RequestBody Map<String, Object> envParameters, HttpServletRequest request) {
    // Taken before validation so every audit record covers the whole handling time.
    long startTime = System.currentTimeMillis();
    // Read once and reused in each audit record and as the creator value given to EntityConvertor.
    String principal = RequestUtil.getUserName(request);

    // Outer try: any exception not handled inside is answered with status 500 by
    // logErrorAndRespond.
    try {
      try {
        // Runs before any storage access; its RestException gets an audit failure and a 400 here
        // rather than the generic helper.
        ExecutionEnvValidator.validateEnvParams(envParameters);
      } catch (RestException re) {
        log.error("Validation failed {}", re.toString());
        CDCAuditLogger.logFailure(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            principal,
            RequestUtil.getInstanceIp(request),
            "Create CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName(),
            re.getMessage());
        return new ResponseEntity<>(
            new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
            HttpStatus.BAD_REQUEST);
      }

      // Try-with-resources closes the management object on every exit, including the early returns
      // below.
      try (CdcExecutionEnvManagement executionEnvMgmt = new CdcExecutionEnvManagement()) {

        // Duplicate check. String.valueOf turns a missing name into the text "null" instead of
        // throwing, and that text is what gets looked up.
        if (executionEnvMgmt.getExecutionEnv(String.valueOf(envParameters.get(ENV_NAME))) != null) {
          RestException re =
              new ParameterException(113, String.valueOf(envParameters.get(ENV_NAME)));
          CDCAuditLogger.logFailure(
              startTime,
              System.currentTimeMillis(),
              RequestUtil.getClientIp(request),
              principal,
              RequestUtil.getInstanceIp(request),
              "Create CDL Execution Environment",
              CdcExecutionEnvResource.class.getSimpleName(),
              re.getMessage());
          return new ResponseEntity<>(
              new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
              HttpStatus.BAD_REQUEST);
        }

        // Authorization is checked only after the duplicate check, and the owner is null because
        // no stored record exists yet.
        if (!authorizeService.authorize(
            request,
            new CDLResource(ResourceType.ENV, String.valueOf(envParameters.get(ENV_NAME)), null),
            Operation.CREATE)) {
          RestException re =
              new ParameterException(403, String.valueOf(envParameters.get(ENV_NAME)));
          CDCAuditLogger.logFailure(
              startTime,
              System.currentTimeMillis(),
              RequestUtil.getClientIp(request),
              principal,
              RequestUtil.getInstanceIp(request),
              "Create CDL Execution Environment",
              CdcExecutionEnvResource.class.getSimpleName(),
              re.getMessage());
          return new ResponseEntity<>(
              new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
              HttpStatus.FORBIDDEN);
        }

        // Builds the entity from the raw parameters, passing the principal along with them.
        CdcExecutionEnv executionEnv = EntityConvertor.getCdcExecutionEnv(envParameters, principal);
        // Reassigned so the response shows the entity returned by insert rather than the one built
        // locally.
        executionEnv = executionEnvMgmt.insert(executionEnv);
        CDCAuditLogger.logSuccess(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            principal,
            RequestUtil.getInstanceIp(request),
            "Create CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName());
        return new ResponseEntity<>(
            ExecutionEnvResponse.convertToExecutionEnvInfo(executionEnv),
            HttpStatus.CREATED);

      } catch (RestException re) {
        // RestException from lookup, conversion or insert gets a 400 through the helper and,
        // unlike the branches above, no audit record.
        return logRestErrorAndRespond("Error saving Execution Environment {}", re);
      }
    } catch (Exception e) {
      return logErrorAndRespond(e);
    }
  }

  /**
   * Updates an existing Execution Environment.
   *
   * @param envName The name of the Execution Environment to update
   * @param executionEnvParameters The properties keys and values to update
   * @return The updated Execution Environment.
   */
  @ResponseBody
  @PutMapping(value = UPDATE_PATH, produces = "application/json")
  public ResponseEntity<Object> updateExecutionEnv(
      @PathVariable(ENV_NAME) String envName,
      @RequestBody Map<String, Object> executionEnvParameters) {

    // Called outside the try blocks, so anything it throws is not turned into a response by this
    // method's handlers.
    Map<String, String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(ENV_NAME, envName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

    long startTime = System.currentTimeMillis();
    // The request is not a parameter here, so it is fetched from the request-bound thread context;
    // this only works on a thread serving a request.
    HttpServletRequest request =
        ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();

    try {
      try {
        ExecutionEnvValidator.validateEnvParams(executionEnvParameters);

        // The body name must equal the path name, so this endpoint cannot rename. Example: PUT
        // /executionenv/dev with body name "prod" raises code 103 and answers 400.
        if (!executionEnvParameters.get(ENV_NAME).toString().equals(envName)) {
          throw new ParameterException(103, ENV_NAME);
        }
      } catch (RestException re) {
        log.error("Validation failed {}", re.toString());
        CDCAuditLogger.logFailure(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request),
            "Modify CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName(),
            re.getMessage());
        return new ResponseEntity<>(
            new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
            HttpStatus.BAD_REQUEST);
      }

      try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {
        // Looked up by the path name; an unknown name gets code 114 and a 404.
        CdcExecutionEnv oldExecutionEnv = executionEnvManagement.getExecutionEnv(envName);
        if (oldExecutionEnv == null) {
          log.info("Execution Environment does not exist to update {}", envName);
          RestException re = new ParameterException(114, envName);
          CDCAuditLogger.logFailure(
              startTime,
              System.currentTimeMillis(),
              RequestUtil.getClientIp(request),
              RequestUtil.getUserName(request),
              RequestUtil.getInstanceIp(request),
              "Modify CDL Execution Environment",
              CdcExecutionEnvResource.class.getSimpleName(),
              re.getMessage());
          return new ResponseEntity<>(
              new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
              HttpStatus.NOT_FOUND);
        }

        // The stored creator is passed as owner so the authorizer can take it into account for the
        // update.
        if (!authorizeService.authorize(
            request,
            new CDLResource(ResourceType.ENV, envName, oldExecutionEnv.getCreateUser()),
            Operation.UPDATE)) {
          RestException re = new ParameterException(403, envName);
          CDCAuditLogger.logFailure(
              startTime,
              System.currentTimeMillis(),
              RequestUtil.getClientIp(request),
              RequestUtil.getUserName(request),
              RequestUtil.getInstanceIp(request),
              "Modify CDL Execution Environment",
              CdcExecutionEnvResource.class.getSimpleName(),
              re.getMessage());
          return new ResponseEntity<>(
              new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
              HttpStatus.FORBIDDEN);
        }

        // Merges the new values into the loaded entity, so fields absent from the body come from
        // the stored record.
        CdcExecutionEnv cdcExecutionEnv =
            EntityConvertor.updateExecutionEnvValues(oldExecutionEnv, executionEnvParameters);
        // Reassigned so the response reflects what update returned.
        cdcExecutionEnv = executionEnvManagement.update(cdcExecutionEnv);

        CDCAuditLogger.logSuccess(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request),
            "Modify CDL Link",
            CdcExecutionEnvResource.class.getSimpleName());
        return new ResponseEntity<>(
            ExecutionEnvResponse.convertToExecutionEnvInfo(cdcExecutionEnv),
            HttpStatus.OK);

      } catch (RestException re) {
        return logRestErrorAndRespond("Error saving Execution Environment {}", re);
      }
    } catch (Exception e) {
      return logErrorAndRespond(e);
    }
  }

  /**
   * Creates a general generic error message
   *
   * @param e The exception that caused the error.
   * @return A response with the general generic error grouped with the exception message.
   */
  private ResponseEntity<Object> logErrorAndRespond(Exception e) {
    // The full stack trace goes only to the log; the response body is just the exception message,
    // which may be null.
    log.error("Unexpected error during submission restart", e);
    return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Logs error message for given exception and builds responses
   *
   * @param msg The msg to log with the exception description.
   * @param re The exception to log
   */
  private ResponseEntity<Object> logRestErrorAndRespond(String msg, RestException re) {
    // msg holds a {} placeholder filled with the exception's toString.
    log.error(msg, re.toString());
    // Every RestException passed here is answered with 400, whatever its own code.
    return new ResponseEntity<>(
        new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()), HttpStatus.BAD_REQUEST);
  }

  /**
   * Deletes the execution environment with the given name.
   *
   * @param envName name of the environment to be deleted.
   * @param deleteQuery query options, such as forced deletion of linked jobs.
   * @return the deletion result.
   */
  @DeleteMapping(value = DELETE_PATH, produces = "application/json")
  public ResponseEntity<Object> deleteExecutionEnv(
      @PathVariable(ENV_NAME) String envName, @RequestParam Map<String, String> deleteQuery) {

    // Same name check as in update, also made outside the try blocks.
    Map<String, String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(ENV_NAME, envName);
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

    try {
      long startTime = System.currentTimeMillis();
      HttpServletRequest request =
          ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
              .getRequest();

      // Blank name gets code 114 and a 404 with an audit failure.
      if (StringUtils.isBlank(envName)) {
        RestException re = new ParameterException(114, envName);
        CDCAuditLogger.logFailure(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request),
            "Delete CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName(),
            re.getMessage());
        return new ResponseEntity<>(
            new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
            HttpStatus.NOT_FOUND);
      }

      // Validate the input properly
      if (envName.length() > 100) {
        // Thrown before the inner try, so it skips the RestException handler below and reaches the
        // outer Exception handler, giving a 500 with the exception message.
        throw new ParameterException(
            103,
            ENV_NAME + EndpointInputValidator.getLengthViolationMessage(100));
      }

      // Kept open across both helpers because the delete itself happens inside
      // getExecutionEnvironmentResponseMessage.
      try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {

        CdcExecutionEnv oldExecutionEnv = executionEnvManagement.getExecutionEnv(envName);
        if (oldExecutionEnv == null) {
          log.info("Execution Environment {} does not exist for deletion", envName);
          RestException re = new ParameterException(114, envName);
          CDCAuditLogger.logFailure(
              startTime,
              System.currentTimeMillis(),
              RequestUtil.getClientIp(request),
              RequestUtil.getUserName(request),
              RequestUtil.getInstanceIp(request),
              "Delete CDL Execution Environment",
              CdcExecutionEnvResource.class.getSimpleName(),
              re.getMessage());
          return new ResponseEntity<>(
              new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
              HttpStatus.NOT_FOUND);
        }

        // Delete authorization uses the stored creator as owner, as update does.
        if (!authorizeService.authorize(
            request,
            new CDLResource(ResourceType.ENV, envName, oldExecutionEnv.getCreateUser()),
            Operation.DELETE)) {
          RestException re = new ParameterException(403, envName);
          CDCAuditLogger.logFailure(
              startTime,
              System.currentTimeMillis(),
              RequestUtil.getClientIp(request),
              RequestUtil.getUserName(request),
              RequestUtil.getInstanceIp(request),
              "Delete CDL Execution Environment",
              CdcExecutionEnvResource.class.getSimpleName(),
              re.getMessage());
          return new ResponseEntity<>(
              new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
              HttpStatus.FORBIDDEN);
        }

        // Opened inside the environment management block, so both are closed when the response
        // returns.
        try (JobExecutionMetricsManagement jobExecutionMetricsManagement =
            new JobExecutionMetricsManagement()) {
          Map<String, String> responseMap = new HashMap<>();

          List<CdcJobExecution> cdcAllJobExecutionList =
              jobExecutionMetricsManagement.getAllJobExecutionsForExecutionEnvironment(
                  oldExecutionEnv);
          // Throws BadRequestException when any linked job is active; that is caught by the
          // BadRequestException handler below.
          List<String> stoppedLinkedJobs =
              validateExecutionEnvUseBeforeDelete(
                  envName, cdcAllJobExecutionList, jobExecutionMetricsManagement, oldExecutionEnv);

          // Either deletes and returns a success text or throws BadRequestException when stopped
          // jobs are linked and forceDelete is not true.
          String msg =
              getExecutionEnvironmentResponseMessage(
                  stoppedLinkedJobs,
                  executionEnvManagement,
                  envName,
                  deleteQuery,
                  oldExecutionEnv,
                  startTime,
                  request);

          // Success text goes under this fixed key; failures from the helpers use
          // cdl.error.message instead.
          responseMap.put("cdl.success.message", msg);

          return new ResponseEntity<>(responseMap, HttpStatus.OK);
        }

      } catch (RestException re) {
        // RestException from lookup or the helpers is audited and answered 400.
        log.error("Error deleting Execution Environment {}", re.toString());
        CDCAuditLogger.logFailure(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request),
            "Delete CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName(),
            re.getMessage());
        return new ResponseEntity<>(
            new ErrorResponse(re.getCode(), re.getMessage(), re.getTrace()),
            HttpStatus.BAD_REQUEST);
      } catch (BadRequestException badReq) {
        log.error("Failed to delete Execution Environment {}", badReq.toString());
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put("cdl.error.message", badReq.getMessage());
        CDCAuditLogger.logFailure(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request),
            "Delete CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName(),
            badReq.getMessage());
        return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
      }
    } catch (Exception e) {
      // Also receives the over-length ParameterException thrown before the inner try.
      return logErrorAndRespond(e);
    }
  }

  /**
   * Sorts the job executions linked to the environment. PARTIAL, RUNNING and PAUSED make the
   * delete fail at once. STOPPED, FAILED and COMPLETED jobs are returned so the caller can require
   * forceDelete. Executions with any other status are ignored. A linked job definition without
   * any execution is returned as stopped.
   */
  private List<String> validateExecutionEnvUseBeforeDelete(
      String envName,
      List<CdcJobExecution> cdcAllJobExecutionList,
      JobExecutionMetricsManagement jobExecutionMetricsManagement,
      CdcExecutionEnv oldExecutionEnv) {
    // Collects names of active jobs, each followed by a comma, for the refusal message.
    StringBuilder jobsInUse = new StringBuilder();
    // contains compares statuses exactly, while the STOPPED, FAILED and COMPLETED checks below
    // ignore case.
    List<String> statusList =
        Arrays.asList(
            ApplicationStatus.PARTIAL.getStatus(),
            ApplicationStatus.RUNNING.getStatus(),
            ApplicationStatus.PAUSED.getStatus());
    // May hold a job name more than once; only the message built by the caller removes repeats.
    List<String> stoppedJobsList = new ArrayList<>();
    // A null or empty execution list falls to the else branch, where every linked definition
    // counts as stopped.
    if (cdcAllJobExecutionList != null && cdcAllJobExecutionList.size() > 0) {
      cdcAllJobExecutionList.forEach(
          (job) -> {
            if (statusList.contains(job.getStatus())) {
              jobsInUse.append(job.getName() + ",");
            } else if (ApplicationStatus.STOPPED.getStatus().equalsIgnoreCase(job.getStatus())
                || ApplicationStatus.FAILED.getStatus().equalsIgnoreCase(job.getStatus())
                || ApplicationStatus.COMPLETED.getStatus().equalsIgnoreCase(job.getStatus())) {
              stoppedJobsList.add(job.getName());
            }
          });
      // A linked definition without any execution counts as stopped too.
      List<CdcJobDefinition> allJobDefinitions =
          jobExecutionMetricsManagement.getAllLinkedDefinitions(oldExecutionEnv);
      // A null definitions list adds nothing.
      if (allJobDefinitions != null) {
        allJobDefinitions.forEach(
            (definition) -> {
              // Names are compared ignoring case, so a definition "JobA" with an execution named
              // "joba" is not added a second time.
              if (cdcAllJobExecutionList.stream()
                  .noneMatch((job) -> definition.getName().equalsIgnoreCase(job.getName()))) {
                stoppedJobsList.add(definition.getName());
              }
            });
      }
    } else {
      List<CdcJobDefinition> allJobDefinitions =
          jobExecutionMetricsManagement.getAllLinkedDefinitions(oldExecutionEnv);
      if (allJobDefinitions != null && allJobDefinitions.size() > 0) {
        allJobDefinitions.forEach(
            (job) -> {
              stoppedJobsList.add(job.getName());
            });
      }
    }

    // Any active job aborts the delete. Example: executions job1 RUNNING and job2 STOPPED give a
    // message naming "job1,", and the stopped list is dropped.
    if (StringUtils.isNotBlank(jobsInUse.toString())) {
      log.info("Connection could not delete {}", envName);
      throw new BadRequestException(
          envName
              + " cannot be deleted as as it is used by job(s) "
              + jobsInUse.toString()
              + "  which are active. Please stop the job(s) first");
    }

    return stoppedJobsList;
  }

  /**
   * Finishes a delete after the active-job check. With no stopped linked jobs it deletes at once;
   * otherwise it deletes the linked jobs and then the environment only when the query has
   * forceDelete=true, and throws BadRequestException when it does not. Each successful path writes
   * an audit success and returns the message text.
   */
  private String getExecutionEnvironmentResponseMessage(
      List<String> stoppedLinkedJobs,
      CdcExecutionEnvManagement executionEnvManagement,
      String envName,
      Map<String, String> deleteQuery,
      CdcExecutionEnv oldExecutionEnv,
      long startTime,
      HttpServletRequest request) {
    // A non-empty stopped list means the delete needs the force flag.
    if (stoppedLinkedJobs != null && stoppedLinkedJobs.size() > 0) {

      StringJoiner deletedLinkedJobs = new StringJoiner(",");

      // distinct only affects the message; deleteLinkedJobs below still gets the full list,
      // repeats included.
      stoppedLinkedJobs.stream()
          .distinct()
          .forEach(
              (jobName) -> {
                deletedLinkedJobs.add(jobName);
              });

      // Keys are lowercased so forceDelete, FORCEDELETE and forcedelete all match; if two keys
      // differ only by case, whichever the map iteration puts last wins.
      Map<String, String> customQuery = new HashMap<>();
      deleteQuery.entrySet().stream()
          .forEach(
              (entry) -> {
                String previousValue =
                    customQuery.put(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getValue());
              });

      // The value is compared ignoring case, so ?forceDelete=TRUE deletes while ?forceDelete=yes
      // throws below.
      if (customQuery.containsKey("forceDelete".toLowerCase(Locale.ENGLISH))
          && customQuery
              .get("forceDelete".toLowerCase(Locale.ENGLISH))
              .equalsIgnoreCase("true")) {

        // Runs before the environment delete, so the environment is removed only after this call
        // returns.
        JobControllerUtils.deleteLinkedJobs(stoppedLinkedJobs);

        executionEnvManagement.delete(oldExecutionEnv);
        executionEnvManagement.close();
        CDCAuditLogger.logSuccess(
            startTime,
            System.currentTimeMillis(),
            RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request),
            RequestUtil.getInstanceIp(request),
            "Delete CDL Execution Environment",
            CdcExecutionEnvResource.class.getSimpleName());
        String msg =
            envName
                + " deleted successfully and linked job(s) "
                + deletedLinkedJobs
                + " deleted successfully!";
        return msg;
      }
      // Without the flag nothing is deleted and the deduplicated job names are returned to the
      // client as a 400.
      throw new BadRequestException(
          envName + " cannot be deleted as it is used by job(s) " + deletedLinkedJobs);
    }

    // No linked jobs at all: the environment is deleted without needing the flag.
    executionEnvManagement.delete(oldExecutionEnv);
    executionEnvManagement.close();
    CDCAuditLogger.logSuccess(
        startTime,
        System.currentTimeMillis(),
        RequestUtil.getClientIp(request),
        RequestUtil.getUserName(request),
        RequestUtil.getInstanceIp(request),
        "Delete CDL Execution Environment",
        CdcExecutionEnvResource.class.getSimpleName());
    String msg = envName + " deleted successfully ";

    return msg;
  }

  /**
   * Returns the Execution Environment that match the query.
   *
   * @param customQuery envName to filter the response
   * @return the Execution Environment.
   */
  @ResponseBody
  @GetMapping(value = GET_PATH, produces = "application/json")
  public ResponseEntity<Object> viewAllEnvs(@RequestParam Map<String, String> customQuery) {
    try {
      HttpServletRequest request =
          ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
              .getRequest();
      List<ExecutionEnvResponseView> allEnvs = new ArrayList<>();
      try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {

        // Missing filters are passed to getAllEnvs as empty strings.
        String pageNo = customQuery.getOrDefault("page_no", "");
        String pageSize = customQuery.getOrDefault("page_size", "");
        String type = customQuery.getOrDefault("type", "");
        String envName = customQuery.getOrDefault("name", "");
        int totalSize = 0;

        // A total is counted only when both paging values are given, using an extra unpaged query
        // with the same name and type filters.
        if (!pageNo.equals("") && !pageSize.equals("")) {
          List<CdcExecutionEnv> executionEnvs =
              executionEnvManagement.getAllEnvs(envName, type, "", "");
          totalSize = executionEnvs.size();
        }

        List<CdcExecutionEnv> executionEnvs =
            executionEnvManagement.getAllEnvs(envName, type, pageNo, pageSize);

        // Each environment is kept only if the caller may GET it, so a page can hold fewer entries
        // than page_size.
        for (CdcExecutionEnv executionEnv : executionEnvs) {
          if (authorizeService.authorize(
              request,
              new CDLResource(ResourceType.ENV, executionEnv.getName(), executionEnv.getCreateUser()),
              Operation.GET)) {
            allEnvs.add(ExecutionEnvResponseView.convertToExecutionEnvResponse(executionEnv));
          }
        }

        // page_no defaults to "0" in the response, not to the empty string used for the query.
        pageNo = customQuery.getOrDefault("page_no", "0");
        // Reported size is the smaller of the requested size and the entries kept. Example:
        // page_size=10 with 3 authorized entries gives "3". A non-numeric page_size throws
        // NumberFormatException, which the outer handler answers with 500.
        pageSize =
            customQuery.containsKey("page_size")
                ? Integer.toString(Math.min(Integer.parseInt(pageSize), allEnvs.size()))
                : Integer.toString(allEnvs.size());

        // With paging, the total is the unfiltered count, so it can include environments the
        // caller cannot see. Example: 25 stored and 4 shown gives total 25. Without paging
        // totalSize stays 0 and the total equals the entries shown.
        return new ResponseEntity<>(
            new PagedExecutionEnvResponseView(
                Math.max(totalSize, allEnvs.size()), allEnvs, pageNo, pageSize),
            HttpStatus.OK);
      } catch (RestException re) {
        return logRestErrorAndRespond("Error retrieving Execution Environment {}", re);
      }
    } catch (Exception e) {
      return logErrorAndRespond(e);
    }
  }

  /**
   * Returns the execution environment for a given environment name.
   *
   * @param envName name of the environment to be returned.
   * @return the environment information.
   */
  @ResponseBody
  @GetMapping(value = VIEW_EXECUTION_ENV_PATH)
  public ResponseEntity<Object> viewExecutionEnv(@PathVariable(ENV_NAME) String envName) {
    Map<String, String> paramToValueMap = new HashMap<>();
    paramToValueMap.put(ENV_NAME, envName);
    // Called outside the try blocks, like the name check in update.
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

    HttpServletRequest request =
        ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();

    // Validate the input properly
    if (envName.length() > 100) {
      // Thrown before the try, so it leaves the method without being turned into a response here.
      throw new ParameterException(
          103,
          ENV_NAME + EndpointInputValidator.getLengthViolationMessage(100));
    }
    try {
      List<ExecutionEnvResponseView> allEnvs = new ArrayList<>();
      try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {
        // Uses the list query with only the name filter and no type or paging, and returns every
        // entry the caller may GET.
        List<CdcExecutionEnv> executionEnvs =
            executionEnvManagement.getAllEnvs(envName, "", "", "");

        for (CdcExecutionEnv executionEnv : executionEnvs) {
          if (authorizeService.authorize(
              request,
              new CDLResource(ResourceType.ENV, executionEnv.getName(), executionEnv.getCreateUser()),
              Operation.GET)) {
            allEnvs.add(ExecutionEnvResponseView.convertToExecutionEnvResponse(executionEnv));
          }
        }

        // An unknown or unauthorized name gives a 200 with an empty list and total 0, not a 404;
        // the page is always reported as "0" with size equal to the count.
        return new ResponseEntity<>(
            new PagedExecutionEnvResponseView(
                allEnvs.size(), allEnvs, "0", Integer.toString(allEnvs.size())),
            HttpStatus.OK);
      } catch (RestException re) {
        return logRestErrorAndRespond("Error retrieving Execution Environment {}", re);
      }
    } catch (Exception e) {
      return logErrorAndRespond(e);
    }
  }
}
