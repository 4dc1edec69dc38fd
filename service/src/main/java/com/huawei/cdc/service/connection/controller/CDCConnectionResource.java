/*
 * Spring REST controller for CDL link records under /api/v1/cdl, with endpoints to create,
 * validate, update, delete, list and view them. A handler checks its input with
 * ConnectionValidator or EndpointInputValidator, asks the injected IAuthorizer whether the caller
 * may act, and then opens a ConnectionManagement in try-with-resources to read or write the
 * record. Create, update and delete write success or failure entries through CDCAuditLogger. A
 * RestException becomes an ErrorResponse with status 400, 403 or 404, and any other exception
 * becomes a 500 whose body is the exception message. Delete also asks
 * JobExecutionMetricsManagement for jobs tied to the link: active jobs always block it, and
 * stopped jobs block it unless forceDelete=true, in which case those jobs are deleted first.
 */
package com.huawei.cdc.service.connection.controller;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.connection.ConnectionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.service.audit.CDCAuditLogger;
import com.huawei.cdc.service.connection.model.ConnectionResponse;
import com.huawei.cdc.service.connection.model.LinkResponse;
import com.huawei.cdc.service.connection.model.PagedViewLinksResponse;
import com.huawei.cdc.service.connection.model.ValidateConnectionResponse;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.models.Operation;
import com.huawei.cdc.service.models.ResourceType;
import com.huawei.cdc.service.security.IAuthorizer;
import com.huawei.cdc.service.util.JobControllerUtils;
import com.huawei.cdc.service.util.RequestUtil;
import com.huawei.cdc.service.validation.ConnectionValidator;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdc.service.validation.annotation.LinkJobURLParameters;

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
import org.springframework.http.MediaType;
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
 * The only instance state is the injected authorizer, so handlers share nothing else between
 * requests and each opens and closes its own management objects.
 */
@Validated
@RestController
@RequestMapping(value = "/api/v1/cdl")
public class CDCConnectionResource {

    public static final Logger log = LoggerFactory
        .getLogger(CDCConnectionResource.class);

    private static final String LINK_PATH = "link";
    /**
     * GET_PATH and CREATE_PATH are both "/link" and differ only by HTTP method; VIEW_LINK_PATH and
     * UPDATE_PATH are both "/link/{link_name}", and UPDATE_PATH serves PUT and DELETE.
     */
    public static final String GET_PATH = '/' + LINK_PATH;
    public static final String CREATE_PATH = '/' + LINK_PATH;
    private static final String LINK_NAME = "link_name";
    public static final String VIEW_LINK_PATH = '/' + LINK_PATH + "/{"
        + LINK_NAME + "}";
    public static final String UPDATE_PATH = '/' + LINK_PATH + "/{" + LINK_NAME
        + "}";
    /**
     * "validate" must equal "true" exactly, case included, in create, while the forceDelete value
     * in delete is compared ignoring case.
     */
    private static final String VALIDATE = "validate";
    private static final String TRUE = "true";

    /**
     * Every permission check goes through this; CREATE passes a null owner because no record
     * exists yet, while UPDATE, DELETE and GET pass the stored creator.
     */
    @Autowired
    IAuthorizer authorizeService;

    /**
     * Handles '/link' requests.
     */
    @ResponseBody
    @PostMapping(value = CREATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> createConnection(
        @RequestBody Map<String, Object> cdcConnectionParameters,
        @RequestParam Map<String, String> customQuery,
        HttpServletRequest request) {
        // Taken before any work so every audit entry records the full request duration.
        long startTime = System.currentTimeMillis();
        // Read once and used both for audit entries and as the creator stored on the new entity.
        String principal = RequestUtil.getUserName(request);
        try {
            // Reused by the 403 and duplicate-name branches to build their ErrorResponse.
            RestException exception;
            // With validate=true (exact, lower case) the body is only checked and nothing is
            // stored. The answer is HTTP 200 even when it carries an ErrorResponse. This path also
            // skips authorization.
            if (customQuery.containsKey(VALIDATE) && customQuery.get(VALIDATE)
                .equals(TRUE)) {
                return new ResponseEntity<>(
                    validateConnection(cdcConnectionParameters), HttpStatus.OK);
            }

            // The four checks run in this order and the first failing one throws, skipping the
            // rest. Validation comes before authorization, so a malformed body answers 400 rather
            // than 403.
            try {
                ConnectionValidator
                    .validateBasicConnectionParameters(cdcConnectionParameters);
                ConnectionValidator
                    .validateMandatoryLinkConfigs(cdcConnectionParameters);
                ConnectionValidator
                    .validateLinkParamLength(cdcConnectionParameters);
                ConnectionValidator.validateLinkConfig(cdcConnectionParameters);
            } catch (RestException e) {
                log.info("Validation failed {}", e.toString());
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    principal, RequestUtil.getInstanceIp(request), "Create CDL Link",
                    CDCConnectionResource.class.getSimpleName(), e.getMessage());
                return new ResponseEntity<>(
                    new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
                    HttpStatus.BAD_REQUEST);
            }

            // The name is read with String.valueOf, so a non-string value is converted to text
            // instead of failing a cast.
            if (!authorizeService.authorize(request, new CDLResource(ResourceType.LINK,
                String.valueOf(cdcConnectionParameters.get("name")), null), Operation.CREATE)) {
                exception = new ParameterException(403,
                    String.valueOf(cdcConnectionParameters.get("name")));
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(), RequestUtil
                        .getClientIp(request), principal, RequestUtil.getInstanceIp(request), "Create CDL Link",
                    CDCConnectionResource.class.getSimpleName(), exception.getMessage());
                return new ResponseEntity<>(
                    new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                    HttpStatus.FORBIDDEN);
            }
            // try-with-resources closes the management object on every return path below,
            // including the error returns.
            try (ConnectionManagement connectionManagement = new ConnectionManagement()) {
                // Names must be unique: an existing record with the same name gives code 110 and
                // 400, and nothing is inserted.
                if (connectionManagement.getConnection(String.valueOf(cdcConnectionParameters.get("name"))) != null) {
                    exception = new ParameterException(110,
                        String.valueOf(cdcConnectionParameters.get("name")));
                    CDCAuditLogger.logFailure(startTime,
                        System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        principal, RequestUtil.getInstanceIp(request), "Create CDL Link",
                        CDCConnectionResource.class.getSimpleName(), exception.getMessage());
                    return new ResponseEntity<>(
                        new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                        HttpStatus.BAD_REQUEST);
                } else {
                    CdcConnection cdcConnection = EntityConvertor
                        .getCdcConnection(cdcConnectionParameters, principal);
                    // The value returned by insert replaces the local entity, so the response
                    // reflects what was stored.
                    cdcConnection = connectionManagement.insert(cdcConnection);
                    CDCAuditLogger.logSuccess(startTime,
                        System.currentTimeMillis(), RequestUtil.getClientIp(request), principal,
                        RequestUtil.getInstanceIp(request), "Create CDL Link",
                        CDCConnectionResource.class.getSimpleName());
                    return new ResponseEntity<>(ConnectionResponse
                        .convertToConnectionInfo(cdcConnection),
                        HttpStatus.CREATED);
                }
            } catch (RestException e) {
                // Store errors are logged and answered with 400 but, unlike the validation and
                // permission failures above, produce no audit entry.
                return logRestErrorAndRespond("Error saving connection {}", e);
            }
        } catch (Exception e) {
            // Outermost catch: any other exception, including an unchecked one from the
            // validators, becomes a 500.
            return logErrorAndRespond(e);
        }
    }

    @ResponseBody
    @PutMapping(value = UPDATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> updateConnection(
        @PathVariable(LINK_NAME) String linkName,
        @RequestBody Map<String, Object> cdcConnectionParameters) {
        // This validation runs outside the try blocks, so anything it throws leaves the method
        // instead of being turned into a response here.
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put(LINK_NAME, linkName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        RestException exception;
        long startTime = System.currentTimeMillis();
        // The request is not a parameter of this method, so it is fetched from the thread-bound
        // context; currentRequestAttributes throws if no request is bound.
        ServletRequestAttributes servletAttributes = (ServletRequestAttributes) RequestContextHolder
            .currentRequestAttributes();
        HttpServletRequest request = servletAttributes.getRequest();
        try {
            try {

                ConnectionValidator
                    .validateBasicConnectionParameters(cdcConnectionParameters);
                // The body name must equal the path name, so an update can never rename a link; a
                // mismatch throws code 103, caught below as 400. A null name would throw
                // NullPointerException here, which reaches the outer catch and gives 500.
                if (!cdcConnectionParameters.get("name").toString()
                    .equals(linkName)) {
                    throw new ParameterException(103, "name");
                }
                ConnectionValidator
                    .validateMandatoryLinkConfigs(cdcConnectionParameters);
                ConnectionValidator
                    .validateLinkParamLength(cdcConnectionParameters);
                ConnectionValidator.validateLinkConfig(cdcConnectionParameters);
            } catch (RestException e) {
                log.error("Validation failed {}", e.toString());
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
                    "Modify CDL Link",
                    CDCConnectionResource.class.getSimpleName(), e.getMessage());
                return new ResponseEntity<>(
                    new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
                    HttpStatus.BAD_REQUEST);
            }
            // The lookup comes before authorization because the stored creator is needed as owner
            // in the check, so an unknown name answers 404 whatever the caller's permissions.
            try (ConnectionManagement connectionManagement = new ConnectionManagement()) {
                CdcConnection oldCdcConnection = connectionManagement
                    .getConnection(linkName);
                if (oldCdcConnection == null) {
                    log.info("Connection does not exist for update {}",
                        linkName);
                    exception = new ParameterException(106, linkName);
                    CDCAuditLogger.logFailure(startTime,
                        System.currentTimeMillis(), RequestUtil
                            .getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
                        "Modify CDL Link",
                        CDCConnectionResource.class.getSimpleName(), exception.getMessage());
                    return new ResponseEntity<>(
                        new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                        HttpStatus.NOT_FOUND);
                }
                if (!authorizeService.authorize(request, new CDLResource(ResourceType.LINK,
                    linkName, oldCdcConnection.getCreateUser()), Operation.UPDATE)) {
                    exception = new ParameterException(403, linkName);
                    CDCAuditLogger.logFailure(startTime,
                        System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
                        "Modify CDL Link",
                        CDCConnectionResource.class.getSimpleName(), exception.getMessage());
                    return new ResponseEntity<>(
                        new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
                        HttpStatus.FORBIDDEN);

                }
                // Values from the body are merged into the stored entity, and the result of update
                // replaces the local copy used in the response.
                CdcConnection cdcConnection = EntityConvertor
                    .updateConnectionValues(oldCdcConnection, cdcConnectionParameters);
                cdcConnection = connectionManagement.update(cdcConnection);
                CDCAuditLogger.logSuccess(startTime,
                    System.currentTimeMillis(), RequestUtil.getClientIp(request)
                        , RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
                    "Modify CDL Link",
                    CDCConnectionResource.class.getSimpleName());
                return new ResponseEntity<>(ConnectionResponse
                    .convertToConnectionInfo(cdcConnection),
                    HttpStatus.OK);
            } catch (RestException e) {
                return logRestErrorAndRespond("Error saving connection {}", e);
            }
        } catch (Exception e) {
            return logErrorAndRespond(e);
        }
    }

    /**
     * Shared 500 handler for the outer catch of every public handler; the body is only the message
     * text, which may be null.
     */
    private ResponseEntity<Object> logErrorAndRespond(Exception e) {
        log.error("Unexpected error during submission restart", e);
        return new ResponseEntity<>(
            e.getMessage(),
            HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * msg is an SLF4J pattern whose single {} is filled with e.toString(); the answer is 400 with
     * the exception's code, message and trace.
     */
    private ResponseEntity<Object> logRestErrorAndRespond(String msg,
        RestException e) {
        log.error(msg, e.toString());

        return new ResponseEntity<>(
            new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
            HttpStatus.BAD_REQUEST);
    }

    /**
     * Steps run in a fixed order: blank check, length check, lookup, permission, linked-job check,
     * then the delete itself inside getLinkResponseMessage.
     */
    @DeleteMapping(value = UPDATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> deleteConnection(
        @PathVariable(LINK_NAME) String linkName,
        @RequestParam Map<String, String> deleteQuery) {
        try {
            long startTime = System.currentTimeMillis();
            ServletRequestAttributes servletAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = servletAttributes.getRequest();
            // A blank name is answered like a missing link, with code 106 and 404.
            if (StringUtils.isBlank(linkName)) {
                RestException exception = new ParameterException(106,
                    linkName);
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(),
                    RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request),
                    RequestUtil.getInstanceIp(request),
                    "Delete CDL Link",
                    CDCConnectionResource.class.getSimpleName(),
                    exception.getMessage());
                return new ResponseEntity<>(
                    new ErrorResponse(exception.getCode(),
                        exception.getMessage(), exception.getTrace()),
                    HttpStatus.NOT_FOUND);
            }
            // Names over 100 characters are rejected before touching storage; for example a
            // 101-character name gives code 103 and 400, the same limit viewLink enforces.
            if (linkName.length() > 100) {
                RestException exception = new ParameterException(103,
                    LINK_NAME + EndpointInputValidator.getLengthViolationMessage(100));
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(),
                    RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request),
                    RequestUtil.getInstanceIp(request),
                    "Delete CDL Link",
                    CDCConnectionResource.class.getSimpleName(),
                    exception.getMessage());
                return new ResponseEntity<>(
                    new ErrorResponse(exception.getCode(),
                        exception.getMessage(), exception.getTrace()),
                    HttpStatus.BAD_REQUEST);
            }
            try (ConnectionManagement connectionManagement = new ConnectionManagement()) {
                CdcConnection oldCdcConnection = connectionManagement
                    .getConnection(linkName);
                if (oldCdcConnection == null) {
                    log.info("Connection does not exist for deletion {}",
                        linkName);
                    RestException exception = new ParameterException(106,
                        linkName);
                    CDCAuditLogger.logFailure(startTime,
                        System.currentTimeMillis(),
                        RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request),
                        RequestUtil.getInstanceIp(request),
                        "Delete CDL Link",
                        CDCConnectionResource.class.getSimpleName(),
                        exception.getMessage());
                    return new ResponseEntity<>(
                        new ErrorResponse(exception.getCode(),
                            exception.getMessage(), exception.getTrace()),
                        HttpStatus.NOT_FOUND);
                }
                // Deletion is checked against the stored creator, so this happens only after the
                // lookup above succeeds.
                if (!authorizeService.authorize(request, new CDLResource(ResourceType.LINK,
                    linkName, oldCdcConnection.getCreateUser()), Operation.DELETE)) {
                    RestException exception = new ParameterException(403,
                        linkName);
                    CDCAuditLogger.logFailure(startTime,
                        System.currentTimeMillis(),
                        RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request),
                        RequestUtil.getInstanceIp(request),
                        "Delete CDL Link",
                        CDCConnectionResource.class.getSimpleName(),
                        exception.getMessage());
                    return new ResponseEntity<>(
                        new ErrorResponse(exception.getCode(),
                            exception.getMessage(), exception.getTrace()),
                        HttpStatus.FORBIDDEN);

                }
                // Nested try-with-resources, so the metrics object is closed before either catch
                // below runs.
                try (JobExecutionMetricsManagement jobExecutionMetricsManagement = new JobExecutionMetricsManagement()) {
                    Map<String, String> responseMap = new HashMap<>();
                    String msg;
                    final List<CdcJobExecution> cdcAllJobExecutionList
                        = jobExecutionMetricsManagement
                        .getAllLinkedJobDefinition(oldCdcConnection);

                    // Throws BadRequestException if any linked job is active; otherwise returns
                    // the names of stopped or never-run linked jobs, which may be empty.
                    List<String> stoppedLinkedJobs = validateLinkUseBeforeDelete(linkName,
                        cdcAllJobExecutionList, jobExecutionMetricsManagement,
                        oldCdcConnection);
                    // The helper performs the delete and writes the success audit entry itself;
                    // only its message comes back here.
                    msg = getLinkResponseMessage(stoppedLinkedJobs, connectionManagement, linkName, deleteQuery,
                        oldCdcConnection, startTime, request);
                    // A successful delete answers 200 with a one-key map holding the message.
                    responseMap.put("cdl.success.message", msg);
                    return new ResponseEntity<>(responseMap, HttpStatus.OK);
                }
            } catch (RestException e) {
                // Errors from lookup, delete or job deletion are audited and answered with 400 and
                // an ErrorResponse.
                log.error("Error deleting connection {}", e.toString());
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request),
                    RequestUtil.getInstanceIp(request), "Delete CDL Link",
                    CDCConnectionResource.class.getSimpleName(), e.getMessage());
                return new ResponseEntity<>(
                    new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
                    HttpStatus.BAD_REQUEST);
            } catch (BadRequestException e) {
                // Both helpers signal a blocked delete with BadRequestException; its message,
                // which lists the jobs, is returned under one key with 400.
                log.error("Failed to delete link {}", e.toString());
                Map<String, String> responseMap = new HashMap<>();
                responseMap.put("cdl.error.message", e.getMessage());
                CDCAuditLogger.logFailure(startTime,
                    System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request),
                    RequestUtil.getInstanceIp(request), "Delete CDL Link",
                    CDCConnectionResource.class.getSimpleName(), e.getMessage());
                return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            // Anything else, such as a failure reading the request context, ends as a 500.
            return logErrorAndRespond(e);
        }
    }

    /**
     * Performs the deletion as well as building its message: with no stopped linked jobs the link
     * is deleted at once; otherwise it needs forceDelete=true, and without it a
     * BadRequestException is thrown.
     */
    private String getLinkResponseMessage(List<String> stoppedLinkedJobs,
        ConnectionManagement connectionManagement,
        String linkName, Map<String, String> deleteQuery,
        CdcConnection oldCdcConnection,
        long startTime, HttpServletRequest request) {
        String msg;
        // Null and empty both mean no linked job blocks the delete.
        if (stoppedLinkedJobs == null || stoppedLinkedJobs.size() <= 0) {
            connectionManagement.delete(oldCdcConnection);
            // Closed right after the delete; the caller's try-with-resources then calls close on
            // the same object again.
            connectionManagement.close();
            CDCAuditLogger.logSuccess(startTime,
                System.currentTimeMillis(), RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
                RequestUtil.getInstanceIp(request), "Delete CDL Link",
                CDCConnectionResource.class.getSimpleName());
            msg = linkName + " deleted successfully ";
            return msg;
        } else {
            // Duplicates are removed only for the message text, so ["j1","j2","j1"] becomes
            // "j1,j2", while deleteLinkedJobs below still gets the full list.
            StringJoiner deletedLinkedJobs = new StringJoiner(",");
            stoppedLinkedJobs.stream().distinct().forEach(jobName -> {
                deletedLinkedJobs.add(jobName);
            });
            // Keys are lower-cased with a fixed locale so "forceDelete", "FORCEDELETE" and
            // "forcedelete" all match; if two keys differ only by case, the later one in iteration
            // wins.
            Map<String, String> customQuery = new HashMap<>();
            deleteQuery.entrySet().stream().forEach(entry -> {
                String result = customQuery.put(entry.getKey()
                    .toLowerCase(Locale.ENGLISH), entry.getValue());
            });

            // The key is compared as "forcedelete" and the value ignoring case, so
            // forcedelete=TRUE also forces deletion.
            if (customQuery.containsKey("forceDelete"
                .toLowerCase(Locale.ENGLISH))
                && customQuery.get("forceDelete".toLowerCase(Locale.ENGLISH))
                .equalsIgnoreCase(TRUE)) {
                // Jobs are deleted before the link, so if deleteLinkedJobs throws, the link
                // remains and the caller answers with an error.
                JobControllerUtils.deleteLinkedJobs(stoppedLinkedJobs);
                connectionManagement.delete(oldCdcConnection);
                connectionManagement.close();
                CDCAuditLogger.logSuccess(startTime,
                    System.currentTimeMillis(), RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
                    RequestUtil.getInstanceIp(request), "Delete CDL Link",
                    CDCConnectionResource.class.getSimpleName());
                msg = linkName + " deleted successfully and linked job(s) "
                    + deletedLinkedJobs + " deleted successfully!";
                return msg;
            } else {
                // Without force the link stays, and the caller turns this into a 400 naming the
                // distinct jobs.
                throw new BadRequestException(linkName
                    + " cannot be deleted as it is used by job(s) "
                    + deletedLinkedJobs);
            }
        }
    }

    /**
     * Sorts the link's job executions into active ones, which block deletion, and stopped ones,
     * which are returned. Example: executions [A RUNNING, B STOPPED] and definitions [B, C] give
     * active "A," and stopped [B, C], so it throws; without A it returns [B, C]. The list can
     * repeat a name when one job has several stopped executions.
     */
    private List<String> validateLinkUseBeforeDelete(String linkName,
        List<CdcJobExecution> cdcAllJobExecutionList,
        JobExecutionMetricsManagement jobExecutionMetricsManagement,
        CdcConnection oldCdcConnection) {
        StringBuilder jobsInUse = new StringBuilder();
        // Active statuses are matched with contains, which is case-sensitive, while STOPPED and
        // FAILED below are compared ignoring case.
        final List<String> statusList = Arrays
            .asList(ApplicationStatus.PARTIAL
                    .getStatus(), ApplicationStatus.RUNNING.getStatus(),
                ApplicationStatus.PAUSED
                    .getStatus());

        List<String> stoppedJobsList = new ArrayList<String>();

        final List<CdcJobDefinition> allJobDefinitions
            = jobExecutionMetricsManagement.getAllLinkedDefinitions(oldCdcConnection);
        // When executions exist, they are considered, and a linked definition without any
        // execution also counts as stopped. When there are none at all, every linked definition
        // counts as stopped.
        if (cdcAllJobExecutionList != null
            && cdcAllJobExecutionList.size() > 0) {
            // An execution whose status is in neither group, or a stopped one whose name matches
            // no linked definition, is ignored.
            cdcAllJobExecutionList.forEach(job -> {
                if (statusList.contains(job.getStatus())) {
                    jobsInUse.append(job.getName() + ",");
                } else if ((ApplicationStatus.STOPPED.getStatus()
                    .equalsIgnoreCase(job.getStatus())
                    || ApplicationStatus.FAILED.getStatus()
                    .equalsIgnoreCase(job.getStatus()))
                    && allJobDefinitions != null && allJobDefinitions.size() > 0
                    && isJobUsingLink(allJobDefinitions, job.getName())) {
                    stoppedJobsList.add(job.getName());
                }
            });
            // Second pass: definitions whose name matches no execution, ignoring case, are added
            // as stopped too.
            if (allJobDefinitions != null) {
                allJobDefinitions.forEach(definition -> {
                    if (cdcAllJobExecutionList.stream()
                        .noneMatch(job -> definition.getName().equalsIgnoreCase(job.getName()))) {
                        stoppedJobsList.add(definition.getName());
                    }
                });
            }
        } else if (allJobDefinitions != null && allJobDefinitions.size() > 0) {
            // No executions at all, so each linked definition is returned as stopped.
            allJobDefinitions.forEach(job -> {
                stoppedJobsList.add(job.getName());
            });
        }
        // The trailing comma stays in the message, e.g. "A," for a single active job A.
        if (StringUtils.isNotBlank(jobsInUse.toString())) {
            log.info("Connection could not delete {}", linkName);
            throw new BadRequestException(linkName
                + " cannot be deleted as as it is used by job(s) "
                + jobsInUse.toString()
                + "  which are active. Please stop the job(s) first");
        }
        return stoppedJobsList;
    }

    @ResponseBody
    @GetMapping(value = GET_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> viewAllLinks(
        @LinkJobURLParameters
        @RequestParam Map<String, String> customQuery) {
        // Listing only reads, with no audit entries; links the caller may not GET are filtered out
        // and never reported.
        try {
            List<LinkResponse> allLinks = new ArrayList<>();
            try (ConnectionManagement connectionManagement = new ConnectionManagement()) {
                // Missing parameters become empty strings and are passed to getAllLinks as they
                // are.
                String pageNo = customQuery.getOrDefault("page_no", "");
                String pageSize = customQuery.getOrDefault("page_size", "");
                String linkType = customQuery.getOrDefault("link-type", "");
                String linkName = customQuery.getOrDefault(LINK_NAME, "");
                int totalSize = 0;
                ServletRequestAttributes servletAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                HttpServletRequest request = servletAttributes.getRequest();
                // The total is counted with a second unpaged query, and only when both paging
                // parameters are given. The total is taken after the authorization filter, so it
                // covers only the links this caller may see.
                if (!pageNo.equals("") && !pageSize.equals("")) {
                    List<CdcConnection> cdcConnections = connectionManagement.getAllLinks(linkName, linkType,
                        "", "", true);
                    totalSize = filterCdcConnection(cdcConnections, request).size();
                }
                // Page fetch: filtered and converted in storage order.
                List<CdcConnection> cdcConnections = connectionManagement.getAllLinks(linkName, linkType,
                    pageNo, pageSize, true);
                List<CdcConnection> filteredConnection = filterCdcConnection(cdcConnections, request);
                for (CdcConnection cdcConnection : filteredConnection) {
                    allLinks.add(LinkResponse.convertToLinkResponse(cdcConnection));
                }
                // page_no is echoed raw or as "0". page_size is the smaller of the requested size
                // and the returned count, e.g. page_size=10 with 3 links gives "3"; a non-numeric
                // page_size makes parseInt throw, which reaches the outer catch as a 500.
                pageNo = customQuery.getOrDefault("page_no", "0");
                pageSize = customQuery.containsKey("page_size")
                    ? Integer.toString(Math.min(Integer.parseInt(pageSize), allLinks.size())) : Integer.toString(allLinks.size());
                // Without paging totalSize stays 0, so the max falls back to the returned count;
                // e.g. 7 visible links give total 7.
                return new ResponseEntity<>(new PagedViewLinksResponse(Math.max(totalSize, allLinks.size()),
                    allLinks, pageNo, pageSize), HttpStatus.OK);
            } catch (RestException e) {
                return logRestErrorAndRespond("Error retrieving connection {}", e);
            }
        } catch (Exception e) {
            return logErrorAndRespond(e);
        }
    }

    /**
     * Handles '/link/link_name' requests.
     */
    @ResponseBody
    @GetMapping(VIEW_LINK_PATH)
    public ResponseEntity<Object> viewLink(
        @PathVariable(LINK_NAME) String linkName) {
        // These checks run outside the try, so their exceptions, including the length error below,
        // leave the method instead of becoming an ErrorResponse here.
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put(LINK_NAME, linkName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        ServletRequestAttributes servletAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = servletAttributes.getRequest();

        if (linkName.length() > 100) {
            throw new ParameterException(103,
                LINK_NAME + EndpointInputValidator.getLengthViolationMessage(100));
        }

        try {
            List<LinkResponse> allLinks = new ArrayList<>();
            try (ConnectionManagement connectionManagement = new ConnectionManagement()) {
                // The lookup can return several records; each is authorized separately and only
                // permitted ones are kept. No match gives 200 with an empty list, not 404.
                List<CdcConnection> cdcConnections = connectionManagement.getAllLinks(linkName,
                    "", "", "", false);
                for (CdcConnection cdcConnection : cdcConnections) {
                    if (authorizeService.authorize(request, new CDLResource(ResourceType.LINK,
                        cdcConnection.getName(), cdcConnection.getCreateUser()), Operation.GET)) {
                        allLinks.add(LinkResponse.convertToLinkResponse(cdcConnection));
                    }
                }
                // A single unpaged result: page "0" and size equal to the number returned.
                return new ResponseEntity<>(new PagedViewLinksResponse(allLinks.size(), allLinks,
                    "0", Integer.toString(allLinks.size())), HttpStatus.OK);
            } catch (RestException e) {
                return logRestErrorAndRespond("Error retrieving connection {}", e);
            }
        } catch (Exception e) {
            return logErrorAndRespond(e);
        }
    }

    /**
     * Checks the body without storing it. Like create and update, it calls
     * validateLinkParamLength. The ErrorResponse is returned as a value, so the caller decides the
     * HTTP status. "name" is cast to String, so a non-string value throws ClassCastException,
     * which this catch does not handle.
     */
    public Object validateConnection(
        Map<String, Object> cdcConnectionParameters) {
        try {
            ConnectionValidator
                .validateBasicConnectionParameters(cdcConnectionParameters);
            ConnectionValidator
                .validateMandatoryLinkConfigs(cdcConnectionParameters);
            ConnectionValidator
                .validateLinkParamLength(cdcConnectionParameters);
            ConnectionValidator.validateLinkConfig(cdcConnectionParameters);
            // On success the answer carries the name and the literal status "SUCCESS".
            return new ValidateConnectionResponse(
                (String) cdcConnectionParameters.get("name"),
                "SUCCESS");
        } catch (RestException e) {
            log.error("Error validating connection {}", e.toString());
            return new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace());
        }
    }

    /**
     * Matches names ignoring case; an empty definition list gives false.
     */
    private boolean isJobUsingLink(List<CdcJobDefinition> allJobDefinitions,
        String jobName) {
        boolean result = allJobDefinitions.stream()
            .anyMatch(job -> job.getName().equalsIgnoreCase(jobName));
        return result;
    }

    /**
     * Keeps the input order and asks the authorizer once per connection with its stored creator;
     * viewAllLinks uses it for both the total count and the page.
     */
    private List<CdcConnection> filterCdcConnection(List<CdcConnection> connections, HttpServletRequest request) {
        List<CdcConnection> result = new ArrayList<>();
        for (CdcConnection connection : connections) {
            if (authorizeService.authorize(request, new CDLResource(ResourceType.LINK,
                connection.getName(), connection.getCreateUser()), Operation.GET)) {
                result.add(connection);
            }
        }
        return result;
    }
}
