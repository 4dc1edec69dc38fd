/*
 * Serves job-submission execution logs over REST: one endpoint stores a log entry for a
 * submission, one returns a single entry, and one returns a page of entries. Each handler opens
 * its own JobExecutionErrorLogsManagement in try-with-resources, so that store is closed at the
 * end of every request. Input is checked first, by validateRequestBody for the POST body and by
 * EndpointInputValidator or StringUtils for path and query values. Failures inside a handler's try
 * block become ResponseEntity objects carrying an ErrorResponse, a message or the exception.
 * Checks placed before a try block throw out of the method instead.
 */
package com.huawei.cdc.service.job.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.jobexecutionerrorlogs.JobExecutionErrorLogsManagement;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.CdcJobExecutionLog;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.model.ExecutionLogResponse;
import com.huawei.cdc.service.job.model.PagedExecutionLogsResponse;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdc.service.validation.annotation.LinkJobURLParameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/api/v1/cdl")
public class CDCJobExecutionLogsResource
{
    public static final Logger log = LoggerFactory.getLogger(CDCJobExecutionLogsResource.class);

    private static final String SUBMISSION_ID = "submissionId";
    private static final String JOB_LOG_ID = "job-log-id";
    /**
     * CREATE_LOG_PATH and GET_JOB_LOGS_PATH are the same path, /submissions/{submissionId}/logs,
     * and only POST versus GET tells them apart.
     */
    private static final String CREATE_LOG_PATH = "/submissions/{" + SUBMISSION_ID + "}/logs";
    private static final String GET_JOB_LOG_PATH = 
        "/submissions/{" + SUBMISSION_ID + "}/logs/{" + JOB_LOG_ID + "}";
    private static final String GET_JOB_LOGS_PATH = "/submissions/{" + SUBMISSION_ID + "}/logs";

    /**
     * Creates a new log entry for a job execution
     *
     * @param submissionId the submission id
     * @param requestBody the request body
     * @return the response entity
     */
    @ResponseBody
    @PostMapping(CREATE_LOG_PATH)
    public ResponseEntity<Object> createLog(@PathVariable(SUBMISSION_ID) String submissionId,
                                            @RequestBody String requestBody)
    {
        // This check sits outside the try, so whatever it throws leaves the method instead of
        // becoming one of the responses built below.
        EndpointInputValidator.validateNumeric(SUBMISSION_ID, submissionId);
        // An empty body skips sanitizing, reaches readValue unchanged and fails there; any other
        // input is coerced by JsonSanitizer into well-formed JSON before parsing.
        String sanitizedRequestBody = requestBody.equals("") ? requestBody : JsonSanitizer.sanitize(requestBody);

        try {
        	Map<String,Object> logParameters;

        	try {
        		logParameters = CommonConstants.JSON_MAPPER.readValue(
        				sanitizedRequestBody,new TypeReference<Map<String,Object>>(){});
        	}catch(Exception e) {
        		// Any parse failure produces a 400 response built from a ParameterException with
        		// code 101. The exception is created only to supply code, message and trace and is
        		// never thrown.
        		ParameterException exception = new ParameterException(101);
        		log.info("Invalid JSON input {}", exception.toString());
				return new ResponseEntity<>(
						new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
						HttpStatus.BAD_REQUEST);
        	}

            // This runs inside the outer try, so a failed check ends in the catch at the bottom
            // and is answered with status 500 and the exception message.
            validateRequestBody(logParameters);

            try(JobExecutionErrorLogsManagement executionErrorLogsManagement
        		= new JobExecutionErrorLogsManagement()){

	            CdcJobExecutionLog jobExecutionLog = EntityConvertor.createJobExecutionLog(logParameters);
	            // The execution id is set after conversion, so the value from the path is the one
	            // saved; submissionId has already passed validateNumeric above.
	            jobExecutionLog.setExecutionId(Integer.parseInt(submissionId));

	            // The object returned by saveLog replaces the local one, and it becomes the 201
	            // response body.
	            jobExecutionLog = executionErrorLogsManagement.saveLog(jobExecutionLog);
	            return new ResponseEntity<>(jobExecutionLog, HttpStatus.CREATED);
        	}
        }
        catch (Exception exception) {
            log.error("Unexpected error during log insertion", exception);
            return new ResponseEntity<>(exception.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

	/**
	 * job-log-id is mandatory and must be non-empty, and every other entry must be non-null.
	 * severity and the lengths of status and source are restricted, and unknown keys are only
	 * logged at debug level.
	 */
	private void validateRequestBody(Map<String, Object> logParameters) {

		// An entry with an empty value, e.g. {"job-log-id": ""}, fails with code 102 just like a
		// missing key.
		if(!logParameters.containsKey(JOB_LOG_ID) || logParameters.get(JOB_LOG_ID) == null
				|| logParameters.get(JOB_LOG_ID).toString().isEmpty()) {
			throw new ParameterException(102,JOB_LOG_ID);
		}

		Set<Entry<String,Object>> logParametersProperty = logParameters.entrySet();
		logParametersProperty.forEach(logParametersSet -> {

			if (logParametersSet.getValue() == null) {
				throw new ParameterException(102, logParametersSet.getKey());
			}
			String value = logParametersSet.getValue().toString();
			String param =logParametersSet.getKey();

			switch(param) {

			case JOB_LOG_ID:
				EndpointInputValidator.validateNonEmptyNoSpecialCharacters(JOB_LOG_ID, value);
				break;
			case "severity":
				// The match is exact and case-sensitive, so "high" is rejected.
				if(!(value.equals("HIGH") || value.equals("MEDIUM") || value.equals("LOW"))) {
					throw new BadRequestException(EndpointInputValidator.getAllowedSetViolation(param,"HIGH, MEDIUM, LOW"));
				}
				break;
			case "status":
			case "source":
				// The limit is 36 characters: a 36-character status passes and a 37-character one
				// fails with code 103.
				if (value.length()>36) {
					throw new ParameterException(103,param
							+ EndpointInputValidator
							.getLengthViolationMessage(36));
				}
				break;
			default:
				log.debug("Unknown parameter {}", param);
				break;
			}
		});

	}

	/**
     * Gets a specific log
     *
     * @param submissionId the submission id
     * @param jobLogId the job log id
     * @return the response entity
     */
    @ResponseBody
    @GetMapping(path = GET_JOB_LOG_PATH)
    public ResponseEntity<Object> getLog(@PathVariable(SUBMISSION_ID) String submissionId,
                                         @PathVariable(JOB_LOG_ID) String jobLogId)
    {
        // Both path checks run before the try block, so their exceptions leave the method rather
        // than being turned into the error responses below.
        Map<String,String> paramToValueMap = new HashMap<>();

    	paramToValueMap.put(JOB_LOG_ID, jobLogId);
    	EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

    	// StringUtils.isNumeric accepts only digit characters, so a signed value such as -5 is
    	// rejected here.
    	if(!StringUtils.isNumeric(submissionId)) {
			throw new ParameterException(103,SUBMISSION_ID);
		}

        try (JobExecutionErrorLogsManagement executionErrorLogsManagement
        		= new JobExecutionErrorLogsManagement()){

            // The log is found by job-log-id and must belong to the submission in the path. The
            // submission id is then used to load the execution for the response.
            CdcJobExecutionLog jobExecutionLog = executionErrorLogsManagement.getLog(jobLogId);

            // A log that belongs to another submission is treated exactly like a missing one, so
            // one submission's path never returns another submission's log.
            if (jobExecutionLog == null || jobExecutionLog.getExecutionId() != Integer.parseInt(submissionId)) {
            	log.info("Execution log does not exist for job-log-id {}", jobLogId);
            	// Both catch clauses below answer with status 500, so a missing log is reported as
            	// 500 whichever clause handles it.
            	throw new ParameterException(111,jobLogId);
            }

            CdcJobExecution jobExecution = executionErrorLogsManagement.getExecution(Integer.parseInt(submissionId));

            if (jobExecution == null) {
            	log.info("Execution detail does not exist for job-log-id {}",  jobLogId);
            	throw new ParameterException(112,jobLogId);
            }
            return new ResponseEntity<>(ExecutionLogResponse.getInstance(jobExecutionLog, jobExecution), HttpStatus.OK);
        }
        catch(RestException exception) {
        	log.error("Exception during job log retrieval {}", exception.toString());
        	return new ResponseEntity<>(new ErrorResponse(exception.getCode(),exception.getMessage(),exception.getTrace()),
        			HttpStatus.INTERNAL_SERVER_ERROR);
        }
        catch (Exception exception) {
            log.error("Unexpected error during log retrieval", exception);
            return new ResponseEntity<>("Unexpected error during log retrieval", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Get all the logs for a given submission
     *
     * @param submissionId the submission id
     * @param customQuery the custom query
     * @return the response entity
     */
    @ResponseBody
    @GetMapping(value = GET_JOB_LOGS_PATH, produces = MediaType.APPLICATION_JSON)
    public ResponseEntity<Object> getLogs(@PathVariable(SUBMISSION_ID) String submissionId,
                                          @LinkJobURLParameters @RequestParam Map<String,String> customQuery)
    {
        try {

        	// executionId stays 0 when submissionId is blank, so the lookup below then runs with
        	// execution id 0.
        	int executionId=0;
        	if(StringUtils.isNotBlank(submissionId)) {
        		try {
        			executionId= Integer.parseInt(submissionId);
        		}catch(NumberFormatException e) {
        			ParameterException exception = new ParameterException(112,submissionId);
        			// The new exception takes the NumberFormatException's stack trace; e.g. "12a"
        			// fails in parseInt and is reported with code 112.
        			exception.setStackTrace(e.getStackTrace());
        			log.error("Invalid submission id input {}", exception.toString());
					throw exception;
        		}
        	}

        	try(JobExecutionErrorLogsManagement executionErrorLogsManagement
							= new JobExecutionErrorLogsManagement()){

        		CdcJobExecution jobExecution = executionErrorLogsManagement.getExecution(executionId);

        		if (jobExecution == null) {
        			log.info("Execution detail does not exist for execution_id {}", executionId);
        			// The error carries the raw submissionId text rather than the parsed number.
        			throw new ParameterException(112, submissionId);
        		}

        		String jobName = jobExecution.getName();

        		// Missing paging parameters are passed on as empty strings, and getExecutionLogs
        		// decides how to read them.
        		String pageNo = customQuery.getOrDefault("page_no", "");
        		String pageSize = customQuery.getOrDefault("page_size", "");

                List<CdcJobExecutionLog> logList = executionErrorLogsManagement.getExecutionLogs(
                        executionId, pageNo, pageSize);

                List<ExecutionLogResponse> logResponses = logList.stream()
                        .map(l -> ExecutionLogResponse.getInstance(l, jobName)).collect(Collectors.toList());
                // The count is logResponses.size(), the number of entries on this page, e.g. 10
                // for a full page of size 10, not the total across all pages.
                PagedExecutionLogsResponse pagedResponse =
                        new PagedExecutionLogsResponse(logResponses.size(), pageNo, pageSize, logResponses);
                return new ResponseEntity<>(pagedResponse, HttpStatus.OK);
            }
		} catch (RestException exception) {
			log.info("Exception during job log retrieval {}", exception.toString());
			return new ResponseEntity<>(
					new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()),
					HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception exception) {
            log.error("Unexpected error during logs retrieval", exception);
            // Here the exception object itself is the body, unlike the string messages returned by
            // the other handlers.
            return new ResponseEntity<>(exception, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
