/*
 * Exposes REST endpoints under /api/v1/cdl for the metrics of one job submission: create, update,
 * delete and list stored metric rows, plus two read-only views served by JobMetricService. Each
 * row endpoint first calls validateJobExecution, which uses the static JobExecutionManagement set
 * by the constructor to check that the submission id exists and belongs to the named job. It then
 * reads or writes rows through the static JobExecutionMetricsManagement. The list endpoint
 * rewrites selected raw values into readable text in place before converting the rows to
 * responses. In the four row endpoints, RestException and BadRequestException become 400 responses
 * and any other exception becomes a 500.
 */
package com.huawei.cdc.service.job.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.CdcJobDetailMetric;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.model.JobExecutionMetricsBeanResponse;
import com.huawei.cdc.service.job.model.JobExecutionMetricsMultipleResponse;
import com.huawei.cdc.service.job.model.JobExecutionMetricsResponse;
import com.huawei.cdc.service.job.service.JobMetricService;
import com.huawei.cdc.service.job.view.JobMetricInfo;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdc.service.validation.ValidateJobExecutionMetric;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * CDC Job Execution Metrics Resource contains the REST endpoint for job execution metrics
 *
 */
@SuppressWarnings({"rawtypes"})
@RestController
@RequestMapping("/api/v1/cdl")
public class CDCJobExecutionMetricsResource {
    public static final Logger log = LoggerFactory.getLogger(CDCJobExecutionMetricsResource.class);

    private static final String JOB_PATH = "jobs";
    private static final String JOB_NAME = "job_name";
    private static final String SUBMISSIONS_PATH = "submissions";
    private static final String SUBMISSIONS_ID = "submission-id";
    private static final String METRICS = "metrics";
    private static final String METRIC_ID = "metric-id";

    // Resolves to /jobs/{job_name}/submissions/{submission-id}/metrics. GET_PATH is the same
    // string, so POST and GET on this URL are told apart only by HTTP method. The names in braces
    // must match the @PathVariable values used below.
    private static final String CREATE_PATH = "/" + JOB_PATH + "/{" + JOB_NAME + "}/" +
            SUBMISSIONS_PATH + "/{" + SUBMISSIONS_ID + "}/" + METRICS;

    // Adds /{metric-id} to the create path and is shared by PUT and DELETE on a single metric row.
    private static final String UPDATE_PATH = "/" + JOB_PATH + "/{" + JOB_NAME + "}/" +
            SUBMISSIONS_PATH + "/{" + SUBMISSIONS_ID + "}/" + METRICS + "/{" + METRIC_ID + "}";

    private static final String GET_PATH = "/" + JOB_PATH + "/{" + JOB_NAME + "}/" +
            SUBMISSIONS_PATH + "/{" + SUBMISSIONS_ID + "}/" + METRICS;


    // Static and assigned in the constructor so that the static validateJobExecution can reach
    // them. They stay null until Spring builds this bean, and any later instance would overwrite
    // them for every caller.
    static JobExecutionManagement jobExecutionManagement;
    static JobExecutionMetricsManagement jobExecutionMetricsManagement;

    // Field-injected, unlike the two managers, and used only by the metric-info and yarn
    // endpoints.
    @Autowired
    private JobMetricService jobMetricService;

    @Autowired
    public CDCJobExecutionMetricsResource(final JobExecutionManagement jobExecutionManagement,
                                          final JobExecutionMetricsManagement jobExecutionMetricsManagement) {

        CDCJobExecutionMetricsResource.jobExecutionManagement = jobExecutionManagement;
        CDCJobExecutionMetricsResource.jobExecutionMetricsManagement = jobExecutionMetricsManagement;
    }

    // Replaces the stored millisecond value of the first "Job Execution Duration" row with hours,
    // minutes and seconds text, dropping zero parts and any sub-second remainder. Example:
    // 3,725,000 ms gives 3725 s, which becomes "1 hours " with 125 left, then "2 minutes " with 5
    // left, then "5 seconds ". A value under 1000 ms sets an empty string, and a non-numeric value
    // throws NumberFormatException to the caller.
    private void formatExecutionDuration(final List<CdcJobDetailMetric> jobMetrics ) {
        final Optional<CdcJobDetailMetric> metric = jobMetrics.stream().filter(j -> "Job Execution Duration".equals(j.getNAME())).findFirst();
        if(!metric.isPresent()) { return; }

        final CdcJobDetailMetric durationMetric = metric.get();
        long durationInMilliSeconds = Long.parseLong(durationMetric.getValue());
        long durationInSeconds = durationInMilliSeconds/1000;

        final StringBuilder timeBuilder = new StringBuilder();
        if (durationInSeconds / 3600 > 0) {
            // Hours
            final int hours = (int)durationInSeconds / 3600;
            timeBuilder.append(hours).append( " hours " );
            durationInSeconds = durationInSeconds % 3600;
        }

        if (durationInSeconds / 60 > 0) {
            // Minutes
            final int minutes = (int)durationInSeconds / 60;
            timeBuilder.append(minutes).append( " minutes ");
            durationInSeconds = durationInSeconds % 60;
        }
        if (durationInSeconds > 0) {
            // Rest are seconds.
            timeBuilder.append(durationInSeconds).append( " seconds ");
        }
        durationMetric.setValue(timeBuilder.toString());
    }

    // Looks up the execution by submission id alone, then requires its name to equal jobName, so
    // an existing id under another job is reported as not existing. The BadRequestException is
    // mapped by every caller to a 400 with a "cdl.error.message" map. The returned execution is
    // used by callers that need its fields, such as the app id.
    private static CdcJobExecution validateJobExecution(final String jobName, final int submissionId) {
        final CdcJobExecution cdcJobExecution = jobExecutionManagement.getJobExecution(submissionId);
        if(cdcJobExecution == null || !cdcJobExecution.getName().equals(jobName)) {
            throw new BadRequestException(jobName + " with submission id " +
                    submissionId + " does not exist.");
        }
        return cdcJobExecution;
    }

    // Parses the raw body itself instead of letting Spring bind it, so that a malformed body can
    // be answered with parameter error 101. Each converted metric is saved in turn and then echoed
    // back with status 201, each entry carrying the submission id.
    @ResponseBody
    @PostMapping(value = CREATE_PATH, produces = MediaType.APPLICATION_JSON)
    public ResponseEntity<Object> createJobExecutionMetricsNewList(
            @PathVariable(JOB_NAME) String jobName,
            @PathVariable(SUBMISSIONS_ID) int submissionId,
            @RequestBody String requestBody) throws Exception {

        final Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put(JOB_NAME, jobName);
        // Runs outside the try blocks, so whatever the validator throws leaves this method instead
        // of becoming one of the error responses below.
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

        // An empty body is kept as is and then fails parsing below. Any other body is passed
        // through JsonSanitizer to make it well-formed JSON before Jackson reads it.
        requestBody = requestBody.equals("") ? requestBody : JsonSanitizer.sanitize(requestBody);

        final Map<String, Object> cdcJobParameters;
        try {
            cdcJobParameters = CommonConstants.JSON_MAPPER.readValue(requestBody, new TypeReference<Map<String, Object>>(){});
        } catch (Exception e) {
            log.error("Failed to create job metrics. ", e);
            // Any parse failure, including an empty body, returns 400 with code 101 before
            // validation or storage is reached.
            return handleInvalidBodyError(e);
        }

        try {
            // The payload structure is checked before the submission is looked up, so a bad
            // payload is rejected first.
            ValidateJobExecutionMetric.validateBasicParameters(cdcJobParameters);
        } catch (final RestException exception) {
            log.error("Failed to create job metrics. {}", exception.getMessage());
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.BAD_REQUEST);
        }

        try {
            validateJobExecution(jobName, submissionId);
            // The submission check above must pass before any row is built from the parsed map and
            // the submission id.
            final List<CdcJobDetailMetric> cdcDetailMetrics = EntityConvertor.getCDCJobExecutionMetricList(cdcJobParameters, submissionId);
            // Each row is persisted inside the loop, so if a later row fails, earlier rows stay
            // saved while the caller gets an error response.
            cdcDetailMetrics.forEach(m -> {
                // Counter-like metrics are round-tripped through Long to normalise them; for
                // example, "0042" becomes "42". A non-numeric or out-of-range value throws
                // NumberFormatException, which falls to the generic catch and a 500.
                if(isIncremental(m.getNAME())) {
                    m.setValue(String.valueOf(Long.parseLong(m.getValue())));
                }
                jobExecutionMetricsManagement.updateJobExecutionDetailMetric(m);
            });
            return new ResponseEntity<>(new JobExecutionMetricsMultipleResponse(cdcDetailMetrics
                    .stream().map(s -> JobExecutionMetricsResponse.convertToJobExecutionMetricsInfo(s,
                    Collections.singletonMap(SUBMISSIONS_ID, submissionId))).collect(Collectors.toList())), HttpStatus.CREATED);
        } catch(final RestException exception) {
            log.error("Failed to create job metrics. {}", exception.getMessage());
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.BAD_REQUEST);
        } catch (final BadRequestException exception) {
            log.error("Failed to create job metrics. {}", exception.getMessage());
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("cdl.error.message", exception.getMessage());
            return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
        } catch (final Exception exception) {
            log.error("Failed to create job metrics. ", exception);
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Wraps a parsing failure as ParameterException code 101 and copies the original stack trace
    // onto it. The trace sent in the 400 body therefore points at where parsing failed rather than
    // at this method.
    private ResponseEntity<Object> handleInvalidBodyError(Exception e) {
        ParameterException exception = new ParameterException(101);
        exception.setStackTrace(e.getStackTrace());
        return new ResponseEntity<>(new ErrorResponse(exception.getCode(), exception.getMessage(), exception.getTrace()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Update job metrics
     *
     * @throws Exception
     */
    @ResponseBody
    @PutMapping(value = UPDATE_PATH)
    public ResponseEntity<Object> updateJobExecutionMetrics(@PathVariable(JOB_NAME) String jobName,
                                                            @PathVariable(SUBMISSIONS_ID) int submissionId,
                                                            @PathVariable(METRIC_ID) int metricId,
                                                            @RequestBody Map<String, Object> cdcJobParameters) throws Exception {

        final Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put(JOB_NAME, jobName);
        // As in create, this check sits outside the try, so its exceptions are not mapped to the
        // responses below.
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

        try {
            // Updates use the detailed parameter check, and it runs before the submission lookup.
            ValidateJobExecutionMetric.validateDetailedParameters(cdcJobParameters);
        } catch (final RestException exception) {
            log.error("Failed to update job metrics. {}", exception.getMessage());
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.BAD_REQUEST);
        }

        try {
            validateJobExecution(jobName, submissionId);
            // The row is looked up by submission id and metric id together, so a metric id from
            // another submission counts as missing and is reported with parameter code 103.
            final CdcJobDetailMetric oldCdcJobDetailMetric = jobExecutionMetricsManagement.getJobExecutionMetricsSingle(submissionId, metricId);
            if(oldCdcJobDetailMetric == null) {
                throw new ParameterException(103,
                        "metricId: " + metricId);
            }
            // The stored row and both ids are passed to the converter. The check below rejects any
            // result whose name differs from the stored one, so a metric id cannot be used to
            // rename its metric.
            final CdcJobDetailMetric cdcJobDetailMetric = EntityConvertor.getCDCJobExecutionMetricUpdateCase(cdcJobParameters, oldCdcJobDetailMetric, submissionId, metricId);
            if(!cdcJobDetailMetric.getNAME().equals(oldCdcJobDetailMetric.getNAME())) {
                throw new BadRequestException("Value supplied for 'name' in payload is incorrect" +
                        " for given metricId '" + metricId + "'.");
            }
            jobExecutionMetricsManagement.updateJobExecutionMetric(cdcJobDetailMetric);
            // Echo map for the response; it carries the submission and metric ids but not the job
            // name.
            final Map<String, Object> reqMap = new HashMap<>();
            reqMap.put(SUBMISSIONS_ID, submissionId);
            reqMap.put("metrics-id", metricId);

            return new ResponseEntity<>(JobExecutionMetricsResponse.convertToJobExecutionMetricsInfo(cdcJobDetailMetric, reqMap), HttpStatus.OK);
        } catch(final RestException exception) {
            log.error("Failed to update job metrics. {}", exception.getMessage());
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.BAD_REQUEST);
        } catch (final BadRequestException exception) {
            log.error("Failed to update job metrics. {}", exception.getMessage());
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("cdl.error.message", exception.getMessage());
            return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
        } catch (final Exception exception) {
            log.error("Failed to update job metrics. ", exception);
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Delete metric
     */
    @DeleteMapping(value = UPDATE_PATH)
    public ResponseEntity<Object> deleteJobExecutionMetrics(@PathVariable(JOB_NAME) String jobName,
                                                            @PathVariable(SUBMISSIONS_ID) int submissionId,
                                                            @PathVariable(METRIC_ID) int metricId) {
        try {
            validateJobExecution(jobName, submissionId);
            // Fetching the row first lets a missing metric id be reported as parameter code 103
            // before deleteJobExecutionMetric is reached. The fetched row is the one that gets
            // deleted.
            final CdcJobDetailMetric oldCdcJobDetailMetric = jobExecutionMetricsManagement.getJobExecutionMetricsSingle(submissionId, metricId);
            if(oldCdcJobDetailMetric == null) {
                throw new ParameterException(103,
                        "metricId: " + metricId);
            }
            jobExecutionMetricsManagement.deleteJobExecutionMetric(oldCdcJobDetailMetric);
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("cdl.success.message", "metricId '" + metricId + "' is deleted successfully.");
            return new ResponseEntity<>(responseMap, HttpStatus.OK);
        } catch (final RestException exception) {
            log.error("Failed to delete job metrics. {}", exception.getMessage());
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.BAD_REQUEST);
        } catch (final BadRequestException exception) {
            log.error("Failed to delete job metrics. {}", exception.getMessage());
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("cdl.error.message", exception.getMessage());
            return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
        } catch (final Exception exception) {
            log.error("Failed to delete job metrics. ", exception);
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Get all metrics
     */
    @ResponseBody
    @GetMapping(value = GET_PATH)
    public ResponseEntity<Object> getJobExecutionMetrics(@PathVariable(JOB_NAME) String jobName,
                                                         @PathVariable(SUBMISSIONS_ID) int submissionId) {

        final Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put(JOB_NAME, jobName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

        // Built before the try, so every converted entry receives the same map instance.
        final Map<String, Object> reqMap = new HashMap<>();
        reqMap.put(JOB_NAME, jobName);
        reqMap.put(SUBMISSIONS_ID, submissionId);

        try {
            // Only submissionId selects the rows. jobName is checked for format, compared with the
            // submission's job, and copied into each entry.
            validateJobExecution(jobName, submissionId);
            final List<CdcJobDetailMetric> jobMetrics = jobExecutionMetricsManagement.getJobExecutionMetrics(submissionId);
            // The formatters change the fetched rows in place, and each touches only the first row
            // with its exact name. They must run before the conversion below, which reads the
            // rewritten values. A non-numeric data or duration value makes formatData or
            // formatExecutionDuration throw, which ends in a 500.
            formatData(jobMetrics);
            formatAverageData(jobMetrics);
            formatSourceToSinkLag(jobMetrics, "Average source to target heartbeat lag (historical)");
            formatSourceToSinkLag(jobMetrics, "Average source to target heartbeat lag (instantaneous)");
            formatExecutionDuration(jobMetrics);
            // Pause-time and connector-status rows are fetched and formatted but left out of the
            // response. These four names are matched ignoring case, unlike the exact-case matches
            // used by the formatters.
            return new ResponseEntity<>(new JobExecutionMetricsBeanResponse(jobMetrics
                    .stream().filter(s -> !"Job Execution Total Pause Time".equalsIgnoreCase(s.getNAME()))
                    .filter(s -> !"Job Execution Pause Start Time".equalsIgnoreCase(s.getNAME()))
                    .filter(s -> !"source-connector-status".equalsIgnoreCase(s.getNAME()))
                    .filter(s -> !"sink-connector-status".equalsIgnoreCase(s.getNAME()))
                    .map(s -> JobExecutionMetricsResponse.convertToJobExecutionMetricsInfo(s, reqMap))
                    .collect(Collectors.toList())), HttpStatus.OK);
        } catch (final RestException exception) {
            log.error("Failed to retrieve job metrics. {}", exception.getMessage());
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.BAD_REQUEST);
        } catch (final BadRequestException exception) {
            log.error("Failed to retrieve job metrics. {}", exception.getMessage());
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("cdl.error.message", exception.getMessage());
            return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
        } catch (final Exception exception) {
            log.error("Failed to retrieve job metrics. ", exception);
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns the JobMetricInfo that JobMetricService builds from jobName. A ParameterException
    // and any other failure both give 500, and only the generic case logs the stack trace.
    @ResponseBody
    @GetMapping(value = "/" + JOB_PATH + "/{" + JOB_NAME + "}/" + SUBMISSIONS_PATH + "/{" + SUBMISSIONS_ID + "}/metric-info")
    public ResponseEntity<Object> getJobExecutionMetricsV2(@PathVariable(JOB_NAME) String jobName,
                                                           @PathVariable(SUBMISSIONS_ID) int submissionId) {

        try {
            JobMetricInfo jobMetricInfo = jobMetricService.getJobMetrics(jobName);
            return new ResponseEntity<>(jobMetricInfo,  HttpStatus.OK);
        } catch (ParameterException e) {
            log.error("Failed to retrieve job metrics. {}", e.getMessage());
            return new ResponseEntity<>(new ErrorResponse(e), HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            log.error("Failed to retrieve job metrics. {}", e.getMessage(), e);
            return new ResponseEntity<>(new ErrorResponse(e), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Computes gigabytes per hour from a map keyed by metric names. Example: "Data processed" of
    // 2,147,483,648 bytes is 2 GB and "Job Execution Duration" of 7,200,000 ms is 2 hours, giving
    // 1.0. A missing, unparseable or zero duration yields 0, which also avoids dividing by zero.
    public static double getAverageDataProcessed(final Map<String, Object> connectorMetrics) {
        final double jobDurationInHours = getJobDurationInHours(connectorMetrics.get("Job Execution Duration"));
        final double dataProcessedInGB = getDataProcessedInGB(connectorMetrics.get("Data processed"));

        final double averageDataProcessed;
        if (jobDurationInHours > 0) {
            averageDataProcessed = dataProcessedInGB / jobDurationInHours;
        }
        else {
            averageDataProcessed = 0;
        }
        return averageDataProcessed;
    }

    // Converts milliseconds to hours by dividing by 1000, 60 and 60. Any value whose text form
    // does not parse, including null, which String.valueOf turns into "null", returns 0 rather
    // than throwing.
    private static double getJobDurationInHours(final Object jobDuration) {
        final double jobDurationInHours;
        try {
            final double jobDurationInMilliSeconds = Double.parseDouble(String.valueOf(jobDuration));
            final double jobDurationInSeconds = jobDurationInMilliSeconds/1000;
            final double jobDurationInMinutes = jobDurationInSeconds / 60;
            jobDurationInHours = jobDurationInMinutes / 60;
        }
        catch (Exception e) {
            return 0;
        }
        return jobDurationInHours;
    }

    // Converts bytes to binary gigabytes by dividing by 1024 three times; for example,
    // 1,073,741,824 gives 1.0. Unparseable or null input returns 0.
    private static double getDataProcessedInGB(final Object dataProcessed) {

        final double dataProcessedInGB;
        try {
            final double dataProcessedInBytes = Double.parseDouble(String.valueOf(dataProcessed));
            final double dataProcessedInKB = dataProcessedInBytes/1024;
            final double dataProcessedInMB = dataProcessedInKB/1024;
            dataProcessedInGB = dataProcessedInMB/1024;

        }
        catch (Exception e) {
            return 0;
        }
        return dataProcessedInGB;
    }

    // Rewrites the first "Data processed" row from bytes into GB, MB, KB and byte parts using
    // binary units, skipping zero parts. Example: 1,610,612,736 gives "1 GB " with 536,870,912
    // left, then "512 MB ". A value of 0 or below builds nothing, so the raw value is kept, and a
    // non-numeric value throws NumberFormatException.
    private void formatData(final List<CdcJobDetailMetric> jobMetrics) {
        final Optional<CdcJobDetailMetric> metric = jobMetrics.stream().filter(j -> "Data processed".equals(j.getNAME())).findFirst();
        if(!metric.isPresent()) { return; }
        final CdcJobDetailMetric dataMetric = metric.get();
        long dataProcessed = Long.parseLong(dataMetric.getValue());

        final StringBuilder dataBuilder = new StringBuilder();
        if (dataProcessed >= 1073741824L) {
            // GB
            dataBuilder.append(dataProcessed / 1073741824L).append( " GB ");
            dataProcessed = dataProcessed % 1073741824L;
        }
        if (dataProcessed >= 1048576L) {
            // MB
            dataBuilder.append(dataProcessed / 1048576L ).append( " MB ");
            dataProcessed = dataProcessed % 1048576L;
        }
        if (dataProcessed >= 1024L) {
            // KB
            dataBuilder.append(dataProcessed / 1024L ).append( " KB ");
            dataProcessed = dataProcessed % 1024L;
        }
        if (dataProcessed > 0) {
            // bytes.
            dataBuilder.append(dataProcessed).append( " bytes");
        }
        if (dataBuilder.length() > 0) {
            dataMetric.setValue(dataBuilder.toString());
        }
    }

    // Appends the unit to the first "Average Data Processed" row without parsing it, so any stored
    // text just gets the suffix; for example, "0.5" becomes "0.5 GB per hour".
    private void formatAverageData(final List<CdcJobDetailMetric> jobMetrics) {
        final Optional<CdcJobDetailMetric> metric = jobMetrics.stream().filter(j -> "Average Data Processed".equals(j.getNAME())).findFirst();
        if(!metric.isPresent()) { return; }

        final CdcJobDetailMetric averageDataMetric = metric.get();
        averageDataMetric.setValue(averageDataMetric.getValue() + " GB per hour");
    }

    // Appends " milliseconds" to the first row whose name equals lagAttribute. It is called once
    // per lag variant, and if no row matches, the list is left as it is.
    private void formatSourceToSinkLag(final List<CdcJobDetailMetric> jobMetrics, final String lagAttribute) {
        final Optional<CdcJobDetailMetric> metric = jobMetrics.stream().filter(j -> lagAttribute.equals(j.getNAME())).findFirst();
        if(!metric.isPresent()) { return; }

        final CdcJobDetailMetric averageDataMetric = metric.get();
        averageDataMetric.setValue(averageDataMetric.getValue() + " milliseconds");
    }

    // Exact, case-sensitive names. On create, a row with one of these names must hold a whole
    // number within long range, or the request fails with a 500.
    private boolean isIncremental(final String name) {
        return "Replicated Tables Count".equals(name) || "Records Count".equals(name) || "Data processed".equals(name);
    }

    /**
     * /api/v1/cdl/jobs/{job_name}/submissions/{submission-id}/yarn-app-metric-info
     * 获取 yarn application metrics
     */
    @ResponseBody
    @GetMapping(value = "/" + JOB_PATH + "/{" + JOB_NAME + "}/" + SUBMISSIONS_PATH + "/{" + SUBMISSIONS_ID + "}/yarn-app-metric-info")
    public ResponseEntity<Object> getYarnApplicationMetrics(@PathVariable(JOB_NAME) String jobName,
                                                            @PathVariable(SUBMISSIONS_ID) int submissionId) {

        if (log.isDebugEnabled()) {
            log.info("CDCJobExecutionMetricsResource.getYarnApplicationMetrics request, jobName:{}, submissionId:{}", jobName, submissionId);
        }

        CdcJobExecution jobExecution;
        try {
            // A failed submission check returns 400 here. The execution is kept for its
            // application id.
            jobExecution = validateJobExecution(jobName, submissionId);
        } catch (BadRequestException exception) {
            log.error("Failed to get yarn app metric info metrics. {}", exception.getMessage());
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("cdl.error.message", exception.getMessage());
            return new ResponseEntity<>(responseMap, HttpStatus.BAD_REQUEST);
        }

        try {
            final String appId = jobExecution.getAppId();
            final Map<String, Object> metrics  = new HashMap<>();
            // A submission without an application id answers 200 with the literal text {} and does
            // not call the service.
            if (StringUtils.isBlank(appId)) {
                return new ResponseEntity<>("{}", HttpStatus.OK);
            }
            // The service's string result is returned unchanged as the response body, and any
            // failure from the query gives a 500.
            final String appMetricsInfo = jobMetricService.doQueryAppMetrics(appId);
            if (log.isDebugEnabled()) {
                log.debug("CDCJobExecutionMetricsResource.getYarnApplicationMetrics response, appMetricsInfo:{}", appMetricsInfo);
            }
            return new ResponseEntity<>(appMetricsInfo, HttpStatus.OK);
        } catch (final Exception exception) {
            log.error("Failed to get yarn application metrics. ", exception);
            return new ResponseEntity<>(new ErrorResponse(exception), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
