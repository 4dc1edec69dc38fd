/*
 * Serves one GET endpoint that gathers job monitoring figures into a single JSON map. It validates
 * the startTime and endTime query parameters, then queries job definitions, job executions and
 * execution metrics in turn. Each query goes through its own management object, opened and closed
 * by try-with-resources. A RestException at any stage ends the request with 400 and an
 * ErrorResponse built from that exception. Any other exception ends it with 500 and a fixed body,
 * and the figures gathered so far are dropped.
 */
package com.huawei.cdc.service.monitor.controller;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.service.JobMetricService;
import com.huawei.cdc.service.models.ErrorResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/** CDC Monitor Resource */
@RestController
@RequestMapping("/api/v1/cdl")
public class CDCMonitorResource {


  public static final Logger log = LoggerFactory.getLogger(
          com.huawei.cdc.service.monitor.controller.CDCMonitorResource.class);

  private static final String MONITOR = "monitor";
  private static final String JOB_PATH = "jobs";

  private static final String METRICS = "metrics";

  /**
   * Resolves to "/monitor/jobs/metrics", so together with the class mapping the full route is
   * /api/v1/cdl/monitor/jobs/metrics.
   */
  private static final String GET_PATH = "/" + MONITOR + "/" + JOB_PATH + "/" + METRICS;

  @Autowired
  JobMetricService jobMetricService;

  /**
   * Api to fetch job monitor metrics
   * @return job monitor metrics
   */
  @ResponseBody
  @GetMapping(GET_PATH)
  public ResponseEntity<Object> getMonitorJobMetrics(@RequestParam Map<String,String> customQuery) {
    // An absent parameter becomes an empty string, which is passed to the validator and to every
    // query as it is.
    String startTime = customQuery.getOrDefault("startTime","");
    EndpointInputValidator.validateDateFormat("startTime",startTime);

    String endTime = customQuery.getOrDefault("endTime","");
    EndpointInputValidator.validateDateFormat("endTime",endTime);
    // A HashMap keeps no insertion order, so the key order of the JSON body can vary.
    Map<String, Object> jobMonitorMetricMap = new HashMap<>();
    try(JobDefinitionManagement jobDefinitionManagement = new JobDefinitionManagement()){
      jobMonitorMetricMap.put("job-definition-count",
          jobDefinitionManagement.getJobCount(startTime,endTime));
    }catch(RestException e){
      log.error("Failed to query job metrics. {}", e.toString());
      return new ResponseEntity<>(new ErrorResponse(e), HttpStatus.BAD_REQUEST);
    }catch (Exception e) {
      log.error("Failed to query job metrics. ",e);
      return internalServerError();
    }
    try(JobExecutionManagement jobExecutionManagement = new JobExecutionManagement()) {
      List<Pair<Integer, String>> runningJobNameAndSubmissionIds =
          jobExecutionManagement.getAllRunningJobNameAndSubmissionIds(startTime,endTime);
      // Only the size of the running job list is reported; the name and id pairs themselves are
      // not returned.
      jobMonitorMetricMap.put("job-execution-running-count",runningJobNameAndSubmissionIds.size());
      jobMonitorMetricMap.put("job-execution-failed-count",
          jobExecutionManagement.getAllFailedJobExecutionsCount(startTime,endTime));
    }catch(RestException re){
      log.error("Failed to query job metrics. {}", re.toString());
      return new ResponseEntity<>(new ErrorResponse(re), HttpStatus.BAD_REQUEST);

    }catch (Exception e) {
      log.error("Failed to query job metrics. ",e);
      return internalServerError();
    }
    try(JobExecutionMetricsManagement jobExecutionMetricsManagement = new JobExecutionMetricsManagement()) {
      Map<String, Object> topJobsMetrics =
          jobExecutionMetricsManagement.getTopJobsMetrics(startTime,endTime);
      // Keys from the top-jobs map are merged into the response, and one equal to an earlier key,
      // such as job-definition-count, would replace that value.
      if(!topJobsMetrics.isEmpty()) {
        jobMonitorMetricMap.putAll(topJobsMetrics);
      }
    }catch(RestException re){
      log.error("Failed to query job metrics. {}", re.toString());
      return new ResponseEntity<>(new ErrorResponse(re), HttpStatus.BAD_REQUEST);

    }catch (Exception e) {
      log.error("Failed to query job metrics. ",e);
      return internalServerError();
    }
    return new ResponseEntity<>(jobMonitorMetricMap, HttpStatus.OK);
  }

  private static ResponseEntity<Object> internalServerError() {
    // Uses code 101 and a null trace; Jackson leaves the trace out of the body because its getter
    // is marked NON_EMPTY, so no stack detail reaches the client on a 500.
    return new ResponseEntity<>(new ErrorResponse(101, "Failed to query job metrics.", null),
        HttpStatus.INTERNAL_SERVER_ERROR);
  }

}
