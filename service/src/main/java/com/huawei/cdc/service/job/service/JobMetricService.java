/*
 * Declares metric and lookup operations on jobs: reading and persisting execution metrics,
 * resolving connector names and connections by id, counting error logs, averaging source-to-sink
 * lag, refreshing jobs and running an application-metrics query. The execution-status service uses
 * getConnectorName and getConnectionByID to classify a job's two endpoints.
 */
package com.huawei.cdc.service.job.service;

import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.service.job.view.JobMetricInfo;

import java.util.Map;

public interface JobMetricService {

    public JobMetricInfo getJobMetrics(String name);

    public Map<String, Object> persistJobMetrics(CdcJobExecution execution);

    public String getConnectorName(String jobName, int id, boolean isSource);

    public CdcConnection getConnectionByID(Integer id);

    Map<String, Object> getErrorLogCount(int id, JobExecutionMetricsManagement jobExecutionMetricsManagement);

    Map<String, Object> getAverageInstSourceToSinkLag(int id, JobExecutionMetricsManagement metricsManagement);

    Map<String, Object> getAverageHistSourceToSinkLag(int id, JobExecutionMetricsManagement metricsManagement);

    void refreshJob();

    String doQueryAppMetrics(String command);
}
