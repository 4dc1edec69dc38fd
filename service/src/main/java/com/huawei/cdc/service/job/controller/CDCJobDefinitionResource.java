/*
 * Serves the REST endpoints under /api/v1/cdl. They create, update, delete and read job
 * definitions, and also read the compare-pair rows of data-compare jobs, a job's detail view and
 * topic clash checks. A create or update request map first passes the job-type, link and length
 * checks. Then processSourceDestination writes link ids and execution environment ids into that
 * same map, EntityConvertor turns it into an entity, DefinitionValidator checks it, and
 * authorizeService decides before the definition is stored. When an updated job's latest execution
 * is not stopped, its connector configs are first rebuilt, encrypted and sent with PUT through
 * RestClient, and data-compare updates replace all their compare rows. Create, update and delete
 * outcomes go to CDCAuditLogger with the time since the request began, while the read endpoints
 * only log.
 */
package com.huawei.cdc.service.job.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.metadata.connection.ConnectionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.heartbeat.HeartbeatDBUtil;
import com.huawei.cdc.metadata.heartbeat.model.Heartbeat;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.service.audit.CDCAuditLogger;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.bo.TopicTableMappingBO;
import com.huawei.cdc.service.job.model.ExecutionResponse;
import com.huawei.cdc.service.job.model.JobDefinitionResponse;
import com.huawei.cdc.service.job.model.PagedDcJobCompareDefinitionResponse;
import com.huawei.cdc.service.job.model.PagedJobDefinitionsResponse;
import com.huawei.cdc.service.job.view.JobDetailView;
import com.huawei.cdc.service.job.view.JobView;
import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.models.Operation;
import com.huawei.cdc.service.models.ResourceType;
import com.huawei.cdc.service.rest.RestClient;
import com.huawei.cdc.service.security.IAuthorizer;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.util.JobControllerUtils;
import com.huawei.cdc.service.util.RequestUtil;
import com.huawei.cdc.service.validation.DefinitionValidator;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdc.service.validation.annotation.LinkJobURLParameters;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.exceptions.EclipseLinkException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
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

@Validated
@RestController
@RequestMapping("/api/v1/cdl")
public class CDCJobDefinitionResource {

    public static final Logger log = LoggerFactory.getLogger(CDCJobDefinitionResource.class);

    /**
     * Page number reported when a listing is not paged, and the page_no reported by
     * getJobDefinition when the query omits it.
     */
    private static final String ZERO = "0";
    /**
     * Job type that carries compare-pair rows: create saves one row per pair, update replaces them
     * and delete removes them before the definition; matched with equals here but with
     * equalsIgnoreCase in processSourceDestination.
     */
    private static final String DATA_COMPARE_JOB = "DATA_COMPARE_JOB";
    private static final String JOB_PATH = "job";
    /**
     * Query-string keys read by getJobDefinition from its parameter map; a key that is absent
     * falls back to an empty string there.
     */
    private static final String PAGE_NO = "page_no";
    private static final String PAGE_SIZE = "page_size";
    private static final String JOB_NAME = "job_name";
    /**
     * Unlike the snake_case page_no, page_size and job_name keys, this key is camelCase, and its
     * value goes to getJobLists as the second argument.
     */
    private static final String JOB_TYPE = "jobType";
    private static final String JOB_STATUS = "status";
    private static final String JOB_ID = "id";
    private static final String DATA_COMPARE = "datacompare";
    /**
     * Resolves to "/job": POST here creates a definition and GET here lists definitions with query
     * filters.
     */
    private static final String CREATE_PATH = "/" + JOB_PATH;
    private static final String DC_COMPARE_PAIR_PATH = "/" + JOB_PATH + "/" + DATA_COMPARE;
    /**
     * Resolves to "/job/datacompare/{jobName}", served by getDcJobCompareDefinitions to return the
     * compare rows of one job.
     */
    private static final String DC_JOB_UPDATE_PATH = "/" + JOB_PATH + "/" + DATA_COMPARE + "/{" + "jobName" + "}";
    /**
     * Resolves to "/job/{jobName}", shared by the PUT, DELETE and GET handlers for a single named
     * job.
     */
    private static final String UPDATE_PATH =  "/" + JOB_PATH + "/{" + "jobName" + "}";
    /**
     * Mapper used only by validateTopics to parse stored property JSON; updateConfig parses
     * responses with CommonConstants.JSON_MAPPER instead.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Used only by getJobDetailInfo, to read source and target lag for a running or partial
     * execution.
     */
    @Autowired
    private HeartbeatDBUtil heartbeatDBUtil;

    /**
     * Maps a job name and execution id to the connector names whose configs updateConfig rewrites.
     */
    @Autowired
    JobExecutionMetricsManagement jobExecutionMetricsManagement;

    /**
     * Supplies the latest and all executions of a job, plus connections and execution environments
     * by id, during update, delete and detail calls.
     */
    @Autowired
    JobExecutionManagement jobExecutionManagement;

    /**
     * Injected instance used by update, delete, detail, list and topic checks.
     * createJobDefinition, getJobDefinitions and validateLinkParameters open a local instance of
     * the same name in try-with-resources, which shadows this field inside those blocks.
     */
    @Autowired
    JobDefinitionManagement jobDefinitionManagement;

    /**
     * Loads several connections in one call from a set of ids; used for the detail view and for
     * naming links in job lists.
     */
    @Autowired
    ConnectionManagement connectionManagement;

    /**
     * Decides per request, resource and Operation; single-job handlers turn a false result into a
     * 403 response, while list handlers drop the jobs it rejects.
     */
    @Autowired
    IAuthorizer authorizeService;

    /**
     * API for job definition creation : Input using JSON body
     *
     * @param cdcJobParameters CDC Job DAG Advanced JSON
     * @return Response object
     */
    @ResponseBody
    @PostMapping(value = CREATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> createJobDefinition(@RequestBody Map<String, Object> cdcJobParameters, HttpServletRequest request) {
        // Taken before validation so that every audit entry of this handler, success or failure,
        // spans the whole request.
        long startTime = System.currentTimeMillis();
        // The caller becomes the audit principal and is also handed to EntityConvertor when the
        // entity is built.
        String principal = RequestUtil.getUserName(request);
        try {
            try {
                // Order matters: validateJobTypeName guarantees job_type is present and one of
                // three accepted values before validateLinkParameters and validateJobParamsLength
                // read it with toString and a String cast.
                validateJobTypeName(cdcJobParameters);
                validateLinkParameters(cdcJobParameters, startTime, request, true);
                validateJobParamsLength(cdcJobParameters);
            } catch (RestException exception) {
                // Every RestException from the three checks becomes an audited 400 here, before
                // any database write; the cast is needed because the helper returns Object.
                return (ResponseEntity<Object>) handleValidationException(startTime, request, exception);
            }
            // validateJobParamsLength has already read name as a String, so this is the requested
            // name; it keys the duplicate check and the audit message.
            String jobName = String.valueOf(cdcJobParameters.get("name"));
            final String auditLogMsg = "Create CDL Job " + jobName;
            try {
                // A local manager, closed when this block exits, including on the early returns;
                // it shadows the injected field of the same name.
                try (JobDefinitionManagement jobDefinitionManagement = new JobDefinitionManagement()) {
                    // Names are unique: an existing definition with this name stops the request
                    // with a 400 carrying code 105, before any link is resolved.
                    if (jobDefinitionManagement.getDefinition(jobName) != null) {
                        return (ResponseEntity<Object>) handleJobAlreadyPresent(startTime, cdcJobParameters, request);
                    }
                    // Must run before the entity is built: it writes from-link-id, to-link-id and
                    // in some cases execution-env-id into cdcJobParameters, and that same map is
                    // then handed to EntityConvertor.
                    processSourceDestination(jobDefinitionManagement, cdcJobParameters);
                    CdcJobDefinition cdcJobDefinition = EntityConvertor.getCDCJobDefinition(cdcJobParameters, principal);
                    // Property checks run on the built entity; a RestException thrown here reaches
                    // the 400 handler below while nothing has been saved yet.
                    processCommonJobConfigs(cdcJobDefinition);

                    // The owner argument is null because the job does not exist yet. Authorization
                    // comes after validation, so an unauthorized caller with bad input receives a
                    // 400, not a 403.
                    if (authorizeService.authorize(request, new CDLResource(ResourceType.JOB,
                        cdcJobDefinition.getName(), null), Operation.CREATE)) {
                        cdcJobDefinition = jobDefinitionManagement.saveJobDefinition(cdcJobDefinition);
                        // For data-compare jobs the saved definition is read back by name, and its
                        // id becomes the parent id of each compare-pair row.
                        if (cdcJobDefinition.getJobType().equals(DATA_COMPARE_JOB)){
                            cdcJobDefinition = jobDefinitionManagement.getDefinition(cdcJobDefinition.getName());
                            // One DcJobCompareDefinition row is saved per entry of
                            // job-config-values.compare-pair; for example, two entries produce two
                            // rows with the same job definition id. Rows are saved after the
                            // definition, one call each.
                            try (DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement = new DcJobCompareDefinitionManagement()) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> value =
                                (Map<String, Object>) cdcJobParameters.get("job-config-values");
                            // The cast expects compare-pair to be a JSON array of objects with
                            // string values, which Jackson binds to an ArrayList of maps inside a
                            // Map<String, Object> body.
                            List<Map<String, String>> comparePairMapList =
                                (ArrayList<Map<String, String>>) value.get("compare-pair");
                            for (Map<String, String> comparePairMap: comparePairMapList) {
                                DcJobCompareDefinition dcJobCompareDefinition = new DcJobCompareDefinition();
                                // The parent id is stored on the compare row as a String.
                                dcJobCompareDefinition.setJobDefinitionId(String.valueOf(cdcJobDefinition.getId()));
                                // Job-wide compare values are filled in first, then the properties
                                // of this single pair are applied on top.
                                dcJobCompareDefinition = EntityConvertor
                                    .updateCompareDefinitionValues(cdcJobDefinition, dcJobCompareDefinition, cdcJobParameters);
                                EntityConvertor.setComparePairProperties(dcJobCompareDefinition, comparePairMap);
                                dcJobCompareDefinitionManagement.saveJobDefinition(dcJobCompareDefinition);
                            }
                            }
                        }
                        // Success is audited only after the definition and all its compare rows
                        // are saved.
                        CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
                            RequestUtil.getClientIp(request), principal, RequestUtil.getInstanceIp(request), auditLogMsg,
                            "CDCJobDefinitionResource");
                        // 201 Created; the body is built from the saved entity together with the
                        // raw request map.
                        return new ResponseEntity<>(JobDefinitionResponse.getInstance(cdcJobDefinition,
                            cdcJobParameters), HttpStatus.CREATED);
                    } else {
                        // Code 403 with the job name, answered with HTTP 403 and an audited
                        // failure.
                        RestException exception = new ParameterException(403, jobName);
                        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                            RequestUtil.getClientIp(request), principal, RequestUtil.getInstanceIp(request),
                            auditLogMsg, "CDCJobDefinitionResource", exception.getMessage());
                        return new ResponseEntity<>(new ErrorResponse(exception.getCode(),
                            exception.getMessage(), exception.getTrace()), HttpStatus.FORBIDDEN);
                    }
                }
            } catch (EclipseLinkException e) {
                // Persistence errors become a 400 with code 107 and the stack trace formatted by
                // RestException.getTrace.
                log.error("Exception during job definition create {}", e.toString());
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    principal, RequestUtil.getInstanceIp(request), auditLogMsg, "CDCJobDefinitionResource",
                    e.getMessage());
                return new ResponseEntity<>(new ErrorResponse(107,
                    e.getMessage(), RestException.getTrace(e.getStackTrace())), HttpStatus.BAD_REQUEST);
            } catch (RestException e) {
                // RestExceptions from link resolution, entity conversion or property checks become
                // a 400 carrying their own code.
                log.error("Exception during job definition create {}", e.toString());
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    principal, RequestUtil.getInstanceIp(request), auditLogMsg, "CDCJobDefinitionResource",
                    e.getMessage());
                return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                    e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            // Any other exception gives a 500 whose body is the exception object itself; the audit
            // message has no job name because jobName is scoped to the inner try.
            log.error("Unexpected error during submission restart", e);
            CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                principal, RequestUtil.getInstanceIp(request), "Create CDL Job", "CDCJobDefinitionResource",
                e.getMessage());
            return new ResponseEntity<Object>(e, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Length caps: description and name at most 400 characters, job_type at most 36. Checks run in
     * that order and stop at the first violation. For example, a 401-character description fails
     * with code 103 even if name is also too long. The casts require all three values to be
     * strings.
     */
    private void validateJobParamsLength(Map<String, Object> cdcJobParameters) {
        if (((String) cdcJobParameters.get("description")).length() >
            400) {
            throw new ParameterException(103, "description" +
                EndpointInputValidator.getLengthViolationMessage(400));
        }


        if (((String) cdcJobParameters.get("name")).length() >
            400) {
            throw new ParameterException(103, "name" +
                EndpointInputValidator.getLengthViolationMessage(400));
        }

        if (((String) cdcJobParameters.get("job_type")).length() >
            36) {
            throw new ParameterException(103, "job_type" +
                EndpointInputValidator.getLengthViolationMessage(36));
        }
    }

    /**
     * Accepts only the exact, case-sensitive values CDL_JOB, CDL_TRANSFORMATION_JOB and
     * DATA_COMPARE_JOB, so "cdl_job" is rejected.
     */
    private void validateJobTypeName(Map<String, Object> cdcJobParameters) {
        // A missing key gets code 102; a present but unaccepted value gets code 103.
        if (!cdcJobParameters.containsKey("job_type")) {
            throw new ParameterException(102, "job_type");
        }

        // The empty then-branch lets accepted values fall through; any other value, blank
        // included, reaches the throw.
        if (!StringUtils.isBlank(cdcJobParameters.get("job_type").
            toString()) && (cdcJobParameters.get("job_type").toString().
            equals("CDL_JOB") || cdcJobParameters.get("job_type").
            toString().equals("CDL_TRANSFORMATION_JOB") ||
            cdcJobParameters.get("job_type").
            toString().equals(DATA_COMPARE_JOB))) {
        } else {
            throw new ParameterException(103, "job_type");
        }

    }

    /**
     * Handle exception on  for job definition create : Invalid json request
     *
     * @param startTime
     * @param request
     * @return Response object
     */
    public Object handleValidationException(long startTime, HttpServletRequest request, RestException e) {
        // Create-path variant: audits "Create CDL Job" and returns a 400 carrying the exception's
        // own code, message and trace.
        log.error("Validation failed during job definition create {}", e.toString());
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),"Create CDL Job",
            "CDCJobDefinitionResource", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(e.getCode(),
            e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Handle exception on create job : Job already present
     */
    public Object handleJobAlreadyPresent(long startTime, Map<String, Object> cdcJobParameters,
                                          HttpServletRequest request) {
        // Code 105 carries the requested name, while the audit entry uses the generic create
        // action.
        RestException e = new ParameterException(105,
            String.valueOf(cdcJobParameters.get("name")));
        log.error("Job creation failed with following error {}", e.toString());
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),"Create CDL Job",
            "CDCJobDefinitionResource", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(e.getCode(),
            e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Validates the two link names and loads both links. Names longer than 100 characters get code
     * 103, and a link that cannot be found gets EntityException 201 for the source or 202 for the
     * target. Whether each link has type kafka is then passed to DefinitionValidator, which
     * applies validateBasicParameters when create is true and validateJobProperties otherwise.
     * Data-compare jobs skip that last step.
     */
    private void validateLinkParameters(Map<String, Object> cdcJobParameters,
                                        long startTime,HttpServletRequest request, boolean create) throws RestException {
        if (((String) cdcJobParameters.get("from-link-name")).length() >
            100) {
            throw new ParameterException(103, "from-link-name" +
                EndpointInputValidator.getLengthViolationMessage(100));
        }

        if (((String) cdcJobParameters.get("to-link-name")).length() >
            100) {
            throw new ParameterException(103, "to-link-name" +
                EndpointInputValidator.getLengthViolationMessage(100));
        }

        // The lookup keys come from DefinitionValidator rather than straight from the map, while
        // the error messages quote the raw from-link-name and to-link-name values.
        String fromConnection = DefinitionValidator.getSourceConnectorName(cdcJobParameters);
        String toConnection = DefinitionValidator.getTargetConnectorName(cdcJobParameters);
        boolean fromKafka;
        boolean toKafka;
        // The local manager is closed before the validators run, so they see only the two
        // booleans.
        try(JobDefinitionManagement jobDefinitionManagement = new JobDefinitionManagement()) {
            CdcConnection sourceConnection = jobDefinitionManagement.getLink(fromConnection);
            if(sourceConnection == null)
                throw new EntityException(201,
                    cdcJobParameters.get("from-link-name").toString());
            fromKafka = isKafkaTypeLink(sourceConnection);
            CdcConnection targetConnection = jobDefinitionManagement.getLink(toConnection);
            if(targetConnection == null)
                throw new EntityException(202,
                    cdcJobParameters.get("to-link-name").toString());
            toKafka = isKafkaTypeLink(targetConnection);
        }
        // Both callers run validateJobTypeName first, so job_type is present here; the literal
        // equals DATA_COMPARE_JOB.
        if(!cdcJobParameters.get("job_type").toString().equals("DATA_COMPARE_JOB")){
            if(create) {
                DefinitionValidator.validateBasicParameters(cdcJobParameters, fromKafka, toKafka);
            } else {
                DefinitionValidator.validateJobProperties(cdcJobParameters, fromKafka, toKafka);
            }
        }
    }
    /**
     * Handle exception on  for job definition update: Job does not exists for update
     *
     * @param jobName
     * @param startTime
     * @param request
     * @return Response object
     */
    public Object handleUpdateEmptyJobException(String jobName, long startTime, HttpServletRequest request) {
        // Returns the same audited 400 with code 104 that updateJobDefinition builds inline for a
        // missing definition.
        log.error("Job Definition does not exist for update {}", jobName);
        RestException e = new ParameterException(104, jobName);
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),"Modify CDL Job",
            "CDCJobDefinitionResource", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(e.getCode(),
            e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Handle exception on  for job compare definition update: Job does not exists for update
     *
     * @param jobName jobName
     * @param startTime startTime
     * @param request request
     * @return Response object
     */
    public Object handleUpdateEmptyJobCompareDefinitionException(String jobName, long startTime,
                                                                 HttpServletRequest request) {
        // Called from updateJobDefinition when the compare-row lookup returns null, before the
        // definition is stored.
        log.error("Compare Job Definition does not exist for update {}", jobName);
        RestException e = new ParameterException(104, jobName);
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),"Modify CDL Job",
            "CDCJobDefinitionResource", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(e.getCode(),
            e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
    }
    /**
     * API for job definition update : Input using update JSON
     *
     * @param jobName          The first parameter
     * @param cdcJobParameters The cdc job DAG advanced json for update
     * @return Response object
     */
    @ResponseBody
    @PutMapping(value = UPDATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> updateJobDefinition(@PathVariable("jobName") String jobName, @RequestBody Map<String, Object> cdcJobParameters) {
        // The path name must be non-empty and free of special characters; this check runs outside
        // the try blocks, so a failure here is not audit logged by this method.
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("jobName", jobName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        long startTime = System.currentTimeMillis();
        // The request is not a handler parameter here, so it is taken from Spring's thread-bound
        // request attributes, which exist only on the request-handling thread.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        try {
            CdcJobDefinition oldJobDefinition;
            try {
                // A name in the body is optional, but if given it must match the path name
                // ignoring case: "Orders" in the body matches path "orders", while a different
                // name gets code 103.
                if (cdcJobParameters.containsKey("name")) {
                    if (!jobName.equalsIgnoreCase(cdcJobParameters.get("name").toString())) {
                        log.info("could not update job definition , Invalid job name");
                        throw new ParameterException(103, "name");
                    }
                }
                // Uses the injected manager, unlike create, which opens its own.
                oldJobDefinition = jobDefinitionManagement.getDefinition(jobName);
                // A missing definition is answered with an audited 400 carrying code 104.
                if (oldJobDefinition == null) {
                    log.error("Definition does not exist for update {}", jobName);
                    RestException e = new ParameterException(104, jobName);
                    CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Modify CDL Job",
                        "CDCJobDefinitionResource", e.getMessage());
                    return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                        e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
                }
                // Links cannot be renamed: the stored source and target links must have exactly
                // the names sent as from-link-name and to-link-name. These checks run before
                // job_type is validated.
                CdcConnection oldSourceConnection = jobDefinitionManagement.getLink(oldJobDefinition.getSourceConnectorId());
                validateIfLinkNameIsSameAsMetatada(oldSourceConnection, cdcJobParameters,
                    "from-link-name");
                CdcConnection oldTargetConnection = jobDefinitionManagement.getLink(oldJobDefinition.getTargetConnectorId());
                validateIfLinkNameIsSameAsMetatada(oldTargetConnection, cdcJobParameters,
                    "to-link-name");
                // Same checks as create, but with create=false so DefinitionValidator applies its
                // update rules.
                validateJobTypeName(cdcJobParameters);
                validateLinkParameters(cdcJobParameters, startTime, request, false);
                validateJobParamsLength(cdcJobParameters);
            } catch (RestException e) {
                // Any RestException above, including the rename and name-mismatch checks, becomes
                // an audited 400.
                return handleValidationFailedException(startTime, e, request);
            }

            try {
                // Updating is authorized as Operation.EXECUTE on the job, with the stored creator
                // as owner.
                if (authorizeService.authorize(request,
                        new CDLResource(ResourceType.JOB, jobName, oldJobDefinition.getCreateUser()), Operation.EXECUTE)) {
                    // Re-resolves link names into ids, and execution environment names into
                    // execution-env-id, inside the request map before merging it into the old
                    // definition.
                    processSourceDestination(jobDefinitionManagement, cdcJobParameters);
                    CdcJobDefinition newJobDefinition = EntityConvertor.updateDefinitionValues(oldJobDefinition,
                        cdcJobParameters);
                    processCommonJobConfigs(newJobDefinition);

                    // When JobControllerUtils.isHudiEnabled is true, only the source connector
                    // config is pushed and the execution environment must exist. Otherwise both
                    // connectors are pushed and, for data-compare jobs, compare rows are replaced.
                    if (JobControllerUtils.isHudiEnabled(newJobDefinition)) {
                        jobUpdateConfigApiForApp(newJobDefinition, jobName);
                    } else {
                        jobUpdateConfigApi(newJobDefinition, jobName);
                        if(newJobDefinition.getJobType().equals(DATA_COMPARE_JOB)) {
                            try (DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement
                                = new DcJobCompareDefinitionManagement()) {
                            // Looks up the stored compare rows by the old definition id, with
                            // empty strings for the two other arguments.
                            List<DcJobCompareDefinition> dcJobCompareDefinitions = dcJobCompareDefinitionManagement
                                .getDcJobCompareDefinitions(oldJobDefinition.getId(), "","");
                            if(dcJobCompareDefinitions == null) {
                                return (ResponseEntity<Object>) handleUpdateEmptyJobCompareDefinitionException(jobName,
                                    startTime, request);
                            }
                                // Rows are replaced wholesale rather than merged;
                                // handleDataCompareUpdate deletes and re-creates them.
                                handleDataCompareUpdate(dcJobCompareDefinitionManagement, newJobDefinition,
                                oldJobDefinition, jobName, cdcJobParameters, startTime, request, dcJobCompareDefinitions);
                            }
                        }
                    }
                    // The definition is stored only after the connector configs were pushed, so an
                    // exception from a push returns before this line and leaves the stored
                    // definition as it was.
                    newJobDefinition = jobDefinitionManagement.updateJobDefinition(newJobDefinition);
                    CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Modify CDL Job",
                        "CDCJobDefinitionResource");
                    return new ResponseEntity<>(JobDefinitionResponse.getInstance(newJobDefinition, cdcJobParameters),
                        HttpStatus.OK);
                } else {
                    RestException exception = new ParameterException(403, jobName);
                    CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                        RequestUtil.getClientIp(request), RequestUtil.getUserName(request),
                        RequestUtil.getInstanceIp(request), "Modify CDL Job",
                        "CDCJobDefinitionResource", exception.getMessage());
                    return  new ResponseEntity<>(new ErrorResponse(exception.getCode(),
                        exception.getMessage(), exception.getTrace()), HttpStatus.FORBIDDEN);
                }
            } catch (RestException e) {
                // RestExceptions from link resolution, conversion, connector pushes or compare
                // handling become an audited 400.
                return (ResponseEntity<Object>) handleRestUpdateException(startTime, e, request);
            }
        } catch (Exception e) {
            // Any other exception gives a 500 with the exception object as the body, and is
            // audited as a failed modify.
            log.error("Unexpected error during submission restart", e);
            CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),
                "Modify CDL Job", "CDCJobDefinitionResource"
                , e.getMessage());
            return new ResponseEntity<Object>(e, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Compares with equals against the body value, so a missing key (null) or a change in letter
     * case also counts as a rename and yields code 103 naming the key.
     */
    private void validateIfLinkNameIsSameAsMetatada(CdcConnection oldConnection,
                                                    Map<String, Object> cdcJobParameters, String sourceConnectorName) {
        if (!oldConnection.getName().equals(cdcJobParameters.get(sourceConnectorName))) {
            log.info("Changing Link name is not allowed.");
            throw new ParameterException(103, sourceConnectorName);
        }
    }

    /**
     * Handle data compare job update
     *
     * @param dcJobCompareDefinitionManagement dcJobCompareDefinitionManagement
     * @param newJobDefinition newJobDefinition
     * @param oldJobDefinition oldJobDefinition
     * @param jobName jobName
     * @param cdcJobParameters cdcJobParameters
     * @param startTime startTime
     * @param request request
     * @param dcJobCompareDefinitions dcJobCompareDefinitions
     */
    public void handleDataCompareUpdate(DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement,
                                        CdcJobDefinition newJobDefinition,
                            CdcJobDefinition oldJobDefinition, String jobName, Map<String, Object> cdcJobParameters,
                            long startTime, HttpServletRequest request,
                            List<DcJobCompareDefinition> dcJobCompareDefinitions) {
        // Deletes every stored compare row, then saves one new row per compare-pair entry of the
        // request, all under the old definition id. For example, three stored rows and two pairs
        // in the body give three deletes and two saves. Shared compare values are taken from
        // newJobDefinition.
        for (DcJobCompareDefinition dcJobCompareDefinition : dcJobCompareDefinitions) {
            dcJobCompareDefinitionManagement.deleteJobDefinition(dcJobCompareDefinition);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> value =
            (Map<String, Object>) cdcJobParameters.get("job-config-values");
        // Same cast as in create: compare-pair must be an array of string-valued objects.
        List<Map<String, String>> comparePairMapList =
            (ArrayList<Map<String, String>>) value.get("compare-pair");
        for (Map<String, String> comparePairMap: comparePairMapList) {
            DcJobCompareDefinition dcJobCompareDefinition = new DcJobCompareDefinition();
            dcJobCompareDefinition.setJobDefinitionId(String.valueOf(oldJobDefinition.getId()));
            dcJobCompareDefinition = EntityConvertor
                .updateCompareDefinitionValues(newJobDefinition, dcJobCompareDefinition, cdcJobParameters);
            EntityConvertor.setComparePairProperties(dcJobCompareDefinition, comparePairMap);
            dcJobCompareDefinitionManagement.saveJobDefinition(dcJobCompareDefinition);
        }
    }

    /**
     * Handle exception on  for job definition update : Invalid json request
     *
     * @param startTime startTime
     * @param e e
     * @param request request
     * @return Response object
     */
    public ResponseEntity<Object> handleValidationFailedException(long startTime, RestException e,
                                                                  HttpServletRequest request) {
        // Update-path counterpart of handleValidationException: audits "Modify CDL Job" and
        // answers 400 with the exception's own code.
        log.error("Validation failed during job definition update {}", e.toString());
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Modify CDL Job",
            "CDCJobDefinitionResource", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(e.getCode(),
            e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Kafka connector Exceptions during job Update
     *
     * @param e
     * @param startTime
     * @param request
     * @return Response object
     */
    public Object handleRestUpdateException(long startTime, RestException e, HttpServletRequest request) {
        // Same response shape as handleValidationFailedException; used for RestExceptions raised
        // after authorization.
        log.error("Exception during job definition update {}", e.toString());
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
            RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request),"Modify CDL Job",
            "CDCJobDefinitionResource", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(e.getCode(),
            e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
    }


    /**
     * Validates both connections. If the job's latest execution exists and its status is not
     * STOPPED (compared ignoring case), it also pushes rebuilt configs to the source and target
     * connectors. A link whose enable field is not exactly the string "true" fails with
     * EntityException 201 or 202, while a link that does not exist fails earlier, inside
     * getConnectionData, with code 108 or 109. With no execution, or a stopped one, nothing is
     * sent.
     */
    private void jobUpdateConfigApi(CdcJobDefinition newJobDefinition, String jobName) {
        CdcJobExecution cdcJobExecution = jobExecutionManagement.getLatestJobExecution(jobName);
        CdcConnection sourceConnection = getConnectionData(newJobDefinition.getSourceConnectorId(),
            jobExecutionManagement, newJobDefinition.getName(), "SOURCE");
        if (sourceConnection != null && "true".equals(sourceConnection.getEnable())) {
            CdcConnection targetConnection = getConnectionData(newJobDefinition.getTargetConnectorId(),
                jobExecutionManagement, newJobDefinition.getName(), "TARGET");
            if (targetConnection != null && "true".equals(targetConnection.getEnable())) {
                if (cdcJobExecution != null && !ApplicationStatus.STOPPED.getStatus().equalsIgnoreCase(cdcJobExecution.getStatus())) {
                    // The boolean selects the source (true) or target (false) connector name
                    // recorded for this execution.
                    String sourceConnectorName = jobExecutionMetricsManagement
                        .getSourceConnectorName(jobName, String.valueOf(cdcJobExecution.getId()), true);
                    String targetConnectorName = jobExecutionMetricsManagement
                        .getSourceConnectorName(jobName, String.valueOf(cdcJobExecution.getId()), false);
                    String parsedSourceConnectorConfig = parseConfig(sourceConnection, newJobDefinition, cdcJobExecution,
                        sourceConnectorName, "SOURCE");
                    String parsedTargetConnectorConfig = parseConfig(targetConnection, newJobDefinition, cdcJobExecution,
                        targetConnectorName, "TARGET");
                    // parseConfig returns null for kafka-type links, so that side is not sent; the
                    // success log below is written whether or not a push was made.
                    if (parsedSourceConnectorConfig != null) {
                        updateConfig(sourceConnectorName, parsedSourceConnectorConfig);
                    }
                    log.info("update Source connector Config success");
                    if (parsedTargetConnectorConfig != null) {
                        updateConfig(targetConnectorName, parsedTargetConnectorConfig);
                    }
                    log.info("update target connector Config success");
                }
            } else {
                log.error("Could not get target connection.");
                throw new EntityException(202, newJobDefinition
                    .getTargetConnectorId().toString());
            }
        } else {
            log.error("Could not get Source connection.");
            throw new EntityException(201, newJobDefinition
                .getSourceConnectorId().toString());
        }
    }

    /**
     * Variant for jobs where JobControllerUtils.isHudiEnabled is true: only the source connection
     * is checked and pushed, and the job's execution environment must exist or EntityException 307
     * is thrown. Pushes happen under the same latest-execution condition as in jobUpdateConfigApi.
     */
    private void jobUpdateConfigApiForApp(CdcJobDefinition newJobDefinition, String jobName) {
        CdcJobExecution cdcJobExecution = jobExecutionManagement.getLatestJobExecution(jobName);
        CdcConnection sourceConnection = getConnectionData(newJobDefinition.getSourceConnectorId(),
            jobExecutionManagement, newJobDefinition.getName(), "SOURCE");
        if (sourceConnection != null && "true".equals(sourceConnection.getEnable())) {
            // Unboxed into an int for the lookup; the error message below reads the boxed value
            // again.
            int executionEnvId = newJobDefinition.getExecutionEnvironmentId();
            CdcExecutionEnv executionEnv =  jobExecutionManagement.getExecutionEnvironment(executionEnvId);
            if (executionEnv == null) {
                log.error("Could not get Execution Environment.");
                throw new EntityException(307, newJobDefinition
                    .getExecutionEnvironmentId().toString());
            }

            if (cdcJobExecution != null && !ApplicationStatus.STOPPED.getStatus()
                .equalsIgnoreCase(cdcJobExecution.getStatus())) {
                String sourceConnectorName = jobExecutionMetricsManagement
                    .getSourceConnectorName(jobName, String.valueOf(cdcJobExecution.getId()), true);
                String parsedSourceConnectorConfig = parseConfig(sourceConnection, newJobDefinition, cdcJobExecution,
                    sourceConnectorName, "SOURCE");
                if (parsedSourceConnectorConfig != null) {
                    updateConfig(sourceConnectorName, parsedSourceConnectorConfig);
                }
                log.info("update Source connector Config success");
            }

        } else {
            log.error("Could not get Source connection.");
            throw new EntityException(201, newJobDefinition
                .getSourceConnectorId().toString());
        }
    }

    /**
     * Builds the body of a connector config update; kafka-type links get null, meaning no update.
     * Otherwise JobControllerUtils merges the connection properties, the job's decrypted source or
     * target properties, the job-wide properties and three id entries. The result is encrypted and
     * then marked with encrypted.sensitive.data.enable.
     */
    private String parseConfig(CdcConnection connection, CdcJobDefinition jobDefinition,
                               CdcJobExecution jobExecution, String connectorName, String type) {
        if (isKafkaTypeLink(connection)) {
            return null;
        }
        // Ids are added as strings: connection 4, definition 12 and execution 37 give "4", "12"
        // and "37".
        Map<String, String> jobIdentifiersMap = new HashMap<>();
        jobIdentifiersMap.put("connection.id", String.valueOf(connection.getId()));
        jobIdentifiersMap.put("job.definition.id", String.valueOf
            (jobDefinition.getId()));
        jobIdentifiersMap.put("job.submission.id", String.valueOf
            (jobExecution.getId()));
        String requestBody;
        // Any type other than "SOURCE" is treated as the target side.
        if ("SOURCE".equals(type)) {
            requestBody = JobControllerUtils
                .getUpdateConfigJson(connection.getProperties(), jobDefinition.getDecryptedSourceProperties(),
                    jobDefinition.getProperties(), jobIdentifiersMap);
        } else {
            requestBody = JobControllerUtils
                .getUpdateConfigJson(connection.getProperties(), jobDefinition.getDecryptedTargetProperties(),
                    jobDefinition.getProperties(), jobIdentifiersMap);
        }
        CrypterUtils crypterUtils = new CrypterUtils();
        // The output of encryptData is parsed as a JSON object in the next step, so it must still
        // be JSON object text.
        String encryptedRequestBody = crypterUtils.encryptData(requestBody);
        encryptedRequestBody = addEncryptSensitiveDataEnableProperty(encryptedRequestBody);
        return encryptedRequestBody;
    }

    /**
     * Parses the body with org.json and sets the flag as the string "true", replacing any earlier
     * value of that key; text that is not a JSON object makes the JSONObject constructor throw a
     * JSONException.
     */
    private String addEncryptSensitiveDataEnableProperty(String encryptedRequestBody) {
        JSONObject requestjson = new JSONObject(encryptedRequestBody);
        requestjson.put("encrypted.sensitive.data.enable", "true");
        return requestjson.toString();
    }

    /**
     * Sends a PUT with the prepared body to the connector config endpoint through RestClient. The
     * connector name replaces $CONNECTOR, so "src-1" gives "/connectors/src-1/config". Failures
     * are reported as EntityException 304 naming the connector.
     */
    private void updateConfig(String connectorName, String parsedTConnectorConfig) {
        String updateConfigPath = "/connectors/$CONNECTOR/config".replace("$CONNECTOR",
            connectorName);
        // Send the request and fail unless the connector answers with 200 OK
        while (true) {
            Response response = RestClient.doRequest(updateConfigPath, parsedTConnectorConfig, "PUT");
            // The body is read before the status is checked, and it must parse as a JSON object
            // even when the call failed.
            String responseBody = response.readEntity(String.class);
            // The body is sanitized into well-formed JSON before parsing, and the parsed map is
            // discarded, so parsing serves only as a check. Because this check comes first, a
            // non-JSON error body fails here rather than at the status check, with the same code
            // 304.
            String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
            try {
                CommonConstants.JSON_MAPPER.readValue(sanitizedResponseBody, new TypeReference<Map<String,
                    Object>>(){});
            } catch (IOException ioException) {
                log.error("Could not read JSON response {}", responseBody, ioException);
                throw new EntityException(304,
                    "updating config of connector " + connectorName);
            }
            // Only status 200 counts as success; a 201 or 204 also fails with code 304.
            if (response.getStatus() != HttpStatus.OK.value()) {
                log.error("Could not update connector config, status {}", response.getStatus());
                throw new EntityException(304,
                    "updating config of connector " + connectorName);
            }
            break;
        }
    }

    /**
     * Loads a connection by id. A missing one gives ParameterException 108 for "SOURCE" and 109
     * for any other type, each naming the job. Persistence errors become EntityException 201 with
     * the job name, whatever the type.
     */
    private CdcConnection getConnectionData(Integer connectionId,
                                            JobExecutionManagement jobExecutionManagement, String jobName,
                                            String type) {
        try {
            CdcConnection cdcConnection = jobExecutionManagement.getConnection(connectionId);
            if (cdcConnection == null) {
                if ("SOURCE".equals(type)) {
                    throw new ParameterException(108, jobName);
                } else {
                    throw new ParameterException(109, jobName);
                }
            }
            return cdcConnection;
        } catch (EclipseLinkException e) {
            log.error("Exception during job definition update {}", e.toString());
            throw new EntityException(201, jobName);
        }
    }

    /**
     * Exact, case-sensitive match on the stored type, so "Kafka" is not treated as a kafka link.
     */
    private boolean isKafkaTypeLink(CdcConnection connection) {
        return "kafka".equals(connection.getType());
    }

    /**
     * Builds a 400 with code 101 that carries the stack trace of the given exception rather than
     * its own.
     */
    private ResponseEntity<Object> handleBadRequest(Exception e) {
        ParameterException exception =  new ParameterException(101);
        exception.setStackTrace(e.getStackTrace());
        log.info("Invalid JSON input {}", exception.toString());
        return new ResponseEntity<>(new ErrorResponse(exception.getCode(),
            exception.getMessage(), exception.getTrace()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Applies DefinitionValidator.validateProperties to the built entity on both the create and
     * the update path.
     */
    private void processCommonJobConfigs(CdcJobDefinition jobDefinition) {
        DefinitionValidator.validateProperties(jobDefinition);
    }

    /**
     * API for job definition deletion
     *
     * @param jobName - job name
     * @return Response object
     */
    @DeleteMapping(value = UPDATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> deleteJobDefinition(@PathVariable("jobName") String jobName) {
        long startTime = System.currentTimeMillis();
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        try {
            try {
                // A missing definition gets an audited 400 with code 104.
                CdcJobDefinition oldJobDefinition = jobDefinitionManagement.getDefinition(jobName);
                if (oldJobDefinition == null) {
                    log.error("Definition does not exist for delete {}", jobName);
                    RestException e = new ParameterException(104, jobName);
                    CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                        "CDCJobDefinitionResource", e.getMessage());
                    return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                        e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
                }

                // Deletion is authorized as Operation.DELETE, with the stored creator as owner.
                if (authorizeService.authorize(request,
                        new CDLResource(ResourceType.JOB, jobName, oldJobDefinition.getCreateUser()), Operation.DELETE)) {
                    // A job whose latest execution is neither STOPPED nor COMPLETED cannot be
                    // deleted. The BadRequestException is caught below and answered with a
                    // plain-text 400; for job orders that is "cdl.error.message: Unable to delete
                    // CDL Job, {orders} is not stopped".
                    if (jobIsExecuting(jobName)) {
                        log.error("Error deleting CDL Job, first stop CDL Job {} then delete", jobName);
                        throw new BadRequestException("{" + jobName + "} is not stopped");
                    }

                    // Compare rows are deleted before the definition they point to; a null row
                    // list stops with a 400 before anything is removed.
                    if (oldJobDefinition.getJobType().equals(DATA_COMPARE_JOB)) {
                        try (DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement
                            = new DcJobCompareDefinitionManagement()) {
                        List<DcJobCompareDefinition> dcJobCompareDefinitions = dcJobCompareDefinitionManagement
                            .getDcJobCompareDefinitions(oldJobDefinition.getId(), "", "");
                        if(dcJobCompareDefinitions == null) {
                            log.error("Compare Definition does not exist for delete {}", jobName);
                            RestException e = new ParameterException(104, jobName);
                            CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                                RequestUtil.getClientIp(request),
                                RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                                "CDCJobDefinitionResource", e.getMessage());
                            return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                                e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
                        }
                        for (DcJobCompareDefinition dcJobCompareDefinition : dcJobCompareDefinitions) {
                            dcJobCompareDefinitionManagement.deleteJobDefinition(dcJobCompareDefinition);
                        }
                        }
                    }
                    // Removes the definition only after its compare rows are gone, then audits
                    // success.
                    jobDefinitionManagement.deleteJobDefinition(oldJobDefinition);
                    CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                        "CDCJobDefinitionResource");
                    // The success body is a one-entry map keyed cdl.success.message.
                    Map<String, String> responseMap = new HashMap<>();
                    responseMap.put("cdl.success.message", jobName + " deleted successfully!");
                    return new ResponseEntity<>(responseMap, HttpStatus.OK);
                } else {
                    RestException exception = new ParameterException(403, jobName);
                    CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                        "CDCJobDefinitionResource", exception.getMessage());
                    return new ResponseEntity<>(new ErrorResponse(exception.getCode(),
                        exception.getMessage(), exception.getTrace()), HttpStatus.FORBIDDEN);
                }
            } catch (RestException e) {
                // RestExceptions get an ErrorResponse body, while the BadRequestException case
                // below gets a plain string body; both are 400.
                log.error("Exception during job definition delete {}", e.toString());
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                    "CDCJobDefinitionResource", e.getMessage());
                return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                    e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
            } catch (BadRequestException e) {
                log.error("Exception during job definition delete {}", e.toString());
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                    RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                    "CDCJobDefinitionResource", e.getMessage());
                return new ResponseEntity<>("cdl.error.message" +
                    ": Unable to delete CDL Job, " + e.getMessage(), HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            // Exceptions raised by jobIsExecuting, such as the one for a null execution list, end
            // here with a 500.
            log.error("Unexpected error during submission restart", e);
            CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(), RequestUtil.getClientIp(request),
                RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete CDL Job",
                "CDCJobDefinitionResource", e.getMessage());
            return new ResponseEntity<Object>(e, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks only at the first execution returned: it counts as running unless its status equals
     * STOPPED or COMPLETED exactly, with case. An empty list gives false, so a job that never ran
     * can be deleted, while a latest status of RUNNING gives true.
     */
    private boolean jobIsExecuting(String jobName) throws Exception {
        boolean jobIsRunning = false;
        List<ExecutionResponse> executionResponses = getJobExecutions(jobName);
        // Executions come newest first: the latest one tells whether the job still runs.
        for (ExecutionResponse executionResponse : executionResponses) {
            jobIsRunning = !(executionResponse.getStatus().equals(ApplicationStatus.STOPPED.getStatus()) ||
                executionResponse.getStatus().equals(ApplicationStatus.COMPLETED.getStatus()));
            break;
        }
        return jobIsRunning;
    }

    /**
     * Maps every execution of the job to an ExecutionResponse, keeping the order returned by
     * getAllExecutions.
     */
    private List<ExecutionResponse> getJobExecutions(final String jobName) throws Exception {
        try {
            List<CdcJobExecution> executions = jobExecutionManagement.getAllExecutions(jobName);
            // A null list raises a plain Exception, which the catch(Exception) below then wraps
            // once more.
            if (executions == null) {
                throw new Exception("Job execution is null.");
            }
            return executions
                .stream()
                .map(ExecutionResponse::getInstance)
                .collect(Collectors.toList());
        } catch (RestException restException) {
            // RestExceptions are rethrown unchanged; any other exception is wrapped in a new
            // Exception with it as the cause.
            log.error("Error during retrieval of job submissions for jobName {}", jobName);
            throw restException;
        } catch (Exception e) {
            log.error("Unexpected error during retrieval of job submissions for jobName {}", jobName);
            throw new Exception(e);
        }
    }

    /**
     * API for job definition retrieval
     * Limitation : Part Of Job name is Special characters not acceptable
     *
     * @param jobName Part of job name. If user gives input as "The part defines that all jobs"
     *                GET API will not find results
     * @return JSON of job names
     */
    @ResponseBody
    @GetMapping(value = UPDATE_PATH)
    public ResponseEntity<Object> getJobDefinitions(@PathVariable("jobName") String jobName) {
        // Same path-name check as the update handler, run outside the try blocks.
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("jobName", jobName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        try {
            try (JobDefinitionManagement jobDefinitionManagement = new JobDefinitionManagement()) {
                HttpServletRequest request =
                    ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
                // Fetches matching definitions with the other filters empty and the last flag
                // false, then keeps only those the caller may GET, in the order returned.
                List<CdcJobDefinition> cdcJobDefinitionList =
                    jobDefinitionManagement.getJobDefinitions(jobName, "", "", "", false)
                        .stream()
                        .filter(definition -> authorizeService.authorize(request,
                            new CDLResource(ResourceType.JOB, definition.getName(), definition.getCreateUser()),
                            Operation.GET))
                        .collect(Collectors.toList());
                // Not paged: total and page size are both the number kept after authorization, and
                // the page number is "0". For example, 5 matches with 3 authorized give total 3
                // and page size "3".
                return new ResponseEntity<>(new PagedJobDefinitionsResponse<>(cdcJobDefinitionList.size(),
                    cdcJobDefinitionList, ZERO, Integer.toString(cdcJobDefinitionList.size())), HttpStatus.OK);
            }
        } catch (RestException e) {
            // RestExceptions give a 400; nothing in this handler is audit logged.
            return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            log.error("Unexpected error during submission restart", e);
            return new ResponseEntity<Object>(e, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * API for job compare definition response
     * Limitation : Part Of Job name is Special characters not acceptable
     *
     * @param jobName Part of job name. If user gives input as "The part defines that all jobs"
     *                GET API will not find results
     * @return JSON of job Pair information
     */
    @ResponseBody
    @GetMapping(value = DC_JOB_UPDATE_PATH)
    public ResponseEntity<Object> getDcJobCompareDefinitions(@PathVariable("jobName") String jobName) {
        // Same path-name check as the other single-job handlers.
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("jobName", jobName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        try {
            CdcJobDefinition cdcJobDefinition;
            // This manager is closed before authorization and the compare-row lookup run.
            try (JobDefinitionManagement definitionManagement = new JobDefinitionManagement()) {
                cdcJobDefinition = definitionManagement.getDefinition(jobName);
            }
            // A missing job gets code 104 and an unauthorized caller gets 403; neither case is
            // audit logged.
            if (cdcJobDefinition == null) {
                RestException exception = new ParameterException(104, jobName);
                log.error("Job does not exist. Job Name : {}", jobName);
                return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(),
                    exception.getTrace()), HttpStatus.BAD_REQUEST);
            }
            HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
            if (!authorizeService.authorize(request,
                    new CDLResource(ResourceType.JOB, jobName, cdcJobDefinition.getCreateUser()), Operation.GET)) {
                RestException exception = new ParameterException(403, jobName);
                return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(),
                        exception.getTrace()), HttpStatus.FORBIDDEN);
            }
            try (DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement
                    = new DcJobCompareDefinitionManagement()) {
                // Rows are looked up by the definition id with empty strings for the other two
                // arguments; the response reports their count as both total and page size, on page
                // "0".
                List<DcJobCompareDefinition> cdcJobDefinitionList = dcJobCompareDefinitionManagement
                    .getDcJobCompareDefinitions(cdcJobDefinition.getId(), "", "");
                return new ResponseEntity<>(new PagedDcJobCompareDefinitionResponse(cdcJobDefinitionList.size(),
                        cdcJobDefinitionList, ZERO, Integer.toString(cdcJobDefinitionList.size())), HttpStatus.OK);
            } catch (RestException e) {
                return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                        e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            log.error("Unexpected error during submission restart", e);
            return new ResponseEntity<Object>(e, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Retrieves a job definition based on provided parameters.
     *
     * @param customQuery The custom query parameters for filtering the job definition.
     * @return The response entity containing the job definition or an error response.
     */
    @ResponseBody
    @GetMapping(value = CREATE_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getJobDefinition(@LinkJobURLParameters @RequestParam Map<String, String> customQuery) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        try {
            // Every filter defaults to an empty string when its key is absent, and getJobLists
            // receives it as is.
            String pageNo = customQuery.getOrDefault(PAGE_NO, "");
            String pageSize = customQuery.getOrDefault(PAGE_SIZE, "");
            String linkType = customQuery.getOrDefault(JOB_TYPE, "");
            String jobName = customQuery.getOrDefault(JOB_NAME, "");
            String status = customQuery.getOrDefault(JOB_STATUS, "");
            String id = customQuery.getOrDefault(JOB_ID, "");
            int totalSize = 0;
            try {
                // Paging needs both page_no and page_size. When both are given, an extra query
                // without paging arguments counts all matching rows; for example, 23 rows overall
                // with page_size 10 give totalSize 23 even if the current page holds 3.
                if (!pageNo.equals("") && !pageSize.equals("")) {
                    List<Map<String, Object>> dbRs = jobDefinitionManagement.getJobLists(
                            jobName, linkType, "", "", status, id);
                    totalSize = dbRs.size();
                }
                // The query that fills the page; without the paging keys it returns every match.
                List<Map<String, Object>> dbRs = jobDefinitionManagement.getJobLists(jobName, linkType,
                        pageNo, pageSize, status, id);
                // Rows become JobView objects with link names and types attached, and rows the
                // caller may not GET are then dropped; the counts below come from the database
                // rows.
                List<JobView> finalResult = filterJobView(convertToJobView(dbRs), request);
                // page_no is reported as "0" when the query has none.
                pageNo = customQuery.getOrDefault(PAGE_NO, ZERO);
                // The page_size reported is the smaller of the requested size and the rows
                // returned, so requesting 10 with 3 rows left reports "3"; without page_size it is
                // the row count.
                pageSize = customQuery.containsKey(PAGE_SIZE) ? Integer.toString(Math.min(Integer.parseInt(pageSize), dbRs.size())) :
                        Integer.toString(dbRs.size());
                // Total is totalSize when the count query ran, or the row count otherwise, since
                // totalSize stays 0 without paging.
                return new ResponseEntity<>(new PagedJobDefinitionsResponse<>(Math.max(totalSize, dbRs.size()),
                        finalResult, pageNo, pageSize), HttpStatus.OK);
            } catch (RestException e) {
                return new ResponseEntity<>(new ErrorResponse(e.getCode(),
                        e.getMessage(), e.getTrace()), HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            log.error("Unexpected error during get job list", e);
            return new ResponseEntity<Object>(e, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * API for job detail retrieval
     *
     * @param jobName - job name
     * @return JSON of job detail information
     */
    @GetMapping(value = "/" + JOB_PATH + "/detail",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getJobDetailInfo(@RequestParam("name") String jobName) {
        // This handler has no try block, so exceptions from its lookups propagate to Spring's
        // error handling.
        CdcJobDefinition jobDefinition = jobDefinitionManagement.getDefinition(jobName);
        // Code 104 for a missing job and 403 for an unauthorized caller; neither is audit logged.
        if (null == jobDefinition) {
            RestException exception = new ParameterException(104, jobName);
            log.error("Job does not exist. Job Name : {}", jobName);
            return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(),
                exception.getTrace()), HttpStatus.BAD_REQUEST);
        }
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        if (!authorizeService.authorize(request,
                new CDLResource(ResourceType.JOB, jobName, jobDefinition.getCreateUser()), Operation.GET)) {
            RestException exception = new ParameterException(403, jobName);
            return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(),
                    exception.getTrace()), HttpStatus.FORBIDDEN);
        }
        JobDetailView jobDetailView = new JobDetailView(jobDefinition);
        // Both link ids go into one set, so a single batch lookup fetches the two connections.
        Set<Integer> ids = new HashSet<>();
        ids.add(jobDefinition.getSourceConnectorId());
        ids.add(jobDefinition.getTargetConnectorId());
        List<CdcConnection> cdcConnections = connectionManagement.getConnection(ids);
        // A result with fewer than two connections gives a 400 with code 106.
        if (CollectionUtils.isEmpty(cdcConnections) || cdcConnections.size() < 2) {
            RestException exception = new ParameterException(106, jobName);
            log.error("CDC Connection does not exist. Job Name : {}", jobName);
            return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception
                .getMessage(), exception.getTrace()), HttpStatus.BAD_REQUEST);
        }
        // Indexed by id so the source and target types can be picked by their connector ids.
        Map<Integer, CdcConnection> connectionMap = cdcConnections.stream().collect(Collectors.toMap
            (CdcConnection::getId, y -> y));
        jobDetailView.setSourceType(connectionMap.get(jobDefinition.getSourceConnectorId()).getType());
        jobDetailView.setTargetType(connectionMap.get(jobDefinition.getTargetConnectorId()).getType());
        // Job-wide properties are attached only when neither end is a kafka link; in that same
        // case convertToJobView shows a kafka hop between source and target.
        if (!"kafka".equals(jobDetailView.getTargetType())
            && !"kafka".equals(jobDetailView.getSourceType())) {
            jobDetailView.setKafkaProperties(jobDefinition.getProperties());
        }
        // A job that never ran returns the view without execution fields.
        CdcJobExecution execution = jobExecutionManagement.getLatestJobExecution(jobName);
        if (execution == null) {
            return new ResponseEntity<>(jobDetailView, HttpStatus.OK);
        }
        int submissionId = execution.getId();
        jobDetailView.setSubmissionId(submissionId);
        // The tracking URL comes from YarnClientUtil and is set only when an application id is
        // recorded.
        if (null != execution.getAppId()) {
            String appTrackingUrl = YarnClientUtil.getTrackUrl(execution.getAppId());
            jobDetailView.setAppTrackingUrl(appTrackingUrl);
        }
        // Lag is read only for RUNNING or PARTIAL executions, compared case-sensitively.
        if (!execution.getStatus().equals(ApplicationStatus.RUNNING.getStatus()) &&
            !execution.getStatus().equals(ApplicationStatus.PARTIAL.getStatus())) {
            return new ResponseEntity<>(jobDetailView, HttpStatus.OK);
        }
        // The heartbeat is looked up by job name and execution id. Each lag is shown in
        // milliseconds, so 250 becomes "250ms", and a null lag leaves that field unset.
        Heartbeat heartbeat = heartbeatDBUtil.getHeartbeat(jobName, submissionId);
        if (null != heartbeat) {
            Integer sourceTimeLag = heartbeat.getSrcKafkaLag();
            Integer sinkTimeLag = heartbeat.getKafkaTargetLag();
            if (sourceTimeLag != null) {
                jobDetailView.setSourceToKafkaTimeLag(sourceTimeLag + "ms");
            }
            if (sinkTimeLag != null) {
                jobDetailView.setKafkaToTargetTimeLag(sinkTimeLag + "ms");
            }
        }
        return new ResponseEntity<>(jobDetailView, HttpStatus.OK);
    }

    /**
     * Checks whether the given topics are already used by another job.
     *
     * @return The check result message or an error response
     */
    @GetMapping(value = "/" + JOB_PATH + "/validateTopic", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> validateTopic(@RequestParam("topicName") String topicName,
                                                @RequestParam("jobName") String jobName) {
        // Starts as the success message and is replaced by a conflict or error message.
        String msg = "Check success";
        try {
            // Loads every definition with all filters empty, so the requested topics are compared
            // against each other stored job.
            List<CdcJobDefinition> jobDefinitions = jobDefinitionManagement.getJobDefinitions("", "", "", "", false);
            // Jobs are empty, no duplicate topics, skip..
            if (CollectionUtils.isEmpty(jobDefinitions)) {
                Map<String, Object> map = new HashMap<>();
                map.put("msg", msg);
                return new ResponseEntity<>(map, HttpStatus.OK);
            }
            // These checks come after the empty-list shortcut, so when no jobs are stored even
            // empty parameters pass.
            if (StringUtils.isEmpty(topicName)) {
                throw new ParameterException(103, "Parameter topicName is null");
            }
            if (StringUtils.isEmpty(jobName)) {
                throw new ParameterException(103, "Parameter jobName is null");
            }
            // Topics are split on commas without trimming: "t1, t2" yields "t1" and " t2", and "
            // t2" does not match a stored "t2".
            String[] newTopics = topicName.split(",");
            for (CdcJobDefinition job : jobDefinitions) {
                if (job.getName().equals(jobName)) {
                    // skip current job
                    continue;
                }
                // verify duplicates
                Set<String> rs = validateTopics(newTopics, job);
                // The first other job holding any requested topic ends the loop with code 311 and
                // a 400 naming the clashing topics and that job.
                if (!CollectionUtils.isEmpty(rs)) {
                    msg = "Topic " + rs + " already used by job " + job.getName();
                    return new ResponseEntity<>(new ErrorResponse(311, msg, null),
                            HttpStatus.BAD_REQUEST);
                }
            }
        } catch (Exception e) {
            // Parameter errors, JSON parse failures from validateTopics and any other exception
            // end here with a 500 and a fixed message.
            msg = "There is a exception while check topic!";
            log.error(msg, e);
            return new ResponseEntity<>(
                    new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg, ""),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("msg", msg);
        return new ResponseEntity<>(map, HttpStatus.OK);
    }

    /**
     * Collects the topics the given job already uses and returns those that also appear in topics.
     * Both stored property strings are JSON objects with an "inputs" list of name/value entries.
     * Topic names come from the TopicTableMappingBO array under topic.table.mapping in the source
     * properties, plus any global.topic entries in the job-wide properties. For example, mapping
     * topics t1 and t2 plus global.topic t3, checked against t2 and t4, return {t2}.
     */
    private Set<String> validateTopics(String[] topics, CdcJobDefinition jobDefinition)
        throws JsonProcessingException {

        String sourcePropertiesJson = jobDefinition.getSourceProperties();
        String globalPropertiesJson = jobDefinition.getProperties();
        String configNameKey = "name";
        String configValueKey = "value";
        // Sanitized before parsing so the stored text is turned into valid JSON; a parse error is
        // thrown to the caller as JsonProcessingException.
        Map<String, List<Map<String, String>>> temp = objectMapper.readValue(JsonSanitizer.sanitize(sourcePropertiesJson),
            new TypeReference<Map<String, List<Map<String, String>>>>(){});

        List<Map<String, String>> lists = temp.get("inputs");
        Set<String> existsTopics = new HashSet<>();
        for (Map<String, String> map : lists) {
            String key = map.get(configNameKey);
            String value = map.get(configValueKey);
            if ("topic.table.mapping".equals(key)) {
                List<TopicTableMappingBO> topicTableMappingBOS = objectMapper
                    .readValue(JsonSanitizer.sanitize(value), new TypeReference<List<TopicTableMappingBO>>(){});
                // The mapping's topic names form the starting set; repeated names collapse in the
                // Set.
                existsTopics = topicTableMappingBOS
                    .stream().map(TopicTableMappingBO::getTopicName).collect(Collectors.toSet());
            }
        }

        temp = objectMapper
            .readValue(JsonSanitizer.sanitize(globalPropertiesJson), new TypeReference<Map<String, List<Map<String,
                String>>>>(){});
        lists = temp.get("inputs");
        for (Map<String, String> map : lists) {
            String key = map.get(configNameKey);
            String value = map.get(configValueKey);
            // Each global.topic entry adds its one value to the set.
            if ("global.topic".equals(key)) {
                existsTopics.add(value);
            }
        }
        // This is the intersection, in HashSet order, so only requested topics already in use are
        // returned.
        Set<String> rs = new HashSet<>();
        for (String topic : topics) {
            if (existsTopics.contains(topic)) {
                rs.add(topic);
            }
        }
        return rs;
    }

    /**
     * Resolves link names and execution environments into ids inside the request map. Each link
     * name present is looked up, checked by DefinitionValidator.validateLink and stored back as
     * from-link-id or to-link-id. Any failure becomes EntityException 201 (source) or 202 (target)
     * naming the link. For data-compare jobs addHiveEnvInJobConfigs may set execution-env-id, and
     * if JobControllerUtils.isHudiEnabled passes, execution.env is resolved into the same key, the
     * later write winning.
     */
    private void processSourceDestination(JobDefinitionManagement jobDefinitionManagement,
                                          Map<String, Object> cdcJobParameters) {
        String jobType = cdcJobParameters.get("job_type").toString();
        // The source part runs only when from-link-name is present; otherwise from-link-id stays
        // unset.
        if (cdcJobParameters.containsKey("from-link-name")) {
            String fromLinkName = cdcJobParameters.get("from-link-name").toString();
            try {
                CdcConnection sourceConnection = jobDefinitionManagement.getLink(fromLinkName);
                if (sourceConnection == null) {
                    log.error("from-link-name {} is invalid. Could not get Source Link.", fromLinkName);
                    throw new EntityException(201,
                        cdcJobParameters.get("from-link-name").toString());
                }
                cdcJobParameters.put("from-link-id", sourceConnection.getId());
                DefinitionValidator.validateLink(sourceConnection);
            } catch (RestException re) {
                // A RestException keeps its extra message when turned into the EntityException;
                // other exceptions keep only their stack trace.
                log.error("Link creation or validation failed with following exception: ", re);
                EntityException entityExcep = getEntityException(cdcJobParameters, 201, re);
                entityExcep.setExtraMessage(re.getExtraMessage());
                throw entityExcep;
            } catch (Exception e) {
                log.error("Processing source connection failed with following error: ", e);
                throw getEntityException(cdcJobParameters, 201, e);
            }
        }
        // Stays null when to-link-name is absent, which skips the data-compare environment step
        // below.
        String targetType = null;
        if (cdcJobParameters.containsKey("to-link-name")) {
            String toLinkName = cdcJobParameters.get("to-link-name").toString();
            try {
                CdcConnection targetConnection = jobDefinitionManagement.getLink(
                    cdcJobParameters.get("to-link-name").toString());
                if (targetConnection == null) {
                    log.error("to-link-name {} is invalid. Could not get Target Link.", toLinkName);
                    throw new EntityException(202,
                        cdcJobParameters.get("to-link-name").toString());
                }
                targetType = targetConnection.getType();
                cdcJobParameters.put("to-link-id", targetConnection.getId());
                DefinitionValidator.validateLink(targetConnection);
            }  catch (RestException re) {
                log.error("Link creation or validation failed with following exception: ", re);
                EntityException entityExcep = getEntityException(cdcJobParameters, 202, re);
                entityExcep.setExtraMessage(re.getExtraMessage());
                throw entityExcep;
            } catch (Exception e) {
                log.error("Processing target connection failed with following error: ", e);
                throw getEntityException(cdcJobParameters, 202, e);
            }
        }

        // Matched ignoring case here, unlike the equals checks elsewhere in this class.
        if (jobType.equalsIgnoreCase(DATA_COMPARE_JOB) && targetType != null) {
            addHiveEnvInJobConfigs(cdcJobParameters, targetType);
        }
        // Both casts expect the JSON objects that Jackson binds to maps; to-config-values must
        // hold an inputs list of name/value entries.
        boolean isHudiEnabled = JobControllerUtils.isHudiEnabled((Map<String, Object>)
                cdcJobParameters.get("job-config-values"));
        if (isHudiEnabled) {
            Map<String, Object> toConfigValues =
                    (Map<String, Object>) cdcJobParameters.get("to-config-values");
            List<Map<String, String>> inputs = (List<Map<String, String>>) toConfigValues.get("inputs");
            // Turns the name/value entries into a map so execution.env can be read by key.
            Map<String, String> inputsMap = EntityConvertor.getConfigMap(inputs);
            String executionEnvName = inputsMap.get("execution.env");
            try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {
                CdcExecutionEnv executionEnv =  executionEnvManagement.getExecutionEnv(executionEnvName);
                if (executionEnv == null) {
                    log.error("execution.env {} is invalid. Could not get Execution Environment in metadata.", executionEnvName);
                    throw new EntityException(307, executionEnvName);
                }
                cdcJobParameters.put("execution-env-id", executionEnv.getId());
            } catch (Exception e) {
                // Any failure in the lookup, including the EntityException thrown just above, is
                // rethrown as a new EntityException 307 naming the environment and carrying the
                // original stack trace.
                log.error("Job definition creation failed with following error: ", e);
                EntityException entityExcep = new EntityException(307,
                        executionEnvName);
                entityExcep.setStackTrace(e.getStackTrace());
                throw entityExcep;
            }
        }
    }

    /**
     * Runs only for targets of type "kafka" or "hudi": the to-config-values inputs must name
     * hive.execution.env, and that environment's id is stored as execution-env-id. Other target
     * types leave the map unchanged.
     */
    private void addHiveEnvInJobConfigs(Map<String, Object> cdcJobParameters, String targetType) {
        if (targetType.equals("kafka") || targetType.equals("hudi")) {
            Map<String, Object> toConfigValues = (Map<String, Object>)
                    cdcJobParameters.get("to-config-values");
            List<Map<String, String>> inputs = (List<Map<String, String>>) toConfigValues.get("inputs");
            Map<String, String> inputsMap = EntityConvertor.getConfigMap(inputs);
            // The missing-key error (code 102) is thrown outside the try below, so it reaches the
            // caller as is rather than as code 307.
            if (!inputsMap.containsKey("hive.execution.env")) {
                throw new ParameterException(102, "to-config-values",
                    "inputs->hive.execution.env");
            }
            String hiveExecEnvName = inputsMap.get("hive.execution.env");
            try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {
                CdcExecutionEnv hiveExecEnv =  executionEnvManagement.getExecutionEnv(hiveExecEnvName);
                if (hiveExecEnv == null) {
                    log.error("hive.execution.env {} is invalid. Could not get Execution Environment in metadata.",
                        hiveExecEnvName);
                    throw new EntityException(307, hiveExecEnvName);
                }
                cdcJobParameters.put("execution-env-id", hiveExecEnv.getId());
            } catch (Exception e) {
                // Lookup failures, including the null case above, become EntityException 307
                // naming the environment.
                log.error("Job definition creation failed with following error: ", e);
                EntityException entityExcep = new EntityException(307, hiveExecEnvName);
                entityExcep.setStackTrace(e.getStackTrace());
                throw entityExcep;
            }
        }
    }

    /**
     * Code 201 names from-link-name and any other code names to-link-name. The stack trace of the
     * cause is copied, but its message is not.
     */
    private EntityException getEntityException(Map<String, Object> cdcJobParameters, int errorCode, Exception e) {
        String linkName = (errorCode == 201)
            ? "from-link-name" : "to-link-name";
        EntityException entityExcep = new EntityException(errorCode,
            cdcJobParameters.get(linkName).toString());
        entityExcep.setStackTrace(e.getStackTrace());
        return entityExcep;
    }

    /**
     * Turns raw rows into JobView objects, fetches all their source and target connections in one
     * call, and fills in link names, types and a route description. For types x and y the route
     * reads "x ---> kafka ---> y" when neither end is kafka, and "kafka ---> y" when the source is
     * kafka.
     */
    private List<JobView> convertToJobView(List<Map<String, Object>> dbRs) {
        List<JobView> jobViews = dbRs.stream().map(JobView::new).collect(Collectors.toList());
        // A set, so links shared by several jobs are fetched once.
        Set<Integer> linkIds = new HashSet<>();
        jobViews.forEach(x -> {
            linkIds.add(x.getSourceConnectorId());
            linkIds.add(x.getTargetConnectorId());
        });
        List<CdcConnection> connections =  connectionManagement.getConnection(linkIds);
        //link name link type mapping
        Map<Integer, CdcConnection> linkMappings = connections.stream().collect(Collectors.toMap
            (CdcConnection::getId, y -> y));
        if (!CollectionUtils.isEmpty(jobViews)) {
            jobViews.forEach(x -> {
                CdcConnection source = linkMappings.get(x.getSourceConnectorId());
                CdcConnection target = linkMappings.get(x.getTargetConnectorId());
                // Both connections are needed; a view with either one missing is left without link
                // details.
                if (source != null && target != null) {
                    if (!"kafka".equals(source.getType()) && !"kafka".equals(target.getType())) {
                        x.setJobTypeDetail( source.getType() + " ---> kafka ---> " + target.getType());
                    } else {
                        x.setJobTypeDetail(source.getType() + " ---> " + target.getType());
                    }
                    x.setTargetLinkType(target.getType());
                    x.setTargetLinkName(target.getName());
                    x.setSourceLinkName(source.getName());
                    x.setSourceLinkType(source.getType());
                }
            });
        }
        return jobViews;
    }

    /**
     * Keeps, in their original order, the views the caller may GET, passing each job's creator as
     * owner.
     */
    private List<JobView> filterJobView(List<JobView> jobList, HttpServletRequest request) {
        List<JobView> result = new ArrayList<>();
        for (JobView job: jobList) {
            if (authorizeService.authorize(request,
                new CDLResource(ResourceType.JOB, job.getName(), job.getCreateUser()), Operation.GET)) {
                result.add(job);
            }
        }
        return result;
    }

}
